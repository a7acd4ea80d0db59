/*
 * Builds the pilot preferences page from the user's stored preferences: a numeric field for the
 * LRU count, a check box for reusing previous searches and a top/bottom pair of toolbar radio
 * buttons. A change listener catches edits to the number, records the new count and marks it in a
 * bit set of dirty flags. The check box and toolbar choice are compared with the loaded values
 * only when Save runs. Save writes each changed value through the shared preference model and then
 * clears the flags.
 */
package com.ralletor.bg.core.server.ui.general.preferences;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TRadioButton;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class PL_TPilotPreferences extends BG_TPageBox {
	private static final int LRU_COUNT = 0x01;

	private BG_TUserInfo iUser;
	private int iLRUCount = 10;
	private Boolean iUsePreviousSearch;
	private BG_TNumericTextField iTFLRUCount;
	private BG_TCheckBox iUsePreviousSearchCheckBox;
	private JRadioButton iToolbarAtBottom;
	private JRadioButton iToolbarAtTop;

	private String iToolbarLocation;

	/**
	 * Bit set of edited fields; LRU_COUNT is its only bit, set by ChangeHandler and cleared by
	 * ClearDirtyFlags.
	 */
	private int iDirtyFlags = 0;

	PL_TPilotPreferences(BG_TUserInfo aUser) {
		super();
		this.setOpaque(false);
		this.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		this.iUser = aUser;
		Object val = PL_TPreferenceModel.getInstance().GetPreference(aUser, PL_TPreferenceModel.sPrefPilotLRUCount);
		// A stored Integer replaces the default of 10; on null the default stays and a message is
		// printed.
		if (val != null) {
			iLRUCount = ((Integer) val).intValue();
		} else {
			System.out.println("PL_TPilotPreferences: val in config server for " + PL_TPreferenceModel.sPrefPilotLRUCount + " is null");
		}

		val = PL_TPreferenceModel.getInstance().GetPreference(aUser, PL_TPreferenceModel.sPrefUsePreviousSearches);
		if (val != null) {
			iUsePreviousSearch = (Boolean) val;
		} else {
			System.out.println("PL_TPilotPreferences: val in config server for " + PL_TPreferenceModel.sPrefUsePreviousSearches + " is null");
		}

		// Set up below for whole numbers between 1 and 50. The listener is attached before
		// setValue, but the value set equals iLRUCount, so any change event this causes leaves the
		// dirty flags clear.
		iTFLRUCount = new BG_TNumericTextField(4, (DecimalFormat) NumberFormat.getInstance());
		iTFLRUCount.addChangeListener(new ChangeHandler());
		iTFLRUCount.setFloat(false);
		iTFLRUCount.setMin(1);
		iTFLRUCount.setMax(50);
		iTFLRUCount.setValue(iLRUCount);

		iUsePreviousSearchCheckBox = new BG_TCheckBox(Loc.translate("p.checkbox.USE_PREVIOUS_SEARCHES"));
		iUsePreviousSearchCheckBox.setOpaque(false);
		iUsePreviousSearchCheckBox.setSelected(iUsePreviousSearch);

		iToolbarAtTop = new BG_TRadioButton("At top");
		iToolbarAtTop.setOpaque(false);
		iToolbarAtBottom = new BG_TRadioButton("At bottom");
		iToolbarAtBottom.setOpaque(false);
		ButtonGroup bg = new ButtonGroup();
		bg.add(iToolbarAtBottom);
		bg.add(iToolbarAtTop);
		iToolbarLocation = (String) PL_TPreferenceModel.getInstance().GetPreference(aUser, PL_TPreferenceModel.sPrefToolbarLocation);
		// Only the exact string "top" selects the top button; any other value, including null,
		// selects bottom.
		if ("top".equals(iToolbarLocation)) {
			iToolbarAtTop.setSelected(true);
		} else {
			iToolbarAtBottom.setSelected(true);
		}
		
		BG_TInfoPane infoPane = new BG_TInfoPane(iTFLRUCount, Loc.translate("p.info.restartpilot"));
		BG_TParameterGroup param = new BG_TParameterGroup(true);
		add(new BG_TParameterContainer(param, infoPane, new JLabel(Loc.translate("p.lrucount")), LRU_COUNT));
		add(Box.createVerticalStrut(23));
		add(new BG_TParameterContainer(param, iUsePreviousSearchCheckBox, new JLabel(Loc.translate("p.label.USE_PREVIOUS_SEARCHES"))));
	}

	/**
	 * True when any bit of the given mask is set in iDirtyFlags.
	 */
	private boolean IsDirty(int the) {
		return ((iDirtyFlags & the) != 0);
	}

	void ClearDirtyFlags() {
		iDirtyFlags = 0;
	}

	void Save() throws Exception {
		// The count is written only when the listener flagged a change, not by comparing it with
		// the stored value.
		if (IsDirty(LRU_COUNT)) {
			PL_TPreferenceModel.getInstance().SavePreference(iUser, PL_TPreferenceModel.sPrefPilotLRUCount, Integer.valueOf(iLRUCount));
		}

		Boolean currentUse = iUsePreviousSearchCheckBox.isSelected();
		if (!currentUse.equals(iUsePreviousSearch)) {
			PL_TPreferenceModel.getInstance().SavePreference(iUser, PL_TPreferenceModel.sPrefUsePreviousSearches, currentUse);
			iUsePreviousSearch = currentUse;
		}
		
		// The location is derived from the bottom button. Example: stored "top" with the top
		// button still selected gives "top", which is equal, so nothing is written.
		String loc = iToolbarAtBottom.isSelected() ? "bottom" : "top";
		if (!loc.equals(iToolbarLocation)) {
			PL_TPreferenceModel.getInstance().SavePreference(iUser, PL_TPreferenceModel.sPrefToolbarLocation, loc);
			iToolbarLocation = loc;
		}
		
		ClearDirtyFlags();
	}

	private class ChangeHandler implements ChangeListener {
		/**
		 * @see javax.swing.event.ChangeListener#stateChanged
		 */
		@Override
		public void stateChanged(ChangeEvent evt) {
			// Example: moving the field from 10 to 12 sets iLRUCount to 12 and the LRU_COUNT bit.
			// Setting it back to 10 later changes iLRUCount again but leaves the bit set, so Save
			// then writes 10.
			int lruCount = ((Number)((BG_TNumericTextField) evt.getSource()).getValue()).intValue();

			if (lruCount != iLRUCount) {
				iLRUCount = lruCount;
				iDirtyFlags |= LRU_COUNT;
			}
		}
	};
}
