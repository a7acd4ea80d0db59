package com.dorviza.wf.editor2.model;

/**
 * Splits a token into one token per output (or per group of outputs).
 */
public class WFE_TDataSplitter extends WFE_TWFNode
{
	/**
	 * Regular expressions offered for grouping outputs; the first is the default. Each groups the
	 * files by the part of their name the first group matches.
	 */
	public static final String[] REGEXP_SAMPLES = new String[] {
		"(.*)\\.[^.]*",
		"(.*)_[^_]*",
		"([^_]*)_.*",
		"(.*)-[^-]*"
	};

	public WFE_TDataSplitter()
	{
		super();
	}
}
