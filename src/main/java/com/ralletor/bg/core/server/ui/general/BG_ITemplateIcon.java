package com.ralletor.bg.core.server.ui.general;

/**
 *	Interface for special icon which content can be colorized.
 * 	Intended to be used for icons which can be colorized.
 */
public interface BG_ITemplateIcon {
	/**
	 * True when this icon's content may be colorized.
	 */
	public boolean isTemplate();

}
