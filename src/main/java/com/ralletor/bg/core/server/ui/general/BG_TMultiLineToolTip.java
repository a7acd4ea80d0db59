package com.ralletor.bg.core.server.ui.general;

import javax.swing.JToolTip;

/**
 * Implementation of a simple JToolTip which will show a tooltip with multiple lines of text. The usual JToolTip is not
 * capable of doing this.  When the user inserts carriage return characters ("\n") into the tool tip text, the lines will
 * be separated out and shown in multiple lines each.  Furthermore, this class allows a user to enter customized delimiters
 * that will separate the text in lines.
 */
public class BG_TMultiLineToolTip extends JToolTip {

    // ****************************************************************
    // Constants
    // ****************************************************************

    public final static String sBlank = "";

    // ****************************************************************
    // Class Members
    // ****************************************************************

    private String iDelimiters;

    // ****************************************************************
    // Constructors
    // ****************************************************************

    /**
     * Default Constructor which will use "\n" as the delimiter for the tooltip texts.
     */
    public BG_TMultiLineToolTip() {
        // Each character of the delimiter string splits lines, so the default breaks only on
        // newlines.
        this( "\n" );
    }

    /**
     * Constructs Tool tip UI Delegate
     *
     * @param aDelimiters the string containing the delimiters.
     * Examples: <br/>
     * ".?!" will allow the ".", the "?" and the "!" as delimiters<br/>
     * "ABC" will allow the "A", "B" and "C" characters as delimiters.
     */
    public BG_TMultiLineToolTip( final String aDelimiters ) {
        // Every character counts as a separate delimiter. The UI splits the text with
        // StringTokenizer, so consecutive delimiters produce no empty lines.
        iDelimiters = aDelimiters;
    }

    // ****************************************************************
    // Public methods
    // ****************************************************************

    public String getDelimiters() {
        return this.iDelimiters;
    }

    // ****************************************************************
    // Overriden methods
    // ****************************************************************

    /*
     * (non-Javadoc)
     * @see javax.swing.JComponent#updateUI()
     */
    public void updateUI() {
        // Installs a new multi-line UI on every look-and-feel change, replacing the UI the look
        // and feel would install, so multi-line painting survives theme switches.
        final BG_TMultiLineToolTipUI tooltip = new BG_TMultiLineToolTipUI();

        this.setUI( tooltip );
    }
}
