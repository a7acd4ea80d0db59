/*
 * A small square Swing panel that draws one flow step: its image icon when found, otherwise the
 * step name split into words, one per line, in the largest point size up to 12 at which the widest
 * word fits. Selection swaps the border and, in text mode, the text colour. Fonts and metrics are
 * cached per point size in static arrays shared by every block, and the split name is kept until
 * Recall() assigns a new name.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.border.AbstractBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

class TGFS_TFlowBlock extends JPanel {
    // The preferred size, shared by all blocks.
    static final Dimension sStartupSize    =   new Dimension(46,46);

    /**
     * Largest point size tried; the caches hold this many plus one slots, so sizes 0 to 12 fit.
     */
    private static final int    sBasicPointSize    =    12;
    /**
     * Indexed by point size and filled lazily by GetFont_.
     */
    private static Font[]       sBasicFonts;
    /**
     * Each slot is filled from the first block that asks for that size and reused by all others.
     */
    private static FontMetrics[]       sBasicFontMetrics;

    static {
        sBasicFonts                        =    null;
        sBasicFontMetrics                  =    null;
    }

    private String                                                iTaskName;
    private String                                                iName;
    private boolean                                                        iIsSelected;
    /**
     * Whitespace-separated words of iName; null means not yet split, which the text painter checks
     * before drawing.
     */
    private String[]                                        iNameParts;
    /**
     * Index into iNameParts of the word widest at 12 points, used to choose the drawing size.
     */
    private int                                                                 iLongest;

    private AbstractBorder                                iUnSelectedBorder;
    private AbstractBorder                                iSelectedBorder;
    private BG_TImageIcon                                 iImageIcon;

    TGFS_TFlowBlock(String task,String name,BG_TImageIcon imageIcon) {
        this(task,name,imageIcon,true);
    }

    TGFS_TFlowBlock(String task_,String name_,
                                    BG_TImageIcon imageIcon_,boolean before) {
        iTaskName                        =    task_;
        iName                                =    name_;
        iIsSelected                =    false;
        iImageIcon                =    imageIcon_;

        // 3 pixels of padding; the selected border is a 2-pixel line plus 1 pixel padding, also 3,
        // so content does not shift on selection.
        iUnSelectedBorder =                new EmptyBorder(3,3,3,3);
        // When before is false the selected border is the same empty border, so selecting changes
        // no border; otherwise it is built on first selection.
        iSelectedBorder        =    (before ? null : iUnSelectedBorder);

        setBorder(iUnSelectedBorder);
        setToolTipText(iTaskName);
    }

    void Recall(String task,String name_,BG_TImageIcon imageIcon) {
        iTaskName                        =    task;
        iName                                =    name_;
        iImageIcon                =    imageIcon;

        // Clearing the parts makes the next paint split the new name.
        iNameParts                =    null;

        setToolTipText(iTaskName);
        repaint();
    }

    String TaskName() {
        return(iTaskName);
    }

    boolean IsSelected() {
        return(iIsSelected);
    }

    void SetSelected(boolean onoff) {
        boolean        changed        =    (onoff != iIsSelected);

        iIsSelected                =    onoff;
        if (iIsSelected) {
            if (iSelectedBorder == null) {
                iSelectedBorder =
                        new CompoundBorder(new LineBorder(Color.black,2),
                                                           new EmptyBorder(1,1,1,1));
            }
        }

        // Border and repaint change only when the state actually flips.
        if (changed) {
            setBorder(iIsSelected ? iSelectedBorder : iUnSelectedBorder);
            repaint();
        }
    }

    /**
     * Example: "Print Job Ticket" gives three parts; if tokenizing throws, the whole name becomes
     * the single part.
     */
    void SplitName() {
        try {
            StringTokenizer        st    =
                                        new StringTokenizer(iName);
            iNameParts        =    new String[st.countTokens()];
            int                    i            =    0;
            while (st.hasMoreTokens()) {
                iNameParts[i++]        =    st.nextToken();
            }
        }
        catch(Throwable e) {
            iNameParts                =    new String[1];
            iNameParts[0]        =    iName;
        }

        // With zero or one part, index 0 is kept without measuring.
        iLongest                =    0;    // Index of longest string.
        if (iNameParts.length > 1) {
            FontMetrics fm        =    GetFontMetrics_(sBasicPointSize);
            int                        longest        =    -1,
                                        length;
            for(int i = 0;i < iNameParts.length;i++) {
                length                =    fm.stringWidth(iNameParts[i]);
                if (length > longest) {
                    longest        =    length;
                    iLongest=        i;
                }
            }
        }
    }

    public Dimension getPreferredSize() {
        return sStartupSize;
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (iImageIcon != null &&  iImageIcon.isFound()) {
            // Both borders this class sets are AbstractBorder subclasses, which the cast relies
            // on; the image is drawn unscaled at the inner top-left corner.
            Insets            insets        =
                                (((AbstractBorder)getBorder()).getBorderInsets(this));
            g.drawImage(iImageIcon.getImage(),insets.left,insets.top,
                                    iImageIcon.getImageObserver());
        }
        else {
            paintComponentNoIconAvailable(g);
        }
    }

    private void paintComponentNoIconAvailable(Graphics g) {
        Insets                insets                =
                        (((AbstractBorder)getBorder()).getBorderInsets(this));
        int                                top,
                                        left,
                                        width                =    getWidth() - (insets.left + insets.right);

        g.setColor(iIsSelected ? Color.blue : Color.black);
        left                =    insets.left;
        top         =    insets.top;

        // Example: a 46-pixel block with the 3-pixel border leaves 46 - 6 - 2 = 38.
        width        -=   2;   // Draw-space around border.

        Font        font        =    null;
        FontMetrics fm        =    null;
        if(iNameParts == null) {
            SplitName();
        }
        // Use the largest point size at which the longest name part fits the width.
        for(int point = sBasicPointSize;point > 1 && iNameParts.length > 0;point--) {
            // Tries 12 down to 2 and keeps the first size at which the widest part is narrower
            // than width; if none fits, 2 is used. With no parts, font and fm stay null and
            // nothing is drawn.
            font                =    GetFont_(point);
            fm                =    GetFontMetrics_(point);
            if (fm.stringWidth(iNameParts[iLongest]) < width) {
                break;
            }
        }
        if (font != null) {
            g.setFont(font);
        }
        if (fm != null) {
            int    ascent                =    fm.getAscent(),
                        lFontHeight = ascent + fm.getLeading();
            for(int i = 0;i < iNameParts.length;i++) {
                                int    x = left + 2;
                                // Each line adds ascent plus leading, and each line after the
                                // first also adds a descent. Example: ascent 10, leading 0,
                                // descent 3, top 3 give baselines 14 and 27.
                                int    y = top + 1 + (i + 1) * lFontHeight + i * fm.getDescent();
                                g.drawString(iNameParts[i], x, y);
            }
        }
    }
    
    /**
     * Only sizes 0 to 12 fit the cache; each font is created once and shared by all blocks.
     */
    private static Font GetFont_(int point) {
        if(sBasicFonts == null) {
            sBasicFonts                =    new Font[sBasicPointSize+1];
        }
        Font            font        =    sBasicFonts[point];
        if (font == null) {
            sBasicFonts[point]        =
                            new Font("TimesRoman",Font.PLAIN,point);
            font                                        =    sBasicFonts[point];
        }
        return(font);
    }

    /**
     * An instance method because metrics come from this component's getFontMetrics, yet the result
     * is stored in the static cache for every block.
     */
    private FontMetrics GetFontMetrics_(int point) {
        if(sBasicFontMetrics == null) {
            sBasicFontMetrics =        new FontMetrics[sBasicPointSize+1];
        }
        FontMetrics            fm        =        sBasicFontMetrics[point];
        if (fm == null) {
            sBasicFontMetrics[point]        =        getFontMetrics(GetFont_(point));
            fm                                                =        sBasicFontMetrics[point];
        }
        return(fm);
    }
}
