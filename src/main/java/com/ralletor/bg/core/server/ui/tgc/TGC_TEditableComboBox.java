/*
 * Shows a fixed list of option choices in an editable combo box with a localized editor and
 * automatic completion, where the completer turns each choice into its caption through the
 * formatter below.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TComboBoxCompleter;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Vector;

/**
 * A {@link TGC_TComboBox} that is directly editable by text. 
 *
 * Completion will be performed automatically. 
 */
public class TGC_TEditableComboBox extends TGC_TComboBox {
	public TGC_TEditableComboBox(TGF_IOptions aOptions, String aOptionKey, Vector<String> aChoices, String[] aChoiceCaptions) {
		super(aOptions, aOptionKey, aChoices, aChoiceCaptions);
		setEditable(true);
		setLocalizedEditor(true);
		new BG_TComboBoxCompleter(this, new ChoicesFormatter(aChoices, aChoiceCaptions));
	}

	private class ChoicesFormatter implements BG_IFormatter<String> {
		private Vector<String> iChoicesModel;
		private String[] iChoicesLoc;

		public ChoicesFormatter(Vector<String> aChoicesModel, String[] aChoicesLoc) {
			iChoicesModel = aChoicesModel;
			iChoicesLoc = aChoicesLoc;
		}

		/**
		 * Maps a choice to the caption at the same index; e.g. choices ["a", "b"] with captions
		 * ["A"] give "A" for "a" and null for "b" or any unknown text.
		 */
		public String getString(String aModel) {
			int index = iChoicesModel.indexOf(aModel);
			if (index >= 0 && index < iChoicesLoc.length) {
				return iChoicesLoc[index];
			}
			return null;
		}
	}
}
