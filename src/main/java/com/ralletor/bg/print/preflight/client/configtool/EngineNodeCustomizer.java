/*
 * Swing panel that shows and edits the settings of one engine type held in a Hashtable. EngineNode
 * creates it through createPanel, then calls recalled to copy the table into a name field, three
 * path choosers and three combo boxes, and later calls consolidated to write the user's choices
 * back into that table. The executor class name stored in the table decides which controls are
 * active: the action folder, unit and report type are offered only for executors matching the
 * markers checked in recalled. The path choosers browse shares on the host supplied by Finder
 * through a resource manager defined here, and the engine chooser can be limited by a file-name
 * pattern.
 */
package com.ralletor.bg.print.preflight.client.configtool;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.utl.Compare;
import com.ralletor.bg.core.server.utl.SortVector;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * class to handle config info of one engine type
 */
public class EngineNodeCustomizer extends JPanel
{
	//executor
	private java.lang.String iExecutor;	
	// LABELS dialog
	private JLabel lblName;
	private JLabel lblLanguage;
	private JLabel lblUnit;
	private JLabel lblReportType;
	private JLabel lblEnginePath;
	private JLabel lblProfileDir;
	private JLabel lblActionDir;
	// LABELS END
	//URLS
	private BG_TBG_TURL urlActionDir;
	private BG_TBG_TURL urlProfileDir;
	private BG_TBG_TURL urlEnginePath;
	
	//COMBO BOXES
	private BG_TComboBox cmbLanguages;
	private BG_TComboBox cmbUnits;
	private BG_TComboBox cmbReportTypes;
	
	//TEXT FIELDS
	private BG_TTextField txtName;
	
	//hashtable to convert between localized and nonlocalized
	//key -> localized, value -> non localized
	private Hashtable iLocalizedLanguages;
		
	/**
	 * Private so panels are only built through createPanel; initialize must run first because it
	 * creates the choosers that the resource managers are attached to below.
	 */
	private EngineNodeCustomizer(String filter,String filterName)
	{
		super();
		setOpaque(false);
		Loc.addDatabase("cfsedt_preflight");
		iExecutor = "";
		initialize(filter,filterName);
		//to have the new resourcemgr implementation working
		try
		{
			System.out.println("Creating new ResourceMgr");
			urlEnginePath.SetResourceMgr(new NewFileResourceMgr());
			urlProfileDir.SetResourceMgr(new NewFileResourceMgr());
			urlActionDir.SetResourceMgr(new NewFileResourceMgr());
		}
		catch(Exception ex)
		{
			// A failure here is only logged, and the remaining choosers are left as initialize
			// configured them.
			System.out.println("Creation failed: " + ex.toString());
		}
	}	
	
	
	/**
	 * create a panel
	 * @param filter
	 * @param filterName
	 */
	public static EngineNodeCustomizer createPanel(String filter,String filterName)
	{
		return new EngineNodeCustomizer(filter,filterName);
	}
	
