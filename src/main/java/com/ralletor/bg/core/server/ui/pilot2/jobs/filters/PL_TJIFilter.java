/*
 * Swing panel that edits a job information filter. Build creates and lays out labelled text fields
 * and combo boxes, Refresh copies the model's filter Hashtable into them, and Save writes each
 * widget back through the PL_TJIFilterModel setters. Up to four extra category rows, Cat4 to Cat7,
 * appear only when the configuration server names them, and each one present shifts every later
 * grid row down. Build must run before Refresh, Save or the focus listener, because those use the
 * widgets it creates. BGFree detaches the listener and drops the widget references afterwards.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_ECouldNotSave;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_IFilterPanel;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TComboBoxEditor;
import com.ralletor.bg.core.server.ui.general.BG_TComboBoxRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TUserComboBox;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class PL_TJIFilter extends FE_IFilterPanel
{
	/**
	 * The localized scope labels serve both as combo items and as the keys that Save and Refresh
	 * map to and from the stored values PDF and GRS320.
	 */
	private static final String sGRS320 = Loc.translate("p.type.grs320");
	private static final String sPDF = Loc.translate("p.type.pdf");
	JTextField iTFOrderNr;	
	JTextField iTFJobName;
	JTextField iTFSubOrderNr;
	JTextField iTFDescription;
	JTextField iTFProjectID;
	JComboBox iCCategory;
	JComboBox iCCategory2;
	JComboBox iCCategory3;
	/**
	 * Combo boxes for the extra categories. Index i stands for category 4 + i, which matches
	 * selection-data key Categories(4+i), filter key CA(4+i) and setter SetCategory(4+i).
	 */
	private JComboBox[] iCCategories;
	JComboBox iCBScopeMode;
	BG_TUserComboBox iCBLastActor;
	BG_TBG_TURL iTLocation;
	/**
	 * Kept in a field so that BGFree can remove the same listener instance that the constructor
	 * added.
	 */
	FL iFL = new FL();

	public PL_TJIFilter(FE_TFilterModel pModel, String pName)
	{
		super(pModel, pName);
		addFocusListener(iFL);
	}

	/**
	 * Looks up the configured name for pID under Resources/PilotPlus/JobSetup and inserts it into
	 * the pLabelForm translation. When the entry is absent or the lookup throws, the translation
	 * of pDefLocID is used instead. For example, a configured Cat2 name gives the p.lab.contains
	 * text with that name filled in.
	 */
	private static String GetCustomName(String pID,
											String pLabelForm,
											String pDefLocID)
	{
		String lRet = null;
		try
		{
			String lCustName = (String)Finder.getConfigServer().
												Get("Resources/" +
														"PilotPlus/" +
														"JobSetup/" +
														pID);
			if (lCustName != null)
			{
				return lRet = Loc.translate(pLabelForm, lCustName);
			}
			//else
			// if lCustName is null, then the customization does not exist.
			// We will use the default setting.
		}
		catch (Throwable e)
		{
		}
		finally
		{
			if (lRet == null)
			{
				return Loc.translate(pDefLocID);
			}
		}
		return lRet;
	}

	// If one of the names is null, that does mean that the customization does 
	// not exist.
	private static String[] FetchExtrCategs()
	{
		// One slot per extra category: index i reads child Cat(4+i), so slot 0 is Cat4 and slot 3
		// is Cat7. Empty or missing names stay null, and if the lookup fails the slots filled so
		// far are still returned.
		String[] lRet = new String[4];
		try
		{
			BG_TTree lSetup = (BG_TTree)Finder.getConfigServer().
				Get("/Resources/PilotPlus/JobSetup");
			for (int i = 0; i < lRet.length; i++)
			{
				String lCat = (String)lSetup.GetDataOfChild("Cat" + (4 + i),
															47);
				// else keep null
				if ((lCat != null) && (lCat.length() > 0))
				{
					lRet[i] = lCat;
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		finally
		{
			return lRet;
		}
	}

	public void Build()
	{
		String lCat2 = GetCustomName("Cat2",
										"p.lab.contains", 
										"p.lab.custom1contains");
		String lCat3 = GetCustomName("Cat3",
										"p.lab.contains", 

										"p.lab.custom2contains");

		JLabel lLJobName = new JLabel(Loc.translate("p.lab.jobcontains"));
		JLabel lLOrderNr = new JLabel(Loc.translate("p.lab.ordernrcontains"));
		JLabel lLSubOrderNr = 
			new JLabel(Loc.translate("p.lab.subordernrcontains"));
		JLabel lLDescription = new JLabel(Loc.translate("p.lab.desccontains"));
		JLabel lLLastActor = new JLabel(Loc.translate("p.lab.lastactor"));
		JLabel lLJobFolderIn = new JLabel(Loc.translate("p.lab.folderin"));
		JLabel lLCategory = new JLabel(Loc.translate("p.lab.catcontains"));
		JLabel lLCategory2 = new JLabel(lCat2);
		JLabel lLCategory3 = new JLabel(lCat3);
		JLabel lLScope = new JLabel(Loc.translate("p.lab.scopemode"));
		JLabel lLProjectID = new JLabel(Loc.translate("p.col.projectid"));

		iTFJobName = new JTextField(20);
		iTFOrderNr = new JTextField(20);
		iTFSubOrderNr = new JTextField(20);
		iTFDescription = new JTextField(20);
		iTFProjectID = new JTextField(20);
		iTLocation = new BG_TBG_TURL(false, false, false, false);
		iTLocation.SetDirOnly(true);
		// Keeps the model's job folder in step with the location control. It uses the URL with
		// pSpec as a child when a spec is given, the bare URL otherwise, and null when no URL is
		// chosen.
		iTLocation.AddOutputSpecChangeListener(new BG_IBG_TURLChangeListener()
		{
			public void OutputSpecChanged(BG_TURL pURL, String pSpec)
			{
				if (pURL != null)
				{
					if (pSpec != null)
					{
						((PL_TJIFilterModel)iModel).SetJobFolderIn(pURL.Child(pSpec));
					}
					else
					{
						((PL_TJIFilterModel)iModel).SetJobFolderIn(pURL);
					}
				}
				else
				{
					((PL_TJIFilterModel)iModel).SetJobFolderIn(null);
				}
			}
		});
		iCBLastActor = new BG_TUserComboBox();
		// Selection data supplies the choices for the category combos under Categories,
		// Categories2 and Categories3; a missing table or key leaves that combo with no choices.
		Hashtable lSelectionData = (Hashtable)iModel.GetSelectionData();
		if ((lSelectionData != null) &&
			 lSelectionData.containsKey("Categories"))
		{
			iCCategory = new JComboBox((Vector)lSelectionData.get("Categories"));
		}
		else
		{
			iCCategory = new JComboBox();
		}
		if ((lSelectionData != null) &&
			 lSelectionData.containsKey("Categories2"))
		{
			iCCategory2 = new JComboBox((Vector)lSelectionData.get("Categories2"));
		}
		else
		{
			iCCategory2 = new JComboBox();
		}
		if ((lSelectionData != null) &&
			 lSelectionData.containsKey("Categories3"))
		{
			iCCategory3 = new JComboBox((Vector)lSelectionData.get("Categories3"));
		}
		else
		{
			iCCategory3 = new JComboBox();
		}

		iCCategories = new JComboBox[4];
		// The first three category combos are editable and start with no selection, so the user
		// can type a value that is not in the list.
		iCCategory.setEditor(new BG_TComboBoxEditor());
		iCCategory.setRenderer(new BG_TComboBoxRenderer());
		iCCategory.setEditable(true);
		iCCategory.setSelectedItem(null);
		iCCategory2.setEditor(new BG_TComboBoxEditor());
		iCCategory2.setRenderer(new BG_TComboBoxRenderer());
		iCCategory2.setEditable(true);
		iCCategory2.setSelectedItem(null);
		iCCategory3.setEditor(new BG_TComboBoxEditor());
		iCCategory3.setRenderer(new BG_TComboBoxRenderer());
		iCCategory3.setEditable(true);
		iCCategory3.setSelectedItem(null);

		// All four extra combos are created even when not configured, so Refresh and Save can
		// index them without checks. Only configured ones get the custom editor and renderer, are
		// counted in lExtrCount and are added to the panel.
		String lExtrCategs[] = FetchExtrCategs();
		int lExtrCount = 0;
		for (int i = 0; i < iCCategories.length; i++)
		{
			Vector lCatz = null;
			if (lSelectionData != null)
			{
				lCatz = (Vector)lSelectionData.get("Categories" +
												   (4 + i));
			}
			if (lCatz != null)
			{
				iCCategories[i] = new JComboBox(lCatz);
			}
			else 
			{
				iCCategories[i] = new JComboBox();
			}
			iCCategories[i].setEditable(true);
			iCCategories[i].setSelectedItem(null);
			if (lExtrCategs[i] != null) // at server (cu:cat + 4)
			{
				iCCategories[i].setEditor(new BG_TComboBoxEditor());
				iCCategories[i].setRenderer(new BG_TComboBoxRenderer());
				lExtrCount++;
			}
		}

		iCBLastActor.setSelectedItem(null);
		// The empty first item stands for no scope mode, which Save turns into null.
		iCBScopeMode = new JComboBox();
		iCBScopeMode.addItem("");
		iCBScopeMode.addItem(sGRS320);
		iCBScopeMode.addItem(sPDF);


		setLayout(new GridBagLayout());
		GridBagConstraints lConstraints = new GridBagConstraints();

		// Column 0 holds the labels. With no extra categories the rows run: 0 job name, 1
		// separator, 2 description, 3 last actor, 4 separator, 5 project ID, 6 to 8 categories, 9
		// separator, 10 order number, 11 sub-order number, 12 separator, 13 job folder, 14
		// separator, 15 scope mode.
		lConstraints.anchor = GridBagConstraints.WEST;
		lConstraints.gridx = 0;
		lConstraints.gridy = 0;

		add(lLJobName, lConstraints);

		lConstraints.insets.top = 6;
		lConstraints.weightx = 0.0;
		lConstraints.gridy = 2;
		add(lLDescription, lConstraints);

		lConstraints.gridy = 3;
		add(lLLastActor, lConstraints);

		lConstraints.gridy = 5;
		add(lLProjectID, lConstraints);

		lConstraints.gridy = 6;
		add(lLCategory, lConstraints);

		lConstraints.gridy = 7;
		add(lLCategory2, lConstraints);

		lConstraints.gridy = 8;
		add(lLCategory3, lConstraints);

		// Extra category rows start at 9, and every row after them is offset by lExtrCount; for
		// example, with two extras the order number moves from row 10 to row 12.
		for (int i = 0; i < iCCategories.length; i++)
		{
			if (lExtrCategs[i] != null) // at server (cu:cat + 4)
			{
				lConstraints.gridy = 9 + i;
				add(new JLabel(Loc.translate("p.lab.contains",
											 lExtrCategs[i])),
					lConstraints);
			}
		}
		lConstraints.gridy = 10 + lExtrCount;
		add(lLOrderNr, lConstraints);

		lConstraints.gridy++;
		add(lLSubOrderNr, lConstraints);

		lConstraints.gridy = 13 + lExtrCount;
		add(lLJobFolderIn, lConstraints);

		lConstraints.anchor = GridBagConstraints.NORTHWEST;
		lConstraints.gridy = 15 + lExtrCount;
		add(lLScope, lConstraints);

		// Column 1 holds the editors, stretched horizontally and indented 6 pixels from their
		// labels.
		lConstraints.gridx = 1;
		lConstraints.weighty = 0.0;
		lConstraints.fill = GridBagConstraints.HORIZONTAL;
		lConstraints.weightx = 1.0;
		lConstraints.insets.left = 6;

		lConstraints.gridy = 0;
		add(iTFJobName, lConstraints);

		lConstraints.gridy = 2;
		add(iTFDescription, lConstraints);

		lConstraints.gridy = 3;
		add(iCBLastActor, lConstraints);

		lConstraints.gridy = 5;
		add(iTFProjectID, lConstraints);

		lConstraints.gridy = 6;
		add(iCCategory, lConstraints);

		lConstraints.gridy = 7;
		add(iCCategory2, lConstraints);

		lConstraints.gridy = 8;
		add(iCCategory3, lConstraints);

		for (int i = 0; i < iCCategories.length; i++)
		{
			if (lExtrCategs[i] != null) // at server (cu:cat + 4)
			{
				lConstraints.gridy = 9 + i;
				add(iCCategories[i], lConstraints);
			}
		}

		lConstraints.gridy = 10 + lExtrCount;
		add(iTFOrderNr, lConstraints);

		lConstraints.gridy = 11 + lExtrCount;
		add(iTFSubOrderNr, lConstraints);

		lConstraints.gridy = 13 + lExtrCount;
		add(iTLocation, lConstraints);

		// Only the last row gets vertical weight, so spare height collects below the scope combo
		// and the other rows stay packed at the top.
		lConstraints.weighty = 1.0;
		lConstraints.gridy = 15 + lExtrCount;
		add(iCBScopeMode, lConstraints);

		// Separators span both columns with no left inset.
		lConstraints.fill = GridBagConstraints.HORIZONTAL;
		lConstraints.gridwidth = 2;
		lConstraints.weightx = 1.0;
		lConstraints.weighty = 0.0;
		lConstraints.insets.left = 0;
		lConstraints.gridx = 0;

		lConstraints.gridy = 1;
		add(new JSeparator(), lConstraints);

		lConstraints.gridy = 4;
		add(new JSeparator(), lConstraints);

		lConstraints.gridy = 9 + lExtrCount;
		add(new JSeparator(), lConstraints);

		lConstraints.gridy = 12 + lExtrCount;
		add(new JSeparator(), lConstraints);

		lConstraints.gridy = 14 + lExtrCount;
		add(new JSeparator(), lConstraints);

		// Combo boxes take the height of a text field so that every row has the same height.
		Dimension lSize = iCCategory.getPreferredSize();
		lSize.height = iTFOrderNr.getPreferredSize().height;
		iCCategory.setPreferredSize(lSize);
		iCCategory2.setPreferredSize(lSize);
		iCCategory3.setPreferredSize(lSize);
		for (int i = 0; i < iCCategories.length; i++)
		{
			iCCategories[i].setPreferredSize(lSize);
		}
		iCBLastActor.setPreferredSize(lSize);
	}

	public void Rebuild()
	{
	}

	public void Refresh()
	{
		// A null filter resets every widget to blank. Otherwise a text field is cleared when its
		// key is absent, but the last-actor, category and scope combos change only when their key
		// is present and otherwise keep their current selection.
		Hashtable lFilter = (Hashtable)iModel.GetFilter();
		if (lFilter == null)
		{
			iTFJobName.setText("");
			iTFOrderNr.setText("");
			iTFSubOrderNr.setText("");
			iTFDescription.setText("");
			iCBLastActor.setSelectedItem(null);
			iCCategory.setSelectedItem(null);
			iCCategory2.setSelectedItem(null);
			iCCategory3.setSelectedItem(null);
			iCCategory3.setSelectedItem(null);
			for (int i = 0; i < iCCategories.length; i++)
			{
				iCCategories[i].setSelectedItem(null);
			}
			iCBScopeMode.setSelectedItem("");
			iTFProjectID.setText("");
		}
		else
		{
			if (lFilter.containsKey("LA"))
			{
				BG_TUserInfo lInfo = (BG_TUserInfo)
					lFilter.get("LA");
				iCBLastActor.setSelectedItem(lInfo);
			}

			if (lFilter.containsKey("DS"))
			{
				String l = (String)lFilter.get("DS");
				iTFDescription.setText(l);
			}
			else
			{
				iTFDescription.setText("");
			}

			if (lFilter.containsKey("JN"))
			{
				String l = (String)lFilter.get("JN");
				iTFJobName.setText(l);
			}
			else
			{
				iTFJobName.setText("");
			}

			if (lFilter.containsKey("ONR"))
			{
				String l = (String)lFilter.get("ONR");
				iTFOrderNr.setText(l);
			}
			else
			{
				iTFOrderNr.setText("");
			}

			if (lFilter.containsKey("SONR"))
			{
				String l = (String)lFilter.get("SONR");
				iTFSubOrderNr.setText(l);
			}
			else
			{
				iTFSubOrderNr.setText("");
			}

			if (lFilter.containsKey("CA"))
			{
				String lCat =
					(String)lFilter.get("CA");
				iCCategory.setSelectedItem(lCat);
			}
			if (lFilter.containsKey("CA2"))
			{
				String lCat =
					(String)lFilter.get("CA2");
				iCCategory2.setSelectedItem(lCat);
			}
			if (lFilter.containsKey("CA3"))
			{
				String lCat =
					(String)lFilter.get("CA3");
				iCCategory3.setSelectedItem(lCat);
			}
			if (lFilter.containsKey("CA4"))
			{
				iCCategories[0].setSelectedItem(lFilter.get("CA4"));
			}
			if (lFilter.containsKey("CA5"))
			{
				iCCategories[1].setSelectedItem(lFilter.get("CA5"));
			}
			if (lFilter.containsKey("CA6"))
			{
				iCCategories[2].setSelectedItem(lFilter.get("CA6"));
			}
			if (lFilter.containsKey("CA7"))
			{
				iCCategories[3].setSelectedItem(lFilter.get("CA7"));
			}
			if (lFilter.containsKey("ScopeMode"))
			{
				String lScopeMode =
					(String)lFilter.get("ScopeMode");
				// Only the stored value PDF selects the PDF label; any other stored scope mode
				// shows as GRS320.
				if (lScopeMode.equals("PDF"))
				{
					iCBScopeMode.setSelectedItem(sPDF);
				}
				else
				{
					iCBScopeMode.setSelectedItem(sGRS320);
				}
			}
			if (lFilter.containsKey("PID"))
			{
				String l = 
					(String)lFilter.get("PID");
				iTFProjectID.setText(l);
            }
			else
			{
				iTFProjectID.setText("");
			}
		}
		// Focus returns to the job name field after each refresh.
		iTFJobName.grabFocus();
	}

	public void SetEditable(boolean pIsEditable)
	{
	}

	public void Save()
	throws FE_ECouldNotSave
	{
		// Every widget is written back, blanks included. Text fields pass their text as it stands,
		// and combos pass their selected item cast to String, or to BG_TUserInfo for the last
		// actor.
		PL_TJIFilterModel lModel = (PL_TJIFilterModel)iModel;

		lModel.SetOrderNr(iTFOrderNr.getText());
		lModel.SetSubOrderNr(iTFSubOrderNr.getText());
		lModel.SetJobName(iTFJobName.getText());
		lModel.SetDescription(iTFDescription.getText());
		lModel.SetCategory((String)iCCategory.getSelectedItem());
		lModel.SetCategory2((String)iCCategory2.getSelectedItem());
		lModel.SetCategory3((String)iCCategory3.getSelectedItem());
		lModel.SetCategory4((String)iCCategories[0].getSelectedItem());
		lModel.SetCategory5((String)iCCategories[1].getSelectedItem());
		lModel.SetCategory6((String)iCCategories[2].getSelectedItem());
		lModel.SetCategory7((String)iCCategories[3].getSelectedItem());
		lModel.SetLastActor((BG_TUserInfo)iCBLastActor.getSelectedItem());
		lModel.SetProjectID(iTFProjectID.getText());
		
		// Maps the localized label back to the stored scope value; the blank item, or anything
		// else, sets null.
		String lScopeMode = (String)iCBScopeMode.getSelectedItem();
		if (sPDF.equals(lScopeMode))
		{
			lModel.SetScopeMode("PDF");
		}
		else if (sGRS320.equals(lScopeMode))
		{
			lModel.SetScopeMode("GRS320");
		}
		else
		{
			lModel.SetScopeMode(null);
		}   
	}

	/**
	 * Forwards any focus the panel gains to the job name field and selects its text, so typing
	 * replaces it.
	 */
	private class FL implements FocusListener
	{
		public void focusGained(FocusEvent pEvent)
		{
			iTFJobName.grabFocus();
			iTFJobName.selectAll();
		}
		public void focusLost(FocusEvent pEvent)
		{
		}
	}

	/**
	 * Releases the panel. The focus listener is removed and cleared once, the combo boxes are
	 * emptied of child components and every widget reference is set to null, so Refresh, Save and
	 * the listener cannot be used afterwards.
	 */
	public void BGFree()
	{
		super.BGFree();
		if (iFL != null)
		{
			removeFocusListener(iFL);
			iFL = null;
		}
		iTFOrderNr = null;
		iTFJobName = null;
		iTFSubOrderNr = null;
		iTFDescription = null;
		iTFProjectID = null;
		if (iCCategory != null)
		{
			iCCategory.removeAll();
			iCCategory = null;
		}
		if (iCCategory2 != null)
		{
			iCCategory2.removeAll();
			iCCategory2 = null;
		}
		if (iCCategory3 != null)
		{
			iCCategory3.removeAll();
			iCCategory3 = null;
		}
		if (iCCategories != null)
		{
			for (int i = 0; i < iCCategories.length; i++)
			{
				iCCategories[i].removeAll();
			}
		}
		iCCategories = null;
		if (iCBLastActor != null)
		{
			iCBLastActor.removeAll();
			iCBLastActor = null;
		}
		if (iCBScopeMode != null)
		{
			iCBScopeMode.removeAll();
			iCBScopeMode = null;
		}
		iTLocation = null;
	}
}
