/*
 * Modal dialog in which the user names a filter and edits it in an FE_TTabbedPane, with a name
 * field above the tabs. yes saves the tabs into the model and closes only if saving succeeds.
 * cancel clears every filter in the model through SetFilters(null). After the dialog closes,
 * callers read the result through getFilterName and getFilter, which returns the model's current
 * filters.
 */
package com.ralletor.bg.core.server.ui.filter.filtereditor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FE_TEditorDialog extends BG_TOptionDialog {
	private FE_TModel mModel;
	private FE_TTabbedPane mTabbedPane;
	private JTextField mName;

	public FE_TEditorDialog( Frame aOwner, String aName, FE_TModel aModel ) {
		super( aOwner);
		setModal(true);
	
		build(aName, aModel);
	}

	public FE_TEditorDialog( Dialog aOwner, String aName, FE_TModel aModel ) {
		super(aOwner);
		setModal(true);
		build( aName, aModel);
	}

	public String getFilterName() {
		return mName.getText();
	}
	
	/**
	 * 
	 * @return the filters per filter name, or null if none is set
	 */
	public Object getFilter() {
		try {
			// Returns null both when no filter model holds a filter and when a model lookup fails.
			return mModel.GetFilters();
		} catch (FE_EMissingModel e) {
			e.printStackTrace();
			return null;
		}
	}

	public void yes() {
		try {
			mTabbedPane.SaveFilters();
			// Skipped when SaveFilters throws, so the dialog stays open and shows the error.
			super.yes();
		} catch (FE_ECouldNotSave FECNS) {
			FECNS.printStackTrace();
			Msg.error(getContentPane(),
					Loc.translate("filters.error", FECNS.GetMessage(), FECNS
							.GetName()));
		}
	}

	public void cancel() {
		// reset filters
		try {
			// Passing null sets the filter of each registered filter model to null. Errors are
			// only printed, so the dialog still closes.
			mModel.SetFilters(null);
		} catch (FE_EWrongDataType e) {
			e.printStackTrace();
		} catch (FE_EMissingModel e) {
			e.printStackTrace();
		}
		
		super.cancel();
	}

	 

	private void build(String aName, FE_TModel aModel) {
		mModel = aModel;
		mName = new JTextField();
		// A null or empty name is shown as "Untitled".
		if ((aName == null) || (aName.length() == 0)) {
			mName.setText("Untitled");
		}
		else {
			mName.setText(aName);
		}
		
		// Construct Tabbed Pane
		mTabbedPane = new FE_TTabbedPane(aModel);
		// Init runs once at build time here, unlike FE_TDialog, which calls it before each
		// showing.
		mTabbedPane.Init();
		
		Box b = Box.createHorizontalBox();
		b.add(new JLabel("Name:"));
		b.add( Box.createHorizontalStrut(5));
		b.add(mName);
		
		JPanel p = new JPanel();
		p.setLayout( new BorderLayout( 17, 17 ));
		p.add( b, BorderLayout.NORTH );
		p.add( mTabbedPane, BorderLayout.CENTER );
		
		setContent(p);
	
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);

		pack();
	}
}
