/*
 * JSpinner that, when its editor is a DefaultEditor, forwards horizontal alignment and baseline
 * queries to the editor's text field, and reports margin insets through BG_IInsetable.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Insets;

import javax.swing.JSpinner;

/**
 * BG_TSpinner provides certain improvements over the Java spinner control, including better 
 * horizontal alignment options and spacing.
 *
 */
public class BG_TSpinner extends JSpinner implements BG_IInsetable {

    /**
     * Only a DefaultEditor exposes a text field; with any other editor the call does nothing.
     */
    public void setHorizontalAlignment(int ally) {
        if (getEditor() instanceof DefaultEditor) {
            ((DefaultEditor) getEditor()).getTextField().setHorizontalAlignment(ally);
        }
    }

    /**
     * Passes the spinner's width and height straight to the text field; other editors fall back to
     * JSpinner's baseline.
     */
    public int getBaseline(int width, int height) {
        if (getEditor() instanceof DefaultEditor) {
            return ((DefaultEditor) getEditor()).getTextField().getBaseline(width, height);
        }
        return super.getBaseline(width, height);
    }


    /**
     * Returns a 3-pixel left inset only on Mac OS X with a DefaultEditor; every other case returns
     * null.
     */
    public Insets getInsetableMarginInsets() {
        if (BG_TSystem.MAC_OS_X) {
            if (getEditor() instanceof DefaultEditor) {
                return new Insets(0, 3, 0, 0);
            }
        }
        return null;
    }

}
