package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TClassLoader;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class will be the GUI representation of a job.
 * This class will work together with PL_TJobPanelComponent. 
 */
public class PL_TJobPanel extends BG_TTabbedPane {

	/**
	 * This key is appended to sCFSPath. With the default path the looked-up entry is
	 * "Tools/PilotPlus/Default/JobPanels/JobPanels".
	 */
	final private static String sCFSJobPanelsKey = "JobPanels";		//key for cfs root
	/**
	 * The path is static and shared by all panels. It must be set before a panel is constructed,
	 * because the constructor reads it.
	 */
	private static String sCFSPath;									//path to configuration
	/**
	 * This flag chooses between the create and update error messages in Stop.
	 */
	private boolean iNewJob = true;			
	private PL_TJobElement iJob;									//the job the panal is working on
	private ChangeHandler iCL = new ChangeHandler();				//the handler that handles tab selection changes
	/**
	 * The same table is handed to every job panel component, so data they put here is visible to
	 * all tabs of this panel.
	 */
	private Hashtable<String,Object> iClipboard = new Hashtable(5);   //clipboard shared with the job panel components.
	private PL_TProxyProvider iProxyProvider;
	
	/**
	 * This will set the CFS path to the configuration of the job panel
	 */
	public static void SetCFSPath(final String aCFSPath) {
		sCFSPath = aCFSPath;
	}
	
	/**
	 * This will initialize the job panel with the given proxy provider.
	 */
	public PL_TJobPanel(PL_TProxyProvider aProxyProvider) throws Exception {
		super();
		iProxyProvider = aProxyProvider;
		// Tabs are built before the change listener is added, so selection changes caused by
		// adding tabs trigger no Show or Hide.
		retrieveSteps();
		addChangeListener(iCL);
	}
	
