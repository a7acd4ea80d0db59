/*
 * Builds the Swing options panel for hot-folder integration and keeps it in step with its options
 * model. Four URLComposer widgets each bind a folder key and a file key. User edits flow from a
 * widget through OutputSpecChanged into the model, and update() pulls model values back into the
 * widgets after filling in defaults. The model fires a property change on every setOption, and the
 * PCL listener uses the warning, error and timeout toggles to enable or disable the matching
 * widgets. The time-out value itself is not bound to the model here; launch() copies it from the
 * reminder widget.
 */
package com.ralletor.bg.core.server.integrate.integrateviahf.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TReminder;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class I_TIntegrateViaHFOptionsPanel extends TGF_TAbstractOptionsPanel {
	static {
		try {
			Loc.addDatabase("integrate");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static final String sOptionKeyHotFolder = "hot.folder";	// BG_TURL or String (a locally accessible path)
	public static final String sOptionKeyHotFile = "hot.file";		// String
	public static final String sOptionKeyOKFolder = "ok.folder";	// BG_TURL or String
	public static final String sOptionKeyOKFile = "ok.file";		// String
	public static final String sOptionKeyWarningFolder = "warning.folder";	// BG_TURL or String
	public static final String sOptionKeyWarningFile = "warning.file";		// String
	public static final String sOptionKeyWarningToggle = "warning.toggle";		// Boolean
	public static final String sOptionKeyErrorFolder = "error.folder";	// BG_TURL or String
	public static final String sOptionKeyErrorFile = "error.file";		// String
	public static final String sOptionKeyErrorToggle = "error.toggle";		// Boolean
	public static final String sOptionKeyTimeOutToggle = "timeout.toggle";	// Boolean
	public static final String sOptionKeyTimeOut = "timeout";				// Integer (msec)

	/**
	 * Holds one entry of sErrorFileActions; update() sets it to the first entry when it is
	 * missing.
	 */
	public static final String sOptionKeyErrorFileAction = "error.file.action";
	/**
	 * Parallel to sErrorFileActionsLoc: index i holds the stored option value and the localization
	 * key of the same radio button.
	 */
	private static final String[] sErrorFileActions = new String[] {"delete", "move"};
	private static final String[] sErrorFileActionsLoc = new String[] {"i.hf.pnl.rg.error.delete", "i.hf.pnl.rg.error.move"};
	
	/**
	 * Ties one URL editing widget to a folder option key and a file option key of the model, in
	 * both directions.
	 */
	private class URLComposer extends BG_TBG_TURL implements BG_IBG_TURLChangeListener {
		private I_TIntegrateViaHFOptionsModel iModel;
		private String iOptionKeyFolder, iOptionKeyFile;
		
		public URLComposer(T_TName aTName, final I_TIntegrateViaHFOptionsModel amodel,
						   final String akeyFolder, final String akeyFile) {
			super(true, true, true, true, true);
			iModel  = amodel;
			iOptionKeyFolder = akeyFolder;
			iOptionKeyFile = akeyFile;
			
			// Registers itself so that the widget's own edits arrive in OutputSpecChanged.
			AddOutputSpecChangeListener(this);
			try {
				// Any error while allowing the template is printed, and the widget is still built
				// without the template.
				if (aTName != null)
					allowTemplate(aTName);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		
		/**
		 * A null part removes its key instead of storing null; a removal fires no property change,
		 * while a stored value does.
		 */
		public void OutputSpecChanged(final BG_TURL anURL, final String aNameSpecification)
		throws Exception {
			if (anURL != null)
				iModel.setOption(iOptionKeyFolder, anURL);
			else
				iModel.removeOption(iOptionKeyFolder);

			if (aNameSpecification != null)
				iModel.setOption(iOptionKeyFile, aNameSpecification);
			else
				iModel.removeOption(iOptionKeyFile);
		}
		
		/**
		 * Rebuilds the widget's display from the model. A folder string yields "folder/file", a
		 * BG_TURL folder is passed on its own with only the file name as text, and a lone file
		 * name is shown as it is.
		 */
		public void update() {
			BG_TURL urlFolder = null;
			String urlFolderStr = null;
			
			final Object oFolder = iModel.getOption(iOptionKeyFolder);
			final String fileName = (String) iModel.getOption(iOptionKeyFile);
			
			String currentlySelectedOutputLocation = "";
			if (oFolder != null) {
				Object url = oFolder;

				// turn a file:// path into a BG_TURL with a hex-encoded path
				if (url instanceof String && ((String)url).startsWith("file://")) {
					// If the conversion throws, the value stays a String and is shown below as a
					// plain path.
					try {
						String urlStr = "file://" + BG_TURL.ToHex(((String)url).substring(7));
						url = new BG_TURL(urlStr);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}

				if (url instanceof String) {
					urlFolderStr = (String)url;
					// An empty folder string adds no slash, so folder "" with file "a.xml" shows
					// "a.xml", while folder "in" shows "in/a.xml".
					currentlySelectedOutputLocation = (urlFolderStr.length() > 0) ? urlFolderStr + "/" : "";
					if (fileName != null) {
						currentlySelectedOutputLocation += fileName;
					}
				} else {
					// Any non-String folder is taken to be a BG_TURL; the URL goes as its own
					// argument and the text holds only the file name.
					urlFolder = (BG_TURL)url;
					if (fileName != null) {
						currentlySelectedOutputLocation += fileName;
					}
				}
			} else if (fileName != null) {
				currentlySelectedOutputLocation = fileName;
			}

			// urlFolder stays null unless the folder was a BG_TURL or was converted into one.
			update(urlFolder, currentlySelectedOutputLocation);
		}

		@Override
		public void setEnabled(final boolean aValue) {
			super.setEnabled(aValue);
			
			GetSmartNameButton().setEnabled(aValue);
		}
	};
	
	/**
	 * Field initializers run after the super constructor, so this picks up the model passed there
	 * and is already set when build() runs.
	 */
	private I_TIntegrateViaHFOptionsModel iModel = (I_TIntegrateViaHFOptionsModel) getModel();

	private BG_TGroup iGrpHot;
	private URLComposer iURLHot;

	private BG_TGroup iGrpResult;
	private URLComposer iURLOK;
	private URLComposer iURLWarning;
	private URLComposer iURLError;
	private TGC_TCheckBox iCBWarning;
	private TGC_TCheckBox iCBError;

	private TGC_TCheckBox iCBTimeOut;
	private PL_TReminder iRMTimeOut;
	
	private TGC_TRadioGroup iRGErrorFileActions;
	
	public I_TIntegrateViaHFOptionsPanel() {
		// build() must run before the listener is added, because PCL touches widgets that only
		// build() creates.
		super(new I_TIntegrateViaHFOptionsModel());

		build();

		iModel.addPropertyChangeListener(new PCL());
	}

	private void build() {
		iGrpHot = new BG_TGroup("i.hf.pnl.grp.hot");
		iGrpResult = new BG_TGroup("i.hf.pnl.grp.result");
		
		// One template name is shared by all four composers.
		T_TName tName = ConstructTName();

		iURLHot = new URLComposer(tName, iModel, sOptionKeyHotFolder, sOptionKeyHotFile);
		iURLHot.setTextOutputInLabel(Loc.translate("i.hf.pnl.lbl.hot.folder"));
		
		iURLOK = new URLComposer(tName, iModel, sOptionKeyOKFolder, sOptionKeyOKFile);
		iURLOK.setTextOutputInLabel(Loc.translate("i.hf.pnl.lbl.result.okfolder"));
		iURLOK.setTextFileNameLabel(Loc.translate("i.hf.pnl.lbl.result.okfile"));
		
		iURLWarning = new URLComposer(tName, iModel, sOptionKeyWarningFolder, sOptionKeyWarningFile);
		iURLWarning.setTextOutputInLabel(Loc.translate("i.hf.pnl.lbl.result.warningfolder"));
		iURLWarning.setTextFileNameLabel(Loc.translate("i.hf.pnl.lbl.result.warningfile"));
		
		iURLError = new URLComposer(tName, iModel, sOptionKeyErrorFolder, sOptionKeyErrorFile);
		iURLError.setTextOutputInLabel(Loc.translate("i.hf.pnl.lbl.result.errorfolder"));
		iURLError.setTextFileNameLabel(Loc.translate("i.hf.pnl.lbl.result.errorfile"));
		iURLError.setAllignmentPartners(new URLComposer[] {iURLOK, iURLWarning});

		// These boxes have empty labels because they sit in column 0 beside the warning and error
		// widgets; they only switch their toggle options.
		iCBWarning = new TGC_TCheckBox(iModel, "", sOptionKeyWarningToggle, false);
		iCBError = new TGC_TCheckBox(iModel, "", sOptionKeyErrorToggle, false);

		iCBTimeOut = new TGC_TCheckBox(
				iModel, Loc.translate("i.hf.pnl.cb.result.timeout"),
				sOptionKeyTimeOutToggle, false);
		iRMTimeOut = new PL_TReminder(null, 1);

		JPanel buttonsStripe = new JPanel(new GridBagLayout());
		iRGErrorFileActions = new TGC_TRadioGroup(iModel, sOptionKeyErrorFileAction, sErrorFileActions, sErrorFileActionsLoc, null);
		iRGErrorFileActions.setBorder(null);

		JPanel timeOutStripe = new JPanel(new GridBagLayout());
		
		// populate

		iGrpHot.setLayout(new GridBagLayout());
		
		// The hot group holds just one widget, which takes the full width.
		GridBagConstraints gbConstraints = new GridBagConstraints();
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 0;
		gbConstraints.weightx = 1d;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.insets = new Insets(0,5,10,5);
		iGrpHot.add(iURLHot, gbConstraints);
		
		iGrpResult.setLayout(new GridBagLayout());

		// In the result grid, column 0 holds the check boxes and column 1 the widgets. Rows are 0
		// OK, 1 separator, 2 warning, 3 separator, 4 error, and 5 for the button stripe. The OK
		// row has no check box, since OKToLaunch always requires the OK location.
		gbConstraints = new GridBagConstraints();
		gbConstraints.gridx = 1;
		gbConstraints.gridy = 0;
		gbConstraints.weightx = 1d;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.insets = new Insets(0,0,10,5);
		iGrpResult.add(iURLOK, gbConstraints);
		gbConstraints.gridwidth = 2;
		gbConstraints.gridx = 0;
		gbConstraints.gridy ++;
		gbConstraints.insets = new Insets(0,5,10,5);
		iGrpResult.add(new JSeparator(), gbConstraints);
		gbConstraints.gridwidth = 1;

		gbConstraints.gridx = 1;
		gbConstraints.gridy ++;
		gbConstraints.insets = new Insets(0,0,10,5);
		iGrpResult.add(iURLWarning, gbConstraints);
		gbConstraints.gridwidth = 2;
		gbConstraints.gridx = 0;
		gbConstraints.gridy ++;
		gbConstraints.insets = new Insets(0,5,10,5);
		iGrpResult.add(new JSeparator(), gbConstraints);
		gbConstraints.gridwidth = 1;

		gbConstraints.gridx = 1;
		gbConstraints.gridy ++;
		gbConstraints.insets = new Insets(0,0,5,5);
		iGrpResult.add(iURLError, gbConstraints);

		// Steps back to column 0 of row 4 for the error box, then moves up two rows to row 2 for
		// the warning box.
		gbConstraints.gridx -- ;
		gbConstraints.weightx = 0d;
		gbConstraints.fill = GridBagConstraints.NONE;
		gbConstraints.anchor = GridBagConstraints.NORTH;
		gbConstraints.insets = new Insets(0,5,5,0);
		iGrpResult.add(iCBError, gbConstraints);

		gbConstraints.gridy -= 2;
		gbConstraints.insets = new Insets(0,5,10,0);
		iGrpResult.add(iCBWarning, gbConstraints);

		// kept to place the stripe below the result rows later on
		final GridBagConstraints resultConstraints = gbConstraints;
		
		gbConstraints = new GridBagConstraints();
		
		// In the time-out stripe, the check box sits in column 0 and the reminder in column 1.
		gbConstraints.gridx = 1;
		gbConstraints.gridy = 0;
		timeOutStripe.add(iRMTimeOut,gbConstraints);
		gbConstraints.gridx -- ;
		gbConstraints.anchor = GridBagConstraints.NORTH;
		timeOutStripe.add(iCBTimeOut,gbConstraints);

		gbConstraints = new GridBagConstraints();
		
		gbConstraints.anchor = GridBagConstraints.WEST;
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 0;
		buttonsStripe.add(timeOutStripe,gbConstraints);

		// The button stripe has three columns: 0 for the time-out stripe, 1 for a vertical
		// separator, 2 for the radio group, which takes the spare width.
		gbConstraints.gridx += 2;
		gbConstraints.weightx = 1d;
		buttonsStripe.add(iRGErrorFileActions, gbConstraints);

		// The separator goes in column 1 between the other two; it keeps the WEST anchor and
		// stretches to the row height.
		gbConstraints.gridx --;
		gbConstraints.weightx = 0d;
		gbConstraints.fill = GridBagConstraints.VERTICAL;
		gbConstraints.insets = new Insets(0,30,0,5);
		buttonsStripe.add(new JSeparator(SwingConstants.VERTICAL), gbConstraints);

		// resultConstraints is the same object last left at row 2, so adding 3 puts the stripe in
		// row 5, under the error widget and spanning both columns.
		gbConstraints = resultConstraints;
		gbConstraints.gridy += 3;
		gbConstraints.gridwidth = 2;
		gbConstraints.anchor = GridBagConstraints.WEST;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.insets = new Insets(0,5,10,5);
		iGrpResult.add(buttonsStripe, gbConstraints);
		
		// main
		
		setLayout(new GridBagLayout());
		
		gbConstraints = new GridBagConstraints();
		gbConstraints.gridx = 0;
		gbConstraints.gridy = 0;
		gbConstraints.weightx = 1d;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		add(iGrpHot, gbConstraints);

		gbConstraints.gridy ++ ;
		add(iGrpResult, gbConstraints);

		gbConstraints.gridy ++ ;
		// An empty filler panel takes all spare height, so the two groups stay at the top.
		gbConstraints.weighty = 1d;
		gbConstraints.fill = GridBagConstraints.BOTH;
		add(new JPanel(), gbConstraints);
	}

	/**
	 * Fills a template name from the configuration server's tree name in lower case; on any
	 * failure the error is printed and the unfilled name is returned.
	 */
	private static T_TName ConstructTName() {
    	final T_TName tName = new T_TName();
    	try {
    		final CFS_TProxy proxy = Finder.getConfigServer();
    		final String serverTreeName = proxy.GetServerTreeName();
    		T_TCFS.FillTempl(tName, proxy, serverTreeName.toLowerCase(),
    				 null, null, null);
    	} catch (Throwable t) {
    		t.printStackTrace();
		}
		return(tName);
	}

	/**
	 * Reads the toggles before the defaults are written; a missing toggle counts as off, which
	 * matches the false default set just below.
	 */
	public void update() {
		Boolean b;

		b = (Boolean) iModel.getOption(sOptionKeyWarningToggle);
		final boolean warningToggleOn = (b == null) ? false : b.booleanValue();
		
		b = (Boolean) iModel.getOption(sOptionKeyErrorToggle);
		final boolean errorToggleOn = (b == null) ? false : b.booleanValue();
		
		// Defaults are written before any widget update so that each widget reads a filled value.
		// Each setOption also fires a property change, so PCL sets the enabled state for any
		// toggle that gets a default here.
		if (iModel.getOption(sOptionKeyWarningToggle) == null)
			iModel.setOption(sOptionKeyWarningToggle, Boolean.FALSE);

		if (iModel.getOption(sOptionKeyErrorToggle) == null)
			iModel.setOption(sOptionKeyErrorToggle, Boolean.FALSE);

		if (iModel.getOption(sOptionKeyTimeOutToggle) == null)
			iModel.setOption(sOptionKeyTimeOutToggle, Boolean.TRUE);

		if (iModel.getOption(sOptionKeyTimeOut) == null)
			iModel.setOption(sOptionKeyTimeOut, new Integer(3600000));

		if (iModel.getOption(sOptionKeyErrorFileAction) == null)
			iModel.setOption(sOptionKeyErrorFileAction, sErrorFileActions[0]);
		
		iCBWarning.update();
		iCBError.update();

		iURLHot.update();
		
		iURLOK.update();
		
		iURLWarning.update();
		// The enabled state follows the toggle read at the top; a disabled location keeps its
		// stored value.
		iURLWarning.setEnabled(warningToggleOn);

		iURLError.update();
		iURLError.setEnabled(errorToggleOn);
		
		iCBTimeOut.update();
		try {
			// The reminder widget is filled from the model only here; an error is printed and the
			// rest of update() still runs.
			iRMTimeOut.Set(iModel.getOption(sOptionKeyTimeOut));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		iRGErrorFileActions.update();
		// The file action applies to the error result, so it is enabled with the error toggle. Its
		// border is cleared again after each change to the enabled state, as in build().
		iRGErrorFileActions.setEnabled(errorToggleOn);
		iRGErrorFileActions.setBorder(null);
	}

	/**
	 * Copies the edited time-out back to the model, which is the only way it reaches the model in
	 * this class. On failure the error is printed and the previous value stays in place.
	 */
	public void launch() {
		try {
			iModel.setOption(sOptionKeyTimeOut, iRMTimeOut.Get());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reacts only to Boolean values of the three toggle keys. Other keys, and removals (which fire
	 * no event), leave the widgets alone.
	 */
	private class PCL implements PropertyChangeListener {
		@Override
		public void propertyChange(final PropertyChangeEvent aPCE) {
			final Object nv = aPCE.getNewValue();
			final String key = aPCE.getPropertyName();
			
			if (key.equals(sOptionKeyWarningToggle) && nv instanceof Boolean) {
				iURLWarning.setEnabled(((Boolean) nv).booleanValue());
			} else if (key.equals(sOptionKeyErrorToggle) && nv instanceof Boolean) {
				iURLError.setEnabled(((Boolean) nv).booleanValue());
				iRGErrorFileActions.setEnabled(((Boolean) nv).booleanValue());
				iRGErrorFileActions.setBorder(null);
			} else if (key.equals(sOptionKeyTimeOutToggle) && nv instanceof Boolean) {
				iRMTimeOut.setEnabled(((Boolean) nv).booleanValue());
			}
		}
	}

}
