package com.dorviza.wf.eng;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Chooses which files of a token a node of its kind is given.
 */
public interface WF_ITokenFilterFactory
{
	Vector<String> Filter(WF_TToken aToken, Element aAction);
}
