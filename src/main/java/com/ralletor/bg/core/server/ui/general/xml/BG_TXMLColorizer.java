/*
 * Sets up XML syntax colouring for a JTextPane on top of BG_TTextColorizer. The constructor builds
 * one foreground style per token kind and registers seven regex configurations, each under its own
 * index constant: tags, attribute names, attribute values, the two CDATA delimiters, processing
 * instructions and comments. Both CDATA delimiters share one style, and that style uses the same
 * colour values as tags.
 */
package com.ralletor.bg.core.server.ui.general.xml;

import java.awt.Color;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class BG_TXMLColorizer extends BG_TTextColorizer {
	// fixed configuration order
	private static final String TAG_PATTERN = "</?[^</>&;=\"!]*>?|/?>";
	private static final String ATTRIBUTE_NAME_PATTERN = "\\s([^</>&;=\"\\s]*)\\s*="; // matches Tag name too....., 1st group matches, so "bla=" matches "bla"
	/**
	 * Group 1 is the quoted value including its quotes. The closing quote is optional, so an
	 * unclosed value runs to the next matching quote or to the end of the text.
	 */
	private static final String ATTRIBUTE_VALUE_PATTERN = "=\\s*((\"[^\"]*\"?)|('[^']*'?))";
	private static final String CDATA_START_PATTERN = "<!\\[CDATA\\["; 
	private static final String CDATA_END_PATTERN = "\\]\\]>";
	/**
	 * This pattern and the comment pattern both try the shortest terminated match first, across
	 * lines because of (?s). When no terminator follows, the second branch takes everything up to
	 * the end of the text.
	 */
	private static final String PROCESSING_INSTRUCTION_PATTERN = "(?s)<\\?.*?\\?>|<\\?.*(\\?>)?";
	private static final String COMMENT_PATTERN = "(?s)<!--.*?-->|<!--.*(-->)?";
	
	private static final int TAG_INDEX = 0;
	private static final int ATTRIBUTE_NAME_INDEX = 1;
	private static final int ATTRIBUTE_VALUE_INDEX = 2;
	private static final int CDATA_START_INDEX = 3;
	private static final int CDATA_END_INDEX = 4;
	private static final int PROCESSING_INSTRUCTION_INDEX = 5;
	private static final int COMMENT_INDEX = 6;

	public BG_TXMLColorizer(JTextPane pane) {
		super(pane);
		
		SimpleAttributeSet tagAtts = new SimpleAttributeSet();
		SimpleAttributeSet attrNameAtts = new SimpleAttributeSet();
		SimpleAttributeSet attrValueAtts = new SimpleAttributeSet();
		SimpleAttributeSet unmodifiableAtts = new SimpleAttributeSet();
		SimpleAttributeSet commentAtts = new SimpleAttributeSet();
		SimpleAttributeSet cdataAtts = new SimpleAttributeSet();
		SimpleAttributeSet procInstrAtts = new SimpleAttributeSet();
		
		StyleConstants.setForeground(tagAtts, new Color(0x00, 0x00, 0xCC));
		StyleConstants.setForeground(attrNameAtts, new Color(0x99, 0x00, 0x66));
		StyleConstants.setForeground(attrValueAtts, new Color(0x99, 0x33, 0x00));
		StyleConstants.setForeground(unmodifiableAtts, new Color(0x55, 0x55, 0x55));
		StyleConstants.setForeground(commentAtts, new Color(0xFF, 0x33, 0x99));
		StyleConstants.setForeground(cdataAtts, new Color(0x00, 0x00, 0xCC));
		StyleConstants.setForeground(procInstrAtts, Color.BLACK);
		
		// The last argument is 1 for the attribute name and value patterns, whose coloured text is
		// capture group 1. It is 0 for the patterns whose whole match is the token.
		addConfiguration(TAG_INDEX, new BG_TTextColorConfiguration(Pattern.compile(BG_TXMLColorizer.TAG_PATTERN), tagAtts, 0));
		addConfiguration(ATTRIBUTE_NAME_INDEX, new BG_TTextColorConfiguration(Pattern.compile(BG_TXMLColorizer.ATTRIBUTE_NAME_PATTERN), attrNameAtts, 1));
		addConfiguration(ATTRIBUTE_VALUE_INDEX, new BG_TTextColorConfiguration(Pattern.compile(BG_TXMLColorizer.ATTRIBUTE_VALUE_PATTERN), attrValueAtts, 1));
		addConfiguration(CDATA_START_INDEX, new BG_TTextColorConfiguration(Pattern.compile(BG_TXMLColorizer.CDATA_START_PATTERN), cdataAtts, 0));
		addConfiguration(CDATA_END_INDEX, new BG_TTextColorConfiguration(Pattern.compile(BG_TXMLColorizer.CDATA_END_PATTERN), cdataAtts, 0));
		addConfiguration(PROCESSING_INSTRUCTION_INDEX, new BG_TTextColorConfiguration(Pattern.compile(BG_TXMLColorizer.PROCESSING_INSTRUCTION_PATTERN), procInstrAtts, 0));
		addConfiguration(COMMENT_INDEX, new BG_TTextColorConfiguration(Pattern.compile(BG_TXMLColorizer.COMMENT_PATTERN), commentAtts, 0));
	}
}
