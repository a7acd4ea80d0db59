/*
 * Edits the Imaging module's configuration tree through three tabbed sub-panels (general,
 * settings, queue), placed on a card layout that starts on an info card. Tree2GUI copies values
 * from a BG_TTree into the panels and falls back to defaults for absent nodes. GUI2Tree works the
 * other way: it compares every panel value with the tree and writes all sections back only if
 * something differs, then returns whether the tree already matched. The port is kept in the shared
 * model rather than in a panel, and both the general and settings paths read and write the max
 * memory limit. update shows a waiting dialog while the general panel refreshes its status on the
 * event thread.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.cfsedtplugin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TUtl;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This class is the main panel. It contains several sub-panels for editing properties of the Imaging module.
 */
public class CFS_TImagingPanel extends JPanel implements BG_IFreeable
{	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Tab titles are translated once, when the class loads, so they follow the locale active at
	 * that moment.
	 */
	private static final String sGeneralTabTitle = Loc.translate("cfsimaging.tabtitle.general") ;
	private static final String sSettingsTabTitle = Loc.translate("cfsimaging.tabtitle.settings"); 
	private static final String sQueueTabTitle = Loc.translate("cfsimaging.tabtitle.queue"); 
	
	/** Panel identifier for root panel */
    private static final String sRootPanel = "R";

	/** Panel identifier for instance panel */
    private static final String sInstPanel = "I";
	
    /** Queue panel */
    private CFS_TImagingQueuePanel iQueuePanel;
    
    /** General panel */
    private CFS_TImagingGeneralPanel iGeneralPanel;
    
    /** Settings panel */
    private CFS_TImagingSettingsPanel iSettingsPanel;
    
	/** Selected model */
	private CFS_TImagingModel iModel;	
    
    /** Layout of panel. */
	private CardLayout iLayout;
	
    /**
     * Constructor creates the panel components and lay out them on this panel. By default, a dummy root panel is shown.
     */
	public CFS_TImagingPanel(CFS_TImagingModel aModel)
	{
		setOpaque(false) ;

		// The model is shared with the general panel and holds the port, which no tab field
		// stores.
		iModel = aModel;
		
		iGeneralPanel = new CFS_TImagingGeneralPanel(iModel);		
		iSettingsPanel = new CFS_TImagingSettingsPanel();
	    iQueuePanel = new CFS_TImagingQueuePanel();
	    
		// The tabbed pane shows the three sub-panels created just above, so the fields later
		// filled by Tree2GUI are the ones shown in the tabs.
		JComponent instanceTabbedPanel = createInstancePanel(iGeneralPanel, iSettingsPanel, iQueuePanel);

		iLayout = new CardLayout();
	    setLayout(iLayout);

	    // The info card is added first, so CardLayout shows it until showRootPanel(false) switches
	    // to the tabs.
	    add(sRootPanel, CFS_TUtl.CreateDefaultInfoPanel(Loc.translate("cfsimaging.caption.ImagingDevices")));
	    add(sInstPanel, instanceTabbedPanel);
	}
	
