/*
 * Layout strategy for preference pages; the dialog forwards each addTab call here.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;

import javax.swing.Icon;

interface BG_TPreferencesDialogUI {

	public void addTab(String aTitle, Icon aIcon, Component aComponent);
	
}
