/*
 * Builds and drives the option panel for a task that integrates files through a hot folder, backed
 * by the options model that validates the folders before launch. The first call to update builds
 * the widgets, fills in missing option defaults and refreshes every widget from the model. Each
 * URLComposer writes its folder and file name options straight into the shared model, while the
 * timeout value is copied in only by launch. Check box toggles lock or unlock their dependent
 * fields through one parameter manager, which an option change listener refreshes after every
 * model change.
 */
package com.ralletor.bg.core.server.integrate.integrateviahf.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TPackedGridBagLayout;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TReminder;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Options panel for Integrate Via Hot Folder task.
 */
public class I_TIntegrateViaHFOptionsPanel extends TGF_TAbstractOptionsPanel
{
	/**
	 * Static initializers run in textual order, so this loads the "integrate" localization
	 * database before the sErrorFileActionsLoc array below is translated; a failure is only
	 * printed, so the class still loads.
	 */
	static
	{
		/* Load the databases */
		try {Loc.addDatabase("integrate");} catch (Throwable e) {e.printStackTrace();}
	}


	/** Option key for the Hot Folder URL directory. */
	public static final String sOptionKeyHotFolder = "hot.folder";
	/** Option key for the Hot Folder URL file. */
	public static final String sOptionKeyHotFile = "hot.file";
	/** Option key for the OK folder directory. */
	public static final String sOptionKeyOKFolder = "ok.folder";
	/** Option key for the OK folder file. */
	public static final String sOptionKeyOKFile = "ok.file";
	/** Option key for the warning directory. */
	public static final String sOptionKeyWarningFolder = "warning.folder";
	/** Option key for the warning file. */
	public static final String sOptionKeyWarningFile = "warning.file";
	/** Option key for the warning folder check box. */
	public static final String sOptionKeyWarningToggle = "warning.toggle";
	/** Option key for the error folder directory. */
	public static final String sOptionKeyErrorFolder = "error.folder";
	/** Option key for the error folder file. */
	public static final String sOptionKeyErrorFile = "error.file";
	/** Option key for the error folder check box. */
	public static final String sOptionKeyErrorToggle = "error.toggle";
	/** Option key for the use time out check box. */
	public static final String sOptionKeyTimeOutToggle = "timeout.toggle";
	/** Option key for the time out field. */
	public static final String sOptionKeyTimeOut = "timeout";
	/** Option key for the error file actions. */
	public static final String sOptionKeyErrorFileAction = "error.file.action";

	/** The error file action values. */
	private static final String sErrorFileActions[] = {"delete", "move"};
	/** The error file action loc choices. */
	private final static String sErrorFileActionsLoc[] = {Loc.translate("i.hf.pnl.rg.error.delete"), Loc.translate("i.hf.pnl.rg.error.move")};
	
	/** Integrate Via Hot Folder options model. */
	private I_TIntegrateViaHFOptionsModel iModel;
	/** Hot Folder panel. */
	private JPanel iGrpHot;
	/** Hot Folder URL. */
	private URLComposer iURLHot;
	/** Result folder panel. */
	private JPanel iGrpResult;
	/** OK folder URL. */
	private URLComposer iURLOK;
	/** Warning folder URL. */
	private URLComposer iURLWarning;
	/** Error folder URL. */
	private URLComposer iURLError;
	/** Warning folder check box. */
	private TGC_TCheckBox iCBWarning;
	/** Error folder check box. */
	private TGC_TCheckBox iCBError;
	/** Timeout check box. */
	private TGC_TCheckBox iCBTimeOut;
	/** Time out field. */
	private PL_TReminder iRMTimeOut;
	/** Radio Group for the error file actions. */
	private TGC_TRadioGroup2 iRGErrorFileActions;
	/** Parameter manager to lock dependent parameters. */
	private TGC_TParameterManager iParameterManager;
	
