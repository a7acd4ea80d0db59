/*
 * Shows a smart-name result as a label next to a text area inside a scroll pane. The pane's
 * preferred height is capped at eight text lines, and taller text scrolls vertically. setResult
 * replaces the text and scrolls back to the top, and setFormatted switches the label between the
 * plain and formatted captions.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

public class PL_TSNResultPanel extends JPanel {
    
    /**
     * Number of text lines shown before the result scrolls.
     */
    private static final int MAX_ROWS = 8;
    
    /**
     * Tracks which caption is showing, so setFormatted changes the label only on a real switch.
     */
    private boolean iFormatted;
    private JLabel iResultLabel;
    private BG_TInfoTextArea iResult;

    public PL_TSNResultPanel() {
        iFormatted = false;
        iResultLabel = new JLabel(Loc.translate("smartnames.label.result"));
        iResultLabel.putClientProperty("JComponent.sizeVariant", "small");
        
        iResult = new BG_TInfoTextArea("");
        iResult.setOpaque(true);
        iResult.setFocusable(true);
        iResult.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        // The text area is opaque but takes the panel's background, while the panel itself is made
        // non-opaque below.
        iResult.setBackground(getBackground());

        // The cap is MAX_ROWS times the font's line height; for example, a 16-pixel line gives 8 ×
        // 16 = 128 pixels.
        JScrollPane scrollPane = new ScrollPane(iResult, MAX_ROWS * iResult.getFontMetrics(iResult.getFont()).getHeight());
        scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        
        GridBagConstraints labelGridBagConstraints = new GridBagConstraints();
        // The label sits on the text's baseline at the trailing edge, with a 5-pixel gap before
        // the text.
        labelGridBagConstraints.anchor = GridBagConstraints.BASELINE_TRAILING;
        labelGridBagConstraints.insets.right = 5;

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        // The scroll pane takes the rest of the row and all spare space in both directions.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        
        setOpaque(false);
        setLayout(new GridBagLayout());
        add(iResultLabel, labelGridBagConstraints);
        add(scrollPane, gridBagConstraints);
    }
    
    public void setResult(String aResult) {
        iResult.setText(aResult);
        // Moves the caret to the start, so a long result is shown from its first line.
        iResult.setCaretPosition(0);
        // Revalidating lets the layout pick up the new, capped preferred height.
        revalidate();
    }
    
    public void setFormatted(boolean aFormatted) {
        if (aFormatted == iFormatted) {
            return;
        }
        
        iFormatted = aFormatted;
        if (aFormatted) {
            iResultLabel.setText(Loc.translate("smartnames.label.resultformatted"));
        } else {
            iResultLabel.setText(Loc.translate("smartnames.label.result"));
        }
    }
    
    // scroll pane whose preferred height is capped at a maximum
    private static class ScrollPane extends JScrollPane {
        
        /**
         * Maximum preferred height in pixels.
         */
        private int iMaximumHeight;
        
        public ScrollPane(Component aViewport, int aMaximumHeight) {
            super(aViewport);
            iMaximumHeight = aMaximumHeight;
        }
        
        @Override
        public Dimension getPreferredSize() {
            // Only the height is limited; the width comes from the viewport unchanged.
            Dimension preferredSize = super.getPreferredSize();
            
            if (preferredSize.height > iMaximumHeight) {
                preferredSize.height = iMaximumHeight;
            }
            
            return preferredSize;
        }
    }
}
