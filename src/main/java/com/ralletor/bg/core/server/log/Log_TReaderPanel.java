/*
 * A Swing panel that shows a server log in a read-only text area, fetched through Log_TProxy
 * either by URL or by task id. A log with fewer than NRLINES lines is read whole and the
 * navigation buttons are hidden. A longer log is shown one page of NRLINES lines at a time, and
 * the inner listener reads further pages when a button is clicked. Init and the listener share the
 * proxy, the source fields, the page number iIndex and the total line count iLength.
 */
package com.ralletor.bg.core.server.log;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class Log_TReaderPanel extends JPanel
{
    /**
     * Page size in lines. Page i covers the line range from i*NRLINES to (i+1)*NRLINES, so a
     * 1200-line log has pages 0, 1 and 2, covering 0–500, 500–1000 and 1000–1500.
     */
    private static final int NRLINES = 500;
    /**
     * Each action command is set on one button in Build and matched against in AL1 to pick the
     * branch that runs.
     */
    private static final String sAcNext = "next";
    private static final String sAcPrev = "prev";
    private static final String sAcBegin = "begin";
    private static final String sAcEnd = "end";
    
    private Log_TProxy iLog_TProxy;
    private String iSLog;
    private JTextArea iTALog;
    private String iTaskID = null;
    private BG_TURL iURL = null;
    /**
     * Total line count as reported by the proxy when Init runs; it is not refreshed while paging,
     * so lines added later are not reflected in the page limits.
     */
    private int iLength;
    /**
     * Zero-based number of the page currently shown.
     */
    private int iIndex;
    private JButton iBNext = new JButton (">");
    private JButton iBPrev = new JButton ("<");
    private JButton iBBegin = new JButton ("|<");
    private JButton iBEnd = new JButton (">|");
    
    public Log_TReaderPanel (String hostname, BG_TURL url)
    {
        // Build has to come first because Init writes into iTALog, which only Build creates.
        Build ();
        Init (hostname, url);        
    }

    public Log_TReaderPanel (String hostname, String taskid)
    {
        Build ();
        Init (hostname, taskid);        
    }

    
    private void Build ()
    {
        iTALog = new JTextArea ();
        iTALog.setEditable (false);
        iTALog.setBackground (new Color (225, 225, 225));
        iTALog.setBorder (new EmptyBorder (5, 5, 5, 5));
        JScrollPane js = new JScrollPane (iTALog);
        
        AL1 al1 = new AL1 ();
        
        iBNext.setActionCommand (sAcNext);
        iBPrev.setActionCommand (sAcPrev);
        iBBegin.setActionCommand (sAcBegin);
        iBEnd.setActionCommand (sAcEnd);
        
        iBNext.addActionListener (al1);
        iBPrev.addActionListener (al1);
        iBBegin.addActionListener (al1);
        iBEnd.addActionListener (al1);
        
        // The first page shown is page 0, so there is nothing before it.
        iBPrev.setEnabled(false);

        BG_TGridPanel buttons = new BG_TGridPanel (10, 4, true);
        buttons.add (0, 0, iBBegin, 10, 2);
        buttons.add (0, 1, iBPrev, 10, 2);
        buttons.add (0, 2, iBNext, 10, 2);
        buttons.add (0, 3, iBEnd, 10, 2);

        setLayout (new BorderLayout (5, 5));
        add (js, BorderLayout.CENTER);
        add (buttons, BorderLayout.SOUTH);        
    }
    
    /**
     * Public so the panel can be pointed at another log later; it replaces the proxy and clears
     * iTaskID so the listener reads only by URL. Any exception is swallowed, and because iSLog is
     * nulled before the reads, a failure shows an empty area instead of the previous log.
     */
    public void Init (String hostname, BG_TURL url)
    {
        try
        {
            iLog_TProxy = new Log_TProxy (hostname);
            iURL = url;
            iTaskID = null;
            iSLog = null;
            // The line count decides between a single full read and paging; a log of exactly 500
            // lines already goes to the paged branch.
            iLength = iLog_TProxy.nrLinesUrl(iURL).intValue ();
            if (iLength < NRLINES)
            {
                iSLog = iLog_TProxy.readLogUrl (iURL);        
                HideButtons(true);
            }            
            else
            {
              iIndex = 0;
              int startline = iIndex * NRLINES;
              int endline = (iIndex + 1) * NRLINES;
              iSLog = iLog_TProxy.readLinesUrl (iURL, new BG_TUInt32 (startline), new BG_TUInt32 (endline));
              HideButtons(false);
            }
        }
        catch (Exception e) {}
        
        // Covers both a failed read and a proxy that returned null, so setText always gets a
        // string.
        if (iSLog == null)
        {
          iSLog = "";
        }
        iTALog.setText (iSLog);
    }

    /**
     * Same flow as the URL variant, but it keys every read on the task id and clears iURL.
     */
    public void Init (String hostname, String taskid)
    {
        try
        {
            iLog_TProxy = new Log_TProxy (hostname);
            iTaskID = taskid;
            iURL = null;
            iSLog = null;
            iLength = iLog_TProxy.nrLinesTaskId(iTaskID).intValue ();
            if (iLength < NRLINES)
            {
                iSLog = iLog_TProxy.readLogTaskId (iTaskID);        
                HideButtons(true);
            }            
            else
            {
              iIndex = 0;
              int startline = iIndex * NRLINES;
              int endline = (iIndex + 1) * NRLINES;
              iSLog = iLog_TProxy.readLinesTaskId (iTaskID, new BG_TUInt32 (startline), new BG_TUInt32 (endline));
              HideButtons(false);
            }
        }
        catch (Exception e) {}
        
        if (iSLog == null)
        {
          iSLog = "";
        }
        iTALog.setText (iSLog);
    }
    
    /**
     * Shows or hides all four navigation buttons together.
     */
    private void HideButtons (boolean hide)
    {
        iBNext.setVisible (!hide);
        iBPrev.setVisible (!hide);
        iBBegin.setVisible (!hide);
        iBEnd.setVisible (!hide);        
    }

    /**
     * One listener handles all four buttons. Each branch clears iSLog before reading, so a failed
     * read leaves the text area empty rather than showing a stale page.
     */
    class AL1 implements ActionListener
    {
        public void actionPerformed(ActionEvent evt)
        {
            if (sAcNext.equals(evt.getActionCommand()))
            {
              iSLog = "";
              try
              {
                 // Advances only while the next page starts before iLength. With 1200 lines and
                 // iIndex 1, 1000 < 1200 moves to page 2; then 1500 >= 1200 disables Next. When it
                 // cannot advance, the current page is simply read again.
                 if ((iIndex + 1) * NRLINES < iLength)
                 {
                    iIndex++;
                    if ((iIndex + 1) * NRLINES >= iLength)
                    {
                      iBNext.setEnabled (false);
                    }
                    iBPrev.setEnabled (true);
                 }
                 int startline = iIndex * NRLINES;
                 int endline = (iIndex + 1) * NRLINES;
                 // After Init only one source field is set, so this order picks the source Init
                 // last used.
                 if (iTaskID != null)
                 {
                    iSLog = iLog_TProxy.readLinesTaskId(iTaskID, new BG_TUInt32 (startline), new BG_TUInt32 (endline));
                 }
                 else if (iURL != null)
                 {
                   iSLog = iLog_TProxy.readLinesUrl(iURL, new BG_TUInt32 (startline), new BG_TUInt32 (endline));
                 }
              }
              catch (Exception e) {e.printStackTrace ();}
              iTALog.setText (iSLog);
            }
            else if (sAcPrev.equals(evt.getActionCommand()))
            {
              iSLog = "";
              try
              {
                 // The mirror of Next: it moves back unless already at page 0 and disables Prev
                 // once page 0 is reached.
                 if (iIndex != 0)
                 {
                    iIndex--;
                    if (iIndex == 0)
                    {
                      iBPrev.setEnabled (false);
                    }
                    iBNext.setEnabled (true);
                 }
                 int startline = iIndex * NRLINES;
                 int endline = (iIndex + 1) * NRLINES;
                 if (iTaskID != null)
                 {
                    iSLog = iLog_TProxy.readLinesTaskId(iTaskID, new BG_TUInt32 (startline), new BG_TUInt32 (endline));
                 }
                 else if (iURL != null)
                 {
                   iSLog = iLog_TProxy.readLinesUrl(iURL, new BG_TUInt32 (startline), new BG_TUInt32 (endline));
                 }
              }
              catch (Exception e) {e.printStackTrace ();}
              iTALog.setText (iSLog);
            }
            else if (sAcBegin.equals(evt.getActionCommand()))
            {
              iSLog = "";
              try
              {
                // Jumps straight to page 0 and sets both buttons to match, without consulting the
                // previous index.
                iIndex = 0;
                iBPrev.setEnabled (false);
                iBNext.setEnabled (true);
                int startline = iIndex * NRLINES;
                int endline = (iIndex + 1) * NRLINES;
                 if (iTaskID != null)
                 {
                    iSLog = iLog_TProxy.readLinesTaskId(iTaskID, new BG_TUInt32 (startline), new BG_TUInt32 (endline));
                 }
                 else if (iURL != null)
                 {
                   iSLog = iLog_TProxy.readLinesUrl(iURL, new BG_TUInt32 (startline), new BG_TUInt32 (endline));
                 }
              }
              catch (Exception e) {e.printStackTrace ();}
              iTALog.setText (iSLog);              
            }
            else if (sAcEnd.equals (evt.getActionCommand ()))
            {
              iSLog = "";
              // Goes to the last page. With 1200 lines the index is 1199/500 = 2, and with exactly
              // 1000 lines it is 999/500 = 1, so the last page shown is never empty.
              try
              {
                // index of the last page that still holds lines
                iIndex = (iLength - 1) / NRLINES;
                iBPrev.setEnabled (true);
                iBNext.setEnabled (false);
                int startline = iIndex * NRLINES;
                int endline = (iIndex + 1) * NRLINES;
                // URL is tested first here, unlike the other branches; because only one source is
                // set, the result is the same.
                if (iURL != null)
                {
                  iSLog = iLog_TProxy.readLinesUrl(iURL, new BG_TUInt32 (startline), new BG_TUInt32 (endline));
                }
                else if (iTaskID != null)
                {
                  iSLog = iLog_TProxy.readLinesTaskId(iTaskID, new BG_TUInt32 (startline), new BG_TUInt32 (endline));
                }
              }
              catch (Exception e) {e.printStackTrace ();}
              // Runs even after an exception, showing the empty string set at the start of the
              // branch.
              iTALog.setText (iSLog);
            }
        }
    }

}
