/*
 * Swing panel that edits a date condition for a filter model. A combo box picks which date counts
 * (due, created, expired, acted, not acted, or doesn't matter), and a DateSelectorPanel2 picks the
 * date description. Build creates the widgets and must run before Refresh, Save or BGFree use
 * them. Refresh copies the model's Hashtable (keys "DT" and "DESCR") into the widgets, Save writes
 * the combo's short code and the selector's description back through PL_TDAFilterModel, and the AL
 * listener reconfigures the selector whenever the chosen type changes.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.DateSelector.DateSelectorPanel2;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_ECouldNotSave;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_IFilterPanel;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class PL_TDAFilter extends FE_IFilterPanel {

	/**
	 * Translated labels are computed once at class load; they serve both as the combo items and as
	 * the values compared in GetSelectedObject.
	 */
	private static final String sDue = Loc.translate("pilot2.item.due");
	private static final String sDoesntMatter = Loc.translate("pilot2.item.doesntmatter");
	private static final String sExpired = Loc.translate("pilot2.item.expired");
	private static final String sCreated = Loc.translate("pilot2.item.created");
	private static final String sActed = Loc.translate("pilot2.item.acted");
	private static final String sNActed = Loc.translate("pilot2.item.nacted");

	private JComboBox iCBType;

	private DateSelectorPanel2 iDateSelector;

	/**
	 * Short code of the last type handled by the listener, used to ignore repeat selections of the
	 * same type.
	 */
	private String iDateType;

	//******************************************************************

	public PL_TDAFilter(FE_TFilterModel aModel, String aName) { super(aModel, aName); }

	/**
	 * Detaches the listener before dropping the combo, so the combo no longer refers back to this
	 * panel.
	 */
	public void BGFree()
	{
		super.BGFree();
		if (iCBType != null) {
			if (iAL != null) iCBType.removeActionListener(iAL);
			iCBType = null;
		}
		iAL = null;
		iDateType = null;
	}

	public void Build()
	{
		AL lListener = new AL();
		iAL = lListener;
		Renderer lRenderer = new Renderer();
		iCBType = new JComboBox();
		// The model has a fixed six entries; index 0 starts the combo on "doesn't matter".
		iCBType.setModel(new DateTypeModel());
		iCBType.setSelectedIndex(0);
		iCBType.addActionListener(lListener);
		iCBType.setRenderer(lRenderer);

		iDateSelector = new DateSelectorPanel2();

		JLabel lLabel = new JLabel(Loc.translate("pilot2.label.date"));
		setLayout(new GridBagLayout());
		GridBagConstraints lConstraints = new GridBagConstraints();
		lConstraints.insets = new Insets(0, 0, 0, 0);
		lConstraints.anchor = GridBagConstraints.WEST;
		lConstraints.gridx = 0;
		lConstraints.gridy = 0;
		add(lLabel, lConstraints);
		lConstraints.gridx = 1;
		lConstraints.insets.left = 6;
		lConstraints.fill = GridBagConstraints.HORIZONTAL;
		lConstraints.weightx = 1.0;
		add(iCBType, lConstraints);

		// The date selector goes under the combo in column 1, and column 0 of row 1 stays empty.
		lConstraints.gridy = 1;
		lConstraints.insets.top = 6;
		add(iDateSelector, lConstraints);

		// A filler row carrying all the vertical weight pushes the controls to the top.
		JPanel lFiller = new JPanel();
		lConstraints.weightx = 1.0;
		lConstraints.weighty = 1.0;
		lConstraints.gridy = 4;
		lConstraints.fill = GridBagConstraints.BOTH;

		add(lFiller, lConstraints);
		setBorder(new EmptyBorder(8, 8, 8, 8));
		// Gives the combo the selector's preferred width so the two line up, while keeping the
		// combo's own height.
		iCBType.setPreferredSize(new Dimension((int)iDateSelector.getPreferredSize().getWidth(), (int)iCBType.getPreferredSize().getHeight()));
	}

	public void Rebuild()
	{
	}

	public void Refresh()
	{
		// A null filter means the model has no criteria, which is shown as "doesn't matter" with
		// the selector disabled.
		Hashtable lH = (Hashtable)iModel.GetFilter();
		if (lH == null) {
			iCBType.setSelectedItem(sDoesntMatter);
			iDateSelector.setEnabled(false);
		} else {
			if (lH.containsKey("DT")) {
				String lType = (String)lH.get("DT");
				// Maps stored codes back to labels; an unknown code shows "doesn't matter", and a
				// missing "DT" leaves no selection.
				if ("D".equals(lType)) iCBType.setSelectedItem(sDue);
				else if ("C".equals(lType)) iCBType.setSelectedItem(sCreated);
				else if ("E".equals(lType)) iCBType.setSelectedItem(sExpired);
				else if ("A".equals(lType)) iCBType.setSelectedItem(sActed);
				else if ("NA".equals(lType)) iCBType.setSelectedItem(sNActed);
				else iCBType.setSelectedItem(sDoesntMatter);
			} else {
				iCBType.setSelectedItem(null);
			}
			// The description is set after the type because selecting a new type through the combo
			// runs the listener, which clears the description.
			if (lH.containsKey("DESCR")) {
				Hashtable lInd = (Hashtable)lH.get("DESCR");
				iDateSelector.SetSelectedDescription(lInd);
			} else {
				iDateSelector.SetSelectedDescription(null);
			}
		}
	}

	public void SetEditable(boolean aState)
	{
	}

	/**
	 * Always stores the type code, even when it is null. The date description is stored only for a
	 * real date type, so "DM" or no selection leaves the model's description untouched by this
	 * call.
	 */
	public void Save() throws FE_ECouldNotSave
	{
		DateTypeModel lDTModel = (DateTypeModel)iCBType.getModel();
		String lType = lDTModel.GetSelectedObject();
		((PL_TDAFilterModel)iModel).SetDateType(lType);

		if (lType != null && !lType.equals("DM")) {
			try {
				Hashtable lH = iDateSelector.GetSelectedDescription();
				((PL_TDAFilterModel)iModel).SetDateIndication(lH);
			} catch (Exception aExc) {
				aExc.printStackTrace();
				throw new FE_ECouldNotSave(aExc.getMessage(), GetModel().GetName());
			}
		}
	}

	//******************************************************************
	//Renderer
	private class Renderer extends DefaultListCellRenderer {
		/**
		 * Adds padding and shows the item as its text; the cast requires String items.
		 */
		public Component getListCellRendererComponent(JList aList, Object aValue, int aIndex, boolean aIsSelected, boolean aCellHasFocus)
		{
			JLabel lLabel = (JLabel)super.getListCellRendererComponent(aList, aValue, aIndex, aIsSelected, aCellHasFocus);
			lLabel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 2));
			lLabel.setText((String)aValue);
			return lLabel;
		}
	};

	/**
	 * Items are derived from the index rather than stored, while the selection itself is still
	 * kept by DefaultComboBoxModel.
	 */
	private class DateTypeModel extends DefaultComboBoxModel {
		public int getSize()
		{
			return 6;
		}

		public Object getElementAt(int index)
		{
			switch (index) {
			case 0 : return sDoesntMatter;
			case 1 : return sExpired;
			case 2 : return sDue;
			case 3 : return sCreated;
			case 4 : return sActed;
			case 5 : return sNActed;
			default : return null;
			}
		}

		/**
		 * Translates the selected label into the short code used in the filter table, e.g. the
		 * expired label gives "E"; an unknown label or no selection gives null.
		 */
		public String GetSelectedObject()
		{
			String lObject = (String)getSelectedItem();
			if (lObject == null) return null;
			if (lObject.equals(sDoesntMatter)) return "DM";
			if (lObject.equals(sDue)) return "D";
			if (lObject.equals(sCreated)) return "C";
			if (lObject.equals(sExpired)) return "E";
			if (lObject.equals(sActed)) return "A";
			if (lObject.equals(sNActed)) return "NA";

			return null;
		}
	};

	//******************************************************************
	//Listeners
	private class AL implements ActionListener {
		/**
		 * Reacts only when the code changes; the same code again, or null twice in a row, returns
		 * at once.
		 */
		public void actionPerformed(ActionEvent aE)
		{
			DateTypeModel lDTModel = (DateTypeModel)iCBType.getModel();
			String lType = lDTModel.GetSelectedObject();

			if (iDateType != null && iDateType.equals(lType)) return;
			else if (iDateType == null && lType == null) return;

			iDateType = lType;

			// Every type change clears the description, so a range chosen for another type is not
			// carried over. "DM" or no selection also disables the selector; any other type
			// enables it and sets the selector's mode, 0 for due and 1 for the rest.
			if (iDateType == null || "DM".equals(iDateType)) {
				iDateSelector.SetSelectedDescription(null);
				iDateSelector.setEnabled(false);
			} else if ("C".equals(iDateType)) {
				iDateSelector.SetMode((short) 1);
				iDateSelector.SetSelectedDescription(null);
				iDateSelector.setEnabled(true);
			} else if ("D".equals(iDateType)) {
				iDateSelector.SetMode((short) 0);
				iDateSelector.SetSelectedDescription(null);
				iDateSelector.setEnabled(true);
			} else if ("E".equals(iDateType)) {
				iDateSelector.SetMode((short) 1);
				iDateSelector.SetSelectedDescription(null);
				iDateSelector.setEnabled(true);
			} else if ("A".equals(iDateType)) {
				iDateSelector.SetMode((short) 1);
				iDateSelector.SetSelectedDescription(null);
				iDateSelector.setEnabled(true);
			} else if ("NA".equals(iDateType)) {
				iDateSelector.SetMode((short) 1);
				iDateSelector.SetSelectedDescription(null);
				iDateSelector.setEnabled(true);
			}

			iDateType = lType;
		}
	};

	private AL iAL;
}