	/**
	 * This will initialize the panel with the given job.
	 */
	public void Init(final PL_TJobElement aJob) {
		// A null job means a new job: an element with an empty wrapper is used and iNewJob becomes
		// true.
		if ( aJob == null )
			iJob = new PL_TJobElement();
		else
			iJob = aJob;
		
		iNewJob = aJob==null;
			
		try {
			if ( (aJob != null) && (aJob.GetJobFolder() != null) ) {
				// This system property is JVM-wide. It is set only for an existing job with a
				// folder and is otherwise left at its last value.
				System.setProperty("pilot_jobpanel_joburl", aJob.GetJobFolder().toString2());	
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		for ( int i=0;i<getTabCount();i++) {
			// Only PL_TJobPanelComponent tabs receive the clipboard and the job; other tabs are
			// skipped.
			if ( getComponentAt(i) instanceof PL_TJobPanelComponent ) {
				((PL_TJobPanelComponent)getComponentAt(i)).SetClipBoard(iClipboard);
				((PL_TJobPanelComponent)getComponentAt(i)).SetJob(iJob);
			}	

		}
		//keeps track of the current component.
		iCL.init();
		
	}

	/**
	 * Ask the job panel to completely copy the job or just the parameters
	 */
	public void SetToCopy(final boolean[] aToCopy) {
		for ( int i=0;i<getTabCount();i++) {
			if ( getComponentAt(i) instanceof PL_TJobPanelComponent )
				((PL_TJobPanelComponent)getComponentAt(i)).SetToCopy(aToCopy);
		}
	}
	
	/**
	 * This adds the given job panel component as a tab at the given index.
	 */
	public void AddTab(PL_TJobPanelComponent aJobPanelComponent, final int aIndex) throws java.lang.Exception {
		super.add(aJobPanelComponent,aIndex); 
	}
	
	/**
	 * This will return the job that is working on this panel.
	 */
	public PL_TJobElement GetJob() {
		return iJob;
	}
	
	/**
	 * This operation will provide the Jobpanel with a job that will act as a template
	 * during copy or create operations.
	 */
	public void SetTemplateJob(final PL_TJobElement aJob) {
		for ( int i=0;i<getTabCount();i++) {
			if ( getComponentAt(i) instanceof PL_TJobPanelComponent )
				((PL_TJobPanelComponent)getComponentAt(i)).CopyFromJob(aJob);
		}
	}

    public void SetURL(final BG_TURL aURL) {
		for ( int i=0;i<getTabCount();i++) {
			if ( getComponentAt(i) instanceof PL_TJobPanelComponent )
				((PL_TJobPanelComponent)getComponentAt(i)).SetURL(aURL);
		}
    }
	
	/**
	 * Will be called when the job settings are about to be updated/created
	 * The PL_TJobPanel will have to invoke the save operation on all the tabs and will have to determine
	 * if the job update/creation should continue.
	 */
	public boolean Stop() {
		// Unlike the other loops, this cast assumes every child component is a
		// PL_TJobPanelComponent.
		Component[] lComponents = this.getComponents();
		String lSave;
		PL_TJobPanelComponent lComp;
		// Tabs are saved in order. The first failing tab stops the loop, and the tabs after it are
		// not saved.
		for ( int i=0;i<lComponents.length;i++) {		
			lComp = (PL_TJobPanelComponent)lComponents[i];
			lSave = lComp.Save();
			// A non-null Save result is the error text. The failing tab is selected so the user
			// sees where it failed.
			if ( lSave != null ) {
				setSelectedComponent(lComp);
				if ( iNewJob )
					Msg.err(this,Loc.translate("pilot2.error.createjobfailed"),lSave);
				else
					Msg.err(this,Loc.translate("pilot2.error.updatejobfailed"),lSave);
				return false;
			}
			else {
				// A null result with isErrorHandledInSave means the component already reported its
				// error, so the save aborts without a second message.
				if ( lComp.isErrorHandledInSave() ) {
					setSelectedComponent(lComp);
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * This will retrieve the different job pane panels from CFS and add them to the current panel.
	 */
	private int retrieveSteps() throws java.lang.Exception
    {
		int	lResult = 0;
		String lPanel;
		Object lVal = null, lPlugInConfig = null, lObject = null;
		StringBuffer lName;
		int lIndex;
   		if ( sCFSPath == null )
   			sCFSPath = "Tools/PilotPlus/Default/JobPanels";
        
   		lName = new StringBuffer(sCFSPath);
        lName.append("/");
        lName.append(sCFSJobPanelsKey);
       	lPlugInConfig = lName.toString();
   
       	try {
        	lVal = Finder.getConfigServer().Get(lPlugInConfig.toString());
        	// The configuration entry must be a BG_TTree; anything else aborts panel construction.
        	if (lVal == null || !(lVal instanceof BG_TTree)) {
        		throw new Exception(Loc.translate("jm.message.EXC_PLUGINKEY", lPlugInConfig, lVal == null ? "null" : lVal));
        	}
        	BG_TTree lTree = (BG_TTree)lVal;
        	String[] lChildren = lTree.GetChildrenList();
			List<PL_TJobPanelComponent> lSteps = new ArrayList<PL_TJobPanelComponent>(10);
			PL_TJobPanelComponent lObj;
			for (int i = 0; i < lChildren.length; i++) {
				lVal = lTree.GetDataOfChild(lChildren[i], 47);
				// Each child's value must be a String. PString part 0 is the component class name,
				// and part 1 is its tab position.
				if (lVal == null || !(lVal instanceof String)) {
					throw new Exception(Loc.translate("cfsedt.message.EXC_PLUGIN_UNEXPVAL", lChildren[i], lVal == null ? "null" : lVal));
				}
				lPanel = PL_TClassLoader.PString((String)lVal,0);
				lObj = loadJobPanelComponent(lPanel);
				// Components that are not valid are dropped without any message.
				if ( lObj.IsValid() ) {
					lObj.setProxyProvider(iProxyProvider);
					// The position must be a non-negative integer. A non-numeric value throws and
					// aborts construction.
					lIndex = Integer.valueOf(PL_TClassLoader.PString((String)lVal,1));
					// an occupied position moves the panel to the end
					if ( (lIndex) < lSteps.size() ) {
						if ( lSteps.get(lIndex) != null )
							lIndex = lSteps.size();
					}
					// The list is padded with nulls up to the position so that set stays in range.
					// For example, positions 2, 2, 0 for A, B, C give [C, null, A, B].
					if ( lIndex >= lSteps.size() ) {
						for ( int j=lSteps.size();j<=lIndex;j++) {
							lSteps.add(null);
						}
					}
					
					lSteps.set(lIndex,lObj);
				}
			}
			
			// Null gaps are skipped, so the example above becomes tabs C, A, B.
			lResult = createTabs (lSteps);
			 
		} catch ( Exception e ) {
			throw e;
		}
		return lResult;	  	
    }
	
	/**
	 * This function will try to put all loaded jobpanels in the correct place on the
	 * JobPanel.
	 */
	private int createTabs(List<PL_TJobPanelComponent> alJobPanelComponents) {
		// Tabs get consecutive indices whatever gaps the step list has.
		int lNewIndex = 0;
		PL_TJobPanelComponent lPanel;
		
		for ( int i=0;i<alJobPanelComponents.size();i++) {
			if ( alJobPanelComponents.get(i) != null ) {
				lPanel = alJobPanelComponents.get(i);
				try {
					AddTab(lPanel,lNewIndex++);
				}
				catch (Exception e) {
					e.printStackTrace();
					Msg.error(this,Loc.translate("pilotplus.error.EXC_NO_VALID_INDEX"),e);
				}
					
			}
		}
		return lNewIndex;
	}
	
    private static PL_TJobPanelComponent loadJobPanelComponent(String aClassName) throws java.lang.Exception
    {
    	// The loaded object must be a PL_TJobPanelComponent, otherwise construction fails with a
    	// message naming the class.
    	Object lPanel = com.ralletor.bg.core.server.ui.pilot2.utl.PL_TClassLoader.LoadObject4Class(aClassName);
		
		if (!(lPanel instanceof PL_TJobPanelComponent))
			throw new Exception(Loc.translate("jm.message.EXC_PLUGIN_UNEXPCLS", aClassName, lPanel));
			
		return (PL_TJobPanelComponent) lPanel;
	}
	
	/**
	 * This class will register the different screens displayed (tabs)
	 * and find out which screen has been selected.
	 */
	private class ChangeHandler implements ChangeListener {
			
		/**
		 * This is the component last shown, so Hide can be called on it when another tab is
		 * selected.
		 */
		private PL_TJobPanelComponent iPrevComp = null;
		
		/**
		 * This will remember which job panel component is currently displayed.
		 */
		void init() {
			Component lComp = getSelectedComponent();
			if ( (lComp != null) && (lComp instanceof PL_TJobPanelComponent) )
				iPrevComp = (PL_TJobPanelComponent)lComp;
		}
		
		/**
		 * There is a change in the currently displayed tab.
		 */
		public void stateChanged(ChangeEvent aChange) {
			Component lComponent = getSelectedComponent();
	
			// Show and Hide run only when selection moves to a different job panel component.
			// Selecting any other kind of tab leaves iPrevComp unchanged.
			if ((lComponent != null) &&
				(lComponent instanceof PL_TJobPanelComponent) &&
				(!((PL_TJobPanelComponent)lComponent).equals(iPrevComp))) {

				if (iPrevComp != null)
					iPrevComp.Hide();
					
				((PL_TJobPanelComponent)lComponent).Show();
				iPrevComp = (PL_TJobPanelComponent)lComponent;
			}
		}
	}
	
}
