/*
 * Builds a Swing options page of four titled sub-panels (destination colorspace, RGB, spot colors,
 * CMYK and gray) whose combo boxes and checkbox are bound by option key to one shared
 * psin_toptionsmodel, then keeps those controls consistent with the model. Most combo boxes store
 * a BG_TUInt32 index 0..n-1 that picks a label from one of the static localized arrays; the
 * Pantone method box instead takes its values from the CMS server proxy. A ModelListener
 * registered in the constructor reacts to option changes by rebuilding dependent choices, labels,
 * hint text and enabled states, and some of these handlers write options back into the model.
 * update() refreshes everything from the model; when an RGBConversion option is still stored, it
 * first maps that older option set onto the current one and removes the older keys, while launch()
 * only removes them. Colorspace and keep-which choices are reported to the parent
 * PSIn_TOptionsPanel.
 */
package com.ralletor.bg.core.server.ui.psin;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

/**
 * @class PSIn_TCMSPanel2
 * <CODE>
 * Collects all PSIn CMS options.
 * <P>
 *   Containing options ----------------------------------------------------------------------------------------<BR>
 *     # 'int 	DestinationColorspace' - the type of destination colors-<BR>
 *     # 'String   DestinationProfile'    - the profile destination colors should obey from-<BR>
 *     # 'bool     UseOutputIntent'       - whether or not PDF output intent profiles should be used-<BR>
 *     # 'int 	SetDocumentProfile'    - when to set the document profile-<BR>
 * 	                                   to the destination profile-<BR>
 * 	                                 - "from PDF" only if (UseOutputIntent)-<BR>
 *     # 'int 	RGBMethod'             - the way RGB colors should be converted-<BR>
 *     # 'String 	RGBProfile'            - the name of the profile-<BR>
 *     # 'int 	RGBTag'                - the treatment of RGB objects with a profile-<BR>
 *     # 'int 	CMYKTag'               - the treatment of CMYK objects with a profile-<BR>
 *     # 'int 	GrayTag'               - the treatment of Grayscale objects with a profile-<BR>
 *     # 'vector  PantoneKeepList'       - color books that should not be converted-<BR>
 *     # 'int 	PantoneKeepWhich'      - what to do with all other color books-<BR>
 *     # 'String 	PantoneMethodName'     - the conversion process used to convert the inks-<BR>
 *     # 'vector DesignerKeepList'       - designer colors that should not be converted-<BR>
 *     # 'int 	DesignerKeepWhich'     - what to do with all other designer inks-<BR>
 * </P>
 * <P>
 * Target type : PSIn_TCMSPanel2-<BR>
 * </P>-<BR>
 * </CODE>
 *
 */

public class PSIn_TCMSPanel2 extends JPanel
{
	// Translation stuff
	static 	{Loc.addDatabase("psin");};
	/**
	 * Static, so the tab title can be read without building the panel; the text comes from the
	 * psin database that the static block above registers.
	 */
	public static String CaptionForTab() {
		return Loc.translate("psin.caption.CMS");
	}

	/**
	 * Shared option store: every bound control reads and writes its option through this model,
	 * keyed by the option name string it was given at construction.
	 */
	private psin_toptionsmodel iModel;
	private PSIn_TOptionsPanel iParent;
	/**
	 * Holds 1 when the model's input file type is 0 or 5 and 2 otherwise, as set by getInputType;
	 * type 2 hides the output intent checkbox and limits the document profile choices to the
	 * two-entry set.
	 */
	private int iType;

	private JLabel iL_DestinationColorspace;
	private JLabel iL_DestinationProfile;
	private JLabel iL_SetDocumentProfile;
	private JLabel iL_DestinationProfileIcon;
	private JTextArea iL_DestinationProfileHint;
	private TGC_TComboBox       iCoB_DestinationColorspace;
	/**
	 * Supplies, through getProfiles, the profile list that updateRGBProfileList hands on to the
	 * RGB profile combo box.
	 */
	private PSIn_TProfileComboBox iCoB_DestinationProfile;
	private TGC_TComboBox       iCoB_SetDocumentProfile;
	private TGC_TCheckBox		iChB_UseOutputIntent;

	private JLabel                 iL_RGBMethod;
	private JLabel                 iL_RGBProfile;
	private JLabel                 iL_RGBTag;
	private TGC_TComboBox          iCoB_RGBMethod;
	/**
	 * Its list depends on RGB method, destination colorspace and the destination profiles;
	 * ResetDestinationProfile also uses its getDestinationProfile lookup.
	 */
	private PSIn_TRGBProfileComboBox    iCoB_RGBProfile;
	private TGC_TComboBox          iCoB_RGBTag;

	private JLabel                 iL_PantoneKeepWhich;
	private JLabel                 iL_DesignerKeepWhich;
	private TGC_TComboBox          iCoB_PantoneKeepWhich;
	/**
	 * Has no label of its own; it sits in the row below the Pantone keep-which box and is kept
	 * disabled while Pantone keep-which is 2 or missing.
	 */
	private TGC_TComboBox		   iCoB_PantoneMethod;
	private TGC_TComboBox          iCoB_DesignerKeepWhich;
	/**
	 * Never hidden; only its enabled state changes, through updateWarning and updateForceFlatten.
	 */
	private JLabel iL_warning;

	private JLabel				  iL_objectsWithProfileTag;
	private JLabel                 iL_CMYKTag;
	private JLabel                 iL_GrayTag;
	private TGC_TComboBox          iCoB_CMYKTag;
	private TGC_TComboBox          iCoB_GrayTag;

	

	/**
	 * These labels are translated once, during class initialization, after the static block above
	 * has registered the psin database. Static initializers run in textual order, so that block
	 * must stay above them. The BG_TUInt32 value a combo box stores is the index into its array,
	 * so reordering entries would change which label a stored value shows.
	 */
	private static final String[] DESTINATION_COLOR_SPACE = {
		Loc.translate("psin.CMS.ColorSpace.CMYK"),
		Loc.translate("psin.CMS.ColorSpace.Gray")};

	// Document profile choices, depending on the use of the output intent
	private static final String[][] DOCUMENT_PROFILE = {
		// If doesn't use output intent
		{
			Loc.translate("psin.CMS.DestinationProfile.Never"),
			Loc.translate("psin.CMS.DestinationProfile.Always")},
			// If uses output intent
			{
				Loc.translate("psin.CMS.DestinationProfile.Never"),
				Loc.translate("psin.CMS.DestinationProfile.Always"),
				Loc.translate("psin.CMS.DestinationProfile.FromPDF")
		}
	};
	private static final String[] RGB_CONVERT_METHOD = {
		Loc.translate("psin.CMS.Convert.DestProfile"),
		Loc.translate("psin.CMS.Convert.LinkProfile")};
	private static final String[] RGB_PROFILE_TAGS = {
		Loc.translate("psin.CMS.ObjectsWithRGBProfileTags.Ignore"),
		Loc.translate("psin.CMS.ObjectsWithRGBProfileTags.Convert")};

	/**
	 * Index 2 (keep all) is handled specially: it disables the Pantone method box, and
	 * saveSpotColors stores it as PantoneKeepWhich 0.
	 */
	private static final String[] PANTONE_KEEP_INKS = {
		Loc.translate("psin.CMS.PantoneInks.ConvertAll"),
		Loc.translate("psin.CMS.PantoneInks.KeepList"),
		Loc.translate("psin.CMS.PantoneInks.KeepAll")};
	private static final String[] DESIGNER_KEEP_INKS = {
		Loc.translate("psin.CMS.DesignerInks.ConvertAll"),
		Loc.translate("psin.CMS.DesignerInks.KeepList"),
		Loc.translate("psin.CMS.DesignerInks.KeepAll")};

