package com.ralletor.bg.core.server.bgmware.diag;

import java.util.StringTokenizer;

import javax.swing.AbstractListModel;

/**
 * A ListModel that allows fixed length "Tailing" (like tail -f) of text lines, using a
 * fixed size ring buffer in which the oldest lines are overwritten.
 *
 * Listeners are notified when lines are inserted, when old lines are overwritten
 * and when line contents change.
 * More optimizations might be possible.
 */
@SuppressWarnings("serial")
final class BGM_TTailListModel extends AbstractListModel<String>
{
    private static final String TAB_AS_SPACES = "        ";

    /**
     * Ring buffer: logical row i is at (iBeginIndex + i) % length. iBeginIndex stays 0 until the
     * buffer is full, then points at the oldest line. For example, with 3 slots after 4 lines,
     * iBeginIndex is 1 and row 2 is slot 0.
     */
    private String[] iStorage;
    private int iBeginIndex;
    private int iSize;
    /**
     * True while the last line has no line break yet, so the next text, even from a later chunk,
     * is appended to it.
     */
    private boolean iAppend;
    /**
     * Set during clear so that chunks added by listeners of its event are dropped.
     */
    private boolean iClearing;

    /**
     * aMaxEntries must be at least 1; with 0, addLine fails on the array access.
     */
    public BGM_TTailListModel(int aMaxEntries)
    {
        iStorage = new String[aMaxEntries];
        iBeginIndex = 0;
        iSize = 0;
        iAppend = false;
        iClearing = false;
    }

    /**
     * @param aEntry to add
     */
    public void addLine(String aEntry)
    {
        addLine(aEntry, true);
    }
    
    /**
     * @param aEntry to add
     * @param aFire fire events ?
     */
    private void addLine(String aEntry, boolean aFire)
    {
        if(iSize < iStorage.length)
        {
            iStorage[iSize] = aEntry;
            iSize++;
            if(aFire)
                fireIntervalAdded(this, iSize - 1, iSize - 1);
        }
        else
        {
            // With a full buffer the oldest line is overwritten and every row shifts by one, hence
            // a change event over all rows.
            iStorage[iBeginIndex] = aEntry;
            iBeginIndex = (iBeginIndex + 1) % iStorage.length;
            if(aFire)
                fireContentsChanged(this, 0, iSize);
        }
    }

    /**
     * Add text chunck. Carriage returns are dropped and a tab is converted
     * to eight space characters. A line break makes the following text
     * start in a new line; otherwise text is appended to the last line.
     *
     * @param aTextChunk text to add
     */
    public void addChunk(String aTextChunk)
    {
        if(iClearing)
        {
            return ;
        }

        boolean linesAdded = false;
        try{
            int lastSize = iSize;

            // Delimiters come back as tokens. A tab becomes text in the current line. A line break
            // only ends the line, so "a\n\nb" stores "a" and "b" with no empty line between them.
            StringTokenizer tok = new StringTokenizer(aTextChunk, "\n\r\t", true);
            while(tok.hasMoreTokens())
            {
                String token = tok.nextToken();
                if(token.equals("\t"))
                {
                    token = TAB_AS_SPACES;
                }
                if(token.equals("\n"))
                {
                    iAppend = false;
                }
                else if(token.equals("\r"))
                {
                }
                else
                {
                    if(!iAppend)
                    {
                        // Events are held back here and fired in bulk after the loop.
                        addLine(token, false);
                        linesAdded = true;
                        iAppend = true;
                    }
                    else
                    {
                        // Slot of the last logical row; this works both before and after wrapping.
                        int lastIndex = (iBeginIndex + iSize - 1) % iStorage.length;
                        iStorage[lastIndex] += token;
                        fireContentsChanged(this, lastIndex, lastIndex);
                    }
                }
            }

            if(lastSize < iStorage.length)
            {
                fireIntervalAdded(this, lastSize, iSize - 1);
            }
            if(linesAdded)
            {
                // Covers overwritten lines, whose rows all shift.
                fireContentsChanged(this, 0, iSize);
            }
        }
        catch(Throwable ex) // just in case something unexpectedly went wrong
        {
            ex.printStackTrace();
        }
    }

    /**
     * @see javax.swing.ListModel#getElementAt(int)
     */
    public String getElementAt(int aIndex)
    {
        // Index 0 is the oldest kept line.
        return iStorage[(iBeginIndex + aIndex) % iStorage.length];
    }

    /**
     * @see javax.swing.ListModel#getSize()
     */
    public int getSize()
    {
        return iSize;
    }

    /**
     * Clears all lines in the ListModel by setting all strings to null.
     */
    public void clear()
    {
        // The finally block resets the flag even if a listener throws.
        iClearing = true;
        try
        {
            int lastSize = iSize;
            for(int i = 0; i < iStorage.length; i++)
            {
                iStorage[i] = null;
            }
            iSize = 0;
            iBeginIndex = 0;
            // next chunk starts a new line, there is nothing left to append to
            iAppend = false;
            fireIntervalRemoved(this, 0, lastSize);
        }
        finally
        {
            iClearing = false;
        }
    }
}
