/*
 * Edits the smart job location settings by adding customer, auto-rule and default-location tabs to
 * the inherited tabbed pane and filling the inherited info panel with explanatory labels.
 * RecallConfigPanel reads the default container URL, path and auto rules from the job server's
 * "SJL" misc settings, loads them into the tabs and caches them as a three-element vector.
 * Consolidate builds the same vector from the tabs, passes it to isDataChanged and, if the user
 * confirms, stores it. The iNoValidDefaultLoc flag links the two methods: a save refused for a
 * half-filled default location makes the next recall leave the tabs as they are.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.jobs.smartjoblocation;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt_plugins.smartlocation.SL_TCFSEdt;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.EG_TMultiLineLabel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

/****************************************************************************
 * Configuration Setting Plugin for smart job locations.
 * It has its own tab-widget with tabs for customer locations,
 * auto job location settings and the default job location.
 ****************************************************************************/
public class SJL_TCFSEdt extends SL_TCFSEdt
{
    private SJL_TDefaultTab   iDefaultTab;

    private SJL_TAutoTab     iAutoTab;
    
    private SJL_TCustomerTab	iCustomerTab;
    
    /**
     * Set by Consolidate when only one of container and path is given; read and cleared by
     * RecallConfigPanel.
     */
    private boolean				iNoValidDefaultLoc = false;

//********************************************    
	public SJL_TCFSEdt ()
	{
        super (Loc.translate("sjl.tit.SmartJobLocation"));
	}

//********************************************    
	protected JPanel createConfigPanel()
    {
        JPanel lTabPanel = super.createConfigPanel();

		iAutoTab = new SJL_TAutoTab();
        iDefaultTab = new SJL_TDefaultTab();
		iCustomerTab = new SJL_TCustomerTab(Finder.getHost());
		// Tabs appear in this order: customer, auto, default.
		iTabbedPane.addTab (Loc.translate("sjl.tab.customerlocation"),iCustomerTab);
		iTabbedPane.addTab (Loc.translate("sjl.tab.autojoblocation"), iAutoTab);
		iTabbedPane.addTab (Loc.translate("sjl.tab.defaultjoblocation"),iDefaultTab);

		JLabel							lInfoIcon = new JLabel(BG_TImageIcon.LoadImageFor("info_14x14"));

		EG_TMultiLineLabel 	lLabel1 = new EG_TMultiLineLabel (Loc.translate("sjl.general.info1"));
		EG_TMultiLineLabel 	lLabel1_1 = new EG_TMultiLineLabel (Loc.translate("sjl.general.info1.1"));
		EG_TMultiLineLabel 	lLabel1_2 = new EG_TMultiLineLabel (Loc.translate("sjl.general.info1.2"));	
		EG_TMultiLineLabel 	lLabel1_3 = new EG_TMultiLineLabel (Loc.translate("sjl.general.info1.3"));	
		EG_TMultiLineLabel 	lLabel2 = new EG_TMultiLineLabel (Loc.translate("sjl.general.info2"));

		iInfoPanel.setLayout(new GridBagLayout());

		GridBagConstraints lConstraints = new GridBagConstraints();
		lConstraints.insets = new Insets(0,0,0,0);
		lConstraints.anchor = GridBagConstraints.NORTHWEST;
		iInfoPanel.add (lInfoIcon,lConstraints);
		
		// One constraints object is reused: GridBagLayout clones the constraints on each add, so
		// changing it afterwards does not affect components already added.
		lConstraints.gridx = 1;
		lConstraints.insets.left = 6;
		lConstraints.fill = GridBagConstraints.HORIZONTAL;
		lConstraints.weightx = 1;
		iInfoPanel.add(lLabel1,lConstraints);
		// The three sub-points are indented 20 px, and the 6 px top gap is never reset, so it also
		// applies to the last label.
		lConstraints.insets.left = 20;
		lConstraints.gridy = 1;
		lConstraints.insets.top = 6;
		iInfoPanel.add(lLabel1_1,lConstraints);	
		lConstraints.gridy = 2;
		iInfoPanel.add(lLabel1_2,lConstraints);
		lConstraints.gridy = 3;
		iInfoPanel.add(lLabel1_3,lConstraints);

		lConstraints.gridy = 4;
		lConstraints.insets.left = 6;
		iInfoPanel.add(lLabel2,lConstraints);
		
        return lTabPanel;
	}//end createConfigPanel

//********************************************    
	public void RecallConfigPanel(JPanel aPanel)
	{
      // Reloading is skipped once after a rejected save, so the default tab keeps the partial
      // entry the user must complete; the flag is reset below in either case.
      if(!iNoValidDefaultLoc){
			try{
				ELM_TProxy lServer= Finder.getJobServer();
				
				// The layout [URL, path, rule copy] must match the vector Consolidate builds,
				// otherwise the change check would always see a difference.
				Vector lDefLocation = new Vector();
				
				byte[] lDLoc = lServer.RetrieveMiscSetting("SJL","DefaultJobLocationContainer");
				BG_TURL lUrl = null;
				// If a setting was never stored, its value stays null and SetLocation receives
				// null.
				if (lDLoc != null)
					lUrl = (BG_TURL) lServer.Bytes2Object(lDLoc);
				String lPath = null;
				lDLoc = lServer.RetrieveMiscSetting("SJL","DefaultJobLocationPath");
				if (lDLoc != null)
					lPath = (String) lServer.Bytes2Object(lDLoc);
				
				
				iDefaultTab.SetLocation(lUrl, lPath);
				lDefLocation.addElement(lUrl);
				lDefLocation.addElement(lPath);

				Vector lAutoLocation = new Vector();
				// With no stored rules, the empty vector created above is used.
				byte[] lLoc = lServer.RetrieveMiscSetting("SJL","AutoJobLocation");
				if (lLoc != null)
					lAutoLocation = (Vector) lServer.Bytes2Object(lLoc);
				
				iAutoTab.SetRules(lAutoLocation);
				
				// A new Vector holding the same rule elements, so the cached vector is a different
				// instance from the one given to the tab.
				lDefLocation.addElement(new Vector( lAutoLocation) );
				
				setCachedData( lDefLocation);
			}
			catch (Throwable aTh)
			{
				// Failures are reported rather than thrown; the cache then keeps its previous
				// value.
				aTh.printStackTrace();
				Msg.error(aPanel, Loc.translate("sjl.err.recall"), aTh);			
			}
      }
      // Reset in both cases, so only one recall is skipped.
      iNoValidDefaultLoc = false;
    }//end RecallConfigPanel

//********************************************    
    public  String Consolidate() throws Exception
    {
		
        ELM_TProxy lServer= Finder.getJobServer();

		BG_TURL lUrl = iDefaultTab.GetContainerURL();
		String lPath = iDefaultTab.GetPath();
		
		Vector lDefaultRule = new Vector();
		
		lDefaultRule.addElement(lUrl);
		lDefaultRule.addElement( lPath );

		Vector lCustomerRule = iAutoTab.GetRules();
		// Copied in the same way as in RecallConfigPanel, so the two vectors can be compared.
		lDefaultRule.addElement( new Vector( lCustomerRule) );

		// only save when the data changed and the user confirms
		int lAsk = 1;
		// lAsk starts at 1, so unchanged data is never saved; only a yesno result of 0 leads to
		// saving.
		if(  isDataChanged( lDefaultRule) )
			lAsk = Msg.yesno(iPanel,Loc.translate("sjl.yesno.save"));
		
		 if(lAsk == 0)
		 {
		 	//check for null values in the 2 default parts!! if partially null, return a string containing a message about that
		 	if( lUrl == null && lPath == null)
		 	{
				// With both values null, the nulls are stored, which clears the default location.
				lServer.StoreMiscSetting("SJL","DefaultJobLocationContainer",lServer.Object2Bytes(lUrl));
				lServer.StoreMiscSetting("SJL","DefaultJobLocationPath",lServer.Object2Bytes(lPath));
			}else if( lUrl == null || lPath== null)
			{
				// With only one value given, nothing is stored, not even the rules; the default
				// tab is selected and the returned message tells the user what is missing.
				iNoValidDefaultLoc = true;
				iTabbedPane.setSelectedComponent(iDefaultTab);
				return " " +  Loc.translate("sl.ls.err.missingcontainerorpath" );
			}else
			{
				//everything ok => proceed with saving
				lServer.StoreMiscSetting("SJL","DefaultJobLocationContainer",lServer.Object2Bytes(lUrl));
				lServer.StoreMiscSetting("SJL","DefaultJobLocationPath",lServer.Object2Bytes(lPath));
			}
			
			// Rules are stored only after a default location has been accepted, whether empty or
			// complete.
			lServer.StoreMiscSetting("SJL","AutoJobLocation",lServer.Object2Bytes(lCustomerRule));

		    //register new values (cache)
			setCachedData( lDefaultRule);
			iNoValidDefaultLoc = false;
		}
         
        // Null means no error, both after saving and when the save was skipped.
        return null;
    }//end Consolidate

}//end - SJL_TCFSEdt