	private static final String[] CMYK_PROFILE_TAGS = {
		Loc.translate("psin.CMS.CMYK.Ignore"),
		Loc.translate("psin.CMS.CMYK.Convert")};

	private static final String[] GRAYSCALE_PROFILE_TAGS = {
		Loc.translate("psin.CMS.Gray.Ignore"),
		Loc.translate("psin.CMS.Gray.Convert")};


	/**
	 * Resolved once when the class loads and shared by every instance; createSpotColorsPanel is
	 * its only user.
	 */
	private static CMS_TProxy iCMSProxy = Finder.getCMSServer();



	/**
	 *  Constructor
	 */
	public PSIn_TCMSPanel2(TGF_TAbstractOptionsModel model, PSIn_TOptionsPanel ip)
	{
		// The cast below throws ClassCastException for any model that is not a psin_toptionsmodel.
		super(new BorderLayout(5,5));
		// Save a reference to the model
		iModel = (psin_toptionsmodel) model;
		// Tracks option changes in the model
		iModel.addPropertyChangeListener(new ModelListener());
		// iType must be set before initialize runs; updateOutputIntent and
		// updateSetDocumentProfile recompute it on each call.
		getInputType();
		iParent = ip;

		// Layout the GUI
		initialize();
	}



	/**
	 * Layout the GUI
	 */
	private void initialize()
	{
		// Replaces the BorderLayout that the constructor passed to super with a 2x2 grid of
		// sub-panels plus a filler row.
		this.setLayout(new GridBagLayout());
		int row = 0;

		//upperLeft
		JPanel p = createColorSpacePanel();
		// Equal weights of 0.5 split spare width evenly between the two columns.
		GridBagConstraints c = new GridBagConstraints();
		c.insets  = new Insets(8,2,0,1);
		c.gridx = 0;
		c.gridy = row;
		c.weightx =0.5;
		c.weighty =0.5;
		c.fill  = GridBagConstraints.BOTH;

		this.add(p,c);


		//upperRight
		p = createRGBPanel();
		c = new GridBagConstraints();
		c.insets = new Insets(8,1,0,4);
		c.gridx = 1;
		c.gridy = row;
		c.weightx =0.5;
		c.weighty =0.5;
		c.fill  = GridBagConstraints.BOTH;

		this.add(p,c);

		row ++;


		//LowerLeft
		p = createSpotColorsPanel();
		c = new GridBagConstraints();
		c.insets = new Insets(8,2,4,1);
		c.gridx = 0;
		c.gridy = row;
		c.weightx =0.5;
		c.weighty =0.5;
		c.fill  = GridBagConstraints.BOTH;

		this.add(p,c);

		//LowerRight
		p = createCMYKGrayPanel();
		c = new GridBagConstraints();
		c.insets = new Insets(8,1,4,4);
		c.gridx = 1;
		c.gridy = row;
		c.weightx =0.5;
		c.weighty =0.5;
		c.fill  = GridBagConstraints.BOTH;

		this.add(p,c);

		row ++;

		// The empty panel in row 2 has weighty 1, while rows 0 and 1 each have 0.5. Of any extra
		// height, each sub-panel row gets a quarter and this filler gets half.
		JPanel pp = new JPanel();
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = row;
		c.weightx =0;
		c.weighty =1;
		c.fill  = GridBagConstraints.VERTICAL;

		this.add(pp, c);
	}

	/**
	 * Uses three columns: labels span columns 0-1 and controls sit in column 2, which lets the
	 * icon row put the icon in column 0 and the hint in columns 1-2.
	 */
	protected JPanel createColorSpacePanel()  {
		JPanel p = new JPanel();
		p.setBorder(new TitledBorder(Loc.translate("psin.CMS.DestinationColorSpace")));
		p.setLayout(new GridBagLayout());
		int row = 0;

		iL_DestinationColorspace = new JLabel();
		iL_DestinationColorspace.setText(Loc.translate("psin.CMS.ColorSpace") );
		GridBagConstraints c = new GridBagConstraints();
		c.insets  = new Insets(0,4,3,4);
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.WEST;
		//add the label to the panel
		p.add(iL_DestinationColorspace,c);



		// Values are BG_TUInt32 0 and 1, each paired with the label at the same index of
		// DESTINATION_COLOR_SPACE.
		Vector destinationColorSpaceValues = new Vector();
		for(int i=0; i<DESTINATION_COLOR_SPACE.length; i++) {
			destinationColorSpaceValues.addElement(new BG_TUInt32(i));
		}
		iCoB_DestinationColorspace = new TGC_TComboBox(iModel, "DestinationColorspace", destinationColorSpaceValues, DESTINATION_COLOR_SPACE);
		c = new GridBagConstraints();
		c.insets  = new Insets(0,4,3,4);
		c.gridx = 2;
		c.gridy = row;
		c.weightx=1;
		c.fill  = GridBagConstraints.HORIZONTAL;
		p.add (iCoB_DestinationColorspace,c);

		row ++;

		iL_DestinationProfile = new JLabel();
		iL_DestinationProfile.setText(Loc.translate("psin.CMS.DestinationProfile"));
		c = new GridBagConstraints();
		c.insets  = new Insets(3,4,3,4);
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.WEST;
		//add the label to the panel
		p.add(iL_DestinationProfile,c);


		// Fills its own profile list; its colorspace is set later by
		// updateDestinationColorspaceList.
		iCoB_DestinationProfile = new PSIn_TProfileComboBox(iModel, "DestinationProfile");
		c = new GridBagConstraints();
		c.insets  = new Insets(3,4,3,4);
		c.gridx = 2;
		c.gridy = row;
		c.weightx=1;
		c.fill  = GridBagConstraints.HORIZONTAL;
		p.add (iCoB_DestinationProfile,c);


		row ++;

		// separator line
		JSeparator js = new JSeparator();

		c = new GridBagConstraints();
		c.insets = new Insets(2,4,2,4);
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.HORIZONTAL;

		// Add the separator
		p.add(js,c);

		row ++;


		// Bound to UseOutputIntent; the model listener handles a change of that option by
		// rebuilding the document profile choices and the hint text.
		iChB_UseOutputIntent = new TGC_TCheckBox(
				iModel, Loc.translate("psin.CMS.usePDFOutputIntent"), "UseOutputIntent");
		// This says place the checkbox on the left positioned according to the length of its text
		c = new GridBagConstraints();
		c.insets = new Insets(1,2,1,4);
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.HORIZONTAL;

		// Add the checkbox
		p.add(iChB_UseOutputIntent,c);

		row ++;



		iL_SetDocumentProfile = new JLabel();
		iL_SetDocumentProfile.setText(Loc.translate("psin.CMS.SetDocumentProfile"));
		c = new GridBagConstraints();
		c.insets  = new Insets(3,4,3,4);
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.WEST;
		//add the label to the panel
		p.add(iL_SetDocumentProfile,c);


		// Starts with the two choices of DOCUMENT_PROFILE[0]; updateSetDocumentProfile swaps in
		// the three-choice set when the output intent applies.
		Vector setDocumentProfileValues = new Vector();
		for(int i=0; i<DOCUMENT_PROFILE[0].length; i++) {
			setDocumentProfileValues.addElement(new BG_TUInt32(i));
		}
		iCoB_SetDocumentProfile = new TGC_TComboBox(iModel, "SetDocumentProfile", setDocumentProfileValues, DOCUMENT_PROFILE[0]);
		c = new GridBagConstraints();
		c.insets  = new Insets(3,4,2,4);
		c.gridx = 2;
		c.gridy = row;
		c.weightx=1;
		c.fill  = GridBagConstraints.HORIZONTAL;
		p.add (iCoB_SetDocumentProfile,c);


		row ++;
		// icon pane

		iL_DestinationProfileIcon = new JLabel();
		iL_DestinationProfileIcon.setIcon(new BG_TImageIcon("get_info_small"));
		c = new GridBagConstraints();
		c.insets  = new Insets(2,12,2,4);
		c.gridx = 0;
		c.gridy = row;
		c.anchor   = GridBagConstraints.NORTHWEST;
		p.add(iL_DestinationProfileIcon,c);

		// hint on how the destination profile is used
		iL_DestinationProfileHint = new JTextArea();
		iL_DestinationProfileHint.setText(Loc.translate("psin.CMS.willBeUsed"));
		// A null background makes the text area take its parent's background, so it reads like a
		// label. The fixed 50x32 preferred size keeps changing hint texts from resizing the grid.
		iL_DestinationProfileHint.setBackground(null);
		iL_DestinationProfileHint.setPreferredSize(new Dimension(50,32));
		c = new GridBagConstraints();
		c.insets = new Insets(1,0,0,4);
		c.gridx = 1;
		c.gridy = row;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;

		p.add (iL_DestinationProfileHint,c);

		return p;
	}