	/**
	 * Shows a waiting dialog while the status of the general panel is updated.
	 */
	public void update()
	{
		// Walks up the component hierarchy to the enclosing JFrame; if the panel is not inside a
		// frame, the loop ends at null and the dialog gets a null owner.
		Component lParent = this.getParent();
		JFrame lFrame = null;
		while(lParent != null && !(lParent instanceof JFrame))
			lParent = lParent.getParent();
		lFrame = (JFrame) lParent;
		
		final CFS_TWaitingPanel lWaitingDialog = new CFS_TWaitingPanel(lFrame, Loc.translate("cfsimaging.info.connect"));
		
		lWaitingDialog.setVisible(true);
		lWaitingDialog.toFront();
		
		// The status refresh is queued on the event dispatch thread and runs after this call
		// returns, once the dialog has been made visible.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					iGeneralPanel.updateStatus();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// The dialog is hidden in finally so it closes whether updateStatus completes
					// or throws; the exception is only printed.
					lWaitingDialog.setVisible(false);
				}
			}
		});
	}

	/**
     * Switch the panel showed into the root panel or the instance panel.
     *
     * @param aShowRoot Boolean set to true if the root panel should be shown.
     */
    public void showRootPanel(boolean aShowRoot)
    {
        // The two card keys must match those used in the constructor, or CardLayout leaves the
        // current card unchanged.
        if (aShowRoot)
            iLayout.show(this, sRootPanel);
        else
            iLayout.show(this, sInstPanel);
    }
	
	/**
	 * Fill GUI fields with the data of a tree.
	 * 
	 * @param aTree The tree containing the data.
	 */
	public void Tree2GUI(BG_TTree aTree)
	{
		// Order matters: the settings step calls setMaxMemLimit again on the general panel with
		// the same Config value, so that field ends up holding the value the settings pass read.
		Tree2GUIGeneral(aTree);
		Tree2GUISettings(aTree);
	    Tree2GUIQueue(aTree);
	}

	private void Tree2GUIGeneral(BG_TTree iTree)
	{
		Object lTempObject = null;
		
		// A missing Host node means a default of "localhost"; a missing Port gives 8020, missing
		// NumberOfWorkers gives 1, and missing MaxMemLimit gives 0.
		BG_TTree lHostTree = iTree.GetChild("Host", 47);
		String lHost;
		if(lHostTree == null)
			lHost = "localhost";
		else
			lHost = (String) lHostTree.GetData();
		
		BG_TTree lPortTree = iTree.GetChild("Port", 47);
		int lPort = 8020;
		if (lPortTree != null)
			lPort = (Integer) lPortTree.GetData();
		
		BG_TTree lConfigTree = iTree.GetChild("Config", 47);
		
		// Unlike Host and Port, the Config node is used without a null check, so this path expects
		// Config to exist.
		BG_TTree lNumberOfWorkersTree = lConfigTree.GetChild("NumberOfWorkers", 47);
		int lNumberOfWorkers = 1;
		if(lNumberOfWorkersTree != null)
			lNumberOfWorkers = (Integer) lNumberOfWorkersTree.GetData();
		
		BG_TTree lMaxMemLimitTree = lConfigTree.GetChild("MaxMemLimit", 47);
		int lMaxMemLimit = 0;
		if(lMaxMemLimitTree != null)
			lMaxMemLimit = (Integer) lMaxMemLimitTree.GetData();
		
		// All spaces are removed before display, so a stored " my host " is shown as "myhost".
		iGeneralPanel.setHost(lHost.replace(" ", ""));
		// The port goes to the model, not to a panel field; isGeneralDataSame and GUI2TreeGeneral
		// read it back from there.
		iModel.setPort(lPort);
		iGeneralPanel.setNrOfWorkers(lNumberOfWorkers);
		iGeneralPanel.setMaxMemLimit(lMaxMemLimit);
	}

	private void Tree2GUISettings(BG_TTree aTree)
	{
		Object lTempObject = null;
		
		BG_TTree lConfigTree = aTree.GetChild("Config", 47);
		
		BG_TTree lDotCenteredRosetteTree = lConfigTree.GetChild("DotCenteredRosette", 47);
		boolean lDotCenterRosette = false;
		if(lDotCenteredRosetteTree != null)
			lDotCenterRosette = (Boolean) lDotCenteredRosetteTree.GetData();
		
		iSettingsPanel.setRosette(lDotCenterRosette);
		
		BG_TTree lMaxMemLimitTree = lConfigTree.GetChild("MaxMemLimit", 47);
		int lMaxMemLimit = 0;
		if(lMaxMemLimitTree != null)
			lMaxMemLimit = (Integer) lMaxMemLimitTree.GetData();
		
		iGeneralPanel.setMaxMemLimit(lMaxMemLimit);
		
		BG_TTree lRulingMismatchBehaviorTree = lConfigTree.GetChild("RulingMismatchBehavior", 47);
		String lRulingMismatchBehavior = "Jump";
		if(lRulingMismatchBehaviorTree != null)
			lRulingMismatchBehavior = (String) lRulingMismatchBehaviorTree.GetData();
		
		iSettingsPanel.setRulingBehavior(lRulingMismatchBehavior);
		
		BG_TTree lRulingMismatchToleranceTree = lConfigTree.GetChild("RulingMismatchTolerance", 47);
		double lRulingMismatchTolerance = 10;
		boolean lHasDifferenceTolerance = false;
		// A tolerance counts as present only when its data is a Double; a value stored as Integer
		// 12 keeps the default 10 and passes false as the presence flag.
		if(lRulingMismatchToleranceTree != null) {
			lTempObject = lRulingMismatchToleranceTree.GetData();
			if(lTempObject instanceof Double) {
				lRulingMismatchTolerance = (Double) lTempObject;
				lHasDifferenceTolerance = true;
			}
		}
		
		iSettingsPanel.setDifferenceTolerance(lRulingMismatchTolerance, lHasDifferenceTolerance);
		
		BG_TTree lRulingMismatchMinRulingTree = lConfigTree.GetChild("RulingMismatchMinRuling", 47);
		// The defaults are 65 for the minimum ruling and 300 for the maximum; as with the
		// tolerance above, each is used only when the node is absent or not a Double.
		double lRulingMismatchMinRuling = 65;
		boolean lHasMinTolerance = false;
		if(lRulingMismatchMinRulingTree != null) {
			lTempObject = lRulingMismatchMinRulingTree.GetData();
			if(lTempObject instanceof Double) {
				lRulingMismatchMinRuling = (Double) lTempObject;
				lHasMinTolerance = true;
			}
		}
		
		iSettingsPanel.setMinimumTolerance(lRulingMismatchMinRuling, lHasMinTolerance);
		
		BG_TTree lRulingMismatchMaxRulingTree = lConfigTree.GetChild("RulingMismatchMaxRuling", 47);
		double lRulingMismatchMaxRuling = 300;
		boolean lHasMaxTolerance = false;
		if(lRulingMismatchMaxRulingTree != null) {
			lTempObject = lRulingMismatchMaxRulingTree.GetData();
			if(lTempObject instanceof Double) {
				lRulingMismatchMaxRuling = (Double) lTempObject;
				lHasMaxTolerance = true;
			}
		}
		
		iSettingsPanel.setMaximumTolerance(lRulingMismatchMaxRuling, lHasMaxTolerance);
	}

	public void Tree2GUIQueue(BG_TTree aTree)
	{	
		// The Queue node has no null check or default here, unlike the general and settings
		// values.
		BG_TTree lQueueTree = aTree.GetChild("Queue",47);
		iQueuePanel.setQueue((String) lQueueTree.GetData());
	}
	
	private boolean isAllDataSame(BG_TTree aTree) {
		boolean lValue = isGeneralDataSame(aTree);
		// The check call sits on the left of && so every comparison runs even after an earlier one
		// returns false; with a changed host, the settings, blades and queue checks still run.
		lValue = isSettingsDataSame(aTree) && lValue;
		lValue = isBladesDataSame(aTree) && lValue;
		lValue = isQueueDataSame(aTree) && lValue;
		
		return lValue;
	}
	
	private boolean isGeneralDataSame(BG_TTree aTree) {
		BG_TTree lHostTree = aTree.GetChild("Host", 47);
		String lNewHost = iGeneralPanel.getHost();
		// Each nested level returns false when its node is missing, so a tree without Host, Port,
		// NumberOfWorkers or MaxMemLimit counts as changed and GUI2Tree rewrites it.
		if(lHostTree != null) {
			String data = lHostTree.GetData().toString();
			// Host is compared case-insensitively, so "LocalHost" in the tree and "localhost" in
			// the field count as equal.
			if(!data.equalsIgnoreCase(lNewHost))
				return false;
			
			BG_TTree lPortTree = aTree.GetChild("Port", 47);
			if(lPortTree != null) {
				int lPort = (Integer) lPortTree.GetData();
				if(lPort != this.iModel.getPort())
					return false;
				
				BG_TTree lNumberOfWorkersTree = aTree.GetChild("Config/NumberOfWorkers", 47);
				int lNewNumberOfWorkers = iGeneralPanel.getNrOfWorkers();
				
				if(lNumberOfWorkersTree != null) {
					data = lNumberOfWorkersTree.GetData().toString();
					// The stored value is parsed from its string form, so both an Integer 4 and a
					// String "4" match a field value of 4.
					int oldNumberOfWorkers = Integer.parseInt(data);
					if(oldNumberOfWorkers != lNewNumberOfWorkers)
						return false;
					
					BG_TTree lMaxMemLimitTree = aTree.GetChild("Config/MaxMemLimit", 47);
					int lNewMaxMemLimit = iGeneralPanel.getMaxMemLimit();
					if(lMaxMemLimitTree != null) {
						data = lMaxMemLimitTree.GetData().toString();
						int oldMaxMemLimit = Integer.parseInt(data);
						if(oldMaxMemLimit != lNewMaxMemLimit)
							return false;
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
		
		return true;
	}
	
	private boolean isBladesDataSame(BG_TTree aTree) {
		Vector lOldBladeHosts = CFS_TImaging.getBladeHosts(aTree);
		
		return true;
	}
	
	private boolean isSettingsDataSame(BG_TTree aTree) {
		Object lTempInput = null;
		
		// Same nesting pattern as the general check: a missing DotCenteredRosette, MaxMemLimit or
		// RulingMismatchBehavior node counts as a difference.
		BG_TTree lDotCenteredRosetteTree = aTree.GetChild("Config/DotCenteredRosette", 47);
		Boolean lNewDotCenteredRosette = iSettingsPanel.useDotCenteredRosette();
		if(lDotCenteredRosetteTree != null) {
			Boolean lOldDotCenteredRosette = (Boolean) lDotCenteredRosetteTree.GetData();
			if(!lOldDotCenteredRosette.equals(lNewDotCenteredRosette))
				return false;
			
			BG_TTree lMaxMemLimitTree = aTree.GetChild("Config/MaxMemLimit", 47);
			int lNewMaxMemLimit = iGeneralPanel.getMaxMemLimit();
			if(lMaxMemLimitTree != null) {
				int lOldMaxMemLimit = (Integer) lMaxMemLimitTree.GetData();
				if(lOldMaxMemLimit != lNewMaxMemLimit)
					return false;
				
				BG_TTree lRulingMismatchBehaviorTree = aTree.GetChild("Config/RulingMismatchBehavior", 47);
				String lNewRulingMismatchBehavior = iSettingsPanel.getRulingBehavior();
				if(lRulingMismatchBehaviorTree != null) {
					lTempInput = lRulingMismatchBehaviorTree.GetData();
					String lOldRulingMismatchBehavior = (String) lTempInput;
					if(!lOldRulingMismatchBehavior.equals(lNewRulingMismatchBehavior))
						return false;
					
					double lNewDifferenceTolerance = iSettingsPanel.getDifferenceTolerance();					
					// Stored tolerances are fetched through CFS_TImaging.getTolerance and compared
					// with exact double equality, so 10.0 and 10.000001 differ.
					double lOldDifferenceTolerance = CFS_TImaging.getTolerance(aTree, "RulingMismatchTolerance");
					if(lOldDifferenceTolerance != lNewDifferenceTolerance)
						return false;
					
					double lNewMinTolerance = iSettingsPanel.getMinimumTolerance();
					double lOldMinTolerance = CFS_TImaging.getTolerance(aTree, "RulingMismatchMinRuling");
					if(lOldMinTolerance != lNewMinTolerance)
						return false;
					
					double lNewMaxTolerance = iSettingsPanel.getMaximumTolerance();
					double lOldMaxTolerance = CFS_TImaging.getTolerance(aTree, "RulingMismatchMaxRuling");
					if(lOldMaxTolerance != lNewMaxTolerance)
						return false;

				}else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
		
		return true;
	}
	
	private boolean isQueueDataSame(BG_TTree aTree) {
		BG_TTree lQueueTree = aTree.GetChild("Queue", 47);
		String lNewQueue = iQueuePanel.getQueue();
		String data = lQueueTree.GetData().toString();
		// The case-insensitive match means renaming "Queue1" to "queue1" is treated as unchanged
		// and, when nothing else changed, is not written.
		if(!data.equalsIgnoreCase(lNewQueue))
			return false;
		
		return true;
	}
	
	/**
	 * Fill a tree with data of the GUI fields.
	 * 
	 * @param aTree The tree which will be filled with data.
	 * @return True if the tree already contained the GUI data.
	 */
	public Boolean GUI2Tree(BG_TTree aTree)
	{
		// The return value tells the caller whether the tree already matched; when it is false,
		// all four sections below are written, not just the changed one.
		boolean isAllDataSame = isAllDataSame(aTree);
		
		if(!isAllDataSame) {
			GUI2TreeGeneral(aTree);
			GUI2TreeSettings(aTree);
	        GUI2TreeBlades(aTree);
			GUI2TreeQueue(aTree);
		}
		
		return isAllDataSame;
	}

	private void GUI2TreeGeneral(BG_TTree aTree)
	{
		String lHost = iGeneralPanel.getHost();
		int lPort = iModel.getPort();
		int lNrOfWorkers = iGeneralPanel.getNrOfWorkers();
		int lMaxMem = iGeneralPanel.getMaxMemLimit();

		// Host serves as a marker for the general section: without it, Host, Port and a new Config
		// subtree holding workers and memory are all created.
		BG_TTree lHostTree = aTree.GetChild("Host", 47);
		if(lHostTree == null) {
			aTree.Add("Host", new BG_TTree(lHost));
			aTree.Add("Port", new BG_TTree(lPort));
			BG_TTree lOldConfigTree = new BG_TTree(1);
			lOldConfigTree.Add("NumberOfWorkers", new BG_TTree(Integer.valueOf(lNrOfWorkers)));
			lOldConfigTree.Add("MaxMemLimit", new BG_TTree(Integer.valueOf(lMaxMem)));
			aTree.Add("Config", lOldConfigTree);
		} else {
			// The update branch assumes Port, Config/NumberOfWorkers and Config/MaxMemLimit
			// already exist whenever Host does.
			lHostTree.SetData(lHost);
			BG_TTree lOldPortTree = aTree.GetChild("Port", 47);
			lOldPortTree.SetData(lPort);
			lOldPortTree = aTree.GetChild("Config/NumberOfWorkers", 47);
			lOldPortTree.SetData(lNrOfWorkers);
			lOldPortTree = aTree.GetChild("Config/MaxMemLimit", 47);
			lOldPortTree.SetData(lMaxMem);
		}
	}

	private void GUI2TreeSettings(BG_TTree aTree)
	{
		boolean lDotCenteredRosette = iSettingsPanel.useDotCenteredRosette();
		// The memory limit comes from the general panel, so this pass writes the same value
		// GUI2TreeGeneral just stored.
		int lMaxMemLimit = iGeneralPanel.getMaxMemLimit();
		String lRulingMismatchBehavior = iSettingsPanel.getRulingBehavior();
		double lRulingMismatchTolerance = iSettingsPanel.getDifferenceTolerance();
		double lRulingMismatchMinTolerance = iSettingsPanel.getMinimumTolerance();
		double lRulingMismatchMaxTolerance = iSettingsPanel.getMaximumTolerance();
				
        // Each setting is either added under the existing Config node or updated in place,
        // depending on whether its own node exists.
        if(aTree.GetChild("Config/DotCenteredRosette", 47) == null) {
            BG_TTree lOldConfigTree = aTree.GetChild("Config", 47);
            lOldConfigTree.Add("DotCenteredRosette", new BG_TTree(Boolean.valueOf(lDotCenteredRosette)));
            aTree.Add("Config", lOldConfigTree);
        } else {
            BG_TTree lOldTree = aTree.GetChild("Config/DotCenteredRosette", 47);
            lOldTree.SetData(lDotCenteredRosette);
        }
        
        if(aTree.GetChild("Config/MaxMemLimit", 47) == null) {
            BG_TTree lOldConfigTree = aTree.GetChild("Config", 47);
            lOldConfigTree.Add("MaxMemLimit", new BG_TTree(Integer.valueOf(lMaxMemLimit)));
            aTree.Add("Config", lOldConfigTree);
        } else {
            BG_TTree lOldTree = aTree.GetChild("Config/MaxMemLimit", 47);
            lOldTree.SetData(lMaxMemLimit);
        }
        
        // The presence of RulingMismatchBehavior alone decides the branch for all four ruling
        // values: they are added together or updated together.
        if(aTree.GetChild("Config/RulingMismatchBehavior", 47) == null) {
            BG_TTree lOldConfigTree = aTree.GetChild("Config", 47);
            lOldConfigTree.Add("RulingMismatchBehavior", new BG_TTree(lRulingMismatchBehavior));
            lOldConfigTree.Add("RulingMismatchTolerance", new BG_TTree(Double.valueOf(lRulingMismatchTolerance)));
            lOldConfigTree.Add("RulingMismatchMinRuling", new BG_TTree(Double.valueOf(lRulingMismatchMinTolerance)));
            lOldConfigTree.Add("RulingMismatchMaxRuling", new BG_TTree(Double.valueOf(lRulingMismatchMaxTolerance)));
            aTree.Add("Config", lOldConfigTree);
        } else {
            BG_TTree lOldTree = aTree.GetChild("Config/RulingMismatchBehavior", 47);
            lOldTree.SetData(lRulingMismatchBehavior);
            lOldTree = aTree.GetChild("Config/RulingMismatchTolerance", 47);
            lOldTree.SetData(lRulingMismatchTolerance);
            lOldTree = aTree.GetChild("Config/RulingMismatchMinRuling", 47);
            lOldTree.SetData(lRulingMismatchMinTolerance);
            lOldTree = aTree.GetChild("Config/RulingMismatchMaxRuling", 47);
            lOldTree.SetData(lRulingMismatchMaxTolerance);
        }        
	}
	
	private void GUI2TreeBlades(BG_TTree aTree) {
        // The blade host list is read from the tree before the Blades node is removed, then stored
        // again as a single node holding the vector.
        Vector lVector = CFS_TImaging.getBladeHosts(aTree);        
        
        BG_TTree lConfigTree = aTree.GetChild("Config", 47);
        lConfigTree.Remove("Blades", 47);
        lConfigTree.Add("Blades", new BG_TTree(lVector));	    
	}

	private void GUI2TreeQueue(BG_TTree aTree)
	{
		BG_TTree lQueueTree = aTree.GetChild("Queue",47);
		String lQueue = iQueuePanel.getQueue();
		
		// An empty queue name is refused with an error message, and the field is reset to the
		// stored name; GUI2Tree still returns false in that case.
		if(lQueue.equals("")) {
			Msg.error(this, Loc.translate("cfsimaging.message.emptyQueueNameNotAllowed"), new Object[0]);
			iQueuePanel.setQueue((String)lQueueTree.GetData());
		} else {
			lQueueTree.SetData(lQueue);
		}
	}


    /**
     * Creates the instance panel with the general, settings and queue tabs.
     *
     * @return The created instance panel.
     */
    private static JComponent createInstancePanel(JPanel aGeneralPanel, JPanel aSettingsPanel, JPanel aQueuePanel)
    {
        // Tabs appear in the order they are added: general, settings, queue.
        BG_TTabbedPane lImagingPanel = new BG_TTabbedPane();

        lImagingPanel.addTab(sGeneralTabTitle, aGeneralPanel);
        lImagingPanel.addTab(sSettingsTabTitle, aSettingsPanel);
        lImagingPanel.addTab(sQueueTabTitle, aQueuePanel);

        return lImagingPanel;
    }
	
	/** (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.general.BG_IFreeable#BGFree()
	 */
	public void BGFree()
	{
	}
}
