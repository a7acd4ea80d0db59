package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.panel.PD_OptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Label on the top right of the summary panel to indicate to the user to press
 * it for more color strategy options.
 *
 */
public class IEPrf_ColorStrategyDetailsLabel extends JLabel  {

	private IEPrf_OptionsModel iModel;
	/** The details panel with additional specific options */
	private IEPrf_ColorStrategyDetailsPanel iDetailsPanel;

	/** The previous selected color strategy (before popping up the details panel) */
	private String iPreviousStrategy;
	
	/** The previous Source profile (before popping up the details panel) */
	private String iPreviousSourceProfile;

	/** The previous Output intent from file flag state (before popping up the details panel) */
	private Object iPreviousIntentFromFile = null;
	
	/** The previous Destination profile (before popping up the details panel) */
	private String iPreviousDestinationProfile;

	/** The previous rendering intent (before popping up the details panel) */
	private String iPreviousRenderingIntent;

	private boolean iInitialized = false;

	/**
	 * Label with a mouse listener to indicate to the user that he can press it
	 * to get more color strategy options in a panel.
	 * 
	 * @param model the configuration model.
	 */
	public IEPrf_ColorStrategyDetailsLabel(IEPrf_OptionsModel model) {
		super("<html><u>" + Loc.translate("ie.color.label.setCustomStrategy") + "...</u></html>");

		setForeground(Color.BLUE);
		this.iModel = model;
		iModel.addOptionChangeListener(new ProofWorkflowListener());
		this.iDetailsPanel = new IEPrf_ColorStrategyDetailsPanel(iModel);
		
		addMouseListener(new moreDetailsMouseListener());
	}

	/**
	 * Update the panels with the actual values of the options.
	 * 
	 */
	public void update() {
		// Template names are handed to the details panel only once, on the first update.
		if (!iInitialized) {
			iDetailsPanel.setTemplateNames(iModel.getTemplateNames());
			iInitialized = true;
		}
		updateDestinationProfile();
		iDetailsPanel.update();
	}

