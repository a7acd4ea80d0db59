/*
 * Sets up JSON syntax coloring for a text pane by registering three pattern and style
 * configurations with BG_TTextColorizer: literal keywords, quoted strings and object keys. The
 * number passed with each pattern is 0 for keywords, which have no capture group, and 1 for the
 * two patterns whose first group holds only the quoted text.
 */
package com.ralletor.bg.core.server.ui.general.json;

import com.ralletor.bg.core.server.ui.general.xml.BG_TTextColorConfiguration;
import com.ralletor.bg.core.server.ui.general.xml.BG_TTextColorizer;

import java.awt.Color;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * This class colorizes keys, strings and keywords
 * for JSON in a text pane
 *
 */
public class BG_TJsonColorizer extends BG_TTextColorizer
{
    /**
     * A quoted string, with escaped characters allowed, followed by a colon; in "a\"b" : 1 group 1
     * is "a\"b".
     */
    private static final String KEY_PATTERN = "(\"(?:[^\"\\\\]|\\\\.)*\")\\s*:";
    /**
     * Group 1 leaves out any leading whitespace before the opening quote.
     */
    private static final String STRING_PATTERN = "\\s*(\"(?:[^\"\\\\]|\\\\.)*\")";
    private static final String KEYWORD_PATTERN = "true|false|null";
    

    
    /**
     * Create an instance of {@link BG_TJsonColorizer}
     * @param pJsonPane A text pane with JSON content
     */
    public BG_TJsonColorizer(JTextPane pJsonPane) 
    {
        super(pJsonPane);
        SimpleAttributeSet mKeys = new SimpleAttributeSet();
        SimpleAttributeSet mStrings = new SimpleAttributeSet();
        SimpleAttributeSet mKeywords = new SimpleAttributeSet();
        StyleConstants.setForeground(mKeys, new Color(153, 0, 102));
        StyleConstants.setForeground(mStrings, new Color(153, 51, 0));
        StyleConstants.setForeground(mKeywords, new Color(0, 0, 204));
        // Registered in the order keywords, strings, keys.
        addConfiguration(new BG_TTextColorConfiguration(Pattern.compile(KEYWORD_PATTERN), mKeywords, 0));
        addConfiguration(new BG_TTextColorConfiguration(Pattern.compile(STRING_PATTERN), mStrings, 1));
        addConfiguration(new BG_TTextColorConfiguration(Pattern.compile(KEY_PATTERN), mKeys, 1));
    }
}
