/*
 * Supplies the options panel for a PitStop verify step: a checkbox chooses between verifying the
 * certified state and verifying against a profile, and a selector picks the profile file. Both
 * controls are created on the first call to update, because they need the model's template names
 * and proxy provider, and every later update refreshes them from the model. Each option change in
 * the model re-runs the parameter manager, so the profile selector is enabled only while the
 * verify key holds VERIFY_VERSUS_PROFILE. The panel's model allows public parameters, launches
 * grouped tickets and hides the output section.
 */
package com.ralletor.bg.core.io.pitstoptask.client;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.GenChooser.IResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter_Ext;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterUnlocker;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import javax.swing.BoxLayout;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

//====================================================================
/**
 * Provide Options Panel for the Verify tool.
 */
public class PitStopTask_TVerifyOptionsPanel extends TGF_TAbstractOptionsPanel {
	//================================================================
	private static class OptionsModel extends TGF_TDefaultOptionsModel {
		//------------------------------------------------------------
		// Public methods
		//------------------------------------------------------------
		public boolean getAllowPublicParameters() {
			// Lets public parameters be used with this task's options.
			return true;
		}

		public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] aoInFiles, AT_TTicket aoTicketTemplate,
				                            TGFS_ITaskLaunchOptionsModel aoOptionsModel) {
			// All input files are handed to the base class's grouped launching together with the
			// ticket template and launch options.
			return (GroupedLaunching(aoInFiles, aoTicketTemplate, aoOptionsModel));
		}
		
        /*
         * (non-Javadoc)
         * @see com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel#IsOutputSectionDisabled()
         * 
         * We don't send any output files when Verifying, so hide it.
         */
        public boolean IsOutputSectionDisabled() { return (true); }

	}

	//================================================================
	private class OptionChangeHandler implements TGF_IOptionChangeListener {
		//------------------------------------------------------------
		// Public methods
		//------------------------------------------------------------
		public void optionChange(TGF_TOptionChangeEvent aTOptionChangeEvent) {
			// Re-applies the locks after each option change, for example enabling the profile
			// container as soon as the checkbox stores VERIFY_VERSUS_PROFILE.
			mParameterManager.update();
		}
	}

	//------------------------------------------------------------
	// Static fields
	//------------------------------------------------------------
	static {
		// Runs once when the class loads, so the pitstoptask translations are registered before
		// initialize looks up its labels.
		Loc.addDatabase("pitstoptask");
	}

	//------------------------------------------------------------
	// Fields
	//------------------------------------------------------------
	private boolean mInitialized = false;

	/**
	 * Read from the model during initialize and given to the profile selector as its template.
	 */
	private T_TName mTemplateNames;

	private TGC_TCheckBox mCheckProfile;

	private TGC_TSmartDestinationSelector mProfile;

	/**
	 * Created with the instance, before the constructor registers the change handler that calls
	 * it, so it is never null when an option changes.
	 */
	private TGC_TParameterManager mParameterManager = new TGC_TParameterManager(); 
	
	//------------------------------------------------------------
	// Constructors
	//------------------------------------------------------------
	public PitStopTask_TVerifyOptionsPanel() {
		// The base panel is given this class's own OptionsModel, which the next line casts back to
		// TGF_TDefaultOptionsModel to register the handler.
		super(new OptionsModel());

		((TGF_TDefaultOptionsModel) getModel()).addOptionChangeListener(new OptionChangeHandler());
	}

	//------------------------------------------------------------
	// Public methods
	//------------------------------------------------------------
    public boolean isPackable() {
		return (true);
	}

	public void update() {
		// Building the controls here, and not in the constructor, defers the use of getModel's
		// template names and proxy provider until the first update.
		if (!this.mInitialized) {
			this.initialize();

			this.mInitialized = true;
		}

		// Each control re-reads its key from the model, and the locks are applied last so they
		// reflect the checkbox's current value.
		mCheckProfile.update();
		
		mProfile.update();

		this.mParameterManager.update();
	}

	//------------------------------------------------------------
	// Private methods
	//------------------------------------------------------------
	private void initialize() {
		// Must be read before the profile selector is created, since setTemplate below uses it.
		this.mTemplateNames = getModel().getTemplateNames();

		mCheckProfile = new TGC_TCheckBox(getModel(),
                Loc.translate("pitstoptask.checkbox.VerifyAgainstProfile"),
								ConfigConstants.TICKET_PARAM_CERTIFIED_VERIFY);
		
		// The checkbox stores one of these two strings in TICKET_PARAM_CERTIFIED_VERIFY and never
		// a boolean.
		mCheckProfile.setUseStringValues(new String [] { ConfigConstants.TICKET_PARAM_CERTIFIED_VERIFY_CERTIFIED,
				                                         ConfigConstants.TICKET_PARAM_CERTIFIED_VERIFY_VERSUS_PROFILE });
		
		mProfile = new TGC_TSmartDestinationSelector(getModel(),
        						ConfigConstants.TICKET_PARAM_CERTIFIED_VERIFY_PROFILE,
                                true,
        						true);

		mProfile.setDisplayName(Loc.translate("pitstoptask.publishable.Profile"));
		mProfile.setTemplate(mTemplateNames);
		mProfile.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_ONLY);
		mProfile.setSelectedFilter(
		    new ResourceFilter_Ext("PPP", Loc.translate("PitStopTask.Preflight.Profiles")));
		// Each letter class accepts either case, so a.ppp, a.PPP and a.PpP all match.
		mProfile.setFileRegex(".*\\.[Pp][Pp][Pp]");
		// The manager may be null when it could not be built; the selector is then given null.
		mProfile.setResourceMgr(getResourceMgr(getModel().GetProxyProvider()));

		// We show which directory and file we browse in.

		TGC_TParameterGroup group = new TGC_TParameterGroup(true);
        // The checkbox container has an empty label because the checkbox carries its own text.
        TGC_TParameterContainer container0  = new TGC_TParameterContainer(group, mCheckProfile, "");
		TGC_TParameterContainer container1  = new TGC_TParameterContainer(group, mProfile, Loc.translate("pitstoptask.label.Profile"), true);

		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		this.add(container0);
		this.add(container1);

		// Add a title
		setBorder(new CompoundBorder(BG_TBorderFactory.createTitledBorder(null), new EmptyBorder(23, 40, 40, 40)));

        // Make the profile element enable only if we have checked for verify versus a profile
		mParameterManager.addLocker(container1,new TGC_TParameterUnlocker(getModel(), ConfigConstants.TICKET_PARAM_CERTIFIED_VERIFY, ConfigConstants.TICKET_PARAM_CERTIFIED_VERIFY_VERSUS_PROFILE));
	}

	/**
	 * This function takes the proxy provider and returns
	 * a resource manager to browse in the PitStop root folder.
	 *
	 * @param aoProxyProvider
	 */
	private static IResourceMgr getResourceMgr(PL_TProxyProvider aoProxyProvider) {
		// Stays null if any step below throws, and the caller then receives null.
		ProfileMgr oResourceManager = null;

		try {

			PL_TProxyProvider	l_proxyProvider = aoProxyProvider;
			CFS_TProxy			l_CFSProxy		= l_proxyProvider.GetConfigServerProxy(); 
			BG_TURL				root;

			try {
				// The root folder is read from the config server entry
				// Resources/Tasks/PitStop/RootDir; a missing entry or any other failure, including
				// a failed cast, falls back to the default below.
				root = (BG_TURL) l_CFSProxy.Get("Resources/Tasks/PitStop/RootDir");
			}
			catch (Exception e){
				// We failed to retrive the default folder, make a fallback
				String serverFQDN = l_proxyProvider.GetServerFQDN();
				root = new BG_TURL("file://" + serverFQDN + "/PitStop");

				System.out.println("Default root folder = " + root.toString());
				// If no such variable exists the config server will give the appropriate exception.
				// We respond by using the default root folder.
			}
			
			// ProfileMgr's constructor can throw; the outer catch swallows that error as well as
			// any error from the proxy provider.
			oResourceManager = new ProfileMgr(root, "PitStop Root");

		}
		catch (Exception e) { ; }

		// null if creating the resource manager failed
		return (oResourceManager);
	}
}
