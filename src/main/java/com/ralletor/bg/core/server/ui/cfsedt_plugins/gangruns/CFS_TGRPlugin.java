/*
 * Edits the gang-run settings: an output folder, four custom field names each paired with a
 * grouping checkbox, and a checkbox for grouping on customer. GetConfigPanel builds the widgets
 * once. RecallConfigPanel relies on those widgets: it fills them from the tree stored at CFS_PATH
 * on the config server and takes a snapshot as the baseline. Consolidate takes a new snapshot and
 * compares it with that baseline; after confirmation it replaces the stored tree and broadcasts
 * it. A document listener on each name field keeps that field's checkbox enabled only while its
 * trimmed name is non-empty.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.gangruns;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CFS_TGRPlugin extends CFS_TDefaultDummyPlugIn
{
	private static final String		CFS_PATH						= "/Resources/PilotPlus/GangRunSetup";
	/**
	 * Sizes the widget and snapshot arrays and sets the stored key suffixes, which run from 1 to
	 * this count (CustomField1 … CustomField4, GroupOnCustomField1 … GroupOnCustomField4).
	 */
	private static final int		CUSTOM_FIELD_COUNT				= 4;

	/**
	 * Loads the translations used by the captions and labels below; a failure is only printed, so
	 * the class still loads.
	 */
	static
	{
		try
		{
			Loc.addDatabase("cfsedt_gangruns");
		}
		catch(Exception aException)
		{
			aException.printStackTrace();
		}
	}
	
	private JPanel					mPanel;
	private BG_TBG_TURL				mOutputFolderField;
	private BG_TTextField[]			mNameFields;
	private BG_TCheckBox[]			mGroupingToggles;
	private BG_TCheckBox			mGroupOnCustomerToggle;
	/**
	 * Baseline for change detection, set by RecallConfigPanel and replaced after each save;
	 * isDirty reads its fields, so a recall must precede Consolidate.
	 */
	private Values					mOriginalValues;

	public CFS_TGRPlugin()
	{
		super(Loc.translate("cfsgr.cap.GANG_RUN_PRINTING"), new BG_TImageIcon("Config_Gang-Run-Printing"));
	}
	
	@Override  
    public String GetLicense()
	{
        return "aesubmitgangrunlight";
    }
	
	@Override  
    public boolean IsClassic()
	{
		return true;
	}

	@Override
	public CFS_IPlugIn.AccessLevel GetAccessLevel() {return CFS_IPlugIn.AccessLevel.ADMIN;}
	
	@Override
	public JPanel GetConfigPanel()
	{
		// The widget fields are created only here, so every later call returns the same panel and
		// the same components.
		if(mPanel == null)
		{
			mPanel = createConfigPanel();
		}
		
		return mPanel;
	}
	
	@Override
	public void RecallConfigPanel(JPanel aConfigPanel)
	{
		CFS_TProxy	configServer = Finder.getConfigServer();

		try
		{
			BG_TTree	data;
			Boolean		boolData;
			String		stringData;
			BG_TURL		urlData;

			data = (BG_TTree) configServer.Get(CFS_PATH);
			
			// A missing child yields null, which clears the field, so a value from an earlier
			// recall does not remain.
			urlData = (BG_TURL) data.GetDataOfChild("OutputFolder", 47);
			if(urlData != null)
			{
				mOutputFolderField.SetBrowseStartPoint(urlData, null);
				mOutputFolderField.update(urlData, null);
			}
			else
			{
				mOutputFolderField.update(null, null);
			}
			
			// Keys are 1-based: index 0 reads CustomField1 and GroupOnCustomField1.
			for(int i = 0; i < CUSTOM_FIELD_COUNT; ++i)
			{
				stringData = (String) data.GetDataOfChild("CustomField" + (i + 1), 47);
				if(stringData != null)
				{
					mNameFields[i].setText(stringData);
				}
				else
				{
					mNameFields[i].setText("");
				}
				
				boolData = (Boolean) data.GetDataOfChild("GroupOnCustomField" + (i + 1), 47);
				if(boolData != null)
				{
					mGroupingToggles[i].setSelected(boolData);
				}
				else
				{
					mGroupingToggles[i].setSelected(false);
				}
			}
			
			boolData = (Boolean) data.GetDataOfChild("GroupOnCustomer", 47);
			if(boolData != null)
			{
				mGroupOnCustomerToggle.setSelected(boolData);
			}
			else
			{
				mGroupOnCustomerToggle.setSelected(false);
			}
		}
		catch(Exception aException)
		{
			// Any failure, such as a missing tree or a child of an unexpected type, skips the
			// remaining reads; the widgets not yet reached keep their previous state, and the
			// snapshot below is still taken from them.
			aException.printStackTrace();
		}
		
		// The baseline comes from the widgets rather than the stored tree, so it holds the same
		// trimmed, defaulted form that Consolidate compares against.
		mOriginalValues = new Values(mOutputFolderField, mNameFields, mGroupingToggles, mGroupOnCustomerToggle);
		
		for(int i = 0; i < CUSTOM_FIELD_COUNT; ++i)
		{
			// setText fires document events only when the text actually changes, so this pass sets
			// each checkbox state even when a name was already empty and stayed empty.
			mGroupingToggles[i].setEnabled(!mOriginalValues.mNames[i].isEmpty());
		}
	}
	
	@Override
	public String Consolidate() throws Exception
	{
		String		errorMessage = null;
		Values		values = new Values(mOutputFolderField, mNameFields, mGroupingToggles, mGroupOnCustomerToggle);
		
		if(values.isDirty(mOriginalValues))
		{
			// Any answer other than NO counts as confirmation.
			if(Msg.yesno(mPanel, Loc.translate("cfsedt.msg.Confirm_save")) != Msg.NO)
			{
				CFS_TProxy	configServer = Finder.getConfigServer();
				// A fresh tree is passed to SetAt, so it carries only the keys added here.
				BG_TTree	data = new BG_TTree();
				
				data.Add("OutputFolder", (values.mOutputFolder != null) ? (new BG_TTree(values.mOutputFolder)) : null);
				
				for(int i = 0; i < CUSTOM_FIELD_COUNT; ++i)
				{
					// Empty names are not written; a recall reads the missing key as "", so the
					// round trip keeps them empty. Grouping flags are written for every index,
					// including those with empty names.
					if(values.mNames[i].isEmpty() == false)
					{
						data.Add("CustomField" + (i + 1), new BG_TTree(values.mNames[i]));
					}
					data.Add("GroupOnCustomField" + (i + 1), new BG_TTree(values.mGrouping[i]));
				}
				data.Add("GroupOnCustomer", new BG_TTree(values.mGroupOnCustomer));
				
				configServer.SetAt(CFS_PATH, data);
				// The baseline moves only after SetAt returns; if SetAt throws, the exception
				// leaves this method and the old baseline stays, so the next call still sees the
				// changes.
				mOriginalValues = values;
				
				Hashtable	message = new Hashtable();
				
				// Other listeners receive the same tree that was just stored.
				message.put("Type", "SnD");
				message.put("Operation", "SnDConfigChanged");
				message.put("Config", data);
				Finder.getEBListener().Broadcast(message);
			}
		}
		
		// Nothing assigns errorMessage, so this is always null; failures reach the caller as
		// thrown exceptions.
		return errorMessage;
	}
	
	/**
	 * Lays the widgets out in a GridBagLayout with a label column on the left. fillConstraints
	 * leaves a row open so that a checkbox can follow on the same row; the two REMAINDER
	 * constraint sets end the row.
	 */
	private JPanel createConfigPanel()
	{
		JPanel               		rootPanel;
		JPanel               		topPanel;
		JLabel               		label;
	    GridBagConstraints      	labelConstraints;
		GridBagConstraints      	fillConstraints;
		GridBagConstraints      	fillRemainderConstraints;
		GridBagConstraints      	unfillConstraints;
		
		mNameFields = new BG_TTextField[CUSTOM_FIELD_COUNT];
		mGroupingToggles = new BG_TCheckBox[CUSTOM_FIELD_COUNT];
		
		rootPanel = new JPanel(new GridBagLayout());
		rootPanel.setOpaque(false);

		labelConstraints = new GridBagConstraints();
		labelConstraints.anchor = GridBagConstraints.LINE_END;
		labelConstraints.insets.bottom = 5;

		fillConstraints = new GridBagConstraints();
		fillConstraints.anchor = GridBagConstraints.LINE_START;
		fillConstraints.insets.left = 5;
		fillConstraints.insets.bottom = 5;
		fillConstraints.weightx = 1;
		fillConstraints.fill = GridBagConstraints.HORIZONTAL;

		fillRemainderConstraints = new GridBagConstraints();
		fillRemainderConstraints.gridwidth = GridBagConstraints.REMAINDER;
		fillRemainderConstraints.anchor = GridBagConstraints.LINE_START;
		fillRemainderConstraints.insets.left = 5;
		fillRemainderConstraints.insets.bottom = 5;
		fillRemainderConstraints.weightx = 1;
		fillRemainderConstraints.fill = GridBagConstraints.HORIZONTAL;

		unfillConstraints = new GridBagConstraints();
		unfillConstraints.gridwidth = GridBagConstraints.REMAINDER;
		unfillConstraints.anchor = GridBagConstraints.LINE_START;
		unfillConstraints.insets.left = 5;
		unfillConstraints.insets.bottom = 5;
		
		mOutputFolderField = new BG_TBG_TURL(false, false, false, false);
		mOutputFolderField.SetDirOnly(true);
		// When space is short, GridBagLayout falls back to minimum sizes; pinning the minimum to
		// the preferred size stops the field from collapsing.
		mOutputFolderField.setMinimumSize(mOutputFolderField.getPreferredSize());
		rootPanel.add(new JLabel(Loc.translate("cfsgr.lbl.OUTPUT_FOLDER")), labelConstraints);
		rootPanel.add(mOutputFolderField, fillRemainderConstraints);
		
		rootPanel.add(Box.createVerticalStrut(10), unfillConstraints);
		
		for(int i = 0; i < CUSTOM_FIELD_COUNT; ++i)
		{
			label = new JLabel(Loc.translate("cfsgr.lbl.NAME_CUSTOM_FIELD", (i + 1)));
			mNameFields[i] = new BG_TTextField(30);
			mNameFields[i].setMinimumSize(mNameFields[i].getPreferredSize());
			// The listener keeps the index so that it updates only the checkbox on its own row.
			mNameFields[i].getDocument().addDocumentListener(new NameFieldDocumentHandler(i));
			mGroupingToggles[i] = new BG_TCheckBox(Loc.translate("cfsgr.chb.USE_AS_GROUPING_KEY"));
		
			rootPanel.add(label, labelConstraints);
			rootPanel.add(mNameFields[i], fillConstraints);
			rootPanel.add(mGroupingToggles[i], unfillConstraints);
		}
		
		mGroupOnCustomerToggle = new BG_TCheckBox(Loc.translate("cfsgr.chb.USE_CUSTOMER_AS_GROUPING_KEY"));
		
		rootPanel.add(Box.createVerticalStrut(10), unfillConstraints);
		// The empty label fills the label column, so the customer checkbox lines up with the field
		// column.
		rootPanel.add(new JLabel(), labelConstraints);
		rootPanel.add(mGroupOnCustomerToggle, unfillConstraints);
		
		topPanel = new JPanel(new BorderLayout());
		topPanel.setOpaque(false);
		// PAGE_START keeps the grid at its preferred height at the top instead of stretching it
		// over the whole panel.
		topPanel.add(rootPanel, BorderLayout.PAGE_START);

		return topPanel;
	}
	
	/**
	 * Snapshot of the widget state, with each name trimmed and a null text stored as "", so that
	 * two snapshots compare by plain equality.
	 */
	private static class Values
	{
		private BG_TURL		mOutputFolder;
		private String[]	mNames;
		private boolean[] 	mGrouping;
		private boolean		mGroupOnCustomer;
		
		public Values(BG_TBG_TURL outputFolderField, BG_TTextField[] nameFields, BG_TCheckBox[] groupingToggles, BG_TCheckBox groupingOnCustomerToggle)
		{
			try
			{
				// A folder that cannot be read is treated as no folder.
				mOutputFolder = outputFolderField.GetBG_TURL();
			}
			catch(Exception aException)
			{
				aException.printStackTrace();
				mOutputFolder = null;
			}
			
			mNames = new String[CUSTOM_FIELD_COUNT];
			mGrouping = new boolean[CUSTOM_FIELD_COUNT];
			for(int i = 0; i < CUSTOM_FIELD_COUNT; ++i)
			{
				mNames[i] = nameFields[i].getText();
				if(mNames[i] == null)
				{
					mNames[i] = "";
				}
				else
				{
					mNames[i] = mNames[i].trim();
				}
				mGrouping[i] = groupingToggles[i].isSelected();
			}
			mGroupOnCustomer = groupingOnCustomerToggle.isSelected();
		}
		
		/**
		 * Returns on the first difference. Names are compared after trimming, so " Job " against a
		 * baseline of "Job" is not a change. When both folders are null, neither folder test
		 * fires.
		 */
		public boolean isDirty(Values originalValues)
		{
			if((mOutputFolder == null) && (originalValues.mOutputFolder != null))
			{
				return true;
			}
			else if((mOutputFolder != null) && (mOutputFolder.equals(originalValues.mOutputFolder) == false))
			{
				return true;
			}
			for(int i = 0; i < CUSTOM_FIELD_COUNT; ++i)
			{
				if(mNames[i].equals(originalValues.mNames[i]) == false)
				{
					return true;
				}
				if(mGrouping[i] != originalValues.mGrouping[i])
				{
					return true;
				}
			}
			if(mGroupOnCustomer != originalValues.mGroupOnCustomer)
			{
				return true;
			}
			
			return false;
		}
	}

	/**
	 * An inner class, so that it can reach the outer widget arrays.
	 */
	private class NameFieldDocumentHandler implements DocumentListener
	{
		private int		mIndex;
		
		public NameFieldDocumentHandler(int index)
		{
			mIndex = index;
		}

		@Override
		public void insertUpdate(DocumentEvent aEvent)
		{
			update();
		}

		@Override
		public void removeUpdate(DocumentEvent aEvent)
		{
			update();
		}

		@Override
		public void changedUpdate(DocumentEvent aEvent)
		{
			update();
		}

		private void update()
		{
			String	fieldText;
			String	name;
			
			fieldText = mNameFields[mIndex].getText();
			if(fieldText == null)
			{
				name = "";
			}
			else
			{
				name = fieldText.trim();
			}
			
			// Uses the same trim rule as Values, so a name of only spaces ("   ") disables the
			// checkbox.
			mGroupingToggles[mIndex].setEnabled(name.isEmpty() == false);
		}
	}
}
