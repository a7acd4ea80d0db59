package com.ralletor.bg.pack.ui.components;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Implements a unit that can parse multiple suffixes but only 
 * prints out the formatted result with one suffix. 
 */
public abstract class MultiSuffixUnit extends Unit {
	private final String name;
	/**
	 * Parse suffixes are stored trimmed and lower-cased, and duplicates are kept. getParseSuffixes
	 * returns this list itself, not a copy.
	 */
	private final ArrayList<String> suffixes = new ArrayList<String>();

	public MultiSuffixUnit(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void addParseSuffix(String suffix) {
		this.suffixes.add(suffix.trim().toLowerCase());
	}

	public Collection<String> getParseSuffixes() {
		return suffixes;
	}
}