	/**
	 * Two-column grid; the RGB tag label and its combo box each take a full row spanning both
	 * columns, and the combo box is indented by 12 pixels.
	 */
	protected JPanel createRGBPanel() {
		JPanel p = new JPanel();
		p.setBorder(new TitledBorder(Loc.translate("psin.CMS.RGB")));
		p.setLayout(new GridBagLayout());
		int row = 0;

		iL_RGBMethod = new JLabel();
		iL_RGBMethod.setText(Loc.translate("psin.CMS.Convert"));
		GridBagConstraints c = new GridBagConstraints();
		c.insets  = new Insets(0,4,3,4);
		c.gridx = 0;
		c.gridy = row;
		c.anchor   = GridBagConstraints.WEST;
		//add the label to the panel
		p.add(iL_RGBMethod,c);

		Vector rgbMethodValues = new Vector();
		for(int i=0; i<RGB_CONVERT_METHOD.length; i++) {
			rgbMethodValues.addElement(new BG_TUInt32(i));
		}
		iCoB_RGBMethod = new TGC_TComboBox(iModel, "RGBMethod", rgbMethodValues, RGB_CONVERT_METHOD);
		c = new GridBagConstraints();
		c.insets  = new Insets(0,4,3,4);
		c.gridx = 1;
		c.gridy = row;
		c.weightx=1;
		c.fill  = GridBagConstraints.HORIZONTAL;
		p.add (iCoB_RGBMethod,c);


		row ++;

		iL_RGBProfile = new JLabel();
		iL_RGBProfile.setText(Loc.translate("psin.CMS.SourceProfile"));
		c = new GridBagConstraints();
		c.insets  = new Insets(3,4,3,4);
		c.gridx = 0;
		c.gridy = row;
		c.anchor   = GridBagConstraints.WEST;
		//add the label to the panel
		p.add(iL_RGBProfile,c);


		// The label above this box switches between source profile and link profile in
		// updateRGBProfileList, according to RGBMethod.
		iCoB_RGBProfile = new PSIn_TRGBProfileComboBox(iModel, "RGBProfile");
		c = new GridBagConstraints();
		c.insets  = new Insets(3,4,3,4);
		c.gridx = 1;
		c.gridy = row;
		c.weightx=1;
		c.fill  = GridBagConstraints.HORIZONTAL;
		p.add (iCoB_RGBProfile,c);


		row ++;

		iL_RGBTag = new JLabel();
		iL_RGBTag.setText(Loc.translate("psin.CMS.ObjectsWithRGBProfileTags"));
		c = new GridBagConstraints();
		c.insets  = new Insets(3,4,3,4);
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth = 2;
		c.anchor   = GridBagConstraints.WEST;
		//add the label to the panel
		p.add(iL_RGBTag,c);

		row ++;

		Vector rgbProfileTagValues = new Vector();
		for(int i=0; i<RGB_PROFILE_TAGS.length; i++) {
			rgbProfileTagValues.addElement(new BG_TUInt32(i));
		}
		iCoB_RGBTag = new TGC_TComboBox(iModel, "RGBTag", rgbProfileTagValues, RGB_PROFILE_TAGS);
		c = new GridBagConstraints();
		c.insets  = new Insets(3,12,3,4);
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth=2;
		c.weightx=1;
		c.fill  = GridBagConstraints.HORIZONTAL;
		p.add (iCoB_RGBTag,c);


		row ++;

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = row;
		c.weighty =1;
		c.fill  = GridBagConstraints.VERTICAL;

		return p;
	}

