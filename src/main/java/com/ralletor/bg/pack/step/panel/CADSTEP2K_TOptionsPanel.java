/*
 * Builds a four-tab options panel (General, Transformations, Sheet, Plate) whose widgets each read
 * and write one named option on a shared CADSTEP2K_TOptionsModel. Nothing is built in the
 * constructor: the first update() call runs initialize(), which adjusts the bleed options, reads
 * the user's distance unit, builds the tabs and registers OptionChangeHandler. Each tab's update()
 * refreshes its widgets from the model. mParameterManager then re-checks every registered locker
 * and revealer, so some containers lock or hide based on other option values. The inner tab
 * classes read the outer fields mModel, mParameterManager, mDistanceFormat and mTemplateModel, so
 * those must be set before a tab is constructed.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCustomSettingFileSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMarksComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TToggleGroup2;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_ILocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_IRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class CADSTEP2K_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
	static {
		// Runs once, when the class loads. A failure to register the "step2k" database is only
		// printed, so the class still loads.
		try {
			Loc.addDatabase("step2k");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * General tab: output format, origin, unit, bleed limit, registration marks, graphics folder
	 * and the reaction when CAD borders do not fit. It also locks the screen-registration option
	 * for one format.
	 */
	private class GeneralTabPanel extends JPanel
	{
		private TGC_TComboBox mOutputFormat;
		private TGC_TComboBox mDefaultUnit;
		private TGC_TToggleGroup2 mOrigin;
		private TGC_TRadioGroup2 mBordersNotSame;
		private TGC_TFormattedTemplateTextField mMaxBleedDistance;
		private TGC_TSmartDestinationSelector mGraphicsFolder;
		private TGC_TMarksComboBox mSmartMarks;
		private TGC_TCheckBox mMarksAtBottom;
		private TGC_TCheckBox mScreenRegistration;
		
		public GeneralTabPanel()
		{
			setOpaque(false);
			setBorder(BG_TBorderFactory.createDefaultTabBorder());
			
			// Used below as the template source for the graphics-folder selector.
			T_TName templateNames = mModel.getTemplateNames();
			
			//
			// Output format
			//
			
			Vector outputFormatOptions = new Vector(3);
			// These three stored values are passed to the combo box together with the three
			// captions in outputFormatNames, in the same order. Adding a format means adding to
			// both lists.
			outputFormatOptions.add("PDFPLA");
			outputFormatOptions.add("FatNPDF");
			outputFormatOptions.add("FatPDF");
			String[] outputFormatNames = {Loc.translate("step.caption.format.sPDFPLA"),Loc.translate("step.caption.format.sSelfContainedNPDF"),Loc.translate("step.caption.format.sPDF")};

			// The value "FatPDF" stored under this "Format" key is the value the lockers in this
			// tab and the CAD-options tab are given.
			mOutputFormat = new TGC_TComboBox(mModel,"Format",outputFormatOptions,outputFormatNames);
			mOutputFormat.setDisplayName(Loc.translate("step.caption.format"));

			//
			// Default unit selection
			//
			
			Vector unitOptions = new Vector(Arrays.asList(new String[]{"mm","inch"}));
			String[] unitNames = {Loc.translate("tgc.units.mm"),Loc.translate("tgc.units.inch")};

			mDefaultUnit = new TGC_TComboBox(mModel,"Unit",unitOptions,unitNames);
			// Public parameters are enabled on the whole model in the outer constructor, but this
			// switches that support off for the unit combo box alone.
			mDefaultUnit.setAllowPublicParameterSupport(false);
	
			//
			// Origin selection
			//

			Object[] originOptions = new Object[] { "TL", "TR", "BL", "BR" };			
			// Icons and names follow the order of originOptions: TL, TR, BL, BR.
			// PlateTabPanel.updateOffsetIcons compares the "Origin" option against these same
			// strings.
			Icon[] originIcons = new Icon[] {new BG_TImageIcon("origin_tl_template"),new BG_TImageIcon("origin_tr_template"),new BG_TImageIcon("origin_bl_template"),new BG_TImageIcon("origin_br_template")};
			String[] originNames = new String[]{Loc.translate("quickstep.origin_tl"),Loc.translate("quickstep.origin_tr"),Loc.translate("quickstep.origin_bl"),Loc.translate("quickstep.origin_br")};
			
			// The names array is passed twice, once in each of two name parameters.
			mOrigin = new TGC_TToggleGroup2(mModel, "Origin", originOptions, originIcons, originNames, originNames);
			mOrigin.setDisplayName(Loc.translate("quickstep.caption.origin"));

			//
			// Registration marks usage
			//
			
			mSmartMarks = new TGC_TMarksComboBox("SRMarkSet",mModel);
			mSmartMarks.setDisplayName(Loc.translate("step2k.panel.caption.regmark"));
			
			//
			// "CAD data does not fit" options
			//
			
			String[] statusNames = {Loc.translate("step2k.panel.caption.info"),Loc.translate("step2k.panel.caption.warning"),Loc.translate("step2k.panel.caption.error")};
			// Stored values 0, 1 and 2 pair by position with the info, warning and error captions.
			// Selecting "warning" stores BG_TUInt32(1) under SRStatusWhenBordersNotFit.
			Object[] statusValues = {new BG_TUInt32(0),new BG_TUInt32(1),new BG_TUInt32(2)};

			mBordersNotSame = new TGC_TRadioGroup2(mModel,"SRStatusWhenBordersNotFit",statusValues,statusNames);
			
			//
			// Graphics folder
			//

			mGraphicsFolder = new TGC_TSmartDestinationSelector(mModel,"PrintItemFolder",true,false);
			mGraphicsFolder.setColumns(10);
			mGraphicsFolder.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
			mGraphicsFolder.setTemplate(templateNames);
			mGraphicsFolder.setDisplayName(Loc.translate("step2k.panel.caption.graphicsfolder"));

			// With no job URL, no browse start point is set and the selector keeps its own
			// default.
			BG_TURL url = mModel.GetJobURL();
			if (url!=null)
				mGraphicsFolder.setBrowseStartPoint(url,null);
			
			//
			// Marks at bottom checkbox
			//

			mMarksAtBottom = new TGC_TCheckBox(mModel,Loc.translate("step2k.panel.caption.marksatbottom"),"SRMarkSetAtBack",false);

			//
			// Screen registration checkbox
			//

			mScreenRegistration = new TGC_TCheckBox(mModel,Loc.translate("quickstep.panel.caption.screenregistration"),"ScreenRegistration");

			//
			// Bleed limit option
			//

			String[] units = new String[]{"mm","cm","inch","mil"};
			// mTemplateModel and mDistanceFormat are outer fields that initialize() sets before it
			// constructs this tab. Constructing the tab any earlier would pass null here.
			mMaxBleedDistance = new TGC_TFormattedTemplateTextField(mModel,"MaskBleed",mTemplateModel, 10);
			mMaxBleedDistance.setPlaceholderText(Loc.translate("step2k.panel.placehoder.nobleedlimit"));
			mMaxBleedDistance.setFormat(mDistanceFormat);
			mMaxBleedDistance.setDisplayName(Loc.translate("step2k.parameter.bleeddistance"));

			//
			// Finally put it all together
			//
						
			TGC_TParameterGroup general = new TGC_TParameterGroup(true);
					
			// The "Horizontal" constraint used for the caption label below is passed to this
			// layout.
			setLayout(new BG_TPageBoxLayout());
			
			// Every container on this tab joins the same group, and containers are added in
			// display order from top to bottom.
			add(new TGC_TParameterContainer(general,mOutputFormat, Loc.translate("step.caption.format")+":"));
			add(TGC_TParameterSeparator.createGradientSeparator());
			add(new TGC_TParameterContainer(general,mOrigin, Loc.translate("quickstep.caption.origin")+": "));
			add(new TGC_TParameterContainer(general,mDefaultUnit, Loc.translate("quickstep.caption.unit")+":", false));
			add(TGC_TParameterSeparator.createGradientSeparator());
			add(new TGC_TParameterContainer(general,mMaxBleedDistance, Loc.translate("station.panel.caption.bleed")+":", true));
			add(new TGC_TParameterContainer(general,mSmartMarks, Loc.translate("step2k.panel.caption.regmark")+":", true));
			add(new TGC_TParameterContainer(general,mMarksAtBottom));
			// Kept in a local variable so the FatPDF locker can be attached to this container
			// after layout.
			TGC_TParameterContainer screenRegistrationContainer = new TGC_TParameterContainer(general,mScreenRegistration);
			add(screenRegistrationContainer);
			
			add(TGC_TParameterSeparator.createGradientSeparator());		
			add(new TGC_TParameterContainer(general,mGraphicsFolder, Loc.translate("step2k.panel.caption.graphicsfolder")+":", true));

			//
			// The caption is added outside a parameter container.
			//
			add(Box.createVerticalStrut(23));
			// Unlike the other rows, this label is added directly rather than through a parameter
			// container.
			add(new JLabel(Loc.translate("step2k.panel.caption.cadDontMatch")),"Horizontal");

			// Each radio button gets its own container and row instead of the group being added as
			// one component. Its border is cleared so it lines up with the other rows.
			for (JRadioButton radioButton : mBordersNotSame.GetRadioButtons())
			{
				TGC_TParameterContainer cont = new TGC_TParameterContainer(general,radioButton);
				radioButton.setBorder(TGC_TParameterContainer.NO_BORDER);
				add(cont);
			}

			//
			// Lock screen registration for the FatPDF format
			//
			
			TGC_TParameterLocker tl = new TGC_TParameterLocker(mModel,"Format","FatPDF");
			// The locker is registered with the shared manager, which re-checks it on every
			// manager update.
			mParameterManager.addLocker(screenRegistrationContainer,tl);
		}
		
		/**
		 * One try block covers all calls, so an exception from one widget skips the widgets after
		 * it. The exception is printed and does not reach the outer update().
		 */
		public void update()
		{
			try
			{
				mOutputFormat.update();
				mOrigin.update();
				mDefaultUnit.update();
				mSmartMarks.update();
				mBordersNotSame.update();
				mMaxBleedDistance.update();
				mMarksAtBottom.update();
				mGraphicsFolder.update();
				mScreenRegistration.update();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Transformations tab: tune files for CFF2 and DXF input, a style file and the SaveCCP flag.
	 * Which tune boxes show, and whether they are locked, depends on the input file's extension.
	 */
	private class CadOptionsTabPanel extends JPanel
	{
		private TGC_TCustomSettingFileSelector mTunesCFF2;
		private TGC_TCustomSettingFileSelector mTunesDXF;
		private TGC_TCustomSettingFileSelector mStyles;
		private TGC_TCheckBox mSaveCCP;
		
		public CadOptionsTabPanel()
		{
			setOpaque(false);
			setBorder(BG_TBorderFactory.createDefaultTabBorder());
			
			//
			// CFF2 tune panel
			//
			
			Vector cffExtensions = new Vector();
			// Two extensions are given for the CFF2 tune selector. The DXF and style selectors
			// below are each given a list holding only an empty string.
			cffExtensions.add("TRN");
			cffExtensions.add("TNR");
			// Arguments: the option key, "bg_data_custom", a subfolder and the file suffix,
			// followed by the extension list.
			mTunesCFF2 = new TGC_TCustomSettingFileSelector(mModel,"TuneFile","bg_data_custom","dat/cad/cff2",".itune",cffExtensions);
			mTunesCFF2.setDisplayName(Loc.translate("step2k.panel.caption.tune.cf2"));
	
			Vector dxfExtensions = new Vector();
			dxfExtensions.add("");
			mTunesDXF = new TGC_TCustomSettingFileSelector(mModel,"DXFTuneFile","bg_data_custom","dat/cad/dxf",".itune",dxfExtensions);
			mTunesDXF.setDisplayName(Loc.translate("step2k.panel.caption.tune.dxf"));
			mTunesDXF.showMessage(false);
			
			//
			// Styles panel
			//
	
			Vector styleExtensions = new Vector();
			styleExtensions.add("");
			mStyles = new TGC_TCustomSettingFileSelector(mModel,"StyleFile","bg_data_custom","dat/cad/styles",".xml",styleExtensions);
			mStyles.setDisplayName(Loc.translate("step2k.panel.caption.style"));
				
			mSaveCCP = new TGC_TCheckBox(mModel,Loc.translate("quickstep.panel.caption.saveccp"),"SaveCCP",false);

			//
			// Layout the UI elements
			//

			TGC_TParameterBox cff2Panel = new TGC_TParameterBox(BG_TSystem.MAC_OS_X ? 0 : 3);
			cff2Panel.add(mTunesCFF2);
			cff2Panel.add(createSmallLabel("(CFF2)   "));
			TGC_TParameterBox dxfPanel = new TGC_TParameterBox(BG_TSystem.MAC_OS_X ? 0 : 3);
			dxfPanel.add(mTunesDXF);
			dxfPanel.add(createSmallLabel("(DXF)"));
			TGC_TParameterBox combinedTunePanels = new TGC_TParameterBox();
			combinedTunePanels.add(cff2Panel);
			combinedTunePanels.add(dxfPanel);
			
			TGC_TParameterGroup group = new TGC_TParameterGroup();
			// Both tune boxes share this one container, so the MappingLocker attached to it covers
			// CFF2 and DXF tunes together.
			TGC_TParameterContainer tunes = new TGC_TParameterContainer(group,combinedTunePanels,Loc.translate("step2k.panel.caption.tune")+":");
			TGC_TParameterContainer styles = new TGC_TParameterContainer(group,mStyles,Loc.translate("step2k.panel.caption.style")+":");
			TGC_TParameterContainer saveCCP = new TGC_TParameterContainer(group,mSaveCCP);

			setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));			
			add(tunes);
			add(styles);
			add(saveCCP);
			
			//
			// Set the revealers and lockers
			//
			
			mParameterManager.addRevealer(cff2Panel,new CF2Revealer());
			mParameterManager.addRevealer(dxfPanel,new DXFRevealer());
			mParameterManager.addLocker(tunes,new MappingLocker());
			
			//
			// Lock the save CCP option for the FatPDF format
			//
			
			TGC_TParameterLocker tl = new TGC_TParameterLocker(mModel,"Format","FatPDF");
			mParameterManager.addLocker(saveCCP,tl);
		}
		
		private JLabel createSmallLabel(String text) 
		{
			JLabel label = new JLabel(text);
			// Standard Swing client property that size-aware look-and-feels use to draw a smaller
			// variant of the component.
			label.putClientProperty("JComponent.sizeVariant","small");
			return label;
		}
		
		/**
		 * Calls the manager so revealers reflect the current input file. The outer update() calls
		 * the manager again after all tabs are refreshed.
		 */
		public void update()
		{
			mTunesCFF2.update();
			mTunesDXF.update();
			mStyles.update();
			mSaveCCP.update();
			
			mParameterManager.update();
		}
		
		/**
		 * Lowercases the input file name held in the model and matches it by suffix. For example,
		 * "Part.CF2" becomes "part.cf2" and returns "CF2". It returns null when the option is
		 * missing or the suffix is none of the three, such as ".pdf".
		 */
		private String getCADType()
		{
			String s = (String)mModel.getOption("_SRInputfileNameForTemplate");
			
			if (s!=null)
			{
				s = s.toLowerCase();
				
				if (s.endsWith(".mfg"))
					return "MFG";
				else if (s.endsWith(".cf2"))
					return "CF2";
				else if (s.endsWith(".dxf"))
					return "DXF";
			}
			
			return null;
		}
		
		/**
		 * Shows the CFF2 tune box for every type except DXF, including MFG and unknown files
		 * (null).
		 */
		private class CF2Revealer implements TGC_IRevealer
		{
			public boolean isVisible()
			{
				if ("DXF".equals(getCADType()))
					return false;

				return true;
			}
		}
		
		/**
		 * Mirror of CF2Revealer. For an MFG or unknown file, both tune boxes are visible.
		 */
		private class DXFRevealer implements TGC_IRevealer
		{
			public boolean isVisible()
			{
				if ("CF2".equals(getCADType()))
					return false;

				return true;
			}
		}
		
		/**
		 * Locks the combined tune container only for MFG input. Any other result, null included,
		 * leaves it editable.
		 */
		private class MappingLocker implements TGC_ILocker
		{
			public boolean isLocked()
			{
				if ("MFG".equals(getCADType()))
					return true;
				
				return false;
			}
		}
	}
	
	/**
	 * Plate tab: plate size, shrink, sheet position and sheet offsets. Size, position and offsets
	 * lock while the "FitPlate" option is true.
	 */
	private class PlateTabPanel extends JPanel
	{
		private TGC_TCheckBox mUseCustomPlateSize;
		
		private QuickStep_TFormulaField mHPlate;
		private QuickStep_TFormulaField mVPlate;
		private TGC_TTemplateTextField mHShrink;
		private TGC_TTemplateTextField mVShrink;
		private QuickStep_TSheetPositionPanel mSheetPositionOnPlate;
		
		private QuickStep_TFormulaField mHOffset;
		private QuickStep_TFormulaField mVOffset;
		private TGC_TParameterContainer mHOffsetContainer;
		private TGC_TParameterContainer mVOffsetContainer;
		
		public PlateTabPanel()
		{
			setOpaque(false);
			setBorder(BG_TBorderFactory.createDefaultTabBorder());
			
			// The plate, offset and shrink fields share one formula controller. The shrink fields
			// take its formula model rather than the controller itself.
			QuickStep_TFormulaController formulaController = mModel.getFormulaController();
			SN_TModel formulaModel = mModel.getFormulaController().getFormulaModel();
			
			//
			// Dimensions of the plate
			//
			
			mUseCustomPlateSize = new TGC_TCheckBox(mModel,Loc.translate("step2k.panel.checkbox.customplatesize"),"FitPlate", true);
			mSheetPositionOnPlate = new QuickStep_TSheetPositionPanel(mModel);
			
			mVPlate = new QuickStep_TFormulaField(formulaController,mModel,"VPlate", 10);
			mVPlate.setDisplayName(Loc.translate("quickstep.parameter.vplate"));
			mHPlate = new QuickStep_TFormulaField(formulaController,mModel,"HPlate", 10);
			mHPlate.setDisplayName(Loc.translate("quickstep.parameter.hplate"));
	
			//
			// Sheet offsets on the plate
			//
			
			mVOffset = new QuickStep_TFormulaField(formulaController,mModel,"VSheetOffset", 10);
			mVOffset.setDisplayName(Loc.translate("quickstep.parameter.vsheetoffset"));
			mHOffset = new QuickStep_TFormulaField(formulaController,mModel,"HSheetOffset", 10);
			mHOffset.setDisplayName(Loc.translate("quickstep.parameter.hsheetoffset"));

			//
			// Sheet shrink
			//

			mHShrink = new TGC_TTemplateTextField(mModel,"HShrink",formulaModel);
			mHShrink.setColumns(10);
			mHShrink.setDisplayName(Loc.translate("quickstep.parameter.hshrink"));
			
			mVShrink = new TGC_TTemplateTextField(mModel,"VShrink",formulaModel);
			mVShrink.setColumns(10);
			mVShrink.setDisplayName(Loc.translate("quickstep.parameter.vshrink"));

			TGC_TParameterGroup plate = new TGC_TParameterGroup(true);
			
			//
			// Layout the tab
			//
			
			BG_TInfoTextArea ta = new BG_TInfoTextArea(Loc.translate("step2k.panel.info.customplatesizefit"));
			TGC_TParameterContainer platesizeContainer = new TGC_TParameterContainer(plate,ta,null,true);
			// A null label text gives a row that shows only an icon. The formula field is added
			// through its scroll pane.
			TGC_TParameterContainer hPlateContainer = createParameterContainer(plate,mHPlate.getScrollPane(),null,new BG_TImageIcon("size-horizontal"),true);
			TGC_TParameterContainer vPlateContainer = createParameterContainer(plate,mVPlate.getScrollPane(),null,new BG_TImageIcon("size-vertical"),true);
			// Both offset containers are kept as fields because updateOffsetIcons replaces their
			// icons after construction. The icons set here are replaced on the first update().
			mHOffsetContainer = createParameterContainer(plate,mHOffset.getScrollPane(),Loc.translate("step2k.caption.sheetoffset")+": ",new BG_TImageIcon("offset-horizontal"),true);
			mVOffsetContainer = createParameterContainer(plate,mVOffset.getScrollPane(),null,new BG_TImageIcon("offset-vertical-to-top"),true);
			TGC_TParameterContainer sheetPositionContainer = new TGC_TParameterContainer(plate,mSheetPositionOnPlate,Loc.translate("quickstep.caption.sheetposition")+":");
			TGC_TParameterContainer hShrinkContainer = createParameterContainer(plate,mHShrink.getScrollPane(), Loc.translate("quickstep.caption.shrink")+": ",new BG_TImageIcon("size-horizontal"),true);
			TGC_TParameterContainer vShrinkContainer = createParameterContainer(plate,mVShrink.getScrollPane(),null,new BG_TImageIcon("size-vertical"),true);
       	
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			add(new TGC_TParameterContainer(plate,mUseCustomPlateSize,Loc.translate("step2k.caption.platesize")+": "));
			add(platesizeContainer);
			add(hPlateContainer);
			add(vPlateContainer);
			
			// Fixed 13-pixel gap between the plate size rows and the shrink rows.
			add(Box.createVerticalStrut(13));
			add(hShrinkContainer);
			add(vShrinkContainer);

			add(TGC_TParameterSeparator.createGradientSeparator());
			add(sheetPositionContainer);
			add(mHOffsetContainer);
			add(mVOffsetContainer);
		
			//
			// Set lockers
			//
			
			TGC_TParameterLocker tl = new TGC_TParameterLocker(mModel,"FitPlate",Boolean.TRUE);
			mParameterManager.addLocker(hPlateContainer,tl);
			mParameterManager.addLocker(vPlateContainer,tl);
			mParameterManager.addLocker(mHOffsetContainer,tl);
			mParameterManager.addLocker(mVOffsetContainer,tl);
			mParameterManager.addLocker(sheetPositionContainer,tl);
		}
		
		public void update()
		{
			mUseCustomPlateSize.update();
			mVPlate.update();
			mHPlate.update();
			mVOffset.update();
			mHOffset.update();
			mVShrink.update();
			mHShrink.update();
			mSheetPositionOnPlate.update();
			
			// Runs after the widgets refresh, so the icons match the current "Origin" option each
			// time the tab updates.
			updateOffsetIcons();
		}
		
		// The offset icons point away from the selected origin corner.
		private void updateOffsetIcons()
		{
			// Mapping: TR gives a left-pointing x and a plain y icon, BR gives left and to-top, BL
			// gives plain x and to-top. Any other value, including TL and null, takes the else
			// branch.
			Object origin = mModel.getOption("Origin");
			BG_TImageIcon xIcon;
			BG_TImageIcon yIcon;

			if ("TR".equals(origin))
			{
				xIcon = new BG_TImageIcon("offset-horizontal-to-left");
				yIcon = new BG_TImageIcon("offset-vertical");
			}
			else if ("BR".equals(origin))
			{
				xIcon = new BG_TImageIcon("offset-horizontal-to-left");
				yIcon = new BG_TImageIcon("offset-vertical-to-top");
			}
			else if ("BL".equals(origin))
			{
				xIcon = new BG_TImageIcon("offset-horizontal");
				yIcon = new BG_TImageIcon("offset-vertical-to-top");
			}
			else
			{
				xIcon = new BG_TImageIcon("offset-horizontal");
				yIcon = new BG_TImageIcon("offset-vertical");
			}
			
			// Only the icon on the existing label changes. The container and its text stay the
			// same.
			mHOffsetContainer.getLabel().setIcon(xIcon);
			mVOffsetContainer.getLabel().setIcon(yIcon);
		}
	}
	
	/**
	 * Sheet tab: sheet width and height, locked while the "SheetSizeFromTemplate" option is true.
	 */
	private class SheetTabPanel extends JPanel
	{
		private TGC_TCheckBox mUseCustomSheetSize;
		
		private QuickStep_TFormulaField mHSheet;
		private QuickStep_TFormulaField mVSheet;
		
		public SheetTabPanel()
		{
			setOpaque(false);
			setBorder(BG_TBorderFactory.createDefaultTabBorder());
		
			QuickStep_TFormulaController formulaController = mModel.getFormulaController();
					
			//
			// Dimensions of the sheet
			//
	
			mUseCustomSheetSize = new TGC_TCheckBox(mModel,Loc.translate("step2k.panel.checkbox.customsheetsize"),"SheetSizeFromTemplate",true);
		
			mVSheet = new QuickStep_TFormulaField(formulaController,mModel,"VSheet",10);
			mVSheet.setDisplayName(Loc.translate("quickstep.parameter.vsheet"));
			mHSheet = new QuickStep_TFormulaField(formulaController,mModel,"HSheet",10);
			mHSheet.setDisplayName(Loc.translate("quickstep.parameter.hsheet"));
	
			TGC_TParameterGroup sheet = new TGC_TParameterGroup(true);

			//
			// Layout the tab
			//
			
			BG_TInfoTextArea ta5 = new BG_TInfoTextArea(Loc.translate("step2k.panel.info.customsheetsize2"));
			TGC_TParameterContainer customSheetSizeInfoContainer = new TGC_TParameterContainer(sheet,ta5,null,true);  	
			TGC_TParameterContainer customSheetHContainer = createParameterContainer(sheet,mHSheet.getScrollPane(),null,new BG_TImageIcon("size-horizontal"),true);	
			TGC_TParameterContainer customSheetVContainer = createParameterContainer(sheet,mVSheet.getScrollPane(),null,new BG_TImageIcon("size-vertical"),true);		
			
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			add(new TGC_TParameterContainer(sheet,mUseCustomSheetSize,Loc.translate("step2k.caption.sheetsize")+": "));
			add(customSheetSizeInfoContainer);
			add(customSheetHContainer);
			add(customSheetVContainer);
			
			//
			// Set lockers
			//
			
			TGC_TParameterLocker tl = new TGC_TParameterLocker(mModel,"SheetSizeFromTemplate",Boolean.TRUE);
			// The same locker instance serves both dimension containers.
			mParameterManager.addLocker(customSheetVContainer,tl);
			mParameterManager.addLocker(customSheetHContainer,tl);
		}
		
		public void update()
		{
			mUseCustomSheetSize.update();
			mVSheet.update();
			mHSheet.update();		
		}
	}

	/**
	 * Registered on the model in initialize(). Every property change re-checks lockers and
	 * revealers. An "Origin" change also refreshes the Plate tab's offset icons, which the manager
	 * update does not do.
	 */
	private class OptionChangeHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			// mPlateTabPanel is set before this listener is registered, so it is not null here.
			if ("Origin".equals(evt.getPropertyName()))
				mPlateTabPanel.updateOffsetIcons();
	
			mParameterManager.update();
		}
	}

	/**
	 * Guards the one-time call to initialize() from update().
	 */
	private boolean mInitialized = false;
	private CADSTEP2K_TOptionsModel mModel;
	
	private GeneralTabPanel mGeneralPanel;
	private PlateTabPanel mPlateTabPanel;
	private SheetTabPanel mSheetTabPanel;
	/**
	 * Holds the CAD-options (Transformations) tab, which covers both CFF2 and DXF tunes.
	 */
	private CadOptionsTabPanel mCFF2Panel;

	private SN_TUnitFormat mDistanceFormat;
	private TGC_TParameterManager mParameterManager;
	private SN_TModel mTemplateModel;

	/**
	 * Only the model and the parameter manager are created here. The UI and the other fields wait
	 * for the first update().
	 */
	public CADSTEP2K_TOptionsPanel()
	{
		super(new CADSTEP2K_TOptionsModel());
		// The model is passed to super and read back with getModel(), which gives the subclass
		// type used everywhere else.
		mModel = (CADSTEP2K_TOptionsModel)getModel();
		mModel.setAllowPublicParameters(true);
		
		mParameterManager = new TGC_TParameterManager();
	}
	
	/**
	 * initialize() runs outside the try block. If it throws, the exception propagates and
	 * mInitialized stays false, so the next call tries again.
	 */
	public void update()
	{
		if (!mInitialized)
		{
			initialize();
			mInitialized = true;
		}
		
		try
		{
			mGeneralPanel.update();
			mPlateTabPanel.update();
			mSheetTabPanel.update();
			mCFF2Panel.update();
		
			// Runs after every tab has refreshed its widgets, so lockers and revealers see current
			// option values.
			mParameterManager.update();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public boolean isPackable()
	{
		// Returns true in every case.
		return true;
	}
	
	private void initialize()
	{
		// If the LimitBleed option was recorded as false, restore it to true and set the
		// MaskBleed option to empty (meaning no bleed-limit).
		Object limitBleed = mModel.getOption("LimitBleed");
		if (Boolean.FALSE.equals(limitBleed)) {
			mModel.setOption("LimitBleed",Boolean.TRUE);
			mModel.setOption("MaskBleed","");
		}
		
		// The user's "DIST_UNIT" preference is both the target unit and the suffix of the
		// translation key. For example, "inch" gives "tgc.units.inch", the same key the unit combo
		// box uses.
		String unitName = (String)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),"DIST_UNIT");
		mDistanceFormat = new SN_TUnitFormat("mm",unitName,Loc.translate("tgc.units."+unitName));
				
		// Wraps the model's template names. It is handed to the General tab's bleed field.
		mTemplateModel = new SN_TModel(getModel().getTemplateNames());
		
		// These two fields must already be set before this point, because the tab constructors
		// read them. The construction order differs from the tab order added below.
		mGeneralPanel = new GeneralTabPanel();
		mCFF2Panel = new CadOptionsTabPanel();
		mPlateTabPanel = new PlateTabPanel();
		mSheetTabPanel = new SheetTabPanel();

		BG_TTabbedPane panel = new BG_TTabbedPane();
		panel.addTab(Loc.translate("step2k.panel.caption.tabname.General"),mGeneralPanel);
		// Only this tab gets a tooltip. The icon argument is null.
		panel.addTab(Loc.translate("step2k.panel.caption.tabname.Transformations") , null, mCFF2Panel, Loc.translate("step2k.panel.tooltip.tabname.Transformations"));
		panel.addTab(Loc.translate("step2k.panel.caption.tabname.Sheet"),mSheetTabPanel);
		panel.addTab(Loc.translate("step2k.panel.caption.tabname.Plate"),mPlateTabPanel);
				
		setLayout(new BorderLayout());	
		add(panel,BorderLayout.CENTER);
		
		// Added last, after all tab fields exist, so the handler never reaches a null tab.
		mModel.addPropertyChangeListener(new OptionChangeHandler());
	}
	
	/**
	 * Puts the icon on the container's label and places any text to the left of the icon. Used for
	 * the size, shrink and offset rows on the Plate and Sheet tabs.
	 */
	private TGC_TParameterContainer createParameterContainer(TGC_TParameterGroup group, Component field, String labelText, Icon icon, boolean hasAdditionalLeftSpace)
	{
		TGC_TParameterContainer container = new TGC_TParameterContainer(group,field,labelText,hasAdditionalLeftSpace);
		container.getLabel().setIcon(icon);
		container.getLabel().setHorizontalTextPosition(JLabel.LEFT);

		return container;
	}
}
