package com.ralletor.bg.core.server.ui.general.xml;

import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;

/**
 * One rule of a BG_TTextColorizer: every match of the pattern gets the attributes (e.g. a
 * foreground colour), applied to the given group of the match; group 0 is the whole match.
 */
public class BG_TTextColorConfiguration {

	private Pattern mPattern;
	private AttributeSet mAttributes;
	private int mGroup;

	public BG_TTextColorConfiguration(Pattern pattern, AttributeSet attributes, int group) {
		mPattern = pattern;
		mAttributes = attributes;
		mGroup = group;
	}

	public Pattern getPattern() {
		return mPattern;
	}

	public AttributeSet getAttributes() {
		return mAttributes;
	}

	public int getGroup() {
		return mGroup;
	}
}