	/**
	 * Builds the Pantone and designer ink rows; the Pantone method choices are fetched from the
	 * CMS server each time this runs.
	 */
	protected JPanel createSpotColorsPanel()  {
		JPanel p = new JPanel();
		p.setBorder(new TitledBorder(Loc.translate("psin.CMS.SpotColors") ));
		p.setLayout(new GridBagLayout());
		int row = 0;

		iL_PantoneKeepWhich = new JLabel();
		iL_PantoneKeepWhich.setText(Loc.translate("psin.CMS.PantoneInks"));
		GridBagConstraints c = new GridBagConstraints();
		c.insets  = new Insets(0,4,3,4);
		c.gridx = 0;
		c.gridy = row;
		c.anchor   = GridBagConstraints.WEST;
		//add the label to the panel
		p.add(iL_PantoneKeepWhich,c);

		Vector pantoneKeepInkValues = new Vector();
		for(int i=0; i<PANTONE_KEEP_INKS.length; i++) {
			pantoneKeepInkValues.addElement(new BG_TUInt32(i));
		}
		// Bound to the GUI-only key PantoneKeepWhichGUI (0..2); saveSpotColors derives the stored
		// PantoneKeepWhich from it.
		iCoB_PantoneKeepWhich = new TGC_TComboBox(iModel, "PantoneKeepWhichGUI", pantoneKeepInkValues, PANTONE_KEEP_INKS);
		c = new GridBagConstraints();
		c.insets  = new Insets(0,4,3,4);
		c.gridx = 1;
		c.gridy = row;
		c.weightx=1;
		c.fill  = GridBagConstraints.HORIZONTAL;
		p.add (iCoB_PantoneKeepWhich,c);


		row ++;

		Vector iProcessValues = new Vector();    	                  // The list of values for the combobox
		Vector iColorBooks = new Vector();			  // displayed to the user

		// If a server call throws, the exception is ignored and the vectors keep their current
		// contents. A failure on the first call leaves both empty; a failure only on the second
		// leaves names filled and processes empty.
		try {
			iColorBooks = iCMSProxy.GetConvertionTableNames(new BG_TUInt32(4L), new String("pms1000c"));
			iProcessValues = iCMSProxy.GetConvertionTableProcesses(new BG_TUInt32(4L), new String("pms1000c"));
		}
		catch ( Exception e ){
		}
		// The empty string at index 0 is the value for the leading use-profile label; after it,
		// processes pair with server names by index. E.g. names [A,B] and processes [p,q] give
		// values ["",p,q] against labels [use-profile,A,B].
		iProcessValues.insertElementAt(new String(""), 0);

		//make a default method name string... then put that in front of the rest
		int size = iColorBooks.size();
		// One slot more than the number of server names, for the leading use-profile label; with
		// no names, the box offers only that label.
		String[] values = new String[1+size];
		values[0] = Loc.translate("psin.CMS.PantoneMethod.UseProfile");

		//copy the strings from the retrieved vector into the values array
		int i = 0;

		while (i < iColorBooks.size()) {
			values[i+1] = (String) iColorBooks.elementAt(i);
			i++;
		}

		iCoB_PantoneMethod = new TGC_TComboBox(iModel, "PantoneMethodName",
				iProcessValues, values);


		// register a listener that will disable this combo box
		// if the combobox showing the pantone options is set to keep all spot colors
		iCoB_PantoneMethod.addPropertyChangeListener("enabled", new OverrulePantoneMethodEnabledHandler());

		c = new GridBagConstraints();
		c.insets  = new Insets(3,4,3,4);
		c.gridx = 1;
		c.gridy = row;
		c.weightx=1;
		c.fill  = GridBagConstraints.HORIZONTAL;
		p.add (iCoB_PantoneMethod, c);



		row ++;

		iL_DesignerKeepWhich = new JLabel();
		iL_DesignerKeepWhich.setText(Loc.translate("psin.CMS.OtherInks") );
		c = new GridBagConstraints();
		c.insets  = new Insets(3,4,3,4);
		c.gridx = 0;
		c.gridy = row;
		c.anchor   = GridBagConstraints.WEST;
		//add the label to the panel
		p.add(iL_DesignerKeepWhich,c);


		Vector designerKeepInkValues = new Vector();
		for(int ii=0; ii<DESIGNER_KEEP_INKS.length; ii++) {
			designerKeepInkValues.addElement(new BG_TUInt32(ii));
		}
		// Like the Pantone box, this is bound to a GUI-only key, where 2 means keep all.
		iCoB_DesignerKeepWhich = new TGC_TComboBox(iModel, "DesignerKeepWhichGUI", designerKeepInkValues, DESIGNER_KEEP_INKS);
		c = new GridBagConstraints();
		c.insets  = new Insets(3,4,3,4);
		c.gridx = 1;
		c.gridy = row;
		c.weightx=1;
		c.fill  = GridBagConstraints.HORIZONTAL;
		p.add (iCoB_DesignerKeepWhich,c);

		// warning label
		row++;

		// Starts enabled; updateWarning leaves it enabled only when the destination colorspace is
		// 0 and either keep-which choice is 1.
		iL_warning = new JLabel();
		iL_warning.setText(Loc.translate("psin.CMS.generalWarning"));
		iL_warning.setIcon(new BG_TImageIcon("get_info_small"));
		c = new GridBagConstraints();
		c.insets  = new Insets(2,12,2,4);
		c.gridx = 0;
		c.gridy = row;
		c.gridwidth=2;
		c.fill = GridBagConstraints.HORIZONTAL;
		p.add (iL_warning, c);


		return p;
	}

	/**
	 * A heading row spans both columns; the CMYK and gray label/combo pairs below it are indented
	 * 12 pixels, and an empty panel with weighty 1 pushes them to the top.
	 */
	protected JPanel createCMYKGrayPanel() {
		JPanel p = new JPanel();
		p.setBorder(new TitledBorder(Loc.translate("psin.CMS.CMYKandGray")));
		p.setLayout(new GridBagLayout());
		int row = 0;

		// text object with profile tag
		iL_objectsWithProfileTag = new JLabel();
		iL_objectsWithProfileTag.setText(Loc.translate("psin.CMS.ObjectsWithProfileTag"));
		GridBagConstraints c = new GridBagConstraints();
		c.insets  = new Insets(0,4,3,4);

		// Rows and Columns start at zero
		c.gridx = 0;
		c.gridy = row;
		// Number of columns spanned
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		//add the label to the panel
		p.add(iL_objectsWithProfileTag,c);

		row ++;

		iL_CMYKTag = new JLabel();
		iL_CMYKTag.setText(Loc.translate("psin.CMS.CMYK"));

		c = new GridBagConstraints();
		c.insets = new Insets(3,12,3,4);

		c.gridx = 0;
		c.gridy = row;
		c.anchor   = GridBagConstraints.WEST;

		p.add(iL_CMYKTag, c);


		// Initial capacity 2 matches the two tag choices; values 0 and 1 map to the Ignore and
		// Convert labels.
		Vector CMYKValues = new Vector(2);
		for(int i=0; i<CMYK_PROFILE_TAGS.length; i++) {
			CMYKValues.addElement(new BG_TUInt32(i));
		}
		iCoB_CMYKTag = new TGC_TComboBox(iModel, "CMYKTag", CMYKValues, CMYK_PROFILE_TAGS);
		c = new GridBagConstraints();
		c.insets  = new Insets(3,4,3,4);
		c.gridx = 1;
		c.gridy = row;
		c.weightx=1;
		c.fill  = GridBagConstraints.HORIZONTAL;
		p.add (iCoB_CMYKTag,c);


		row ++;

		iL_GrayTag = new JLabel();
		iL_GrayTag.setText(Loc.translate("psin.CMS.Gray"));

		c = new GridBagConstraints();
		c.insets = new Insets(3,12,3,4);

		c.gridx = 0;
		c.gridy = row;
		c.anchor   = GridBagConstraints.WEST;

		p.add(iL_GrayTag, c);

		Vector grayValues = new Vector(2);
		for(int i=0; i<CMYK_PROFILE_TAGS.length; i++) {
			grayValues.addElement(new BG_TUInt32(i));
		}
		iCoB_GrayTag = new TGC_TComboBox(iModel, "GrayTag", grayValues, GRAYSCALE_PROFILE_TAGS);
		c = new GridBagConstraints();
		c.insets  = new Insets(3,4,3,4);
		c.gridx = 1;
		c.gridy = row;
		c.weightx=1;
		c.fill  = GridBagConstraints.HORIZONTAL;
		p.add (iCoB_GrayTag,c);


		row ++;

		//vertical filler
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = row;
		c.weighty =1;
		c.fill  = GridBagConstraints.VERTICAL;

		p.add(new JPanel(), c);

		return p;
	}



	/**
	 *  Tracks option changes in the model and updates the controls
	 */
	public class ModelListener implements PropertyChangeListener {    	

