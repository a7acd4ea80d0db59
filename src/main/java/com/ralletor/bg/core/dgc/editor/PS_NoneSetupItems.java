/*
 * Holds a single public annotation string and has no behavior of its own.
 */
package com.ralletor.bg.core.dgc.editor;

class PS_NoneSetupItems
{
	public String mAnnotation;
}
