/*
 * Combo box model of curve families: a translated linear entry at index 0, followed by the letters
 * A to H at indices 1 to 8.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;

import javax.swing.DefaultComboBoxModel;

class PS_TPressSyncCurveFamilyComboBoxModel extends DefaultComboBoxModel<String> {

	
	
	public PS_TPressSyncCurveFamilyComboBoxModel() {
		super();
		
		addElement(Loc.translate("dgceditor.measure.LINEAR")); 
		addElement("A");
		addElement("B");
		addElement("C");
		addElement("D");
		addElement("E");
		addElement("F");
		addElement("G");
		addElement("H");
	}

}
