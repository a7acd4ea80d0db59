package com.ralletor.bg.core.dgc.editor;

import java.awt.Dimension;

import javax.swing.JLabel;

  /**
   *
   * a text patch with a small asc metric (used for rows/cols)
   *
   */
@SuppressWarnings("serial")
class PS_PatchLabel extends JLabel {
    /**
     * Create label for rows/cols
     *
     * @param width of label
     */
    public PS_PatchLabel(int width) {
        super();
        // The height comes from a two-letter sample, so even an empty label is one text line high.
        JLabel temp = new JLabel("AA");
        setHorizontalAlignment(CENTER);
        Dimension size = new Dimension(width, temp.getPreferredSize().height);
        setMinimumSize(size);
        setPreferredSize(size);
        // Minimum, preferred and maximum are equal, so the size stays fixed.
        setMaximumSize(size);
    }
}