	/** True if this object is initialized. */
	private boolean mInitialized = false;
	
	/**
	 * Constructor.
	 */
	public I_TIntegrateViaHFOptionsPanel()
	{
		// The panel owns its model; initialize casts getModel() back to this type, which holds
		// because of this argument.
		super(new I_TIntegrateViaHFOptionsModel());
	}
	
	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel#isPackable()
	 */
	public boolean isPackable()
	{
		return true;
	}
	
	
	/**
	 * Initialize the panel.
	 */
	private void initialize()
	{
		// Registering the listener here means every later option change, including those from the
		// composers below, re-evaluates the parameter locks.
		iModel = (I_TIntegrateViaHFOptionsModel) getModel();
		iModel.addOptionChangeListener(new OptionChangeHandler());
		// The template names may be null; URLComposer then simply skips enabling templates.
		T_TName lTemplateNames = getModel().getTemplateNames();
		iGrpHot = new JPanel();
		iGrpHot.setOpaque(false);
		iGrpHot.setBorder(BG_TBorderFactory.createDefaultTitledBorder(Loc.translate("i.hf.pnl.grp.hot")));
		iGrpResult = new JPanel();
		iGrpResult.setOpaque(false);
		iGrpResult.setBorder(BG_TBorderFactory.createDefaultTitledBorder(Loc.translate("i.hf.pnl.grp.result")));
		// Each composer is bound to one folder key and one file key, the same pairs the model
		// checks in OKToLaunch.
		iURLHot = new URLComposer(lTemplateNames, iModel, sOptionKeyHotFolder, sOptionKeyHotFile);
		iURLOK = new URLComposer(lTemplateNames, iModel, sOptionKeyOKFolder, sOptionKeyOKFile);
		iCBWarning = new TGC_TCheckBox(iModel, Loc.translate("i.hf.pnl.chk.result.usewarningfolder"), sOptionKeyWarningToggle, false);
		iURLWarning = new URLComposer(lTemplateNames, iModel, sOptionKeyWarningFolder, sOptionKeyWarningFile);
		iCBError = new TGC_TCheckBox(iModel, Loc.translate("i.hf.pnl.chk.result.useerrorfolder"), sOptionKeyErrorToggle, false);
		iURLError = new URLComposer(lTemplateNames, iModel, sOptionKeyErrorFolder, sOptionKeyErrorFile);
		iCBTimeOut = new TGC_TCheckBox(iModel, Loc.translate("i.hf.pnl.cb.result.timeout"), sOptionKeyTimeOutToggle, false);
		iRMTimeOut = new PL_TReminder(null, 1);
		iRMTimeOut.setOpaque(false);
		// Grid layout: the timeout check box goes in column 0, anchored north, and the reminder
		// field in column 1. Glue in column 2 with weightx 1 takes all extra width, so both stay
		// at the left.
		JPanel iPilotContainer = new JPanel(new BG_TPackedGridBagLayout(false, true));
		iPilotContainer.setOpaque(false);
		GridBagConstraints lConstraints = new GridBagConstraints();
		lConstraints.gridx = 1;
		lConstraints.gridy = 0;
		iPilotContainer.add(iRMTimeOut, lConstraints);
		// Moves gridx from 1 back to 0, so the check box sits left of the reminder even though it
		// is added second.
		--lConstraints.gridx;
		lConstraints.anchor = GridBagConstraints.NORTH;
		iPilotContainer.add(iCBTimeOut, lConstraints);
		lConstraints.gridx = 2;
		lConstraints.weightx = 1;
		iPilotContainer.add(Box.createGlue(), lConstraints);

		iRGErrorFileActions = new TGC_TRadioGroup2(iModel, sOptionKeyErrorFileAction, sErrorFileActions, sErrorFileActionsLoc);
		TGC_TParameterGroup lParameterGroup = new TGC_TParameterGroup(true);
		
		// The warning and error containers are kept in locals because they are also registered
		// with the lockers at the end of this method.
		TGC_TParameterContainer lWarningFolder = new TGC_TParameterContainer(lParameterGroup, iURLWarning.getOutputDirectoryContainer(), Loc.translate("i.hf.pnl.lbl.result.warningfolder"), true);
		TGC_TParameterContainer lWarningFile = new TGC_TParameterContainer(lParameterGroup, iURLWarning.getOutputFileNameContainer(), Loc.translate("i.hf.pnl.lbl.result.warningfile"), true);
		TGC_TParameterContainer lErrorFolder = new TGC_TParameterContainer(lParameterGroup, iURLError.getOutputDirectoryContainer(), Loc.translate("i.hf.pnl.lbl.result.errorfolder"), true);
		TGC_TParameterContainer lErrorFile = new TGC_TParameterContainer(lParameterGroup, iURLError.getOutputFileNameContainer(), Loc.translate("i.hf.pnl.lbl.result.errorfile"), true);

		iGrpHot.setLayout(new BoxLayout(iGrpHot, BoxLayout.PAGE_AXIS));
		iGrpHot.add(new TGC_TParameterContainer(lParameterGroup, iURLHot.getOutputDirectoryContainer(), Loc.translate("i.hf.pnl.lbl.hot.folder"), true));
		iGrpHot.add(new TGC_TParameterContainer(lParameterGroup, iURLHot.getOutputFileNameContainer(), Loc.translate("applications.label.filename"), true));

		iGrpResult.setLayout(new BoxLayout(iGrpResult, BoxLayout.PAGE_AXIS));
		iGrpResult.add(new TGC_TParameterContainer(lParameterGroup, iURLOK.getOutputDirectoryContainer(), Loc.translate("i.hf.pnl.lbl.result.okfolder"), true));
		iGrpResult.add(new TGC_TParameterContainer(lParameterGroup, iURLOK.getOutputFileNameContainer(), Loc.translate("i.hf.pnl.lbl.result.okfile"), true));
		
		iGrpResult.add(Box.createVerticalStrut(13));
		iGrpResult.add(new TGC_TParameterContainer(lParameterGroup, iCBWarning));
		iGrpResult.add(lWarningFolder);
		iGrpResult.add(lWarningFile);
		
		iGrpResult.add(Box.createVerticalStrut(13));
		iGrpResult.add(new TGC_TParameterContainer(lParameterGroup, iCBError));
		iGrpResult.add(lErrorFolder);
		iGrpResult.add(lErrorFile);
		// Collects the radio button containers so the error locker can later lock them along with
		// the error folder fields.
		ArrayList<Component> lErrorFileActionContainers = new ArrayList<Component>();
		for (JRadioButton iButton : iRGErrorFileActions.GetRadioButtons())
		{
			// Only the first radio button gets the "error files" label, so the label appears once
			// beside the whole group.
			String iLabel = iButton == iRGErrorFileActions.GetRadioButtons()[0] ? Loc.translate("i.hf.pnl.lbl.result.errorfiles") : null;
			TGC_TParameterContainer iPC = new TGC_TParameterContainer(lParameterGroup, iButton, iLabel);
			iGrpResult.add(iPC);
			lErrorFileActionContainers.add(iPC);
		}
		iGrpResult.add(Box.createVerticalStrut(18));
		iGrpResult.add(iPilotContainer);
		iGrpResult.add(Box.createGlue());

		setLayout(new BorderLayout(0, 5));
		add(iGrpHot, BorderLayout.NORTH);
		add(iGrpResult, BorderLayout.CENTER);
		
		// Each toggle option has one locker, keyed to that option and Boolean.FALSE, and a locker
		// is shared by every container and composer it governs. The warning and error fields
		// therefore follow their check box as a unit, and the reminder follows the timeout check
		// box.
		iParameterManager = new TGC_TParameterManager();
		TGC_TParameterLocker lWarningLocker = new TGC_TParameterLocker(getModel(), sOptionKeyWarningToggle, Boolean.FALSE);
		TGC_TParameterLocker lErrorLocker = new TGC_TParameterLocker(getModel(), sOptionKeyErrorToggle, Boolean.FALSE);
		TGC_TParameterLocker lTimeOutLocker = new TGC_TParameterLocker(getModel(), sOptionKeyTimeOutToggle, Boolean.FALSE);
		iParameterManager.addLocker(lWarningFolder, lWarningLocker);
		iParameterManager.addLocker(lWarningFile, lWarningLocker);
		iParameterManager.addLocker(iURLWarning, lWarningLocker);
		iParameterManager.addLocker(lErrorFolder, lErrorLocker);
		iParameterManager.addLocker(lErrorFile, lErrorLocker);
		iParameterManager.addLocker(iURLError, lErrorLocker);
		for (Component iComponent : lErrorFileActionContainers)
			iParameterManager.addLocker(iComponent, lErrorLocker);
		iParameterManager.addLocker(iRMTimeOut, lTimeOutLocker);
	}
	
	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel#update()
	 */
	public void update()
	{
		// Widgets are built lazily on the first update; launch and the change handler use fields
		// that only initialize creates, so update must run before them.
		if (!mInitialized)
		{
			initialize();
			mInitialized = true;
		}
		
		// Missing toggles are written back as FALSE, so the check boxes and lockers read a
		// definite Boolean rather than null.
		Boolean lWarning = (Boolean) iModel.getOption(sOptionKeyWarningToggle);
		Boolean lError = (Boolean) iModel.getOption(sOptionKeyErrorToggle);
		
		if (lWarning == null)
		{
			lWarning = Boolean.FALSE;
			iModel.setOption(sOptionKeyWarningToggle, lWarning);
		}
		
		if (lError == null)
		{
			lError = Boolean.FALSE;
			iModel.setOption(sOptionKeyErrorToggle, lError);
		}
		
		// Unlike the warning and error toggles, the timeout toggle defaults to TRUE, with a
		// default value of 1000*60*60 = 3,600,000.
		if (iModel.getOption(sOptionKeyTimeOutToggle) == null)
			iModel.setOption(sOptionKeyTimeOutToggle, Boolean.TRUE);
		if (iModel.getOption(sOptionKeyTimeOut) == null)
			iModel.setOption(sOptionKeyTimeOut, new Integer(1000*60*60));
		
		// A missing error file action defaults to the first entry, "delete".
		if (iModel.getOption(sOptionKeyErrorFileAction) == null)
			iModel.setOption(sOptionKeyErrorFileAction, sErrorFileActions[0]);
		
		// Defaults are stored before the widgets refresh so they display them, and the parameter
		// manager updates last so the locks reflect the refreshed toggles.
		iCBWarning.update();
		iCBError.update();
		iURLHot.update();
		iURLOK.update();
		iURLWarning.update();
		iURLError.update();
		iCBTimeOut.update();
		try
		{
			// If the reminder rejects the stored value, the exception is only printed and the
			// field keeps its previous content.
			iRMTimeOut.Set(iModel.getOption(sOptionKeyTimeOut));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		iRGErrorFileActions.update();
		iParameterManager.update();
	}

	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel#launch()
	 */
	public void launch()
	{
		try
		{
			// The timeout is copied into the model only here, unlike the URL options, which the
			// composers write on every edit.
			iModel.setOption(sOptionKeyTimeOut, iRMTimeOut.Get());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * The Hot Folder URL composer.
	 */
	private class URLComposer extends BG_TBG_TURL implements BG_IBG_TURLChangeListener
	{
		/** Integrate Via Hot Folder options model. */
		private I_TIntegrateViaHFOptionsModel iModel;
		/** Option key for the output folder. */
		private String iOptionKeyFolder;
		/** Option key for the output file. */
		private String iOptionKeyFile;

		/**
		 * Constructor.
		 * @param iTemplateNamesContainer Template names container.
		 * @param iModel The model to link to.
		 * @param iOptionKeyFolder The folder option key.
		 * @param iOptionKeyFile The file option key.
		 */
		public URLComposer(final T_TName iTemplateNamesContainer, I_TIntegrateViaHFOptionsModel iModel, String iOptionKeyFolder, String iOptionKeyFile)
		{
			// The composer registers itself as its own change listener, so edits in the URL widget
			// flow back into the model under its two keys.
			super(true, false, true, true, true);
			this.iModel = iModel;
			this.iOptionKeyFolder = iOptionKeyFolder;
			this.iOptionKeyFile = iOptionKeyFile;
			
			AddOutputSpecChangeListener(this);
			try
			{
				// Templates are enabled only when a names container exists; any failure is printed
				// and the composer is still built without templates.
				if (iTemplateNamesContainer != null)
					allowTemplate(iTemplateNamesContainer);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}

		/* (non-Javadoc)
		 * @see com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener#OutputSpecChanged(com.ralletor.bg.core.server.bgtypes.BG_TURL, java.lang.String)
		 */
		public void OutputSpecChanged(BG_TURL iDir, String iName) throws Exception
		{
			// A null directory or name is stored as null, clearing the option rather than keeping
			// a stale value.
			if (iDir != null)
				iModel.setOption(iOptionKeyFolder, iDir);
			else
				iModel.setOption(iOptionKeyFolder, null);
			if (iName != null)
				iModel.setOption(iOptionKeyFile, iName);
			else
				iModel.setOption(iOptionKeyFile, null);
		}

		/**
		 * Update this component.
		 */
		public void update()
		{
			String lUseFile = null;
			BG_TURL lUseFolder = null;
			
			Object lSpecDirOption = iModel.getOption(iOptionKeyFolder);
			String lSpecFileOption = (String) iModel.getOption(iOptionKeyFile);
			if (lSpecDirOption != null)
			{
				if (lSpecDirOption instanceof String && ((String) lSpecDirOption).startsWith("file://"))
				{
					try
					{
						lSpecDirOption = new BG_TURL("file://" + BG_TURL.ToHex(((String) lSpecDirOption).substring(7)));
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}
				
				// A String folder, whether never converted or failed to convert, is merged into
				// the file name and no folder is passed. For example, folder "in" and file "a.xml"
				// give file "in/a.xml"; folder "" and file "a.xml" give just "a.xml".
				if (lSpecDirOption instanceof String)
				{
					String lPathDir = ((String) lSpecDirOption).length() > 0 ? (String) lSpecDirOption + "/" : "";
					if (lSpecFileOption != null)
					{
						lPathDir += lSpecFileOption;
					}
						
					lUseFile = lPathDir;
				}
				else
				{
					// Any other non-null folder object is cast to BG_TURL, and a missing file name
					// becomes "" so the widget never receives null.
					lUseFolder = (BG_TURL) lSpecDirOption;
					lUseFile = lSpecFileOption != null ? lSpecFileOption : "";
				}
			}
			else		
				lUseFile = lSpecFileOption != null ? lSpecFileOption : "";
			// Hands the resolved folder and name to the inherited update of BG_TBG_TURL, which
			// refreshes the widget.
			update(lUseFolder, lUseFile);
		}
	};


	/**
	 * Option change handler.
	 */
	private class OptionChangeHandler implements TGF_IOptionChangeListener
	{
		/* (non-Javadoc)
		 * @see com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener#optionChange(com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent)
		 */
		public void optionChange(TGF_TOptionChangeEvent iEvent)
		{
			// Any option change re-runs the parameter manager, so ticking or clearing a toggle
			// locks or unlocks its dependent fields right away.
			iParameterManager.update();
		}
	};
};
