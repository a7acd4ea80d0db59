/*
 * Wraps a template text field in the SmartNames text field container, adding nothing of its own.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextFieldContainer;

public class	TGC_TTemplateTextFieldContainer
	extends		SN_TTextFieldContainer
{
	public		TGC_TTemplateTextFieldContainer(TGC_TTemplateTextField pTemplateTextField)
	{
		super(pTemplateTextField);
	}
}