	/**
	 * Expects the table to hold a non-null executor class; a missing language list is tolerated
	 * because it only fails inside the try below, leaving the language combo empty.
	 */
	public void recalled(BG_TTree iData)
	{
		Hashtable table=(Hashtable)iData.GetData();
		String localizedName=(String)table.get(ConfigConstants.PROP_LOCALIZED_NAME);

		BG_TURL url=(BG_TURL)table.get(ConfigConstants.PROP_ENGINE_PATH);
		BG_TURL urlProfileDir=(BG_TURL)table.get(ConfigConstants.PROP_PROFILE_DIR);
		BG_TURL urlActionDir=(BG_TURL)table.get(ConfigConstants.PROP_ACTION_DIR);
		String language=(String)table.get(ConfigConstants.PROP_LANGUAGE);
		String unit=(String)table.get(ConfigConstants.PROP_UNIT);
		String reportType=(String)table.get(ConfigConstants.PROP_REPORT_TYPE);
		BG_TList tList = (BG_TList)table.get(ConfigConstants.PROP_LANGUAGES);
		iExecutor=(String)table.get(ConfigConstants.PROP_EXECUTOR_CLASS);
		//if executor is pitstop
		boolean pitStop=iExecutor.contains("PitStopSrv4")||iExecutor.contains("PitStopSrv09");
	
		txtName.setText(localizedName);
		this.urlEnginePath.update(url,null);
		this.urlProfileDir.update(urlProfileDir,null);
		if(pitStop)
		{
			this.urlActionDir.update(urlActionDir,null);
			this.urlActionDir.setEnabled(true);
		}
		else
		{
			this.urlActionDir.update(null,null);
			this.urlActionDir.setEnabled(false);
		}
		
		try
		{
			//set languages
			cmbLanguages.removeAllItems();
			cmbLanguages.setEnabled(true);
			// Each language is shown translated, and the reverse mapping is kept so consolidated
			// can store the untranslated value; for example, if Loc.translate turns "en" into
			// "English", the combo shows "English" and consolidated saves "en".
			Enumeration enumer=tList.elements();
			while(enumer.hasMoreElements())
			{
				String nonLocalized=(String)enumer.nextElement();
				String localized=Loc.translate(nonLocalized);
				cmbLanguages.addItem(localized);
				// Entries are never removed from this map, so mappings from earlier recalls
				// remain, and a repeated label overwrites its earlier value.
				iLocalizedLanguages.put(localized,nonLocalized);
			}
			//select preselected
			cmbLanguages.setSelectedItem(Loc.translate(language));
		}
		catch(Exception e){}
		
		try
		{
			cmbUnits.removeAllItems();
			if(pitStop)
			{
				cmbUnits.setEnabled(true);
				cmbUnits.addItem("mm");
				cmbUnits.addItem("cm");
				cmbUnits.addItem("inch");
				cmbUnits.addItem("point");
				cmbUnits.addItem("pica");
				// Units are saved as these literal labels, so these strings are both what the user
				// sees and what consolidated stores.
				cmbUnits.setSelectedItem(unit);
			}
			else
			{
				cmbUnits.setEnabled(false);
			}
		}
		catch(Exception e){}

		try
		{
			cmbReportTypes.removeAllItems();
			if(pitStop)
			{
				cmbReportTypes.setEnabled(true);
				cmbReportTypes.addItem("PDF");
				cmbReportTypes.addItem("XML");
				cmbReportTypes.addItem("PDF+XML");
				// As with units, the selected label itself is what consolidated stores as the
				// report type.
				cmbReportTypes.setSelectedItem(reportType);
			}
			else
			{
				cmbReportTypes.setEnabled(false);
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Writes each control's value into oData. Enabled becomes false if the engine path, the
	 * profile folder or the language cannot be read. The action folder, unit and report type are
	 * removed instead when they do not apply or cannot be read, and they never affect Enabled.
	 */
	public String consolidated(Hashtable oData)
	{
		String ret=null;
		boolean enable=true;
		// This uses a shorter marker than recalled, so the action folder is saved for any executor
		// containing it, while unit and report type follow the same two markers that recalled
		// checks.
		boolean pitStop=iExecutor.contains("PitStopSrv");
		boolean pitStopTask=iExecutor.contains("PitStopSrv4")||iExecutor.contains("PitStopSrv09");
		try
		{
			// If GetBG_TURL throws or returns null (toString then fails), the key is removed and
			// the engine is marked disabled.
			BG_TURL tmp=this.urlEnginePath.GetBG_TURL();
			System.out.println("engine="+tmp.toString());
			oData.put(ConfigConstants.PROP_ENGINE_PATH,tmp);
		}
		catch(Exception e)
		{
			oData.remove(ConfigConstants.PROP_ENGINE_PATH);
			enable=false;
		}
		try
		{
			BG_TURL tmp=this.urlProfileDir.GetBG_TURL();
			System.out.println("profile="+tmp.toString());
			oData.put(ConfigConstants.PROP_PROFILE_DIR,tmp);
		}
		catch(Exception e)
		{
			oData.remove(ConfigConstants.PROP_PROFILE_DIR);
			enable=false;
		}
		try
		{
			if(pitStop)
			{
				BG_TURL tmp=this.urlActionDir.GetBG_TURL();
				System.out.println("action="+tmp.toString());
				oData.put(ConfigConstants.PROP_ACTION_DIR,tmp);
			}
			else
				oData.remove(ConfigConstants.PROP_ACTION_DIR);
		}
		catch(Exception e)
		{
			oData.remove(ConfigConstants.PROP_ACTION_DIR);
		}
		try
		{
			// With nothing selected, the lookup key is null and Hashtable.get throws; a label
			// missing from the map gives null and Hashtable.put throws. In both cases the language
			// is removed and the engine is disabled.
			String nonlocLang=(String)iLocalizedLanguages.get(cmbLanguages.getSelectedItem());
			oData.put(ConfigConstants.PROP_LANGUAGE,nonlocLang);
		}
		catch(Exception e)
		{
			oData.remove(ConfigConstants.PROP_LANGUAGE);
			enable=false;
		}
		try
		{
			// Unit and report type are stored only for the two narrower markers and deleted
			// otherwise, so the table carries them only for those executors.
			if(pitStopTask)
				oData.put(ConfigConstants.PROP_UNIT,(String)this.cmbUnits.getSelectedItem());
			else
				oData.remove(ConfigConstants.PROP_UNIT);
		}
		catch(Exception e)
		{
			oData.remove(ConfigConstants.PROP_UNIT);
		}
		try
		{
			if(pitStopTask)
				oData.put(ConfigConstants.PROP_REPORT_TYPE,(String)this.cmbReportTypes.getSelectedItem());
			else
				oData.remove(ConfigConstants.PROP_REPORT_TYPE);
		}
		catch(Exception e)
		{
			oData.remove(ConfigConstants.PROP_REPORT_TYPE);
		}
		
		//update enabled
		oData.put(ConfigConstants.PROP_ENABLED,enable);

		return ret;
	}
	
	/**
	 * Builds the controls and lays them out in a grid where each label starts a row and its
	 * control, with gridwidth REMAINDER, ends it, with the warning text placed below the grid.
	 */
	private void initialize(String filter,String filterName)
	{
		iLocalizedLanguages=new Hashtable(16);
		// LABELS
		this.lblName = new JLabel();
		this.lblName.setText(Loc.translate("preflight.EngineNode.lblName.text"));
		this.txtName=new BG_TTextField();
		this.txtName.setEditable(false);
		this.txtName.setToolTipText(Loc.translate("preflight.EngineNode.lblName.tooltip"));

		this.lblLanguage = new JLabel();
		this.lblLanguage.setText(Loc.translate("preflight.EngineNode.lblLanguage.text"));
		this.cmbLanguages=new BG_TComboBox();
		this.cmbLanguages.setToolTipText(Loc.translate("preflight.EngineNode.lblLanguage.tooltip"));
		
		this.lblUnit = new JLabel();
		this.lblUnit.setText(Loc.translate("preflight.EngineNode.lblUnit.text"));
		this.cmbUnits=new BG_TComboBox();
		this.cmbUnits.setToolTipText(Loc.translate("preflight.EngineNode.lblUnit.tooltip"));

		this.lblReportType = new JLabel();
		this.lblReportType.setText(Loc.translate("preflight.EngineNode.lblReportType.text"));
		this.cmbReportTypes=new BG_TComboBox();
		this.cmbReportTypes.setToolTipText(Loc.translate("preflight.EngineNode.lblReportType.tooltip"));

		this.lblEnginePath = new JLabel();
		this.lblEnginePath.setText(Loc.translate("preflight.EngineNode.lblEnginePath.text"));
		this.urlEnginePath=new BG_TBG_TURL(false);
		this.urlEnginePath.setBrowseCaption(Loc.translate("applications.caption.BROWSE"));
		this.urlEnginePath.GetBrowseButton().setToolTipText(Loc.translate("preflight.EngineNode.btnEnginePath.tooltip"));
		// The engine chooser accepts files, while the profile and action choosers below accept
		// only directories.
		this.urlEnginePath.SetDirOnly(false);
		
		this.lblProfileDir = new JLabel();
		this.lblProfileDir.setText(Loc.translate("preflight.EngineNode.lblProfileDir.text"));
		this.urlProfileDir=new BG_TBG_TURL(false);
		this.urlProfileDir.setBrowseCaption(Loc.translate("applications.caption.BROWSE"));
		this.urlProfileDir.GetBrowseButton().setToolTipText(Loc.translate("preflight.EngineNode.btnProfileDir.tooltip"));
		this.urlProfileDir.SetDirOnly(true);

		this.lblActionDir = new JLabel();
		this.lblActionDir.setText(Loc.translate("preflight.EngineNode.lblActionDir.text"));
		this.urlActionDir=new BG_TBG_TURL(false);
		this.urlActionDir.setBrowseCaption(Loc.translate("applications.caption.BROWSE"));
		this.urlActionDir.GetBrowseButton().setToolTipText(Loc.translate("preflight.EngineNode.btnActionDir.tooltip"));
		this.urlActionDir.SetDirOnly(true);
		
		//warning icon
		JLabel lblWarningIcon = new JLabel();
		lblWarningIcon.setIcon(BG_TImageIcon.LoadImageFor("rule-warning"));
		lblWarningIcon.setVerticalAlignment(SwingConstants.TOP);
		//warning text
		JTextArea txtWarningText = new JTextArea();
		txtWarningText.setLineWrap(true);
		txtWarningText.setWrapStyleWord(true);
		txtWarningText.setEditable(false);
		txtWarningText.setOpaque(false);
		// The warning text is a translated template filled with three translated task names.
		txtWarningText.setText(Loc.translate("preflight.warning.outdated", new Object[]{Loc.translate("tasks.PreflightTask"), Loc.translate("tasks.PITSTOPTASK"), Loc.translate("tasks.IntegrateViaHF")}));
		
		//warning
		JPanel warningPanel = new JPanel(new BorderLayout(7,0));
		warningPanel.setBorder(BorderFactory.createEmptyBorder(5,0,0,0));
		warningPanel.setOpaque(false);
		warningPanel.add(lblWarningIcon,BorderLayout.WEST);
		warningPanel.add(txtWarningText,BorderLayout.CENTER);

		//layout
		GridBagConstraints ctrLabel = new GridBagConstraints();
		ctrLabel.anchor = GridBagConstraints.BASELINE_TRAILING;
		ctrLabel.insets.bottom = 5;
		ctrLabel.insets.right = 5;

		GridBagConstraints ctrComps = new GridBagConstraints();
		ctrComps.anchor = GridBagConstraints.BASELINE_LEADING;
		ctrComps.gridwidth = GridBagConstraints.REMAINDER;
		ctrComps.insets.bottom = 5;
		ctrComps.weightx = 1;
		
		// ctrFill is copied from ctrComps, so it also ends the row, and it only adds horizontal
		// stretching for the wide text and path controls.
		GridBagConstraints ctrFill = (GridBagConstraints) ctrComps.clone();
		ctrFill.fill = GridBagConstraints.HORIZONTAL;
		GridBagConstraints ctrLabelLast = (GridBagConstraints) ctrLabel.clone();
		ctrLabelLast.insets.bottom = 0;

		JPanel panelAll=new JPanel(new GridBagLayout());
		panelAll.setOpaque(false);

		//LABELS DIALOG
		panelAll.add(this.lblName,ctrLabel);
		panelAll.add(this.txtName, ctrFill);
		panelAll.add(this.lblLanguage,ctrLabel);
		panelAll.add(this.cmbLanguages, ctrComps);
		panelAll.add(this.lblUnit,ctrLabel);
		panelAll.add(this.cmbUnits, ctrComps);
		panelAll.add(this.lblReportType,ctrLabel);
		panelAll.add(this.cmbReportTypes, ctrComps);
		panelAll.add(this.lblEnginePath,ctrLabel);
		panelAll.add(this.urlEnginePath, ctrFill);
		panelAll.add(this.lblProfileDir,ctrLabel);
		panelAll.add(this.urlProfileDir, ctrFill);
		panelAll.add(this.lblActionDir, ctrLabel);
		panelAll.add(this.urlActionDir, ctrFill);
		//END DIALOG
		
		this.setLayout(new BorderLayout());
		this.setOpaque(false);
		this.add(panelAll,BorderLayout.PAGE_START);
		this.add(warningPanel,BorderLayout.PAGE_END);
		
		// Without a filter, the engine chooser lists every file; with one, it offers only
		// directories and names matching the pattern. The caption key is built from filterName, so
		// filterName "Exe" looks up "preflight.EngineNode.selectDialog.Exe".
		if(filter!=null)
		{
			//add local filter so the list displays only 
			//appropriate files for selection
			ResourceFilter filter1=new ResourceFilter_Name(filter,Loc.translate("preflight.EngineNode.selectDialog."+filterName));
			this.urlEnginePath.AddFilter(filter1);
			this.urlEnginePath.setSelectedFilter(filter1);
		}
	}

	/**
	 * Treats iName as a regular expression that must match the whole file name, as String.matches
	 * requires. Directories always pass so the user can navigate, and a null resource is accepted.
	 * For the pattern "run.*", "runner" passes and "prerun" does not.
	 */
	private class ResourceFilter_Name extends ResourceFilter
	{
		private String iName;
		private String iDescription;

		public ResourceFilter_Name(String name,String description)
		{
			super();
			iName=name;
			iDescription=description;
		}
		public boolean accept(IResource file)
		{
			boolean retval;
			
			if (file!=null)
			{
				retval=file.isDirectory()||file.getName().matches(iName);
			}
			else
			{
				retval=true;
			}
			return retval;
		}

		public String getDescription()
		{
			return iDescription;
		}			
	}

	/**
	 * Orders resources by getNameForSorting using String.compareTo, so the ordering is
	 * case-sensitive; both methods cast their arguments to IResource.
	 */
	private class NewResourceCompare implements Compare
	{
		public boolean lessThan(Object iResource1,Object iResource2)
		{
			return((IResource)iResource1).getNameForSorting().compareTo(((IResource)iResource2).getNameForSorting())<0;	
		}
		
		public boolean lessThanOrEqual(Object iResource1,Object iResource2)
		{
			return((IResource)iResource1).getNameForSorting().compareTo(((IResource)iResource2).getNameForSorting())<=0;	
		}
	}

	private class NewFileResourceMgr extends FileResourceMgr
	{
		public NewFileResourceMgr() throws Exception
		{
			super();
		}
		
		/**
		 * Replaces the roots with one file resource per share that the container server reports
		 * for this host, then sorts them by name. If listing the shares fails, the root list is
		 * empty; any other failure is rethrown, and the finally block makes sure iRoots is not
		 * null afterwards.
		 */
		protected void findRoots() throws Exception
		{
			System.out.println("NewFileResourceMgr.findRoots() called");
			BG_TURL oURL;
			String oHost="";
			try
			{
				CW_TProxy oMgr;
				oHost=Finder.getHost();
				oMgr=Finder.getContainerServer();
				Vector oShareList;
				try
				{
					oShareList=oMgr.GetSharesOnComputer(oHost);
				}
				catch(Exception e)
				{
					oShareList=new Vector(0);
				}
				
				// The initial capacity matches the share count; an empty share list gives capacity
				// 0.
				iRoots=new SortVector(new NewResourceCompare(),oShareList.size());
				Enumeration oList=oShareList.elements();
				while(oList.hasMoreElements())
				{
					Hashtable oShare=(Hashtable)oList.nextElement();
					String oName=(String)oShare.get("Name");
					oURL=new BG_TURL("file://"+BG_TURL.ToHex(oHost.toLowerCase())+"/"+BG_TURL.ToHex(oName));
					iRoots.addElement(new FileResource(oName,oURL,"ACC"));
					System.out.println("Adding share "+oURL);
				}
				iRoots.Sort();
			}
			catch(Exception e)
			{
				System.out.println("Exception occured: "+e.toString());
				throw(e);
			}
			finally
			{
				if(iRoots==null)
				{
					iRoots=new SortVector(new NewResourceCompare(),1);
				}    
			}
		}
	}
	
}
