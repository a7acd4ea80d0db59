/*
 * Builds a Swing panel of verification-strip settings. Every control reads and writes named
 * options in an FRPProof_IOptionsModel, and the panel turns those GUI options into the option
 * values used further on. Choice lists come from fixed tables built in createComboBoxContent, from
 * preset queries on a CMS_TProxy, and from an EFIConnect32_TProxy session whose host follows the
 * proof node name. update() runs the full refresh chain: proxy, strip lists, reference list,
 * control refresh, preset, strip choice, option conversion and enabling. ModelListener reruns
 * parts of that chain as single options change. Each sX array and vX vector pair holds display
 * text and stored values at matching indexes.
 */
package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.lotus.EFIConnect.javaproxy32.EFIConnect32_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterConcealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class FRPProof_TVerificationPanel extends JPanel implements BG_IFreeable 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Session object for the strip and workflow queries, opened by updateEFIProxy and closed by
	 * BGFree and launch. When it is null, updateStrips returns early, setOptionsEnabled treats the
	 * workflow as unusable, and updateVerifyReference skips the characterization query.
	 */
	protected EFIConnect32_TProxy	iEFIProxy = null;
	/**
	 * Host the current session was initialised for; updateEFIProxy compares it with the proof node
	 * name to decide whether the session must be reopened.
	 */
	protected String				iEFIProxyHost = "";
	protected FRPProof_IOptionsModel iOptionsModel;

	/**
	 * Licence mode string. getUseVerification overwrites the initial value, and buildpanel,
	 * updateStrips and setOptionsEnabled each call it before reading the field.
	 */
	protected String iUseVerification = "VERIFICATION";
	

	protected TGC_TCheckBox iChB_strip;

	protected String iString_layout;
	protected TGC_TComboBox iCB_layout;
	
	protected String iString_preset;
	protected TGC_TLabel iLabel_infoFromPreset;
	protected TGC_TLabel iLabel_infoFromCustom;
	protected TGC_TComboBox iCB_preset;
	protected String iString_strip;
	protected TGC_TComboBox iCB_strip;
	
	protected TGC_TCheckBox iChB_cms;
	protected TGC_TCheckBox iChB_verify;

	protected String iString_reference;
	protected TGC_TComboBox iCB_reference;
	
	protected String iString_deltaEFormula;
	protected TGC_TComboBox iCB_deltaEFormula;
	
	protected String iString_Tolerances;
	
	protected String iString_report;
	protected TGC_TComboBox iCB_report;
	
	
	private	JButton	iButton_tolerances;
	/**
	 * Built once in the constructor and reused by ToleranceButtonListener on every click.
	 */
	protected FRPProof_TVerificationTolerancesPanel iPanel_tolerance;



	private String iStrWorkflow;
	private String iStrCMS;

	/**
	 * Flag icons placed next to a setting when the active preset defines it; updatePreset and
	 * updateVerifyReference switch their visibility.
	 */
	private TGC_TLabel iFlagPreset;

	private TGC_TLabel iFlagStrip;
	private TGC_TLabel iFlagApplyCMS;
	private TGC_TLabel iFlagReference;
	private TGC_TLabel iFlagDEFormula;
	private TGC_TLabel iFlagTolerances;
	
	/**
	 * Each row container wraps one control with its caption in iVerificationGroupLayout;
	 * setOptionsEnabled enables and disables whole rows through them, and buildpanel adds them in
	 * a fixed order.
	 */
	private TGC_TParameterContainer iContainer_addStrip;
	private TGC_TParameterContainer iContainer_layout;
	private TGC_TParameterContainer iContainer_preset;
	private TGC_TParameterContainer iContainer_infoCustom;
	private TGC_TParameterContainer iContainer_infoPreset;
	private TGC_TParameterContainer iContainer_strip;
	private TGC_TParameterContainer iContainer_CMS;
	private TGC_TParameterContainer iContainer_verify;
	private TGC_TParameterContainer iContainer_reference;
	private TGC_TParameterContainer iContainer_dEFormula;
	private TGC_TParameterContainer iContainer_tolerance;
	private TGC_TParameterContainer iContainer_report;
	
	private TGC_TParameterManager iParameterManager; 
	private TGC_TParameterRevealer iPresetInfoRevealer; 
	private TGC_TParameterConcealer iPresetInfoConcealer; 
	

	/**
	 * Reference captions: the first is shown for the stored value "none"; for "reference" the
	 * second is shown when strip CMS is on and the third replaces it when strip CMS is off.
	 */
	private String iGiveValuesInVerifier;
	private String iUseValuesFromReference;
	private String iUseDestinationProfile;

	/**
	 * Shared by every row container, so it is created before any of them in the constructor.
	 */
	protected TGC_TParameterGroup iVerificationGroupLayout;
	/**
	 * Source of the preset list and of each preset's difference function, check strip, apply-CMS
	 * value and reference.
	 */
	private CMS_TProxy iCMSProxy;

	/**
	 * Name of the active preset as last read from VerificationPresetGUI; it is always compared
	 * with "custom" case-insensitively, so "Custom" and "custom" both mean no preset.
	 */
	private String iPresetName;
	/**
	 * Guard counter: updatePreset and the preset part of updateVerifyReference raise it while they
	 * write options, and resetPreset only acts when it is 0. Option changes caused by applying a
	 * preset therefore do not switch the preset back to Custom. Every path that raises it must
	 * lower it again, or later manual changes would never reset the preset.
	 */
	private int iChangingPresetCounter;

	private static final boolean useLoc = true; 

	/**
	 * The s-arrays hold display strings and the matching v-vectors hold the values stored in the
	 * option model. Each pair is passed together to TGC_TComboBox, so index i of one must describe
	 * index i of the other.
	 */
	private String sPreset[];
	private Vector<String> vPreset;
	private String sLayout[];
	private Vector<String> vLayout;
	private Vector<String> layouts;	
	/**
	 * The table is looked up by the exact layout name stored in VerificationStripLayoutGUI, while
	 * its aliases are matched lowercase inside strip names.
	 */
	Hashtable<String, Vector<String>> layoutNames; // key is (short) layout name: value is name(s) found in name of strip
	private String sType[];
	private Vector<String> vType;
	private Vector<String> types;
	/**
	 * sStrips holds the short names used for matching and display, and vStrips holds the value
	 * written to VerificationStripFileSpecGUI: the built-in name, or the full path for proxy
	 * strips. updateStrips sizes sStrips for every candidate, so slots beyond vStrips.size() can
	 * be null; every loop over sStrips is bounded by vStrips.size().
	 */
	private String sStrips[];
	private Vector<String> vStrips;
	private Vector<String> stripsEsko;
	private String sVerify[];
	private Vector<String> vVerify;
	private String sdEFormula[];
	private Vector<Integer> vdEFormula;
	private String sReport[];
	private Vector<Integer> vReport;
	
	/**
	 * These counts size the tables in createComboBoxContent and bound its copy loops, so each must
	 * equal the number of entries added there (14 layouts, 9 types, 12 built-in strips), or
	 * elementAt throws.
	 */
	int iNbrLayouts = 14;
	int iNbrTypes = 9;	
	int iNbrStripsEsko = 12;
	/**
	 * Number of built-in strips that passed filtering in the last updateStrips, stored first in
	 * vStrips. isEskoStrip scans below this index, and isXFStrip and isFograStrip scan from it
	 * upward. iRealNbrStripsXF counts the proxy strips appended after them.
	 */
	int iRealNbrStripsEsko = 14;
	int iRealNbrStripsXF;

	/**
	 * Static, so the localized tab title can be fetched without a panel instance.
	 */
	public static String CaptionForTab()
	{
		String caption = "frpproof.tab.verification";
		String result = Loc.translate(caption);
		return result;
	}
	
	/**
	 *  This method reads the proof server mode from the dispatcher queue settings.
	 */
	private String getProofMode()
	{
		// Returns "NOPROOFSERVER" when the model has no such key or the lookup fails. Unlike
		// getUseVerification, no config-server override is applied, so this mode and
		// iUseVerification can differ.
		String proofMode = "NOPROOFSERVER";
		
		Hashtable dispatcherQueueSettings = new Hashtable();
		
		try
		{
			dispatcherQueueSettings = iOptionsModel.getDispatcherQueueSettings();
			if (dispatcherQueueSettings.containsKey("proofserver_mode"))
			{
				proofMode = (String)dispatcherQueueSettings.get("proofserver_mode");
			}
		}
		catch (TGC_EFripInfoException e)
		{
			// Only the model's own exception is printed; any other failure, such as a cast of a
			// non-String value, is swallowed and the default is returned.
			e.printStackTrace();
		}
		catch (Exception e) {}
		return proofMode;
	}
	

	private void updateEFIProxy()
	{
		// A session is only opened or switched in modes other than "NOPROOFSERVER" and
		// "VERIFICATION"; in those two modes the current proxy is left as it is.
		String proofMode = getProofMode();
		if (proofMode.equals("NOPROOFSERVER") || proofMode.equals("VERIFICATION"))
			return;


		// When the proof node differs from the one the session was opened for, the old session is
		// ended and the proxy dropped so it is reopened below. XF_End failures are ignored,
		// including the call on a null proxy. Objects.equals lets a null node name compare without
		// throwing.
		if (!Objects.equals(getDeviceHost(), iEFIProxyHost))
		{
			try
			{
				iEFIProxy.XF_End(iEFIProxyHost);
			}
			catch (Exception exc) 
			{ 
			}
			iEFIProxy = null; 
		}
		
		if (iEFIProxy == null) 
		{ 
			// The host is recorded before initialisation, so after a failed init the next call
			// retries only because the proxy is null. The proxy connects to Finder.getHost() while
			// XF_Init receives the device host, and an init result of 0 is handled as failure.
			iEFIProxyHost = getDeviceHost(); 
			try
			{
				iEFIProxy = new EFIConnect32_TProxy(Finder.getHost());
				if (iEFIProxy.XF_Init(iEFIProxyHost).intValue() == 0) 
					iEFIProxy = null; 
			}
			catch (Exception exc) 
			{ 
				iEFIProxy = null; 
			}
		}
	}

	private String getDeviceHost() 
	{
		// Returns "None" without a model and an empty string when the lookup throws.
		// updateEFIProxy treats either as a host change whenever it differs from the stored host.
		if (iOptionsModel==null)
			return "None";
		String s = "";
		try
		{
			s = iOptionsModel.getProofNodeName();
		}
		catch (Exception exc) { }
		return s;
	}

	private TGC_TParameterBox addLabel(Component component, TGC_TLabel label, boolean lastComponent)
	{
		// Packs a control and its preset flag icon into one row: the component, a single-space
		// spacer label, the flag, and, when lastComponent is true, a trailing "." label.
		TGC_TParameterBox r = new TGC_TParameterBox();
		r.add(component);
		TGC_TLabel scrap = new TGC_TLabel(" ");
		r.add(scrap);
		r.add(label);
		if(lastComponent)
		{
			scrap = new TGC_TLabel(".");
			r.add(scrap);
		}
		
		return(r);
	}

	// constructor
	public FRPProof_TVerificationPanel(FRPProof_IOptionsModel aOptionsModel)
    {	
		// The translation database is registered before any Loc.translate call in this
		// constructor.
		Loc.addDatabase("FRPProof");
		
		
		iOptionsModel = aOptionsModel;
		// Every TGC_TParameterContainer built below is attached to this group, so it must exist
		// first.
		iVerificationGroupLayout = new TGC_TParameterGroup(true); // construct this first


		//  'Add strip to print-out' check box, default unselected
		iChB_strip = new TGC_TCheckBox(iOptionsModel.getMergeModel(), Loc.translate("frpproof.output.caption.VerificationStrip"), "VerificationGUI", false);
		iString_layout = Loc.translate("frpproof.output.caption.VerificationStripLayout") + ":";
		iString_preset = Loc.translate("frpproof.output.caption.VerificationPreset") + ":";
		iLabel_infoFromCustom = new TGC_TLabel(Loc.translate("frpproof.output.caption.VerificationInfoFromCustom"));
		iLabel_infoFromPreset = new TGC_TLabel(Loc.translate("frpproof.output.caption.VerificationInfoFromPreset"));
		iString_strip = Loc.translate("frpproof.output.caption.VerificationStripType") + ":";
		iChB_cms = new TGC_TCheckBox(iOptionsModel.getMergeModel(), Loc.translate("frpproof.output.caption.ApplyColorManagement"), "VerificationStripCMSGUI", false);
		// The three check boxes are bound to VerificationGUI, VerificationStripCMSGUI and Verify.
		// These are the options that setOptionsEnabled forces on or off and that the convert
		// methods read.
		iChB_verify = new TGC_TCheckBox(iOptionsModel.getMergeModel(), Loc.translate("frpproof.output.caption.VerifyWithReferenceValues"), "Verify", false);
		iString_reference = Loc.translate("frpproof.output.caption.VerificationReference") + ":";
		iString_deltaEFormula = Loc.translate("frpproof.output.caption.VerificationDeltaEFormula") + ":";
		iString_Tolerances = Loc.translate("frpproof.output.caption.verificationTolerances") + ":";
		// The leading spaces indent the report caption relative to the other captions.
		iString_report = "     " + Loc.translate("frpproof.output.caption.VerificationReport") + ":";
		
		iStrWorkflow = Loc.translate("frpproof.output.caption.VerificationWorkflowMsg");
		iStrCMS = Loc.translate("frpproof.output.caption.VerificationCMSMsg");
		// special lines to be shown in the verification reference combo box
		iGiveValuesInVerifier = Loc.translate("frpproof.output.caption.giveValuesInVerifier");
		iUseValuesFromReference = Loc.translate("frpproof.output.caption.useValuesFromReference");
		iUseDestinationProfile = Loc.translate("frpproof.output.caption.useDestinationProfile");

		// The CMS proxy and the reference captions above must be set before createComboBoxContent.
		// It queries presets through the proxy and puts those captions into sVerify.
		iCMSProxy = Finder.getCMSServer();
		// Start with the Custom preset and no preset application in progress.
		iPresetName = "Custom";
		iChangingPresetCounter = 0;
		createComboBoxContent();

		
		//  Combo boxes 
		iCB_layout = new TGC_TComboBox(iOptionsModel.getMergeModel(), "VerificationStripLayoutGUI", vLayout, sLayout);
		// Each combo box binds one option key to a value vector and a caption array from
		// createComboBoxContent. The filtering methods later replace the lists through SetChoices.
		iCB_preset = new TGC_TComboBox(iOptionsModel.getMergeModel(), "VerificationPresetGUI", vPreset, sPreset);
		iCB_strip = new TGC_TComboBox(iOptionsModel.getMergeModel(), "VerificationStripTypeGUI", vType, sType);
		iCB_reference = new TGC_TComboBox(iOptionsModel.getMergeModel(), "VerifyReferenceGUI", vVerify, sVerify);
		iCB_deltaEFormula = new TGC_TComboBox(	iOptionsModel.getMergeModel(), "VerificationdEFormulaGUI", vdEFormula, sdEFormula);
		iCB_report = new TGC_TComboBox(iOptionsModel.getMergeModel(), "VerificationReportGUI", vReport, sReport);
		
		iCB_layout.setDisplayName(Loc.translate("frpproof.verification.displayName.LayoutComboBox"));
		iCB_preset.setDisplayName(Loc.translate("frpproof.verification.displayName.PresetComboBox"));
		iCB_strip.setDisplayName(Loc.translate("frpproof.verification.displayName.StripComboBox"));
		iCB_reference.setDisplayName(Loc.translate("frpproof.verification.displayName.VerifyReferenceComboBox"));
		iCB_deltaEFormula.setDisplayName(Loc.translate("frpproof.verification.displayName.VerifydEFormulaComboBox"));
		
		
		iButton_tolerances = new JButton(Loc.translate("frpproof.output.caption.toleranceButton"));

		//  corresponding listeners
		iOptionsModel.addPropertyChangeListener(new ModelListener());
		// ModelListener receives every model property change and dispatches on the name. This
		// second listener is registered only for "PrepareRemoteProofing", so that property reaches
		// both.
		iOptionsModel.addPropertyChangeListener("PrepareRemoteProofing", new RemoteProofPropertyChangeListener());
		iButton_tolerances.addActionListener(new ToleranceButtonListener());
				
		//  Make the width of the combo boxes the same.
		Dimension d1 = iCB_layout.getPreferredSize();
		Dimension d2 = iCB_preset.getPreferredSize();
		Dimension d3 = iCB_strip.getPreferredSize();
		Dimension d4 = iCB_reference.getPreferredSize();
		
		Dimension newSize = null;
		// The widest of the four boxes plus 15 becomes the maximum size of all four, so they line
		// up in the BoxLayout. Widths of 200, 150, 180 and 170 give all four 215. The comparisons
		// are strict, so when no single box is widest, the reference box's width plus 40 is used.
		if (d1.width > d2.width && d1.width > d3.width && d1.width > d4.width)
			newSize = new Dimension( d1.width + 15, d1.height);
		else if (d2.width > d1.width && d2.width > d3.width && d2.width > d4.width)
			newSize = new Dimension( d2.width + 15, d2.height);
		else if (d3.width > d1.width && d3.width > d2.width && d3.width > d4.width)
			newSize = new Dimension( d3.width + 15, d3.height);
		else
			newSize = new Dimension( d4.width + 40, d4.height); // extra width
		iCB_layout.setMaximumSize(newSize);
		iCB_preset.setMaximumSize(newSize);
		iCB_strip.setMaximumSize(newSize);
		iCB_reference.setMaximumSize(newSize);
		
		Dimension d5 = iCB_deltaEFormula.getPreferredSize();
		Dimension d6 = iButton_tolerances.getPreferredSize();
		Dimension newSize2 = null;
		
		// The formula box and the tolerances button share one size, the wider of the two plus 15.
		// The button's minimum, preferred and maximum sizes are all set to it, so the layout
		// cannot stretch or shrink the button.
		if (d6.width > d5.width)
			newSize2 = new Dimension(d6.width + 15, d6.height);
		else
			newSize2 = new Dimension(d5.width + 15, d5.height);
		
		iCB_deltaEFormula.setMaximumSize(newSize2);
		iButton_tolerances.setMinimumSize(newSize2);
		iButton_tolerances.setMaximumSize(newSize2);
		iButton_tolerances.setPreferredSize(newSize2);
		iButton_tolerances.setSize(newSize2);
		
		Dimension d7 = iCB_report.getPreferredSize();
		Dimension newSize3 = new Dimension( d7.width + 15, d7.height);
		iCB_report.setMaximumSize(newSize3);
		
		
		// One icon instance is shared by all six flag labels; each label is still shown or hidden
		// on its own.
		BG_TImageIcon iconFlag = new BG_TImageIcon("flag");
		iFlagPreset = new TGC_TLabel(iconFlag);
		iFlagStrip = new TGC_TLabel(iconFlag);
		iFlagApplyCMS = new TGC_TLabel(iconFlag);
		iFlagReference = new TGC_TLabel(iconFlag);
		iFlagDEFormula = new TGC_TLabel(iconFlag);
		iFlagTolerances = new TGC_TLabel(iconFlag);

		// initialize the parameter manager
		iContainer_addStrip = new TGC_TParameterContainer(iVerificationGroupLayout, iChB_strip, "", true);
		iContainer_addStrip.getLabel().setLabelFor(iChB_strip); // register the label as the label of the button (for assistive technology)
		// These containers are the rows that buildpanel adds and setOptionsEnabled enables; the
		// rows with a flag wrap an addLabel box instead of the bare control.
		iContainer_layout = new TGC_TParameterContainer(iVerificationGroupLayout, iCB_layout, iString_layout, true);
		iContainer_layout.getLabel().setLabelFor(iCB_layout); // register the label as the label of the combo box (for assistive technology)
		iContainer_preset = new TGC_TParameterContainer(iVerificationGroupLayout, iCB_preset, iString_preset, true);
		iContainer_preset.getLabel().setLabelFor(iCB_preset); // register the label as the label of the combo box (for assistive technology)
		
		iContainer_infoCustom = new TGC_TParameterContainer(iVerificationGroupLayout, iLabel_infoFromCustom, "", true);
		// The preset info row is the only one built as a last component, so its flag is followed
		// by the "." label.
		iContainer_infoPreset = new TGC_TParameterContainer(iVerificationGroupLayout, this.addLabel(iLabel_infoFromPreset, iFlagPreset, true), "", true);
		
		iContainer_strip = new TGC_TParameterContainer(iVerificationGroupLayout, this.addLabel(iCB_strip, iFlagStrip, false), iString_strip, true);
		iContainer_strip.getLabel().setLabelFor(iCB_strip); // register the label as the label of the combo box (for assistive technology)
		iContainer_CMS = new TGC_TParameterContainer(iVerificationGroupLayout, this.addLabel(iChB_cms, iFlagApplyCMS, false), "", true);
		iContainer_CMS.getLabel().setLabelFor(iChB_cms); // register the label as the label of the checkbox (for assistive technology)
		iContainer_verify = new TGC_TParameterContainer(iVerificationGroupLayout, iChB_verify, "", true);
		iContainer_verify.getLabel().setLabelFor(iChB_verify); // register the label as the label of the checkbox (for assistive technology)
		iContainer_reference = new TGC_TParameterContainer(iVerificationGroupLayout, this.addLabel(iCB_reference, iFlagReference, false), iString_reference, true);
		iContainer_reference.getLabel().setLabelFor(iCB_reference); // register the label as the label of the combo box (for assistive technology)
		iContainer_dEFormula = new TGC_TParameterContainer(iVerificationGroupLayout, this.addLabel(iCB_deltaEFormula, iFlagDEFormula, false), iString_deltaEFormula, true);
		iContainer_dEFormula.getLabel().setLabelFor(iCB_deltaEFormula); // register the label as the label of the combo box (for assistive technology)
		iContainer_tolerance = new TGC_TParameterContainer(iVerificationGroupLayout, this.addLabel(iButton_tolerances, iFlagTolerances, false), iString_Tolerances, true);
		iContainer_tolerance.getLabel().setLabelFor(iCB_deltaEFormula); // register the label as the label of the combo box (for assistive technology)
		iContainer_report = new TGC_TParameterContainer(iVerificationGroupLayout, iCB_report, iString_report, true);
		iContainer_report.getLabel().setLabelFor(iCB_report); // register the label as the label of the combo box (for assistive technology)

		
		// Shares the same options model, so values edited in the tolerance panel land in the same
		// option set.
		iPanel_tolerance = new FRPProof_TVerificationTolerancesPanel(iOptionsModel);
				
		
		iParameterManager = new TGC_TParameterManager();
		// Both are keyed to the option "VerificationPresetGUI" and the value "Custom". The manager
		// applies the concealer to the preset info row and the revealer to the custom info row, so
		// the visible row follows whether the preset equals Custom each time
		// iParameterManager.update() runs.
		iPresetInfoRevealer = new TGC_TParameterRevealer(iOptionsModel, "VerificationPresetGUI", "Custom"); 
		iPresetInfoConcealer = new TGC_TParameterConcealer(iOptionsModel, "VerificationPresetGUI", "Custom"); 
		iParameterManager.addRevealer(iContainer_infoPreset, iPresetInfoConcealer );
		iParameterManager.addRevealer(iContainer_infoCustom, iPresetInfoRevealer);
		
		// Runs last, once every container it adds exists.
		buildpanel();
    }
	
	private void createPresetComboBoxContent()
	{
		// Create the preset lists based on the capabilities of the server
		Vector<String> tempPreset = null;
		try
		{
			// A failing query leaves an empty list, so the box then offers only Custom.
			tempPreset = iCMSProxy.GetListOfVerificationPresets();
		}
		catch (Exception exc) { tempPreset = new Vector<String>(); }
		boolean applyCMS = false;
		try
		{
			// If the option is missing or not a Boolean, the remote filter stays off and every
			// preset is kept.
			applyCMS = ((Boolean) iOptionsModel.getOption("PrepareRemoteProofing")).booleanValue();
		}
		catch (Exception exc) {}
		Vector<String> presets = null;
		// In remote-proofing mode only presets whose apply-CMS value is not 0 are kept; a failed
		// query leaves -1, which is kept too. For example, presets [A, B] with values 1 and 0 give
		// [Custom, A]. Outside remote mode a clone of the full list is used, so the insertion
		// below changes a separate vector.
		if(applyCMS)
		{
			for (int i=0; i<tempPreset.size(); i++)
			{
				Integer cmsapplied = -1;
				try
				{
					cmsapplied = iCMSProxy.GetVerificationPresetApplyCMS(tempPreset.elementAt(i));
				}
				catch (Exception exc) {}
				if(cmsapplied.intValue() != 0)
				{
					if(presets == null)
						presets = new Vector<String>();
					presets.add(tempPreset.elementAt(i));
				}
			}
		}
		else
			presets = (Vector<String>) tempPreset.clone();
		
		// presets is still null only in remote mode with no kept preset; Custom is then the only
		// entry.
		if(presets == null)
		{
			presets = new Vector<String>(1);
			presets.add(0, "Custom");
		}
		else
		{
			// A server preset already named "Custom" stays where it is and no second one is added,
			// so Custom is then not necessarily at index 0.
			if(presets.contains("Custom"))
				System.out.println("The preset 'Custom' seems to exist, but will not be used");
			else
				presets.add(0, "Custom"); // 'Custom' is always the first preset choice!!
		}
	
		// sPreset is rebuilt to match vPreset index by index; callers pass both to SetChoices.
		vPreset = presets;
		sPreset = new String[vPreset.size()];
		for(int i=0; i<vPreset.size(); i++)
		{
			sPreset[i] = vPreset.elementAt(i);
		}
	}

	private void createComboBoxContent()
	{
		// Type names also serve as substrings searched for in strip names by setListOfTypes,
		// setStrip and setListOfLayoutsBasedOnType. updatePreset compares them with a preset's
		// check strip.
		types = new Vector<String>(iNbrTypes);
		types.addElement("EskoStrip");
		types.addElement("Esko + Solid Color Strip");
		types.addElement("Esko Equinox Strip");
		types.addElement("EFI Color Verifier Chart US");
		types.addElement("EFI Color Verifier Chart");
		types.addElement("IDEAlliance ISO 12647-7 2009");
		types.addElement("Ugra Fogra-MediaWedge V2.2");
		types.addElement("Ugra Fogra-MediaWedge V3.0");
		types.addElement("3DAPv3 CMYK Wedge");

		sType = new String[iNbrTypes]; 
		sType = types.toArray(sType);
		// vType starts as a copy, so later filtering replaces vType without touching the full
		// types list that updatePreset uses to refill it.
		vType = (Vector<String>) types.clone();

		layouts = new Vector<String>(iNbrLayouts); 
		layoutNames = new Hashtable<String, Vector<String>>(iNbrLayouts); // key is (short) layout name: value is name(s) found in name of strip

		// Layouts create vector with list of layouts, and hashtable, where for each layout a vector with (possible) name(s) of device used to create that strip.
		
		Vector<String> otherNames = new Vector<String>();
		// For each layout key, the aliases are the substrings that identify that device inside a
		// strip name. Matching is a lowercase substring search where the first hit in table order
		// wins. So when one alias contains another (a name and the same name with a suffix), the
		// layout with the longer alias is listed first.
		otherNames.addElement("Eye-One");
		otherNames.addElement("ES1000");
		layoutNames.put("Eye-One", otherNames);
		layouts.addElement("Eye-One");

		otherNames = new Vector<String>();
		otherNames.addElement("IO");
		layoutNames.put("IO", otherNames);
		layouts.addElement("IO");
		
		otherNames = new Vector<String>();
		otherNames.addElement("DTP20");
		layoutNames.put("DTP20", otherNames);
		layouts.addElement("DTP20");
		
		otherNames = new Vector<String>();
		otherNames.addElement("DTP41");
		layoutNames.put("DTP41", otherNames);
		layouts.addElement("DTP41");
		
		otherNames = new Vector<String>();
		otherNames.addElement("DTP70");
		layoutNames.put("DTP70", otherNames);
		layouts.addElement("DTP70");
		
		otherNames = new Vector<String>();
		otherNames.addElement("SpectroProofer");
		otherNames.addElement("Epson");					
		layoutNames.put("SpectroProofer", otherNames);
		layouts.addElement("SpectroProofer");
		
		otherNames = new Vector<String>();
		otherNames.addElement("HP Zx100_nonUV");
		layoutNames.put("HP Zx100_nonUV", otherNames);
		layouts.addElement("HP Zx100_nonUV");
		
		otherNames = new Vector<String>();
		otherNames.addElement("HP Zx100");
		otherNames.addElement("HPZx100");
		otherNames.addElement("HP_Zx100");
		layoutNames.put("HP Zx100", otherNames);
		layouts.addElement("HP Zx100");
		
		otherNames = new Vector<String>();
		otherNames.addElement("ISISuv");
		layoutNames.put("ISISuv", otherNames);
		layouts.addElement("ISISuv");
		
		otherNames = new Vector<String>();
		otherNames.addElement("ISIS");
		layoutNames.put("ISIS", otherNames);
		layouts.addElement("ISIS");
		
		otherNames = new Vector<String>();
		otherNames.addElement("ICCOLOR");
		layoutNames.put("ICCOLOR", otherNames);
		layouts.addElement("ICCOLOR");
		
		otherNames = new Vector<String>();
		otherNames.addElement("SpectroScan");
		layoutNames.put("SpectroScan", otherNames);
		layouts.addElement("SpectroScan");
	
		otherNames = new Vector<String>();
		otherNames.addElement("SpectroSwing");
		layoutNames.put("SpectroSwing", otherNames);
		layouts.addElement("SpectroSwing");
		
		otherNames = new Vector<String>();
		otherNames.addElement("SpectroLFP Basic");
		layoutNames.put("SpectroLFP Basic", otherNames);
		layouts.addElement("SpectroLFP Basic");
		
		// sLayout and vLayout start with the full table; setListOfLayouts and
		// setListOfLayoutsBasedOnType later narrow them to layouts that appear in the available
		// strips.
		sLayout = new String[iNbrLayouts]; 
		vLayout = new Vector<String>(iNbrLayouts);
		for (int i=0; i<iNbrLayouts; i++)
		{
			sLayout[i] = layouts.elementAt(i).toString();
			vLayout.addElement(new String(layouts.elementAt(i).toString()));
		}
		
		// Presets
		createPresetComboBoxContent();
	
		// Each built-in entry is "<type name>_<device alias>". This is the shape that the
		// substring matching in setListOfTypes, setStrip and setListOfLayoutsBasedOnType relies on
		// to find a strip for a given type and layout.
		stripsEsko = new Vector<String>(iNbrStripsEsko);
		stripsEsko.addElement("EskoStrip_Epson");
		stripsEsko.addElement("EskoStrip_IO");
		stripsEsko.addElement("EskoStrip_HPZx100");
		stripsEsko.addElement("EskoStrip_Eye-One");
		stripsEsko.addElement("EskoStrip_SPECTROSCAN");
		stripsEsko.addElement("Esko + Solid Color Strip_Epson");
		stripsEsko.addElement("Esko + Solid Color Strip_IO");
		stripsEsko.addElement("Esko + Solid Color Strip_HPZx100");
		stripsEsko.addElement("Esko + Solid Color Strip_Eye-One");
		stripsEsko.addElement("Esko + Solid Color Strip_SPECTROSCAN");
		stripsEsko.addElement("Esko Equinox Strip_IO");
		stripsEsko.addElement("Esko Equinox Strip_Epson");
		
		sStrips = new String[iNbrStripsEsko]; 
		vStrips = new Vector<String>(iNbrStripsEsko);
		for (int i=0; i<iNbrStripsEsko; i++)
		{
			sStrips[i] = stripsEsko.elementAt(i).toString();
			vStrips.addElement(new String(stripsEsko.elementAt(i).toString()));
		}
		
		// Initial reference choices, before any strip is known: "none" shows the give-values
		// caption and "reference" the use-reference caption. updateVerifyReference rebuilds both
		// per strip.
		sVerify = new String[2];
		sVerify[0] = iGiveValuesInVerifier;
		sVerify[1] = iUseValuesFromReference;
		vVerify = new Vector<String>(2);
		vVerify.addElement("none");
		vVerify.addElement("reference");
		
		// Formula captions map to stored values 1 to 4 in this order; updatePreset writes a
		// preset's positive difference function straight into the same option.
		sdEFormula = new String[4];
		sdEFormula[0] = "dE CIE76";
		sdEFormula[1] = "dE CMC";
		sdEFormula[2] = "dE 94";
		sdEFormula[3] = "dE 2000";
		vdEFormula = new Vector<Integer>(4);
		vdEFormula.addElement(1);
		vdEFormula.addElement(2);
		vdEFormula.addElement(3);
		vdEFormula.addElement(4);
		
		// Report values 1 to 3 follow the never, always and when-success captions;
		// setOptionsEnabled writes 1 whenever the strip is not inline.
		sReport = new String[3];
		sReport[0] = Loc.translate("frpproof.verification.inlinereport.never");
		sReport[1] = Loc.translate("frpproof.verification.inlinereport.always");
		sReport[2] = Loc.translate("frpproof.verification.inlinereport.whenSuccess");
		vReport = new Vector<Integer>(3);
		vReport.addElement(1);
		vReport.addElement(2);
		vReport.addElement(3);
	}
	
	/** 
	 * This method is responsible for freeing the resources held by the panel.
	 */
	public void BGFree()
	{
		// Ends the session if one is open; an XF_End failure is ignored and the proxy is dropped
		// either way.
		if (iEFIProxy!=null)
		{
			try
			{
				iEFIProxy.XF_End(iEFIProxyHost);
			}
			catch (Exception exc) {}
			iEFIProxy = null;
		}
	}

	/** 
	 * Use the layout manager of the update manager to separate the panel into
	 * its different components.
	 */
	private void buildpanel()
	{
		// Refreshes iUseVerification first; the rows added below do not depend on it.
		getUseVerification();
		// removeAll lets repeated calls, after Conf or CMS changes, rebuild the rows instead of
		// adding duplicates.
		removeAll();
		this.setOpaque(false);		
		// Rows stack top to bottom: add-strip, preset and its two info rows, a separator, strip
		// choice and verification settings, a separator, then the report row.
		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		this.add(iContainer_addStrip);
		this.add(iContainer_preset);
		this.add(iContainer_infoCustom);
		this.add(iContainer_infoPreset);
		this.add(new 	TGC_TParameterSeparator());
		this.add(iContainer_layout);
		this.add(iContainer_strip);
		this.add(iContainer_CMS);
		this.add(iContainer_verify);
		this.add(iContainer_reference);
		this.add(iContainer_dEFormula);
		this.add(iContainer_tolerance);
		this.add(new TGC_TParameterSeparator());
		this.add(iContainer_report);
	}
	
	/**
	 *  This method reads out what type of RIP is configured in the dispatcher so we know what verification to allow or not allow.
	 *  A "useVerification" setting in the config server overrules it.
	 */
	protected void getUseVerification()
	{
		// The mode starts at "NOPROOFSERVER" and is replaced by the dispatcher's
		// "proofserver_mode" when present. A config-server "useVerification" of "yes" or "no" then
		// overrides both; any other value, or a failed lookup, keeps the dispatcher result.
		iUseVerification = "NOPROOFSERVER";
		
		Hashtable dispatcherQueueSettings = new Hashtable();
		
		try
		{
			dispatcherQueueSettings = iOptionsModel.getDispatcherQueueSettings();
			if (dispatcherQueueSettings.containsKey("proofserver_mode"))
			{
				iUseVerification = (String)dispatcherQueueSettings.get("proofserver_mode");
				System.out.println("License for verification was set to " + iUseVerification + " by the dispatcher");
			}
		}
		catch (TGC_EFripInfoException e)
		{
			System.out.println("No license for verification was found in the dispatcher");
			e.printStackTrace();
		}
		catch (Exception e) {}
		
		String hardcoded = "";
		try
		{
			hardcoded = (String) Finder.getConfigServer().Get("useVerification");
			if(hardcoded.equals("yes"))
			{
				iUseVerification = "VERIFICATION";
				System.out.println("The license for verification was overruled by a license found in CFS");
			}
			else if(hardcoded.equals("no"))
			{
				iUseVerification = "NOPROOFSERVER";
				System.out.println("The license for verification was overruled by no license set in CFS");
			}
		}
		catch (Exception e) {}

	}

	// decides whether a strip may be shown in the list for the given settings
	private boolean checkStrip(String strip, boolean cms, boolean color, boolean verification, boolean nesting, boolean white, boolean prepareForRemote)
	{
		// Each test removes one class of strip. Inline strips need CMS, a licence, no workflow
		// nesting and no white-ink support. Strips isSolidColorStrip accepts need CMS, and strips
		// isEquinoxColorStrip accepts need the colour strategy. In remote mode only strips
		// isRemoteProofInlineStrip accepts pass. With CMS, licence and all other flags off, an
		// inline strip is kept; switching remote on drops every strip without the remote marker.
		if((!cms) && isInlineStrip(strip))
		{
			 return false;
		}

		if((!cms) && isSolidColorStrip(strip))
		{
			 return false;
		}

		if((!color) && isEquinoxColorStrip(strip))
		{
			 return false;
		}

		if((!verification) && isInlineStrip(strip))
		{
			 return false;
		}

		if((nesting) && isInlineStrip(strip))
		{
			 return false;
		}

		if((white) && isInlineStrip(strip))
		{
			 return false;
		}
		
		if((prepareForRemote) && (!isRemoteProofInlineStrip(strip)))
		{
			 return false;
		}

		return true;
	}

	
	public void updateStrips()
	{
		getUseVerification();
		// Strips that need a licence are kept only for the two modes that include verification;
		// getUseVerification runs first so the config override applies.
		boolean verification = iUseVerification.equals("VERIFICATION") || iUseVerification.equals("PROOFSERVER_VERIFICATION");
 		
		// Defaults when an option is missing: CMS on, colour strategy and remote off. The colour
		// strategy is read only when CMS is on, from a different option depending on
		// UseSimulation. The first failing read skips the rest, so a failure before
		// "PrepareRemoteProofing" leaves remote off.
		boolean useCMS = true;
		boolean useColorStrategy = false;
		boolean prepareForRemote = false;
		// fill up the local vars		
		try
		{
			useCMS = ((Boolean) iOptionsModel.getOption("UseCMS")).booleanValue();
			if(useCMS	)
			{
				if (!((Boolean) iOptionsModel.getOption("UseSimulation")).booleanValue())
					useColorStrategy = ((Boolean) iOptionsModel.getOption("UseColorStrategy")).booleanValue();
				else
					useColorStrategy = ((Boolean) iOptionsModel.getOption("UseColorStrategyForProofer")).booleanValue();
			}					

			prepareForRemote = ((Boolean) iOptionsModel.getOption("PrepareRemoteProofing")).booleanValue();
		}
		catch (Exception exc) {}		
		
		int i;
		// Without a session nothing is rebuilt, and vStrips, sStrips and the layout and type lists
		// keep their last values.
		if (iEFIProxy==null)
			return;
		String conf = iOptionsModel.getOption("Conf").toString();
		boolean workflownesting = false; 
		boolean whiteInkSupport = false;
		try
		{
			// Each flag is set only on a result of exactly 1; if the first call throws, both stay
			// false.
			workflownesting = (iEFIProxy.getXFWorkflowNesting(iEFIProxyHost,conf).intValue() == 1);
			whiteInkSupport = (iEFIProxy.getWhiteInkSupportAvailable(iEFIProxyHost,conf).intValue() == 1);
		}
		catch (Exception exc) {}
		
		Vector xfStrips = null;
		try
		{
			xfStrips = iEFIProxy.getXFStrips(iEFIProxyHost,conf);
		}
		catch (Exception e) {}
		// A null or empty proxy list also returns early, keeping the previous lists.
		if (xfStrips==null)
			return;
		int nbrStripsInclXF = xfStrips.size();
		if (nbrStripsInclXF==0)
			return;
		// Arrays are sized for every candidate; filtering uses fewer, leaving null slots at the
		// end of sStrips.
		sStrips = new String[iNbrStripsEsko+nbrStripsInclXF];
		vStrips = new Vector<String>(iNbrStripsEsko+nbrStripsInclXF);

		// first the Esko strips
		iRealNbrStripsEsko = 0;
		// Kept built-in strips go first, at indexes 0 to iRealNbrStripsEsko-1 in both sStrips and
		// vStrips. The range checks in isEskoStrip, isXFStrip and isFograStrip rely on this.
		for (i=0; i<iNbrStripsEsko; i++)
		{
			String s = stripsEsko.elementAt(i).toString();
			if (checkStrip(s, useCMS, useColorStrategy, verification, workflownesting, whiteInkSupport, prepareForRemote))
			{
				sStrips[iRealNbrStripsEsko] = s;
				vStrips.addElement(s);
				iRealNbrStripsEsko++;
			}
		}

		// then the XF strips (the first entry is skipped)
		iRealNbrStripsXF = 0;
		// Proxy entry 0 is never listed. Each path is cut to its file name: the text after the
		// last "/" up to the last ".tif". For example, "/strips/Wedge_IO.tif" becomes "Wedge_IO";
		// a path without "/" keeps its start, and one without ".tif" keeps its end.
		for (i=1; i<nbrStripsInclXF; i++)
		{
			String path = (String) xfStrips.elementAt(i);
			if (path.length()>0)
			{
				// only file name shall be shown
				int a = path.lastIndexOf("/");
				if (a<0) a = 0;
				else a++;
				int b = path.lastIndexOf(".tif");
				if (b<0) b = path.length();
				String name = path.substring(a,b);
				// File names that contain the word shared by every built-in entry are left out of
				// the proxy part of the list.
				if (name.contains("Esko")) continue;
				
				// skipping also here as otherwise the numbering goes wrong for the location in the sStrips array
				if (!checkStrip(name, useCMS, useColorStrategy, verification, workflownesting, whiteInkSupport, prepareForRemote))
					continue;
				
				// The counter is raised before it is used, so the first kept proxy strip lands at
				// index iRealNbrStripsEsko. sStrips gets the short name and vStrips the full path
				// at the same index.
				iRealNbrStripsXF++;
				sStrips[iRealNbrStripsEsko+iRealNbrStripsXF-1] = name; // we use the shortname here for displaying

				// but the full path for EfiConnect
				vStrips.addElement(path);
				
			}
		}

		int selectedIndex = 0;
		String selected = "";
		try
		{
			selected = (String) iOptionsModel.getOption("VerificationStripFileSpecGUI");
			selectedIndex = vStrips.indexOf(selected);
			if (selectedIndex<0)
				selectedIndex = 0;
		}
		catch (Exception exc) {}		
		
		setListOfLayouts(); // so that only workable layouts are shown in the list		
		setListOfTypes(); // also go through the types, as that may also be less!!

	}
	
	private void setListOfLayouts()
	{
		// A layout is listed when its own name, not its aliases, occurs lowercase in any short
		// strip name; a strip named "Wedge_IO" lists the "IO" layout. If nothing matches, the
		// combo box is not updated.
		vLayout = new Vector<String>(); // populate after updating these vectors

		// there are some layouts not shown (example eye-one if no eye-one strip)
		for(int option=0; option<layouts.size(); option++)
		{
			boolean stop = false;
			for(int i=0; i<vStrips.size() && !stop; i++)
			{
				String layoutname = (layouts.elementAt(option).toString()).toLowerCase();
				if((sStrips[i].toString()).toLowerCase().contains(layoutname))
				{
					vLayout.addElement(new String(layouts.elementAt(option).toString()));
					stop = true;
				}
			}
		}

		if(vLayout.size() > 0) // only set when layouts could be filled up
		{
			sLayout = new String[vLayout.size()];
			for(int i=0; i<vLayout.size(); i++)
			{
				sLayout[i] = vLayout.elementAt(i);
			}

			// also try to see if there is a layout found in the current selected strip
			String dummy = iOptionsModel.getOption("VerificationStripFileSpecGUI").toString().toLowerCase();
			// The current strip is cut to its file name as in updateStrips. The first layout in
			// table order with an alias contained in it is selected; with no match, or when that
			// layout was filtered out, index 0 is selected.
			if(dummy.length() > 0)
			{
				int a = dummy.lastIndexOf("/");
				if (a<0) a = 0;
				else a++;
				int b = dummy.lastIndexOf(".tif");
				if (b<0) b = dummy.length();
				dummy = dummy.substring(a,b);
			}

			String selected = "";
			boolean stop = false;
			for(int option=0; option<layouts.size() && !stop; option++)
			{
				String temp = layouts.elementAt(option).toString();
				Vector<String> items = layoutNames.get(temp);
				for(int i=0; i<items.size() && !stop; i++)
				{
					if(dummy.contains(items.elementAt(i).toString().toLowerCase()))
					{
						selected = layouts.elementAt(option).toString();
						stop = true;
					}
				}
			}
			int selectedSubIndex = vLayout.indexOf(selected);
			if (selectedSubIndex < 0)
				selectedSubIndex = 0;

			iCB_layout.SetChoices(vLayout, sLayout, selectedSubIndex);
			iCB_layout.update();
		}
	}

	private void setListOfTypes()
	{ 
		// A type is listed when at least one short strip name contains both the type name and an
		// alias of the layout in VerificationStripLayoutGUI, and each type is added once. A name
		// shaped "<type>_<alias>" passes both tests. An unknown layout name gives no aliases, and
		// the type box is left untouched.
		vType = new Vector<String>(); // populate after updating these vectors
		
		String tmp = iOptionsModel.getOption("VerificationStripLayoutGUI").toString();
		Vector<String> devices = layoutNames.get(tmp);
		if(devices != null && devices.size() > 0)
		{
			for(int option=0; option<types.size(); option++)
			{
				boolean stop = false;
				// for all strips check first if the layout we choose already exists somewhere
				for(int i=0; i<vStrips.size() && !stop; i++)
				{
					String typename = (types.elementAt(option).toString()).toLowerCase();
					String stripStr = (sStrips[i].toString()).toLowerCase();
					
					if(stripStr.contains(typename)) // now it is a type that is wanted, now see if layout of that type was already found
					{
						for(int j=0; j<devices.size() && !stop; j++)
						{
							if(stripStr.contains(devices.elementAt(j).toString().toLowerCase()))
							{
								// only add it if not added yet
								if(!(vType.contains(types.elementAt(option).toString())))
								{
									vType.addElement(new String(types.elementAt(option).toString()));
									stop = true;
								}
							}
						}
					}
				}
			}
		}

		if(vType.size() > 0) // only set when types could be filled up
		{
			sType = new String[vType.size()];
			for(int i=0; i<vType.size(); i++)
			{
				sType[i] = vType.elementAt(i);
			}

			// also try to see if there is a type found in the current selected strip
			String dummy = iOptionsModel.getOption("VerificationStripFileSpecGUI").toString().toLowerCase();
			if(dummy.length() > 0)
			{
				int a = dummy.lastIndexOf("/");
				if (a<0) a = 0;
				else a++;
				int b = dummy.lastIndexOf(".tif");
				if (b<0) b = dummy.length();
				dummy = dummy.substring(a,b);
			}

			String selected = "";
			boolean stop = false;
			// The selected type is the first type, in table order, whose name occurs in the
			// current strip's file name; otherwise index 0.
			for(int option=0; option<types.size() && !stop; option++)
			{
				if(dummy.contains(types.elementAt(option).toString().toLowerCase()))
				{
					selected = types.elementAt(option).toString();
					stop = true;
				}
			}

			int selectedSubIndex = vType.indexOf(selected);
			if (selectedSubIndex < 0)
				selectedSubIndex = 0;

			iCB_strip.SetChoices(vType, sType, selectedSubIndex);
			iCB_strip.update();
		}
	}
	
	private void setListOfLayoutsBasedOnType(String typeselected)
	{
		// The reverse of setListOfTypes: every short strip name that contains the given type
		// contributes each layout with an alias found in that name, without duplicates. Unlike
		// setListOfLayouts, aliases are matched here, not the layout name itself.
		vLayout = new Vector<String>(); // populate after updating these vectors

		// Lowercased once, because all strip names are compared in lowercase.
		typeselected = typeselected.toLowerCase();

		// For the selected type, only the real, existing layouts may be shown !!
		// there are some layouts not shown (example eye-one if no eye-one strip)
		for(int option=0; option<vStrips.size(); option++)
		{
			String stripname = (sStrips[option].toString()).toLowerCase();
			if(stripname.contains(typeselected)) // the type/strip matches
			{
				for(int i=0; i<layouts.size(); i++)
				{
					String tmp = layouts.elementAt(i).toString();
					Vector<String> devices = layoutNames.get(tmp);
					for(int j=0; j<devices.size(); j++)
					{
						if(stripname.contains(devices.elementAt(j).toString().toLowerCase()))
						{
							// only add it if not added yet
							if(!(vLayout.contains(layouts.elementAt(i).toString())))
							{
								vLayout.addElement(new String(layouts.elementAt(i).toString()));
							}
						}
					}
				}					
			}

		}

		if(vLayout.size() > 0) // only set when layouts could be filled up
		{
			sLayout = new String[vLayout.size()];
			for(int i=0; i<vLayout.size(); i++)
			{
				sLayout[i] = vLayout.elementAt(i);
			}

			// also try to see if there is a layout found in the current selected strip
			String dummy = iOptionsModel.getOption("VerificationStripFileSpecGUI").toString().toLowerCase();
			if(dummy.length() > 0)
			{
				int a = dummy.lastIndexOf("/");
				if (a<0) a = 0;
				else a++;
				int b = dummy.lastIndexOf(".tif");
				if (b<0) b = dummy.length();
				dummy = dummy.substring(a,b);
			}

			// Selection follows the same first-alias rule as setListOfLayouts, with index 0 as
			// fallback.
			String selected = "";
			boolean stop = false;
			for(int option=0; option<layouts.size() && !stop; option++)
			{
				String temp = layouts.elementAt(option).toString();
				Vector<String> items = layoutNames.get(temp);
				for(int i=0; i<items.size() && !stop; i++)
				{
					if(dummy.contains(items.elementAt(i).toString().toLowerCase()))
					{
						selected = layouts.elementAt(option).toString();
						stop = true;
					}
				}
			}
			int selectedSubIndex = vLayout.indexOf(selected);
			if (selectedSubIndex < 0)
				selectedSubIndex = 0;

			iCB_layout.SetChoices(vLayout, sLayout, selectedSubIndex);
			iCB_layout.update();
		}
	}
	
	
	
	private void setStrip()
	{
		// This fallback layout name is used only when reading the option throws.
		String selected = "Eye-One";

		try
		{
			selected = iOptionsModel.getOption("VerificationStripLayoutGUI").toString();
		}
		catch(Exception exc) {}
		
		// Picks the first vStrips entry whose lowercase file name contains both the selected type
		// and an alias of the selected layout. It writes that entry's full value, a built-in name
		// or a proxy path, to VerificationStripFileSpecGUI. If nothing matches, the option is left
		// unchanged and a message is printed.
		Vector<String> devices = layoutNames.get(selected);
		if(devices != null && devices.size() > 0)
		{
			String selectedtype = iOptionsModel.getOption("VerificationStripTypeGUI").toString().toLowerCase();
			boolean stop = false;
			// look for the strip that matches both the selected type and the selected layout
			for(int i=0; i<vStrips.size() && !stop; i++)
			{
				String tmp = vStrips.elementAt(i).toString().toLowerCase();

				if(tmp.length() > 0)
				{
					int a = tmp.lastIndexOf("/");
					if (a<0) a = 0;
					else a++;
					int b = tmp.lastIndexOf(".tif");
					if (b<0) b = tmp.length();
					tmp = tmp.substring(a,b);
				}

				if(tmp.contains(selectedtype)) // now it is a type that is wanted, now see if layout of that type was already found
				{
					for(int j=0; j<devices.size() && !stop; j++)
					{
						if(tmp.contains(devices.elementAt(j).toString().toLowerCase()))
						{
							iOptionsModel.setOption("VerificationStripFileSpecGUI", vStrips.elementAt(i).toString());
							System.out.println("Strip will be " + vStrips.elementAt(i).toString());
							stop = true;
						}
					}
				}
			}
			if(!stop)
				System.out.println("Strip for " + selected + " " + selectedtype + " could not be found! ");
		}
	}
	
	public void updateVerifyReference()
	{
		// from the selected strip, get the reference values
		boolean found = false;
		// Rebuilds the reference choices (sVerify captions, vVerify stored values) for the strip
		// in VerificationStripFileSpecGUI, then selects one. A non-Custom preset's reference wins
		// when it matches, otherwise the current VerifyReferenceGUI value is used. Nothing changes
		// when no strip is set.
		int startItem = 0;
		String tempstripFileSpecGUI = new String("");
		String tempReference = new String("");
		try
		{
			tempstripFileSpecGUI = (String) iOptionsModel.getOption("VerificationStripFileSpecGUI");
		}
		catch (Exception exc) 
		{ 
		}
		if (!(tempstripFileSpecGUI==null || tempstripFileSpecGUI.length()==0))
		{

			// The characterization branch runs only for strips that isFograStrip finds among the
			// proxy strips, with strip CMS on; the version marker in the path chooses which data
			// set is requested.
			if (isFograStrip(tempstripFileSpecGUI) && (((Boolean) iOptionsModel.getOption("VerificationStripCMSGUI")).booleanValue()))
			{
				try
				{
					if (iEFIProxy != null)
					{
						String conf = iOptionsModel.getOption("Conf").toString();
						Vector characterizationData = null;
						if (isFograStripVersion_22(tempstripFileSpecGUI))
							characterizationData = iEFIProxy.getXFCharacterizationData(iEFIProxyHost,conf,"2.2");
						else if (isFograStripVersion_30(tempstripFileSpecGUI))
							characterizationData = iEFIProxy.getXFCharacterizationData(iEFIProxyHost,conf,"3.0");
						
						
						// Inline strips get one fixed entry ("reference") and others two ("none",
						// "reference"), followed by the characterization files. The "reference"
						// caption is the use-reference caption when strip CMS is on, and the
						// destination-profile caption when it is off; when it is unreadable, the
						// use-reference caption is used.
						if (characterizationData!=null && characterizationData.size()>0)
						{
							int start = 2;
							if (isInlineStrip(tempstripFileSpecGUI))
							{
								start = 1;
								sVerify = new String[start+characterizationData.size()];
								try
								{
									if(((Boolean) iOptionsModel.getOption("VerificationStripCMSGUI")).booleanValue())
										sVerify[0] = iUseValuesFromReference;
									else
										sVerify[0] = iUseDestinationProfile;
								}
								catch(Exception exc)
								{
									sVerify[0] = iUseValuesFromReference;
								}
								vVerify = new Vector<String>(start+characterizationData.size());
								vVerify.addElement(new String("reference"));
							}
							else
							{
								start = 2;
								sVerify = new String[start+characterizationData.size()];
								sVerify[0] = iGiveValuesInVerifier;
								try
								{
									if(((Boolean) iOptionsModel.getOption("VerificationStripCMSGUI")).booleanValue())
										sVerify[1] = iUseValuesFromReference;
									else
										sVerify[1] = iUseDestinationProfile;
								}
								catch(Exception exc)
								{
									sVerify[1] = iUseValuesFromReference;
								}
								vVerify = new Vector<String>(start+characterizationData.size());
								vVerify.addElement(new String("none"));
								vVerify.addElement(new String("reference"));
							}
							// skip 1 since the zero strip should not be a part in the list
							for (int i=1; i<characterizationData.size(); i++)
							{
								// Data entry 0 is skipped, so data entry i fills caption slot
								// start+i-1. With start 2 and entries [x, a.it8, b.it8], the
								// captions go to slots 2 and 3. Each caption is the file name
								// without folder and ".it8"; the stored value is the full path.
								String vString = (String) characterizationData.elementAt(i);
								
								if (vString.length()>0)
								{
									// only .it8 name shall be shown
									int a = vString.lastIndexOf("/");
									if (a<0) a = 0;
									else a++;
									int b = vString.lastIndexOf(".it8");
									if (b<0) b = vString.length();
									String name = vString.substring(a,b);
									
									sVerify[start+i-1] = name;
									vVerify.addElement(vString);
								}
							}
						}
					}
					// found becomes true whenever this block finishes without an exception, even
					// without a proxy or data. In that case the lists from the previous call are
					// kept.
					found = true;
				}
				catch(Exception exc) {}
			}

			// Used for every other strip, or when the characterization query threw. Strips that
			// isInlineStrip, isSolidColorStrip or isEquinoxColorStrip accept get only "reference";
			// the rest get "none" plus "reference".
			if(!found)
			{
				if (isInlineStrip(tempstripFileSpecGUI) || isSolidColorStrip(tempstripFileSpecGUI) || isEquinoxColorStrip(tempstripFileSpecGUI))
				{
					sVerify = new String[1];
					try
					{
						if(((Boolean) iOptionsModel.getOption("VerificationStripCMSGUI")).booleanValue())
							sVerify[0] = iUseValuesFromReference;
						else
							sVerify[0] = iUseDestinationProfile;
					}
					catch(Exception exc)
					{
						sVerify[0] = iUseValuesFromReference;
					}
					vVerify = new Vector<String>(1);
					vVerify.addElement(new String("reference"));
				}
				else
				{
					sVerify = new String[2];
					sVerify[0] = iGiveValuesInVerifier;
					try
					{
						if(((Boolean) iOptionsModel.getOption("VerificationStripCMSGUI")).booleanValue())
							sVerify[1] = iUseValuesFromReference;
						else
							sVerify[1] = iUseDestinationProfile;
					}
					catch(Exception exc)
					{
						sVerify[1] = iUseValuesFromReference;
					}
					vVerify = new Vector<String>(2);
					vVerify.addElement(new String("none"));
					vVerify.addElement(new String("reference"));
				}
			}
						
			
			// A missing preset option counts as custom.
			if(iOptionsModel.getOption("VerificationPresetGUI") == null)
				iPresetName = "custom";
			else
				iPresetName = iOptionsModel.getOption("VerificationPresetGUI").toString();
			
			// Custom defines no reference, so the flag is hidden and the selection comes from the
			// option below.
			if(iPresetName.toLowerCase().equals("custom"))
			{
				iFlagReference.setVisible(false);
			}
			else
			{
				try 
				{
					// Raised so that any option change made while the preset reference is applied
					// does not make resetPreset switch to Custom. Each exit below lowers it again,
					// including the catch.
					iChangingPresetCounter++;
					tempReference = iCMSProxy.GetVerificationPresetReference(iPresetName);
					// An empty preset reference leaves the choice open. The current option is kept
					// if it is in the list, otherwise index 1 is used, or 0 for a one-entry list,
					// and the flag stays hidden.
					if(tempReference.equals(""))
					{
						// when reference is empty fill up the combo box
						try
						{
							tempReference = (String) iOptionsModel.getOption("VerifyReferenceGUI");
						}
						catch(Exception exc) {}
						int selectedIndex = vVerify.indexOf(tempReference);
						if (selectedIndex<0)
							selectedIndex = 1;
						if (vVerify.size()<2)
							selectedIndex = 0;
						iCB_reference.SetChoices(vVerify, sVerify, selectedIndex);
						iCB_reference.update();
						iChangingPresetCounter--;

						iFlagReference.setVisible(false);
						return;
					}
					
					if(tempReference.toLowerCase().equals("automatic"))
						tempReference = "reference"; // 'automatic' takes the reference values from the strip

					found = false;
					int i;
					// The preset reference is matched case-insensitively as a substring of the
					// stored values. The loop increment runs once more after a hit, so --i gives
					// the matching index. With values ["none", "reference", "/p/a.it8"] and
					// reference "a.it8", the loop stops with i = 3 and startItem = 2.
					for (i=0; i<vVerify.size() && !found; i++) // now the real data
					{
						if(vVerify.elementAt(i).toString().toLowerCase().contains(tempReference.toLowerCase()))
						{
							found = true;
							tempReference = vVerify.elementAt(i).toString();
						}
					}
					// With no match, the code falls through to the option-based selection and the
					// flag keeps its state.
					if(!found)
					{
						iChangingPresetCounter--;
					}
					else
					{
						startItem = --i;
						if (vVerify.size()<2)
							startItem = 0;

						iCB_reference.SetChoices(vVerify, sVerify, startItem);
						iCB_reference.update();
						iChangingPresetCounter--;
						iFlagReference.setVisible(true);
						return;
					}
					
				} 
				catch (Exception e) { iChangingPresetCounter--; }
				
			}
			// If the preset gave nothing usable, the VerifyReferenceGUI value is used. When that
			// value is not in the list, index 1 is chosen ("reference" in the two-entry list), or
			// index 0 when only one entry exists.
			if(tempReference.equals("") || (vVerify.indexOf(tempReference) < 0))
			{
				try
				{
					tempReference = (String) iOptionsModel.getOption("VerifyReferenceGUI");
				}
				catch(Exception exc) {}
			}

			startItem = vVerify.indexOf(tempReference);
			if (startItem<0)
				startItem = 1;
			if (vVerify.size()<2)
				startItem = 0;

			iCB_reference.SetChoices(vVerify, sVerify, startItem);
			iCB_reference.update();
		}
	
		
	}
	
	
	// when a value that the active preset defines is changed by hand, fall back to the Custom preset
	private void resetPreset(String type)
	{
		// Acts only for changes made outside preset application. For a non-Custom preset, the
		// change stays under the preset when the preset leaves that setting undefined: difference
		// function 0, empty check strip, apply-CMS -1, or empty reference. Otherwise, and always
		// under Custom, the preset option is set to Custom. A preset with difference function 3
		// whose formula the user changes becomes Custom.
		if(iChangingPresetCounter == 0)
		{
			boolean reset = true;
			if(!iPresetName.toLowerCase().equals("custom"))
			{
				BG_TUInt32 differenceFunction = null;
				Integer checkCMS = -1;
				String checkStrip = "";
				String tempReference2 = "";
				try
				{
					differenceFunction = iCMSProxy.GetVerificationPresetDifferenceFunction(iPresetName);
					checkStrip = iCMSProxy.GetVerificationPresetCheckStrip(iPresetName);
					checkCMS = iCMSProxy.GetVerificationPresetApplyCMS(iPresetName);
					tempReference2 = iCMSProxy.GetVerificationPresetReference(iPresetName);
				}
				catch (Exception exc) {}
				if(type.equals("deltaE"))
				{
					if(differenceFunction.intValue() == 0)
						reset = false;
				}
				else if(type.equals("strip"))
				{
					if(checkStrip.equals(""))
						reset = false;
				}
				else if(type.equals("cms"))
				{
					if(checkCMS.intValue() == -1)
						reset = false;
				}
				else if(type.equals("reference"))
				{
					if(tempReference2.equals(""))
						reset = false;
				}
			}
			if(reset)
			{
				// reset to custom preset!
				iOptionsModel.setOption("VerificationPresetGUI", new String("Custom"));
				iCB_preset.update(); // also update the base preset box as it is now set back to Custom!
			}
		}
	}
	
	private void updatePreset()
	{
		// if current is custom, only hide the preset flags
		iChangingPresetCounter++;
		// The counter raised just above covers the whole method, so the option writes below do not
		// reset the preset through ModelListener; it is lowered at the end.
		if(iOptionsModel.getOption("VerificationPresetGUI") == null)
			iPresetName = "custom";
		else
			iPresetName = iOptionsModel.getOption("VerificationPresetGUI").toString();
		if(iPresetName.toLowerCase().equals("custom"))
		{
			iFlagStrip.setVisible(false);
			iFlagApplyCMS.setVisible(false);
			iFlagReference.setVisible(false);
			iFlagDEFormula.setVisible(false);
			iFlagTolerances.setVisible(false);
		}
		else
		{
			// Okay, so let's preset the current values
			BG_TUInt32 differenceFunction = null;
			Integer checkCMS = -1;
			// These starting values stand for "undefined" if the queries fail: a null difference
			// function and a CMS value of -1. The check-strip default is the first type name, so a
			// failed lookup still applies that type.
			String checkStrip = "EskoStrip";
			try
			{
				differenceFunction = iCMSProxy.GetVerificationPresetDifferenceFunction(iPresetName);
				checkStrip = iCMSProxy.GetVerificationPresetCheckStrip(iPresetName);
				checkCMS = iCMSProxy.GetVerificationPresetApplyCMS(iPresetName);
			}
			catch (Exception exc) { exc.printStackTrace();}
			// Each field the preset defines forces its option and shows its flag; undefined fields
			// keep the user's value and hide the flag.
			if(differenceFunction != null && differenceFunction.intValue() > 0) // if 0, preset contains no value and so, leave user's value
			{
				// you are in Adaptive mode, so force some of the controls
				iOptionsModel.setOption("VerificationdEFormulaGUI", differenceFunction.intValue());
				iCB_deltaEFormula.update();
				iFlagDEFormula.setVisible(true);
			}
			else
			{
				iFlagDEFormula.setVisible(false);
			}
					
			// An apply-CMS value of 1 turns strip CMS on; any other value from 0 upward turns it
			// off.
			if(checkCMS.intValue() > -1) // if -1, preset contains no value and so, leave user's value
			{
				// you are in Adaptive mode, so force some of the controls
				iOptionsModel.setOption("VerificationStripCMSGUI", checkCMS.intValue() == 1);
				iChB_cms.update();
				iFlagApplyCMS.setVisible(true);
			}
			else
			{
				iFlagApplyCMS.setVisible(false);
			}
		
			if(!checkStrip.equals(""))
			{
				// If the preset's strip type is not in the filtered list, the full type list is
				// restored so it can be selected; an unknown type falls back to index 0. The
				// layout list is then narrowed to layouts that have a strip of that type.
				int startItem = vType.indexOf(checkStrip);
				if (startItem<0)
				{
					// refill the list
					sType = new String[iNbrTypes]; 
					vType = new Vector<String>(iNbrTypes);
					for (int i=0; i<iNbrTypes; i++)
					{
						sType[i] = types.elementAt(i).toString();
						vType.addElement(new String(types.elementAt(i).toString()));
					}
					startItem = vType.indexOf(checkStrip);
					if (startItem<0)
						startItem = 0;
				}

				iCB_strip.SetChoices(vType, sType, startItem);
				iCB_strip.update();

				setListOfLayoutsBasedOnType(checkStrip);
				iFlagStrip.setVisible(true);
			}	
			else
			{
				iFlagStrip.setVisible(false);
			}
			
			// The reference list depends on the strip and CMS values just forced, so it is rebuilt
			// after them. A non-Custom preset always shows the tolerance flag and switches Verify
			// on.
			updateVerifyReference();
			iFlagTolerances.setVisible(true);
			
			// after all this set the verify option really to ON value
			iOptionsModel.setOption("Verify", true);
			iChB_verify.update();

		}
		iChangingPresetCounter--;

	}

	
	/** 
	 * This method updates the panel with the latest, relevant information from
	 * the various models.
	 */
	public void update() 
	{
		// The session must be current before updateStrips, which returns early without one.
		updateEFIProxy();
		updateStrips(); // must be done before updating the reference, which depends on the updated vStrips (can change when UseCMS changes)
		
		// aligning the Verify reference with the current selected strip, which can be another one then in previous state of the panel
		updateVerifyReference();

		// The controls re-read their options before updatePreset, which may overwrite some options
		// and refresh the affected controls again.
		iChB_strip.update();
		iCB_strip.update();
		iCB_preset.update();
		iChB_cms.update();
		iChB_verify.update();
		iCB_reference.update();
		iCB_deltaEFormula.update();
		iCB_report.update();
		iPanel_tolerance.update();
		
		updatePreset(); // based on the preset settings, there can be changes to the subsequent controls automatically!
				
		// setStrip uses the layout and type the preset may have chosen, and the convert methods
		// then publish the resulting values. setOptionsEnabled runs last because it can still
		// force options on or off.
		setStrip();
		convertVerificationOptions();
		convertVerificationCMSOptions();
		convertVerifyReferenceOption();
		setOptionsEnabled();
        iParameterManager.update();
	}
	
	/** 
	 * This method set the combo boxes enabled or disabled depending on the
	 * checkbox states.
	 */
	public void setOptionsEnabled()
	{
		getUseVerification();

		// the workflow must be a valid EFI workflow (or still contain templates)
		boolean fgWorkflowpresent = false;
		// A workflow counts as usable only with a session and either a name containing templates,
		// accepted without asking the proxy, or a workflow ID of at least 1 with type 0. Any proxy
		// failure counts as unusable.
		if (iEFIProxy==null)
		 fgWorkflowpresent = false;
		else
		{
			String workflow = (iOptionsModel.getOption("Conf").toString());
			if(SmartName.ContainsTemplates(workflow))
				fgWorkflowpresent = true;
			else
			{
				try
				{
					if ((iEFIProxy.getXFWorkflowID(iEFIProxyHost,workflow).intValue() < 1)) // check if the workflowID is valid
					{
						fgWorkflowpresent = false;
					}
					else if (iEFIProxy.getXFWorkflowType(iEFIProxyHost,workflow).intValue() != 0)  // conf exists but is not EFI workflow type
					{
						fgWorkflowpresent = false;
					}
					else
						fgWorkflowpresent = true;
				}
				catch (Exception e) { fgWorkflowpresent = false; }
			}
		}
		
		// Checking if a proofer device is configured for the selected proof device
		boolean fgProofWorkflowpresent = true;
		// Starts true, so a failed config lookup counts as a configured proofer device; only the
		// value "None" for this device's ProoferDevice clears it.
		try
		{
			String devname = iOptionsModel.getProofDeviceName();

			String driver = (String) Finder.getConfigServer().Get("Devices/Instances/" + devname + "/ProoferDevice");	
			
			if (driver.equals("None"))
				fgProofWorkflowpresent = false;			
		}
		catch (Exception e) {}

		
		// Verification rows are usable only with a usable workflow and no proofer device.
		// Otherwise the else branch switches the strip, strip CMS and Verify options off and
		// disables every row.
		if(fgWorkflowpresent && !fgProofWorkflowpresent) 
		{
			boolean fgCMS = true;

			try
			{ fgCMS = ((Boolean) iOptionsModel.getOption("UseCMS")).booleanValue(); }
			catch (Exception exc) {}
			
			// if the CMS is off we do not show the options
			if (!fgCMS)
			{
				// With CMS off, strip CMS and Verify are forced off before the rest is evaluated.
				iOptionsModel.setOption("VerificationStripCMSGUI", false);
				iChB_cms.update();
				iOptionsModel.setOption("Verify", false);
				iChB_verify.update();
			}
			
			boolean fgVerificationEnabled = false;
			boolean fgVerificationStrip = false;
			boolean fgVerificationLicense = false;
			boolean fgVerification = false;
			boolean fgVerifyForced = false;
			boolean fgVerificationInline = false;
			try
			{ fgVerificationEnabled = ((Boolean) iOptionsModel.getOption("VerificationGUI")).booleanValue(); }
			catch (Exception exc) {}
			
			// Any mode other than "NOPROOFSERVER" and "PROOFSERVER" counts as licensed; without a
			// licence Verify is forced off.
			if(fgVerificationEnabled)
			{
				// verification is only possible with a verification licence
				if(!iUseVerification.equals("NOPROOFSERVER") && !iUseVerification.equals("PROOFSERVER"))
				{
					fgVerificationLicense = true;
				}
				else
				{
					iOptionsModel.setOption("Verify", false);
					iChB_verify.update();
					fgVerificationLicense = false;
				}

				String option = (String) iOptionsModel.getOption("VerificationStripFileSpecGUI");
				// For ordinary strips the CMS row stays usable, and inline strips force Verify on
				// under a licence. Strips that isSolidColorStrip or isEquinoxColorStrip accept
				// force strip CMS on and, under a licence, Verify on, and leave the CMS row
				// disabled.
				if(!isSolidColorStrip(option) && !isEquinoxColorStrip(option))
				{
					fgVerificationStrip = true;
					if(fgVerificationLicense && isInlineStrip(option))
					{
						// inline strips are always verified
						iOptionsModel.setOption("Verify", true);
						iChB_verify.update();
						fgVerifyForced = true;
					}
				}
				else
				{
					// always CMS to be enabled !!!
					iOptionsModel.setOption("VerificationStripCMSGUI", true);
					iChB_cms.update();
					fgVerificationStrip = false;
					
					if(fgVerificationLicense)
					{
						iOptionsModel.setOption("Verify", true);
						iChB_verify.update();
						fgVerifyForced = true;
					}
				}
				
				if(isInlineStrip(option))
				{
					fgVerificationInline = true;
				}
				else
				{
					// the inline report only applies to inline strips
					iOptionsModel.setOption("VerificationReportGUI", 1);
					iCB_report.update();
				}
				
				// Verify is read back only after the forced writes above, so fgVerification
				// reflects them.
				if(fgVerificationLicense)
				{
					try
					{
						fgVerification = ((Boolean) iOptionsModel.getOption("Verify")).booleanValue();
					}
					catch(Exception exc) {}
				}
			}
			
			boolean remote = false; 
			try
			{ 
				remote = ((Boolean) iOptionsModel.getOption("PrepareRemoteProofing")).booleanValue(); 
			}
			catch (Exception exc) {}

			
			// In remote mode the add-strip, CMS and Verify rows are locked. The reference, formula
			// and tolerance rows need the strip, a licence, Verify and CMS, and the report row
			// needs only an inline strip. For example, licensed with strip and CMS on but Verify
			// off leaves reference, formula and tolerance disabled.
			iContainer_addStrip.setEnabled(!remote);
			iContainer_layout.setEnabled(fgVerificationEnabled);
			iContainer_preset.setEnabled(fgVerificationEnabled);
			iContainer_infoCustom.setEnabled(fgVerificationEnabled);
			iContainer_infoPreset.setEnabled(fgVerificationEnabled);
			iContainer_strip.setEnabled(fgVerificationEnabled);		
			iContainer_CMS.setEnabled(fgVerificationStrip && fgCMS && (!remote));
			iContainer_verify.setEnabled(fgVerificationEnabled && fgVerificationLicense && fgCMS && (!fgVerifyForced) && (!remote));
			iContainer_reference.setEnabled(fgVerificationEnabled && fgVerificationLicense && fgVerification && fgCMS);
			iContainer_dEFormula.setEnabled(fgVerificationEnabled && fgVerificationLicense && fgVerification && fgCMS);
			iContainer_report.setEnabled(fgVerificationInline);			
			iContainer_tolerance.setEnabled(fgVerificationEnabled && fgVerificationLicense && fgVerification && fgCMS);
		}
		else
		{
			// no usable workflow: switch the verification strip off and disable everything
			iOptionsModel.setOption("VerificationGUI", false);
			iChB_strip.update();
			iContainer_addStrip.setEnabled(false);
			iContainer_strip.setEnabled(false);
			iContainer_layout.setEnabled(false);
			iContainer_preset.setEnabled(false);
			iContainer_infoCustom.setEnabled(false);
			iContainer_infoPreset.setEnabled(false);
			iOptionsModel.setOption("VerificationStripCMSGUI", false);
			iChB_cms.update();
			iContainer_CMS.setEnabled(false);
			iOptionsModel.setOption("Verify", false);
			iChB_verify.update();
			iContainer_verify.setEnabled(false);
			iContainer_reference.setEnabled(false);
			iContainer_dEFormula.setEnabled(false);
			iContainer_report.setEnabled(false);
			iContainer_tolerance.setEnabled(false);
		}
	}

	/** 
	 * Ends the EFI connection and converts the verification options from the GUI.
	 */
	public void launch()
	{
		// The session is closed before converting, because the convert methods only read options
		// and vStrips. The proxy is left null, so a later update() reopens it when the mode
		// allows.
		if (iEFIProxy!=null)
		{
			try
			{
				iEFIProxy.XF_End(iEFIProxyHost);
			}
			catch (Exception exc) {}
			iEFIProxy = null;
		}
		convertVerifyReferenceOption();
		convertVerificationOptions();
		convertVerificationCMSOptions();
	}
	
	private boolean isEskoStrip(String path)
	{
		// Exact match against the built-in strips kept by the last updateStrips, that is, the
		// first iRealNbrStripsEsko entries of vStrips.
		if (iNbrStripsEsko==0)
			return false;
		for(int i=0; i<iRealNbrStripsEsko; i++)
			if(vStrips.elementAt(i).toString().equals(path))
				return true;
		return false;
	}
	
	private boolean isSolidColorStrip(String path)
	{
		// Case-sensitive substring test; the same holds for isEquinoxColorStrip below.
		if (path.indexOf("Solid")>-1)
			return true;
		return false;
	}
		
	private boolean isEquinoxColorStrip(String path)
	{
		if (path.indexOf("Equinox")>-1)
			return true;
		return false;
	}
	private boolean isXFStrip(String path)
	{
		// Looks only at proxy strips after the built-in block. An exact match counts unless its
		// path contains the marker isFograStrip looks for; an unmatched path gives false.
		for(int i=iRealNbrStripsEsko; i<vStrips.size(); i++)
		{
			String s = vStrips.elementAt(i).toString();
			if(s.equals(path))
			{
				if(s.indexOf("Fogra") == -1)
					return true;
				else
					return false;
			}
		}
		return false;
	} 
	private boolean isFograStrip(String path)
	{
		for(int i=iRealNbrStripsEsko; i<vStrips.size(); i++)
		{
			String s = vStrips.elementAt(i).toString();
			if(s.equals(path))
			{
				if(s.indexOf("Fogra") > -1)
					return true;
				else
					return false;
			}
		}
		return false;
	} 
	private boolean isFograStripVersion_22(String path)
	{
		if (isFograStrip(path))
		{
			// The version marker is accepted with a lower- or upper-case v, but only after
			// isFograStrip accepts the path.
			if (path.indexOf("v2.2")>-1 || path.indexOf("V2.2")>-1)
				return true;
		}
		return false;
	}
	private boolean isFograStripVersion_30(String path)
	{
		if (isFograStrip(path))
		{
			if (path.indexOf("v3.0")>-1 || path.indexOf("V3.0")>-1)
				return true;
		}
		return false;
	}
	private boolean isInlineStrip(String path)
	{
		// The first marker is matched case-insensitively, the second case-sensitively.
		if (path.toLowerCase().indexOf("epson")>-1 ||
				path.indexOf("Zx100")>-1)
			return true;
		return false;
	}	
	
	private boolean isRemoteProofInlineStrip(String path)
	{
		// Case-sensitive, so only the capitalised marker counts; checkStrip uses it to narrow the
		// list in remote mode.
		if (path.indexOf("Epson") > -1)
			return true;
		return false;
	}	

	/**
	 * This method takes the selected verification reference value and converts
	 * it into the VerifyReference options.
	 */
	public void convertVerifyReferenceOption()
	{
		try
		{
			// "none" and "reference", in any case, pass through with a null IT8 spec. Anything
			// else is taken as a file path and stored as "it8" with that path. A missing value
			// throws and lands in the catch, which stores "reference".
			String select = (String) iOptionsModel.getOption("VerifyReferenceGUI");
			if (select.compareToIgnoreCase("none")==0)
			{
				iOptionsModel.setOption("VerifyReference", new String("none"));
				iOptionsModel.setOption("VerifyReferenceIT8Spec", BG_TAnyNull.sInstance);
			}
			else if (select.compareToIgnoreCase("reference")==0)
			{
				iOptionsModel.setOption("VerifyReference", new String("reference"));
				iOptionsModel.setOption("VerifyReferenceIT8Spec", BG_TAnyNull.sInstance);
			}
			else
			{
				iOptionsModel.setOption("VerifyReference", new String("it8"));
				iOptionsModel.setOption("VerifyReferenceIT8Spec", select);
			}
		}
		catch (Exception exc)	// default to reference
		{
			iOptionsModel.setOption("VerifyReference", new String("reference"));
			iOptionsModel.setOption("VerifyReferenceIT8Spec", BG_TAnyNull.sInstance);
		}
	}
	
	public void convertVerificationCMSOptions()
	{
		try
		{
			// The Boolean GUI value becomes 1 or 0; a missing or non-Boolean value resets the GUI
			// option to false and stores 0.
			Object value = (Boolean) iOptionsModel.getOption("VerificationStripCMSGUI");
			if (((Boolean)value).booleanValue())
				iOptionsModel.setOption("VerificationStripCMS", 1);
			else
				iOptionsModel.setOption("VerificationStripCMS", 0);
		}
		catch (Exception exc) // default to no CMS
		{
			iOptionsModel.setOption("VerificationStripCMSGUI", false);
			iOptionsModel.setOption("VerificationStripCMS", 0);
		}
	}

	/**
	 * This method converts the Verifcation options from the GUI into a
	 * more usable format.
	 */
	public void convertVerificationOptions()
	{
		try
		{
			// is verification enabled
			boolean val = ((Boolean) iOptionsModel.getOption("VerificationGUI")).booleanValue();
			// isEskoStrip, isXFStrip and isFograStrip are tried in that order, each storing its
			// own type value. A path none of them accepts, such as one not in the current lists,
			// is stored with the same type as isXFStrip's case. A null path returns and leaves the
			// previous values in place.
			if (val) // if true, we take the strip name from the strip option
			{
				String path = (String) iOptionsModel.getOption("VerificationStripFileSpecGUI");
				if (path==null)
					return;
				if (isEskoStrip(path))
				{
					iOptionsModel.setOption("VerificationStripType", new String("esko"));
					iOptionsModel.setOption("VerificationStripFileSpec", path);
				}
				else if (isXFStrip(path))
				{
					iOptionsModel.setOption("VerificationStripType", new String("XF"));
					iOptionsModel.setOption("VerificationStripFileSpec", path);
				}
				else if (isFograStrip(path))
				{
					iOptionsModel.setOption("VerificationStripType", new String("Fogra"));
					iOptionsModel.setOption("VerificationStripFileSpec", path);
				}
				else
				{
					iOptionsModel.setOption("VerificationStripType", new String("XF"));
					iOptionsModel.setOption("VerificationStripFileSpec", path);
					
				}
			}
			else // otherwise there is no strip
			{
				iOptionsModel.setOption("VerificationStripType", new String("no"));
				iOptionsModel.setOption("VerificationStripFileSpec", BG_TAnyNull.sInstance);
				
			}
			return;
		}
		catch (Exception exc) {}
		// Reached only after an exception, such as a missing or non-Boolean VerificationGUI: the
		// strip is switched off.
		iOptionsModel.setOption("VerificationGUI", false);

		iOptionsModel.setOption("VerificationStripType", new String("no"));
		iOptionsModel.setOption("VerificationStripFileSpec", BG_TAnyNull.sInstance);
	}
	
	// this class listens for remote proof changes
	public class RemoteProofPropertyChangeListener implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			// Turning remote proofing on forces strip, strip CMS and Verify on, while turning it
			// off changes no option. Both then run a full update, which also refilters the strips
			// for the remote marker. ModelListener sees the same property and rebuilds the preset
			// list; the order of the two depends on the model.
			if((iOptionsModel.getOption("PrepareRemoteProofing")) != null)
			{
				boolean remote = false;
				try
				{
					remote = ((Boolean) iOptionsModel.getOption("PrepareRemoteProofing")).booleanValue();
				}
				catch (Exception exc) { }
				
				if(remote)
				{
					iOptionsModel.setOption("VerificationGUI", true);
					iOptionsModel.setOption("VerificationStripCMSGUI", true);
					iOptionsModel.setOption("Verify", true);
				}
				update();
			}
		}
	}
	
	class ToleranceButtonListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Prepares the shared tolerance panel, refreshes it from the model and shows it; the
			// same panel object is used on every click.
			iPanel_tolerance.startUsingPanel();
			iPanel_tolerance.update();
			iPanel_tolerance.setVisible(true);
		}
		
	}
	
	// this class listens for option changes in the model
	public class ModelListener implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			// Dispatches on the property name. One catch covers all branches, so an exception ends
			// the current branch and is only printed.
			String property = evt.getPropertyName();
			try
			{
				if (property.equals("Conf"))
				{
					// A workflow change runs the full refresh, then rebuilds the rows.
					update();
					buildpanel();
				}
				else if (property.equals("UseCMS") || 
						property.equals("UseColorStrategy") || 
						property.equals("UseColorStrategyForProofer"))
				{
					// Colour settings change which strips checkStrip keeps, so strips, references
					// and enabling are rebuilt. A session is opened first only when none exists.
					if (iEFIProxy==null)
						updateEFIProxy();
					updateStrips();
					updateVerifyReference(); // also based on the UseCMS changes, the reference can change so update that also !!
					setOptionsEnabled();
					buildpanel();
				}
				else if (property.equals("PrepareRemoteProofing"))
				{
					createPresetComboBoxContent(); // recreate the preset list for the new remote proofing state
					// Index 0 is Custom unless a server preset with that name sits elsewhere in
					// the list.
					iCB_preset.SetChoices(vPreset, sPreset, 0);
					iCB_preset.update();
				}
				else if (property.equals("VerificationGUI"))
				{
					if (iEFIProxy==null)
						updateEFIProxy();
					setOptionsEnabled();
				}
				else if (property.equals("VerificationStripFileSpecGUI"))
				{
					if (iEFIProxy==null)
						updateEFIProxy();
					updateVerifyReference(); // in a lot of cases the different references should turn up !!!!				
					setOptionsEnabled();
				}
				else if (property.equals("VerificationStripCMSGUI"))
				{
					// A manual strip-CMS change may reset the preset, and the reference captions
					// depend on it, so the list is rebuilt.
					resetPreset("cms");
					if (iEFIProxy==null)
						updateEFIProxy();
					updateVerifyReference(); // in a lot of cases the different references should turn up !!!!		
					buildpanel();
				}
				else if (property.equals("Verify"))
				{
					if (iEFIProxy==null)
						updateEFIProxy();
					setOptionsEnabled();
				}
				else if (property.equals("VerificationStripLayoutGUI"))
				{
					setListOfTypes(); // also adapt the strips list based on the new layout (but make sure this call comes first !!!)
					// setStrip then picks a strip matching the new layout and the current type
					// option.
					setStrip();
					setOptionsEnabled();
				}
				else if (property.equals("VerificationStripTypeGUI"))
				{
					// A manual type change may reset the preset before the strip is chosen.
					resetPreset("strip");
					setStrip();
					setOptionsEnabled();
				}

				else if (property.equals("VerificationPresetGUI"))
				{
					// Applies the preset, then reruns the tail of update() without the proxy and
					// strip-list refresh.
					iCB_preset.update();
					updatePreset(); // based on preset settings, also update certain sub controls
					setStrip();
					convertVerificationOptions(); // keep up to date all options
					convertVerificationCMSOptions();
					convertVerifyReferenceOption();
					setOptionsEnabled();
					iParameterManager.update();
				}
				else if (property.equals("VerifyReferenceGUI"))
				{
					// Reference and formula changes only check whether the preset must fall back
					// to Custom; no list is rebuilt.
					resetPreset("reference");
				}
				else if (property.equals("VerificationdEFormulaGUI"))
				{
					resetPreset("deltaE");					
				}
			}
			catch (Exception exc) 
			{
				exc.printStackTrace();
			}	
		}
	}
}