	private void updateDestinationProfile() {
		// Only device proof models know the proofer's own profile, so other models skip this
		// check.
		if (iModel instanceof PD_OptionsModel) {
			String prooferName = (String) iModel.getOption("ProofWorkflow");
			String prooferProfileName = ((PD_OptionsModel) iModel).getProfileFromProofWorkflow(prooferName);
			String curProfile = (String) iModel.getOption("DestinationProfile");
			//Only check a profile that is set, selected and not a template name
			if (!StringUtils.isEmpty(curProfile) && !curProfile.equals(Loc.translate("ie.color.option.selectProfile"))) {

				if (!SmartName.ContainsTemplates(curProfile)) {
					// Reached only when the proofer has a profile that differs from the chosen
					// one. The user is warned and the chosen profile is kept.
					if (prooferProfileName != null && !curProfile.equalsIgnoreCase(prooferProfileName)) {
						//just warn the user about this
						Msg.warning(this, Loc.translate("ie.color.warning.DeviceProfile"), new Object[]{prooferProfileName});
					}//If the color strategy is custom and the profile is not one of the proofer profiles,
					//fall back to the first proofer profile
					else {
						String colorStrategy = (String) iModel.getOption("ColorStrategy");
						Vector profileDescriptions = iModel.getProoferProfiles();

						// Reached when the proofer has no profile or matches the chosen one. A
						// custom strategy whose profile is not among the proofer profiles falls
						// back to the first listed profile.
						if (colorStrategy.equalsIgnoreCase("custom") && !containsIgnoreCase(curProfile, profileDescriptions)) {

							try {
								// If the profile list is empty, this throws. The exception is
								// caught below, and the destination profile stays unchanged.
								String defaultProfile = (String) profileDescriptions.get(0);
								iModel.setOption("DestinationProfile", defaultProfile);
								Msg.warning(this, Loc.translate("ie.color.warning.InvalidDestinationProfile"), new Object[]{curProfile, defaultProfile});
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			}
			//Don't set the device profile name from model if the 
			//param is a template name, but rather the parameter as it is
			if (!SmartName.ContainsTemplates(curProfile)) {
				iDetailsPanel.setDeviceProfile(prooferProfileName);
			}
		}
	}
	
	/**
	 * Returns false for an empty vector.
	 */
	private static boolean containsIgnoreCase(String value, Vector<String> values) {
		boolean res = false;
		for (String string : values) {
			if (string.equalsIgnoreCase(value)) {
				res = true;
				break;
			}
		}
		return res;
	}

	/**
	 * Opens the color strategy detail panel in a modal dialog.
	 */
	private void openDetailsFrame() {
		iDetailsPanel.update();
		Window parent = SwingUtilities.getWindowAncestor(this);
		JDialog dlg =  new JDialog(parent, Loc.translate("ie.color.label.setCustomStrategy"), Dialog.ModalityType.APPLICATION_MODAL);
		iDetailsPanel.setParentDialog(dlg);
		dlg.getContentPane().add(iDetailsPanel);
		dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dlg.pack();
		dlg.setLocationRelativeTo(getParent());
		dlg.addWindowListener(new DetailsWindowListener());
		dlg.setVisible(true);
		dlg.setAlwaysOnTop(true);
	}
	
	/** 
	 * Open the default color strategy panel when clicking on Set Strategy
	 * */
	public void showDefaultPanel(String aPreviousStrategy){
		// A strategy other than "custom" means cancelling restores that strategy rather than the
		// profiles. The profile fields are first reset to their "select" placeholders.
		iPreviousStrategy = aPreviousStrategy;
		//By default show the select profile
		iModel.setOption("SourceProfile", Loc.translate("ie.color.option.selectProfile"));
		iModel.setOption("DestinationProfile", Loc.translate("ie.color.option.selectProfile"));
		iModel.setOption("RenderingIntent", Loc.translate("ie.color.option.selectRenderingIntent"));
		openDetailsFrame();
	}

	
	private class moreDetailsMouseListener implements MouseListener {

 		@Override
		public void mouseClicked(MouseEvent arg0) {
			// Snapshot of the current custom values, so that cancelling the dialog can put them
			// back.
			iPreviousStrategy = "custom";
			iPreviousDestinationProfile = (String) iModel.getOption("DestinationProfile");
			iPreviousSourceProfile = (String) iModel.getOption("SourceProfile");
			iPreviousIntentFromFile = iModel.getOption("OutputIntentFromFile");
			iPreviousRenderingIntent = (String) iModel.getOption("RenderingIntent");
			openDetailsFrame();
		}

		@Override
		public void mouseEntered(MouseEvent arg0) {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}

		@Override
		public void mouseExited(MouseEvent arg0) {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

		@Override
		public void mousePressed(MouseEvent arg0) {
		}

		@Override
		public void mouseReleased(MouseEvent arg0) {
		}
	}

	/**
	 * The details color strategies panel listener.
	 * If the user cancels the options in the panel the values are reset to 
	 * the value before the panel appeared else they are not touched.
	 *
	 */
	private class DetailsWindowListener implements WindowListener {

		@Override
		public void windowOpened(WindowEvent arg0) {
		}

		@Override
		public void windowIconified(WindowEvent arg0) {
		}

		@Override
		public void windowDeiconified(WindowEvent arg0) {
		}

		@Override
		public void windowDeactivated(WindowEvent arg0) {
		}

		@Override
		public void windowClosing(WindowEvent arg0) {
		}

		/**
		 * Any close without OK counts as a cancel. "custom" is compared ignoring case. The output
		 * intent flag is restored only when a snapshot of it exists.
		 */
		@Override
		public void windowClosed(WindowEvent arg0) {
			if (!iDetailsPanel.okButtonIsPressed() ) {
				if (iPreviousStrategy.equalsIgnoreCase("custom")) {
					iModel.setOption("SourceProfile", iPreviousSourceProfile);
					if(iPreviousIntentFromFile != null){
						iModel.setOption("OutputIntentFromFile", iPreviousIntentFromFile);
					}
					iModel.setOption("DestinationProfile", iPreviousDestinationProfile);
					iModel.setOption("RenderingIntent", iPreviousRenderingIntent);
				} else {
					//restore the previous strategy
					iModel.setOption("ColorStrategy", iPreviousStrategy);					
				}
			}
		}

		@Override
		public void windowActivated(WindowEvent arg0) {
		}
	}
	public class ProofWorkflowListener implements TGF_IOptionChangeListener {

		@Override
		public void optionChange(TGF_TOptionChangeEvent evt) {
			// A change of proofer re-checks the destination profile against the new proofer's
			// profile.
			if(evt.getOptionName().equals("ProofWorkflow")){	
				updateDestinationProfile();
			}
		}
	}


}
