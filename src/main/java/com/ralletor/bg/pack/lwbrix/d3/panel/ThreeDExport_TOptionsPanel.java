/*
 * Builds and refreshes the Swing options panel of the 3D export module, binding each control to an
 * option key of ThreeDExport_TOptionsModel. Controls are created on the first update() call, which
 * also attaches a listener to the model; every update() then refreshes each control from the
 * model. A parameter manager hides rows that belong to other output formats and locks the camera
 * angles and footer text until their enabling option is set. When the format changes, the listener
 * refreshes those rules, rebuilds the background choices so that only TIFF offers a transparent
 * background, and requests a resize.
 */
package com.ralletor.bg.pack.lwbrix.d3.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterUnlocker;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JLabel;

//----------------------------------------------------------------------
// ThreeDExport_TOptionsPanel
//----------------------------------------------------------------------

/** Options panel of the 3D export module.
 *  <p>INTERNATIONALIZATION: all captions are looked up through Loc in the "3dout" database.
 */

public class ThreeDExport_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
	/** The different formats we can save */
	private static final int FORMAT_TIFF	= 0;
	/**
	 * These are the values the sFormat option stores; the model's default of 2 selects
	 * FORMAT_3D_PDF, and the revealers below compare the option against them.
	 */
	private static final int FORMAT_U3D 	= 1;
	private static final int FORMAT_3D_PDF 	= 2;
	private static final int FORMAT_COLLADA	= 3;
	
	/**
	 * The model instance passed to super in the constructor, cast back in initialize(); it stays
	 * null until the first update().
	 */
	private ThreeDExport_TOptionsModel iModel;
	private TGC_TCheckBox iOutputToSingleFile;
	private TGC_TSmartDestinationSelector iSceneFilespec;
	private TGC_TComboBox iCoB_Format;
	private TGC_TComboBox iCoB_Camera;                        
	
	private TGC_TNumericField iNod;
	private TGC_TNumericField iTurn;
	private TGC_TNumericField iPerspective;
	private TGC_TNumericField iTiffSize;
	private TGC_NumericUnitEditField iTiffResolution;
	private TGC_NumericUnitEditField iWidth;
	private TGC_NumericUnitEditField iHeight;
	private TGC_TTemplateText iFooter;
	private TGC_TCheckBox iShowFooter;
	private TGC_TCheckBox iPrintableParts;


	/**
	 * Its choices are rebuilt by updateBackgroundChoices(): value 1 for white, 0 for black and,
	 * for TIFF only, 2 for transparent.
	 */
	private TGC_TComboBox iCoB_Background;
	/**
	 * Holds the revealer and locker rules; its update() applies them again against the current
	 * option values.
	 */
	private TGC_TParameterManager mParameterManager;
	
	/**
	 * Guards initialize() so the controls and the model listener are created once, on the first
	 * update() call.
	 */
	private boolean mInitialized = false;

	static
	{
		// Runs once when the class loads, so the "3dout" caption database is registered before
		// initialize() calls Loc.translate.
		Loc.addDatabase("3dout");
	}
	
	public ThreeDExport_TOptionsPanel()
	{
		// The model is created here and reached later through getModel(); initialize() casts it
		// back to this type.
		super(new ThreeDExport_TOptionsModel());
	}

	public void update()
	{		
		// Controls are built lazily here, so every control field is null until this first call has
		// run.
		if (!this.mInitialized) {
			initialize();
			this.mInitialized = true;
		}
		
		iOutputToSingleFile.update();
		iSceneFilespec.update();
		iCoB_Format.update();
		iCoB_Camera.update();
		            
		iTurn.update();
		iNod.update();
		
		iPerspective.update();
		
		iTiffResolution.update();
		iTiffSize.update();
		
		iWidth.update();
		iHeight.update();
		
		iShowFooter.update();
		iFooter.update();

		iCoB_Background.update();
		iPrintableParts.update();
		
		// Runs after the controls are refreshed, so the revealers and lockers see current values;
		// updateBackgroundChoices() then trims the background list to the current format.
		mParameterManager.update();
		updateBackgroundChoices();
	}

	private void initialize()
	{
		this.setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));
		
		// The cast relies on the constructor having passed a ThreeDExport_TOptionsModel to super.
		iModel = (ThreeDExport_TOptionsModel)getModel();
		iModel.setAllowPublicParameters(true);
		// The model fires only for keys in its setFireEvents() list (format, camera, show footer,
		// background) and only while firing is enabled, so this listener gets no events while the
		// model registers its defaults.
		iModel.addPropertyChangeListener(new ModelChangeHandler());
		
		// Shared by the destination selector and the footer text field so both offer the same
		// template names.
		T_TName templateNames = getModel().getTemplateNames();
		
		iOutputToSingleFile = new TGC_TCheckBox(iModel, Loc.translate("3dout.caption.outputToSingleFile"), ThreeDExport_IOptionNames.sOutputToSingleFile, false);

		iSceneFilespec = new TGC_TSmartDestinationSelector(iModel, ThreeDExport_IOptionNames.sSceneFilespec);
		iSceneFilespec.setColumns(15);
		iSceneFilespec.setTemplate(templateNames);
		iSceneFilespec.setDisplayName(getDisplayNameFromLabel(Loc.translate("3dout.caption.sceneFilespec")));

		// Captions and item values pair by index: the second entry shows the PDF caption for
		// FORMAT_3D_PDF (2) and the third the U3D caption for FORMAT_U3D (1), so the list order
		// differs from the constant values.
		String[] aCaption = new String[4];
		aCaption[0] = Loc.translate("3dout.caption.format.tiff");
		aCaption[1] = Loc.translate("3dout.caption.format.pdf");
		aCaption[2] = Loc.translate("3dout.caption.format.u3d");
		aCaption[3] = Loc.translate("3dout.caption.format.collada");	
		Vector aItems = new Vector(4);
		aItems.addElement(new Integer(FORMAT_TIFF));
		aItems.addElement(new Integer(FORMAT_3D_PDF));
		aItems.addElement(new Integer(FORMAT_U3D));
		aItems.addElement(new Integer(FORMAT_COLLADA));
		iCoB_Format = new TGC_TComboBox(iModel, ThreeDExport_IOptionNames.sFormat, aItems, aCaption);
		iCoB_Format.setDisplayName(getDisplayNameFromLabel(Loc.translate("3dout.caption.Format")));

		// Create the CAMERA Combo Box
		aCaption = new String[2];
		aCaption[0] = Loc.translate("3dout.caption.camera.file");			//W: "Camera from File" 
		aCaption[1] = Loc.translate("3dout.caption.camera.manual");			//W: "Manual Camera Position"	
		aItems = new Vector(2);
		// Stored values are 1 for the camera from file and 0 for manual; the unlocker below
		// enables the angle rows only when this option equals 0.
		aItems.addElement(new Integer(1));		// 0 MANUAL, 1 FROM FILE
		aItems.addElement(new Integer(0));	
		iCoB_Camera = new TGC_TComboBox(iModel, ThreeDExport_IOptionNames.sCamera, aItems, aCaption);
		iCoB_Camera.setDisplayName(getDisplayNameFromLabel(Loc.translate("3dout.caption.Camera")));
		
		// Create the TURN Angle field
		iTurn = new TGC_TNumericField(iModel, ThreeDExport_IOptionNames.sTurn, 
				5, Double.class);
		// Turn, nod and perspective are each bounded to -180..180; the model's defaults are 45, 0
		// and 45.
		iTurn.setFloat(true);
		iTurn.setMin(-180);
		iTurn.setMax(180);
		iTurn.setDisplayName(Loc.translate("3dout.caption.turn"));
	
		// Create the NOD Angle field
		iNod = new TGC_TNumericField(iModel, ThreeDExport_IOptionNames.sNod, 
				5, Double.class);
		iNod.setFloat(true);
		iNod.setMin(-180);
		iNod.setMax(180);
		iNod.setDisplayName(Loc.translate("3dout.caption.nod"));	
		
		// Create the PERSPECTIVE field
		iPerspective = new TGC_TNumericField(iModel, ThreeDExport_IOptionNames.sPerspective, 
				5, Double.class);
		iPerspective.setFloat(true);
		iPerspective.setMin(-180);
		iPerspective.setMax(180);
		iPerspective.setDisplayName(getDisplayNameFromLabel(Loc.translate("3dout.caption.perspective")));
		
		iTiffSize = new TGC_TNumericField(iModel, ThreeDExport_IOptionNames.sTiffSize, 
				5, Double.class);	
		                                          
		// The pixel height is bounded to 1..100000 and defaults to 900 in the model.
		iTiffSize.setFloat(false);
		iTiffSize.setDisplayName(Loc.translate("3dout.caption.tiffsize"));	
		iTiffSize.setMin(1);
		iTiffSize.setMax(100000);
		iTiffSize.setDisplayName(getDisplayNameFromLabel(Loc.translate("3dout.caption.tiffsize")));	
			
		// Entered with resolution units and ppi as the unit, bounded to 1..10000 with a model
		// default of 300; no revealer is attached, so it shows for every format.
		iTiffResolution = new TGC_NumericUnitEditField(iModel, ThreeDExport_IOptionNames.sTiffResolution, null,
			TGC_NumericUnitEditField.UNITSET_RESOLUTION, "ppi");
		iTiffResolution.setMin(1);
		iTiffResolution.setMax(10000);
		iTiffResolution.setDisplayName(getDisplayNameFromLabel(Loc.translate("3dout.caption.tiffresolution")));

		// Create the BACKGROUND Combo Box
		aCaption = new String[3];
		// Order here is white (1), black (0), transparent (2); update() later calls
		// updateBackgroundChoices(), which replaces this list according to the format.
		aCaption[0] = Loc.translate("3dout.caption.whitebckgrnd");			//W: "White Background" 1
		aCaption[1] = Loc.translate("3dout.caption.blackbckgrnd");			//W: "Black Background" 0	
		aCaption[2] = Loc.translate("3dout.caption.transpbckgrnd");			//W: "Transparent Background" 2	
		aItems = new Vector(3);
		aItems.addElement(new Integer(1));
		aItems.addElement(new Integer(0));	
		aItems.addElement(new Integer(2));
		iCoB_Background = new TGC_TComboBox(iModel, ThreeDExport_IOptionNames.sBckgrnd, aItems, aCaption);
		iCoB_Background.setDisplayName(getDisplayNameFromLabel(Loc.translate("3dout.caption.bckgrndcolor")));		
		
		// Shown only when the format is FORMAT_COLLADA, through the revealer added at the end of
		// initialize().
		iPrintableParts = new TGC_TCheckBox(iModel, Loc.translate("3dout.caption.includePrintableParts"), ThreeDExport_IOptionNames.sPrintableParts, false);
		
		// Width and height are in millimetres, bounded to 1..10000, with model defaults of 297 by
		// 210; they are shown only for 3D PDF.
		iWidth = new TGC_NumericUnitEditField(iModel, ThreeDExport_IOptionNames.sWidth, null,
				TGC_NumericUnitEditField.UNITSET_DIMENSION, "mm");	
		iWidth.setMin(1);
		iWidth.setMax(10000);
		iWidth.setDisplayName(getDisplayNameFromLabel(Loc.translate("3dout.caption.width")));	
		
		iHeight = new TGC_NumericUnitEditField(iModel, ThreeDExport_IOptionNames.sHeight, null,
				TGC_NumericUnitEditField.UNITSET_DIMENSION, "mm");	
		iHeight.setMin(1);
		iHeight.setMax(10000);
		iHeight.setDisplayName(getDisplayNameFromLabel(Loc.translate("3dout.caption.height")));	
		
		// Show footer is in the model's fire-event list, so toggling it reaches
		// ModelChangeHandler, which applies the footer text lock again.
		iShowFooter = new TGC_TCheckBox(iModel, Loc.translate("3dout.caption.showfooter"), ThreeDExport_IOptionNames.sShowFooter);

		iFooter = new TGC_TTemplateText(iModel, ThreeDExport_IOptionNames.sFooter);
		iFooter.setColumns(15);
		iFooter.setTemplate(templateNames);
		iFooter.setDisplayName(getDisplayNameFromLabel(Loc.translate("3dout.caption.footertext")));

		// One group instance is passed to every container created below.
		TGC_TParameterGroup 		theGroup 	= new TGC_TParameterGroup(true);

		// Creates a parameter box for the TiffSize, with the unit
		TGC_TParameterBox aBox = new TGC_TParameterBox(5);
		aBox.add(iTiffSize);
		aBox.add(new JLabel(Loc.translate("3dout.caption.pixels")));	//W: "Pixels"
		
		// Containers that the manager must show, hide or lock are kept in locals; the others are
		// created inline where they are added.
		TGC_TParameterContainer theTiffSize = new TGC_TParameterContainer(theGroup, aBox, Loc.translate("3dout.caption.tiffsize"));
		
		TGC_TParameterContainer theWidth		= new TGC_TParameterContainer(theGroup, iWidth, Loc.translate("3dout.caption.width"));	
		TGC_TParameterContainer theHeight		= new TGC_TParameterContainer(theGroup, iHeight, Loc.translate("3dout.caption.height"));	
		TGC_TParameterContainer theShowFooter	= new TGC_TParameterContainer(theGroup, iShowFooter);	
		TGC_TParameterContainer theFooter		= new TGC_TParameterContainer(theGroup, iFooter, Loc.translate("3dout.caption.footertext"), true);	
		TGC_TParameterContainer thePrintableParts = new TGC_TParameterContainer(theGroup, iPrintableParts);
		TGC_TParameterContainer theTurn			= new TGC_TParameterContainer(theGroup, iTurn);
		theTurn.getLabel().setIcon(new BG_TImageIcon("rotate_vert_axis"));
		TGC_TParameterContainer theNod			= new TGC_TParameterContainer(theGroup, iNod);
		theNod.getLabel().setIcon(new BG_TImageIcon("rotate_hor_axis"));
		TGC_TParameterContainer thePerspective	= new TGC_TParameterContainer(theGroup, iPerspective, Loc.translate("3dout.caption.perspective"));

		// Separator for space visually and layout management of the panel
		TGC_TParameterSeparator aSeparator;			

		// Create layout
		setLayout(new BG_TPageBoxLayout());

		// Adds the layout to the panel
		add(new TGC_TParameterContainer(theGroup, iOutputToSingleFile));
		add(new TGC_TParameterContainer(theGroup, iSceneFilespec, Loc.translate("3dout.caption.sceneFilespec"), true));
		add(new TGC_TParameterContainer(theGroup, iCoB_Format,	Loc.translate("3dout.caption.Format")));

		// The TIFF size row and the PDF width and height rows are added together; the revealers
		// show only those that match the format.
		add(theTiffSize);
		add(theWidth);
		add(theHeight);

		add(new TGC_TParameterContainer(theGroup, iTiffResolution,Loc.translate("3dout.caption.tiffresolution")));

		aSeparator = TGC_TParameterSeparator.createGradientSeparator();
		add(aSeparator);

		add(theShowFooter);
		add(theFooter);
		add(new TGC_TParameterContainer(theGroup, iCoB_Camera, Loc.translate("3dout.caption.Camera")));
		add(theTurn);
		add(theNod);
		add(thePerspective);
		add(new TGC_TParameterContainer(theGroup, iCoB_Background, Loc.translate("3dout.caption.bckgrndcolor")));
		add(thePrintableParts);
		
		mParameterManager = new TGC_TParameterManager();
		
		// Create parameter revealer
		TGC_TParameterRevealer tiffRevealer = new TGC_TParameterRevealer(iModel, ThreeDExport_IOptionNames.sFormat, FORMAT_TIFF);
		// Unlocks the camera angle rows only when sCamera equals 0, the manual position; with the
		// model's default of 1 they stay locked.
		TGC_TParameterUnlocker unlocker = new TGC_TParameterUnlocker(iModel, ThreeDExport_IOptionNames.sCamera, 0);
		TGC_TParameterRevealer pdfRevealer = new TGC_TParameterRevealer(iModel, ThreeDExport_IOptionNames.sFormat, FORMAT_3D_PDF);
		TGC_TParameterRevealer colladaRevealer = new TGC_TParameterRevealer(iModel, ThreeDExport_IOptionNames.sFormat, FORMAT_COLLADA);
		
		// Create locks on the parameters, dependent of other parameters
		mParameterManager.addLocker(theNod, unlocker);
		mParameterManager.addLocker(theTurn, unlocker);
		mParameterManager.addLocker(thePerspective, unlocker);
		// The footer text stays locked until the show-footer check box stores Boolean.TRUE; its
		// row is also hidden outside 3D PDF.
		mParameterManager.addLocker(theFooter, new TGC_TParameterUnlocker(iModel, ThreeDExport_IOptionNames.sShowFooter, Boolean.TRUE));
		
		// Add the revealers
		mParameterManager.addRevealer(theTiffSize, tiffRevealer);
		// Width, height and both footer rows share one revealer on FORMAT_3D_PDF (2), so they
		// appear and disappear together.
		mParameterManager.addRevealer(theWidth, pdfRevealer);
		mParameterManager.addRevealer(theHeight, pdfRevealer);
		mParameterManager.addRevealer(theShowFooter, pdfRevealer);
		mParameterManager.addRevealer(theFooter, pdfRevealer);
		mParameterManager.addRevealer(thePrintableParts, colladaRevealer);
	}
	
	/**
	 * Update the background choices depending on the format
	 */
	private void updateBackgroundChoices() {
		// Reads the format held by the model; with the default 2 (3D PDF) only white and black are
		// offered.
		int format = ((Integer) iModel.getOption(ThreeDExport_IOptionNames.sFormat)).intValue();			
		// A transparent selection (2) is not kept for formats other than TIFF: it is replaced by
		// black (0) before the choices shrink, so switching from TIFF with transparent to COLLADA
		// (3) stores 0.
		if((format != FORMAT_TIFF) && (((Integer)iModel.getOption(ThreeDExport_IOptionNames.sBckgrnd)).intValue() == 2))
		{
			// The background key is in the model's fire-event list, so this can fire a change
			// event, which ModelChangeHandler does not act on.
			iModel.setOption(ThreeDExport_IOptionNames.sBckgrnd, new Integer(0));
			iCoB_Background.update();
		}
		
		// Only TIFF offers the third, transparent entry; the array and vector sizes match the
		// number of entries added below.
		boolean supportAlpha = format == FORMAT_TIFF;
		
		String[] captions;
		Vector values;
		if (supportAlpha) {
			captions = new String[3];
			values = new Vector(3);
		} else {
			captions = new String[2];
			values = new Vector(2);
		}
		captions[0] = Loc.translate("3dout.caption.whitebckgrnd");			//W: "White Background"
		values.addElement(new Integer(1));
		captions[1] = Loc.translate("3dout.caption.blackbckgrnd");			//W: "Black Background"
		values.addElement(new Integer(0));
		if (supportAlpha) {
			captions[2] = Loc.translate("3dout.caption.transpbckgrnd");		//W: "Transparent Background"
			values.addElement(new Integer(2));
		}
		// The choices are replaced first and the combo box is then updated so it shows the stored
		// value from the new list.
		iCoB_Background.SetChoices(values, captions);	
		iCoB_Background.update();
	}
	
	/**
	 * Gets the display name from a label. This is the label without trailing colon
	 * @param theLabel The label to get the display name from
	 * @return The display name
	 */
	private static String getDisplayNameFromLabel(String theLabel)
	{
		// Example: " Width: " trims to "Width:", loses its colon and is trimmed again to "Width";
		// a label without a trailing colon is returned only trimmed.
		String aDisplayName = theLabel.trim();
		if (aDisplayName.endsWith(":"))
		{
			aDisplayName = aDisplayName.substring(0, aDisplayName.length() - 1).trim();
		}
		return aDisplayName;
	}
	
	/**
	 * Model changed event handler
	 */
	private class ModelChangeHandler implements PropertyChangeListener {
		/**
		 * Reacts to format, camera and show-footer changes; a background change, which the model
		 * can also fire, falls through every branch.
		 */
		public void propertyChange(PropertyChangeEvent theEvent) {
			String propertyName = theEvent.getPropertyName();
			
			// Handle the specific events we are interested in
			if (propertyName.equals(ThreeDExport_IOptionNames.sFormat))
			{
				// The format decides both the visible rows and the allowed backgrounds, so both
				// are refreshed before the resize request.
				mParameterManager.update();
				updateBackgroundChoices();
				requestResize();
			}
			else if (propertyName.equals(ThreeDExport_IOptionNames.sCamera))
			{
				// Only the angle locks depend on the camera choice, so no background rebuild is
				// needed here.
				mParameterManager.update();
				requestResize();
			}
			else if (propertyName.equals(ThreeDExport_IOptionNames.sShowFooter))
			{
				// Applies the footer text lock again and asks for a resize.
				mParameterManager.update();
				requestResize();
			}
		}
	}
}
