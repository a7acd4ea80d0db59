package com.ralletor.bg.core.server.ui.general.xml;

import java.awt.Color;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Colours JavaScript in a text pane, e.g. the script of a script smart name: keywords, numbers,
 * strings and comments. Comments and strings come last, so a keyword in a string or comment does
 * not stand out.
 */
public class BG_TJavaScriptColorizer extends BG_TTextColorizer {

	private static final String KEYWORD_PATTERN = "\\b(?:break|case|catch|class|const|continue|debugger|default|delete|do|else|export|extends|finally|for|function|if|import|in|instanceof|let|new|return|super|switch|this|throw|try|typeof|var|void|while|with|yield|true|false|null|undefined)\\b";
	private static final String NUMBER_PATTERN = "\\b(?:0[xX][0-9a-fA-F]+|\\d+(?:\\.\\d*)?(?:[eE][+-]?\\d+)?)\\b";
	/**
	 * Double or single quoted, with escapes; an unclosed string runs to the end of the line.
	 */
	private static final String STRING_PATTERN = "\"(?:[^\"\\\\\\n]|\\\\.)*\"?|'(?:[^'\\\\\\n]|\\\\.)*'?";
	/**
	 * Line comments and block comments; an unclosed block comment runs to the end of the text.
	 */
	private static final String COMMENT_PATTERN = "(?s)//[^\\n]*|/\\*.*?\\*/|/\\*.*";

	private static final int KEYWORD_INDEX = 0;
	private static final int NUMBER_INDEX = 1;
	private static final int STRING_INDEX = 2;
	private static final int COMMENT_INDEX = 3;

	public BG_TJavaScriptColorizer(JTextPane pane) {
		super(pane);

		SimpleAttributeSet keywordAtts = new SimpleAttributeSet();
		SimpleAttributeSet numberAtts = new SimpleAttributeSet();
		SimpleAttributeSet stringAtts = new SimpleAttributeSet();
		SimpleAttributeSet commentAtts = new SimpleAttributeSet();

		StyleConstants.setForeground(keywordAtts, new Color(0x00, 0x00, 0xCC));
		StyleConstants.setBold(keywordAtts, true);
		StyleConstants.setForeground(numberAtts, new Color(0x00, 0x66, 0x66));
		StyleConstants.setForeground(stringAtts, new Color(0x99, 0x33, 0x00));
		StyleConstants.setForeground(commentAtts, new Color(0x3F, 0x7F, 0x5F));
		StyleConstants.setItalic(commentAtts, true);

		addConfiguration(KEYWORD_INDEX, new BG_TTextColorConfiguration(Pattern.compile(KEYWORD_PATTERN), keywordAtts, 0));
		addConfiguration(NUMBER_INDEX, new BG_TTextColorConfiguration(Pattern.compile(NUMBER_PATTERN), numberAtts, 0));
		addConfiguration(STRING_INDEX, new BG_TTextColorConfiguration(Pattern.compile(STRING_PATTERN), stringAtts, 0));
		addConfiguration(COMMENT_INDEX, new BG_TTextColorConfiguration(Pattern.compile(COMMENT_PATTERN), commentAtts, 0));
	}
}
