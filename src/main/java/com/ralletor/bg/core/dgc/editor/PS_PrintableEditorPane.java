package com.ralletor.bg.core.dgc.editor;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JEditorPane;

    /**
     * Small glue class for printing a JEditorPane.
     *
     */
@SuppressWarnings("serial")
class PS_PrintableEditorPane extends JEditorPane {
    private Graphics2D mG2D = null;

    public PS_PrintableEditorPane() {
    }

    /**
     * see getFontMetrics()
     *
     * @param g
     */
    public void setGraphics2D(Graphics2D g) {
        mG2D = g;
    }

    @Override
    public void print(Graphics grap) {
        super.print(grap);
    }

    /**
     * Uses the font metrics of the set graphics, if any.
     */
    @Override
    public FontMetrics getFontMetrics(Font f) {
        // Without a set graphics, the component's normal screen metrics are used.
        if (mG2D == null) {
            return super.getFontMetrics(f);
        }

        // Text is measured with the metrics of the set graphics, so layout matches what that
        // graphics renders.
        return (mG2D.getFontMetrics(f));
    }
}