		/**
		 * Dispatches on the property name with independent if statements, so one name can run
		 * several blocks: RGBMethod runs both the first block and the RGB profile refresh further
		 * down. An exception from any handler is printed and swallowed, which also skips the
		 * remaining blocks for that event.
		 */
		public void propertyChange(PropertyChangeEvent event) {            
			String n = event.getPropertyName();

			try {
				if(n.equals("RGBMethod") || n.equals("DestinationProfile")) {
					updateControls();
					setOptionsEnabled();
				}

				if(n.equals("RGBProfile")) {
					ResetDestinationProfile();
				}

				if(n.equals("SetDocumentProfile")) {
					updateSetDocumentProfile();
					updateControls();
				}
				if(n.equals("DestinationColorspace")) {
					// Order matters here: the destination profile box is narrowed to the new
					// colorspace before updateRGBProfileList reads its profiles, and only then is
					// the parent told the colorspace.
					updateDestinationColorspaceList();
					updateSpotColorsMethod ();
					updateRGBMethod ();
					updateRGBProfileList();
					setColorspace ();
					setOptionsEnabled();
				}

				if(n.equals("RGBMethod")) {
					updateRGBProfileList();
				}
				if(n.equals("DesignerKeepWhichGUI")){
					// saveSpotColors runs first, so the stored keep-which values are derived
					// before the parent is told the new GUI value.
					saveSpotColors ();
					updateDesignerKeepWhichGUI ();
				}
				if(n.equals("PantoneKeepWhichGUI")) {
					saveSpotColors ();
					updatePantoneKeepWhichGUI ();

					// dis/enable the method combobox according to the current selection
					BG_TUInt32 pantoneKeepWhich = (BG_TUInt32) event.getNewValue();
					iCoB_PantoneMethod.setEnabled ((pantoneKeepWhich != null) && (pantoneKeepWhich.intValue() != 2));
				}
				if(n.equals("UseOutputIntent")) {
					updateSetDocumentProfile();
					updateControls();
				}
				// ColorConversion 0 disables the destination profile, document profile, Pantone
				// method and RGB controls as one group.
				if(n.equals("ColorConversion")) {
					setOptionsEnabledColorConversion();
				}
				if(n.equals("ForceFlatten")) {
					updateForceFlatten();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}  // public void propertyChange
	}


	/**
	 *  Removes the obsolete color conversion options if they are still present
	 */

	public void launch() {
		// RGBConversion is read only to test whether it is present. If it is missing, intValue on
		// null throws, the exception is caught and -1 remains, so removal runs only when a stored
		// value of 0 or more exists.
		int oldRGBConversion = -1;
		try {
			oldRGBConversion = ((BG_TUInt32) iModel.getOption("RGBConversion")).intValue();
		}
		catch(Exception e) {}

		if(oldRGBConversion >= 0) {
			removeOldOptions();
		}
	}
	/**
	 * Full refresh from the model, in which each stage reads options that an earlier stage may
	 * have written; any exception stops the remaining stages and is printed.
	 */
	public void update()
	{
		try {
			int oldRGBConversion = -1;
			try {
				oldRGBConversion = ((BG_TUInt32) iModel.getOption("RGBConversion")).intValue();
			}
			catch(Exception e) {}

			if(oldRGBConversion >= 0) {
				// Conversion must run before removal because it reads the older keys, such as
				// ConvertToGray and CMYKProcess, that removeOldOptions deletes.
				convertColorConversionsToColorMgtOptions();
				removeOldOptions();
			}
			//Update the fields from parameters obtained from the model
			iCoB_DestinationColorspace.update();
			// Applies the colorspace to the destination profile box before updateRGBProfileList
			// rebuilds the RGB list from that box's profiles.
			updateDestinationColorspaceList();

			updateOutputIntent();
			// The checkbox is refreshed only for type 1, where updateOutputIntent has just made it
			// visible.
			if(iType!=2) iChB_UseOutputIntent.update();
			updateSetDocumentProfile();
			updateSpotColors ();
			updateSpotColorsMethod ();
			updateRGBMethod ();
			updateRGBProfileList ();
			iCoB_RGBTag.update();
			iCoB_CMYKTag.update();
			iCoB_GrayTag.update();
			updateForceFlatten();
		}
		catch (Exception ex) {ex.printStackTrace();}
	}
	/**
	 * Recomputes iType first, so the checkbox's visibility follows the model's current input file
	 * type.
	 */
	private void updateOutputIntent()
	{
		getInputType();
		iChB_UseOutputIntent.setVisible(iType!=2);
		return;
	}
	/**
	 *  Enables the destination profile unless it follows from an RGB link profile
	 */
	private void setOptionsEnabled()
	{
		// If either option is missing or has another type, both fall back to 0, which leaves the
		// box enabled.
		int method, destinationColorspace;
		try {
			method= ((BG_TUInt32) (iModel.getOption("RGBMethod"))).intValue();
			destinationColorspace = ((BG_TUInt32) (iModel.getOption("DestinationColorspace"))).intValue();
		}
		catch(Exception e) {
			method= 0;
			destinationColorspace = 0;
		}
		// Disabled only for RGBMethod 1 with destination colorspace 0, the case in which
		// ResetDestinationProfile derives the destination profile from the RGB profile.
		if(method != 1 || destinationColorspace != 0) {
			iCoB_DestinationProfile.setEnabled(true);
		}
		else {
			iCoB_DestinationProfile.setEnabled(false);
		}

		return;
	}

	private void setOptionsEnabledColorConversion()
	{
		// A missing ColorConversion defaults to 1, which leaves every control here enabled; only 0
		// disables them. The tag boxes, keep-which boxes and destination colorspace box are not
		// touched.
		int colorConversion;
		try {
			colorConversion= ((BG_TUInt32) (iModel.getOption("ColorConversion"))).intValue();
		}
		catch(Exception e) {
			colorConversion= 1;
		}
		iL_DestinationProfile.setEnabled(colorConversion != 0);
		iL_SetDocumentProfile.setEnabled(colorConversion != 0);
		iL_DestinationProfileIcon.setEnabled(colorConversion != 0);
		iL_DestinationProfileHint.setEnabled(colorConversion != 0);
		iCoB_DestinationProfile.setEnabled(colorConversion != 0);
		iCoB_SetDocumentProfile.setEnabled(colorConversion != 0);
		iCoB_PantoneMethod.setEnabled(colorConversion != 0);
		iL_RGBMethod.setEnabled(colorConversion != 0);
		iL_RGBProfile.setEnabled(colorConversion != 0);
		iCoB_RGBMethod.setEnabled(colorConversion != 0);
		iCoB_RGBProfile.setEnabled(colorConversion != 0);
		return;
	}



	private void getInputType()
	{
		// Input file types 0 and 5 map to iType 1; every other value, including unknown ones, maps
		// to 2.
		int inputFileType = iModel.getInputFileType();
		switch(inputFileType)
		{
		case 5:
		case 0:
			iType = 1;
			break;
		default:
			iType = 2;
			break;
		}
		return;
	}
	private void updateSetDocumentProfile()
	{
		getInputType();
		BG_TUInt32 setDocProfile = (BG_TUInt32) iModel.getOption("SetDocumentProfile");
		boolean useOutputIntent = false;
		// UseOutputIntent may be stored as a Boolean or as a BG_TUInt32; the ClassCastException
		// from the Boolean cast switches to the numeric form, where any value above 0 means true.
		try {
			useOutputIntent = ((Boolean) (iModel.getOption("UseOutputIntent"))).booleanValue();
		}
		catch(Exception e) {
			useOutputIntent = (((BG_TUInt32) (iModel.getOption("UseOutputIntent"))).intValue()>0);
		}
		// Row 1 of DOCUMENT_PROFILE (three choices, including from-PDF) is used only when the
		// output intent applies and iType is not 2; otherwise row 0, with two choices, is used.
		int selectedChoice = (useOutputIntent && (iType!=2))?1:0;
		Vector setDocumentProfileValues = new Vector();
		for(int i=0; i<DOCUMENT_PROFILE[selectedChoice].length; i++) {
			setDocumentProfileValues.addElement(new BG_TUInt32(i));
		}
		// When the stored value is not found in the rebuilt list, selection falls back to index 1.
		// E.g. 2 is not found after a switch to the two-choice set, and neither is a null value.
		int setDocumentProfile = setDocumentProfileValues.indexOf(setDocProfile);
		if(setDocumentProfile < 0) setDocumentProfile = 1;
		// SetChoices receives the index to select; update then syncs the box with the model.
		iCoB_SetDocumentProfile.SetChoices(setDocumentProfileValues, DOCUMENT_PROFILE[selectedChoice], setDocumentProfile);
		iCoB_SetDocumentProfile.update();
	}
	private void updateDestinationColorspace()
	{
		// destinationColorspace
		BG_TUInt32 destinationColorspace = (BG_TUInt32) iModel.getOption("DestinationColorspace");
		// Selects the item directly instead of calling the box's update; updateForceFlatten uses
		// this to resync the colorspace box.
		iCoB_DestinationColorspace.setSelectedItem(destinationColorspace);
	}
	private void updateRGBMethod ()
	{
		// RGBMethod
		BG_TUInt32 RGBMethod = (BG_TUInt32) iModel.getOption("RGBMethod");
		iCoB_RGBMethod.setSelectedItem(RGBMethod);
	}
	private void removeOldOptions()
	{
		// Removes the fourteen older conversion keys, so convertColorConversionsToColorMgtOptions
		// must read them first, as update() does. Removing RGBConversion also makes later launch
		// and update calls skip the conversion.
		if(iModel == null) return;
		iModel.removeOption("ConvertToGray");
		iModel.removeOption("CMYKProcess");
		iModel.removeOption("ConsultPantoneBook");
		iModel.removeOption("RGBProcess");
		iModel.removeOption("ProcessLink");
		iModel.removeOption("RGBConversion");
		iModel.removeOption("PHTSHPPCM");
		iModel.removeOption("PDFCIEASDEV");
		iModel.removeOption("KeepPantoneInk");
		iModel.removeOption("PantoneConversion");
		iModel.removeOption("PantoneInksToKeep");
		iModel.removeOption("KeepCustomInk");
		iModel.removeOption("CustomConversion");
		iModel.removeOption("CustomInksToKeep");
	}
	private void updateSpotColors ()
	{
		// Derive the GUI choices from the stored options when they are missing
		if(iModel.getOption("PantoneKeepWhichGUI") == null) {
			// Maps the stored option to the three-way GUI value: stored 0 gives 2 (keep all);
			// otherwise a non-empty keep list gives 1 and an empty list gives 0. E.g.
			// PantoneKeepWhich 1 with two inks listed gives 1. A missing stored option or list
			// throws out to update's catch.
			int keepPantoneInk    = ((BG_TUInt32) (iModel.getOption("PantoneKeepWhich"))).intValue();
			Vector pantoneInksToKeep = (Vector) iModel.getOption("PantoneKeepList");
			int keepPantoneInkGUI=(keepPantoneInk==0)?2:(pantoneInksToKeep.size()>0?1:0);
			iModel.setOption("PantoneKeepWhichGUI", new BG_TUInt32(keepPantoneInkGUI));
		}
		if(iModel.getOption("DesignerKeepWhichGUI") == null) {
			int keepCustomInk    = ((BG_TUInt32) (iModel.getOption("DesignerKeepWhich"))).intValue();
			Vector customInksToKeep = (Vector) iModel.getOption("DesignerKeepList");
			int keepCustomInkGUI=(keepCustomInk==0)?2:(customInksToKeep.size()>0?1:0);
			iModel.setOption("DesignerKeepWhichGUI", new BG_TUInt32(keepCustomInkGUI));
		}
		// The boxes are refreshed after any derived GUI values have been written.
		iCoB_PantoneKeepWhich.update();
		iCoB_DesignerKeepWhich.update();
	}
	private void saveSpotColors ()
	{
		// Reverses the mapping in updateSpotColors: GUI 2 is stored as 0, and GUI 0 or 1 as 1. The
		// keep lists themselves are not written here. If either GUI option cannot be read, both
		// fall back to 2, so both stored values become 0.
		int optKeepWhichPantone;
		int optKeepWhichCustom ;
		try {
			optKeepWhichPantone = ((BG_TUInt32)iModel.getOption("PantoneKeepWhichGUI")).intValue();
			optKeepWhichCustom = ((BG_TUInt32)iModel.getOption("DesignerKeepWhichGUI")).intValue();
		}
		catch(Exception e) {
			optKeepWhichPantone = 2;
			optKeepWhichCustom = 2;
		}
		iModel.setOption("PantoneKeepWhich", new BG_TUInt32((optKeepWhichPantone==2)?0:1));
		iModel.setOption("DesignerKeepWhich", new BG_TUInt32((optKeepWhichCustom==2)?0:1));
	}
	// Pantone ProcessMethod
	private void updateSpotColorsMethod ()
	{
		// Resyncs the Pantone method box with its PantoneMethodName option.
		iCoB_PantoneMethod.update();
	}
	// RGBProfile
	private void updateRGBProfileList()
	{
		// Method and colorspace default to 0 if either option is missing or has another type.
		int method, destinationColorspace;;
		Vector RGBValues = new Vector(0);
		try {
			method= ((BG_TUInt32) (iModel.getOption("RGBMethod"))).intValue();
			destinationColorspace = ((BG_TUInt32) (iModel.getOption("DestinationColorspace"))).intValue();
		}
		catch(Exception e) {
			method= 0;
			destinationColorspace = 0;
		}
		// Tell the combo box about the new list of available profles for this method and colorspace

		iCoB_DestinationProfile.update();
		// The destination box is refreshed first, so getProfiles returns the list for the current
		// colorspace, which setVars then passes to the RGB profile box.
		Vector profiles = iCoB_DestinationProfile.getProfiles();
		iCoB_RGBProfile.setVars(method, destinationColorspace, profiles);
		iCoB_RGBProfile.update();
		// For method 1 with no link profiles, RGBMethod is set back to 0, both boxes are
		// refreshed, an error is shown, and the method returns before the label and controls are
		// updated.
		if(method==1) {
			Vector linkProfiles = iCoB_RGBProfile.getProfiles();
			if(linkProfiles == null || linkProfiles.size() < 1) {
				// Error message and change the RGBMethod to embed
				iModel.setOption("RGBMethod", new BG_TUInt32(0L));
				iCoB_RGBProfile.update();
				iCoB_RGBMethod.update();
				Msg.error(this, Loc.translate("psin.CMS.err1.NoLinkProfiles"), new Object[0]);
				return;
			}
			// When link profiles exist, the destination profile may be realigned to the selected
			// link profile.
			ResetDestinationProfile();// if RGBProfile then update DestinationProfile
		}
		// The label key is SourceProfile for method 0 and LinkProfile for any other method.
		iL_RGBProfile.setText(Loc.translate("psin.CMS."+((method==0)?"SourceProfile":"LinkProfile")));
		updateControls();
	}
	public void ResetDestinationProfile() // if RGBProfile then update DestinationProfile
	{
		int method, destinationColorspace;
		try {
			method= ((BG_TUInt32) (iModel.getOption("RGBMethod"))).intValue();
			destinationColorspace = ((BG_TUInt32) (iModel.getOption("DestinationColorspace"))).intValue();
		}
		catch(Exception e) {
			method= 0;
			destinationColorspace = 0;
		}
		// Acts only for RGBMethod 1 with colorspace 0, and only when both DestinationProfile and
		// RGBProfile are non-empty. The destination profile is replaced with the one
		// getDestinationProfile maps the RGB profile to, and the box is refreshed only when that
		// differs.
		if(method==1 && destinationColorspace == 0) {
			String old = (String) iModel.getOption("DestinationProfile");
			if(old!=null && old.length()>0) {
				String profile = (String) iModel.getOption("RGBProfile");
				if(profile!=null && profile.length()>0) {
					String oo = iCoB_RGBProfile.getDestinationProfile(profile);
					if(!old.equals (oo)) {
						iModel.setOption("DestinationProfile", oo);
						iCoB_DestinationProfile.update();
						setOptionsEnabled();
					}
				}
			}
		}
	}

	private void updateDestinationColorspaceList()
	{
		// destinationColorspace
		int destinationColorspace = 0;
		try {
			destinationColorspace = ((BG_TUInt32) (iModel.getOption("DestinationColorspace"))).intValue();
		}
		catch(Exception e) {
			destinationColorspace = 0;
		}
		// setColorspace must come before update so the box reloads for the new colorspace; a
		// missing option counts as 0.
		iCoB_DestinationProfile.setColorspace(destinationColorspace);
		iCoB_DestinationProfile.update();
		updateControls ();

		return;
	}

	private void convertColorConversionsToColorMgtOptions()
	{
		// Translates the older option set into the current one. ConvertToGray, ConsultPantoneBook,
		// KeepCustomInk, KeepPantoneInk and RGBConversion are dereferenced outside any try, so if
		// one is missing, the exception reaches update() with only the steps before it applied.
		if(iModel == null) return;
		iModel.setOption("UseColorMgt", new BG_TUInt32(1L));
		BG_TUInt32  toGray = (BG_TUInt32) iModel.getOption("ConvertToGray");
		// ConvertToGray becomes the destination colorspace directly: 0 keeps CMYK and takes the
		// CMYKProcess profile, while any other value uses the fixed profile name below.
		iModel.setOption("DestinationColorspace", toGray);
		if(toGray.intValue()==0) {
			String dstProfile = (String) iModel.getOption("CMYKProcess");
			iModel.setOption("DestinationProfile", dstProfile);
		}
		else {
			iModel.setOption("DestinationProfile", "crom_offs");
		}
		// Written as a Boolean, one of the two forms that the UseOutputIntent readers accept.
		iModel.setOption("UseOutputIntent", false);
		iModel.setOption("SetDocumentProfile", new BG_TUInt32(0L));
		BG_TUInt32  consultBook = (BG_TUInt32) iModel.getOption("ConsultPantoneBook");
		// PantoneMethod becomes 1 + 2 * ConsultPantoneBook, so 0 gives 1 and 1 gives 3.
		iModel.setOption("PantoneMethod", new BG_TUInt32(1 + 2*consultBook.intValue()));
		iModel.setOption("DesignerKeepWhich", new BG_TUInt32(0L));
		iModel.setOption("PantoneKeepWhich", new BG_TUInt32(0L));
		// Both GUI options start at keep all (2) and follow the keep lists below when those are
		// used.
		iModel.setOption("DesignerKeepWhichGUI", new BG_TUInt32(2L));
		iModel.setOption("PantoneKeepWhichGUI", new BG_TUInt32(2L));
		// KeepCustomInk 1 leaves DesignerKeepWhich 0, GUI 2 and an empty list. Any other value
		// sets DesignerKeepWhich 1; value 2 also takes CustomInksToKeep as the list. The GUI then
		// becomes 1 for a non-empty list and 0 otherwise, e.g. KeepCustomInk 2 with three inks
		// gives 1, and KeepCustomInk 0 gives 0.
		Vector keepCustomInks = new Vector();
		BG_TUInt32       keepCustomInk = (BG_TUInt32) iModel.getOption("KeepCustomInk");
		if(keepCustomInk.intValue() != 1) {
			iModel.setOption("DesignerKeepWhich", new BG_TUInt32(1L));
			if(keepCustomInk.intValue() == 2) {
				keepCustomInks = (Vector) iModel.getOption("CustomInksToKeep");
			}
			iModel.setOption("DesignerKeepWhichGUI", new BG_TUInt32((keepCustomInks != null && keepCustomInks.size() > 0) ? 1 : 0));
		}
		iModel.setOption("DesignerKeepList", keepCustomInks);
		// Pantone inks follow the same mapping, using KeepPantoneInk and PantoneInksToKeep.
		Vector keepPantoneInks = new Vector();
		BG_TUInt32       keepPantoneInk = (BG_TUInt32) iModel.getOption("KeepPantoneInk");
		if(keepPantoneInk.intValue() != 1) {
			iModel.setOption("PantoneKeepWhich", new BG_TUInt32(1L));
			if(keepPantoneInk.intValue() == 2) {
				keepPantoneInks = (Vector) iModel.getOption("PantoneInksToKeep");
			}
			iModel.setOption("PantoneKeepWhichGUI", new BG_TUInt32((keepPantoneInks != null && keepPantoneInks.size() > 0) ? 1 : 0));
		}
		iModel.setOption("PantoneKeepList", keepPantoneInks);
		// RGBConversion 2 selects method 0 with the RGBProcess profile; any other value selects
		// method 1 with the ProcessLink profile.
		if(((BG_TUInt32) iModel.getOption("RGBConversion")).intValue() == 2) {
			iModel.setOption("RGBMethod", new BG_TUInt32(0L));
			iModel.setOption("RGBProfile", iModel.getOption("RGBProcess"));
		}
		else {
			iModel.setOption("RGBMethod", new BG_TUInt32(1L));
			iModel.setOption("RGBProfile", iModel.getOption("ProcessLink"));
		}
		// If PDFCIEASDEV or PHTSHPPCM is 0, all three tag options become 1 (Convert); if both are
		// non-zero, or either is missing, they become 0 (Ignore).
		try {
			BG_TUInt32 PDFCIEASDEV= (BG_TUInt32) iModel.getOption("PDFCIEASDEV");
			BG_TUInt32 PHTSHPPCM = (BG_TUInt32) iModel.getOption("PHTSHPPCM");
			if((PDFCIEASDEV.intValue()==0)||(PHTSHPPCM.intValue()==0)) {
				iModel.setOption("RGBTag", new BG_TUInt32(1L));
				iModel.setOption("GrayTag", new BG_TUInt32(1L));
				iModel.setOption("CMYKTag", new BG_TUInt32(1L));
			}
			else {
				iModel.setOption("RGBTag", new BG_TUInt32(0L));
				iModel.setOption("GrayTag", new BG_TUInt32(0L));
				iModel.setOption("CMYKTag", new BG_TUInt32(0L));
			}
		}
		catch (Exception e)
		{
			iModel.setOption("RGBTag", new BG_TUInt32(0L));
			iModel.setOption("GrayTag", new BG_TUInt32(0L));
			iModel.setOption("CMYKTag", new BG_TUInt32(0L));
		}
		return;
	}

	private void updateControls() {

		// The defaults 1, 0 and false apply when a read fails; because all three reads share one
		// try, a failure in a later read also resets the earlier values.
		int setDocumentProfile = 1;
		int destinationColorspace = 0;
		boolean docUsesOutputIntent = false;
		try {
			setDocumentProfile = ((BG_TUInt32) iModel.getOption("SetDocumentProfile")).intValue();
			destinationColorspace = ((BG_TUInt32) iModel.getOption("DestinationColorspace")).intValue();

			try {
				docUsesOutputIntent = ((Boolean) (iModel.getOption("UseOutputIntent"))).booleanValue();
			}
			catch(Exception e) {
				docUsesOutputIntent = (((BG_TUInt32) (iModel.getOption("UseOutputIntent"))).intValue()>0);
			}
		}
		catch(Exception e) {
			setDocumentProfile = 1;
			destinationColorspace = 0;
			docUsesOutputIntent = false;
		}

		// Hint text: SetDocumentProfile 1 gives noPDFOutput when the output intent is used and
		// willBeUsed otherwise; 2 gives noDocumentProfile; any other value, such as 0, gives
		// untagged.
		if(setDocumentProfile == 1) {
			iL_DestinationProfileHint.setText(Loc.translate("psin.CMS."+((docUsesOutputIntent)?"noPDFOutput":"willBeUsed")));
		}
		else if(setDocumentProfile == 2) {
			iL_DestinationProfileHint.setText(Loc.translate("psin.CMS.noDocumentProfile"));
		}
		else {
			iL_DestinationProfileHint.setText(Loc.translate("psin.CMS.untagged"));
		}
		// Spot color controls are enabled only for destination colorspace 0. This can re-enable
		// the Pantone method box, which OverrulePantoneMethodEnabledHandler turns off again when
		// Pantone keep-which is 2 or missing.
		iL_PantoneKeepWhich.setEnabled(destinationColorspace==0);
		iL_DesignerKeepWhich.setEnabled(destinationColorspace==0);
		iCoB_PantoneKeepWhich.setEnabled(destinationColorspace==0);
		iCoB_PantoneMethod.setEnabled(destinationColorspace==0);
		iCoB_DesignerKeepWhich.setEnabled(destinationColorspace==0);


		updateWarning ();

		repaint();
		return;
	}

	public void updateDesignerKeepWhichGUI() {
		// Passes the GUI value (0..2) to the parent under the key Designer; a missing option
		// throws, and the model listener's catch handles it.
		int old = ((BG_TUInt32) iModel.getOption("DesignerKeepWhichGUI")).intValue();
		iParent.setConvert("Designer", old);
		iCoB_DesignerKeepWhich.update();
		updateWarning ();
	}

	public void updatePantoneKeepWhichGUI() {
		int old = ((BG_TUInt32) iModel.getOption("PantoneKeepWhichGUI")).intValue();
		// Same as the designer version, except that it reports to the parent under the same key
		// string that the Pantone method list is fetched with.
		iParent.setConvert("pms1000c", old);
		iCoB_PantoneKeepWhich.update();
		updateWarning ();
	}

	private void updateWarning ()
	{
		int colorspace;
		int keepWhichDesigner;
		int keepWhichPantone;
		// If any option cannot be read, the fallbacks are colorspace 0 and keep-which 2, which
		// leave the warning disabled.
		try {
			colorspace= ((BG_TUInt32) (iModel.getOption("DestinationColorspace"))).intValue();
			keepWhichDesigner = ((BG_TUInt32) iModel.getOption("DesignerKeepWhichGUI")).intValue();
			keepWhichPantone = ((BG_TUInt32) iModel.getOption("PantoneKeepWhichGUI")).intValue();
		}
		catch(Exception e) {
			colorspace= 0;
			keepWhichDesigner = 2;
			keepWhichPantone = 2;
		}

		// E.g. colorspace 0 with Pantone keep-which 1 enables the warning, while colorspace 1
		// disables it whatever the keep choices are.
		iL_warning.setEnabled(colorspace==0 && (keepWhichPantone==1 || keepWhichDesigner==1) );
	}

	public void setColorspace()
	{
		// Forwards DestinationColorspace to the parent panel, or 0 when the option cannot be read.
		int colorspace;
		try {
			colorspace= ((BG_TUInt32) (iModel.getOption("DestinationColorspace"))).intValue();
		}
		catch(Exception e) {
			colorspace= 0;
		}
		iParent.setColorspace(colorspace);
	}
	public void updateForceFlatten () {
		int forceFlatten;
		int inputFileType;
		// If either read fails, ForceFlatten is taken as 0 and the input type as 4, which makes
		// enable true.
		try  {
			forceFlatten= ((BG_TUInt32) (iModel.getOption("ForceFlatten"))).intValue();
			inputFileType = iModel.getInputFileType();
		} catch (Exception e)  {
			forceFlatten= (new BG_TUInt32(0L)).intValue();
			inputFileType = 4;
		}
		// Controls are updated only when ForceFlatten is non-zero or the input type is not 5. For
		// type 5 without ForceFlatten nothing below runs, and the current enabled states remain.
		boolean enable = ((forceFlatten!= 0) || (inputFileType!=5));

		// Runs in both cases, resyncing the colorspace box with the model.
		updateDestinationColorspace();
		if(enable) {
			int method;
			int destinationColorspace;
			int kColor;
			int keepPantoneInkGUI;
			int keepCustomInkGUI;
			try {
				method= ((BG_TUInt32) (iModel.getOption("RGBMethod"))).intValue();
				destinationColorspace = ((BG_TUInt32) (iModel.getOption("DestinationColorspace"))).intValue();
				kColor = ((BG_TUInt32) (iModel.getOption("ColorConversion"))).intValue();
				keepCustomInkGUI= ((BG_TUInt32) (iModel.getOption("DesignerKeepWhichGUI"))).intValue();
				keepPantoneInkGUI = ((BG_TUInt32) (iModel.getOption("PantoneKeepWhichGUI"))).intValue();
			}
			catch(Exception e) {
				// defaults for missing options
				method = 0;
				destinationColorspace = 0;
				kColor = 1;
				keepCustomInkGUI = 2;
				keepPantoneInkGUI = 2;
			}
			// First applies ColorConversion to the same group as setOptionsEnabledColorConversion.
			// When it is above 0, the colorspace and RGB-method rules of setOptionsEnabled,
			// updateControls and updateWarning are then reapplied in one pass.
			iL_DestinationProfile.setEnabled(kColor!=0);
			iL_SetDocumentProfile.setEnabled(kColor!=0);
			iL_DestinationProfileIcon.setEnabled(kColor!=0);
			iL_DestinationProfileHint.setEnabled(kColor!=0);
			iCoB_DestinationProfile.setEnabled(kColor!=0);
			iCoB_SetDocumentProfile.setEnabled(kColor!=0);
			iCoB_PantoneMethod.setEnabled(kColor!=0);
			iL_RGBMethod.setEnabled(kColor!=0);
			iL_RGBProfile.setEnabled(kColor!=0);
			iCoB_RGBMethod.setEnabled(kColor!=0);
			iCoB_RGBProfile.setEnabled(kColor!=0);

			if(kColor > 0) {
				iCoB_DestinationProfile.setEnabled(method!=1 || destinationColorspace != 0);
				iL_PantoneKeepWhich.setEnabled(destinationColorspace==0);
				iL_DesignerKeepWhich.setEnabled(destinationColorspace==0);
				iCoB_PantoneKeepWhich.setEnabled(destinationColorspace==0);
				iCoB_PantoneMethod.setEnabled(destinationColorspace==0);
				iCoB_DesignerKeepWhich.setEnabled(destinationColorspace==0);
				iL_warning.setEnabled(destinationColorspace==0 && (keepPantoneInkGUI==1 || keepCustomInkGUI==1) );
			}
		}
	}

	/**
	 * Listens only to the enabled property of the Pantone method box and switches the box back off
	 * whenever it is enabled while PantoneKeepWhichGUI is 2 or missing. The nested
	 * setEnabled(false) fires an event with false, which this handler ignores, so the handler does
	 * not loop.
	 */
	private class OverrulePantoneMethodEnabledHandler implements PropertyChangeListener
	{
		public OverrulePantoneMethodEnabledHandler () {
		}

		public void propertyChange(PropertyChangeEvent event)
		{
			Boolean comboBoxEnabled = (Boolean) event.getNewValue();
			if (comboBoxEnabled.booleanValue()) {
				BG_TUInt32 value = (BG_TUInt32)iModel.getOption ("PantoneKeepWhichGUI");
				if ((value == null) || (value.intValue () == 2))  {
					// all spot colors are kept, so the method does not apply
					iCoB_PantoneMethod.setEnabled (false);
				}
			}
		}
	}
}
