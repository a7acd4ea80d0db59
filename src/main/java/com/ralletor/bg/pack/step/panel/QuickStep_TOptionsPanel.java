/*
 * Builds a tabbed options panel over one shared QuickStep_TOptionsModel, with General, Sheet,
 * Plate, Grids and Rules tabs. The first call to update() builds the five tab panels; every call
 * then refreshes each tab's controls from the model. launch() asks each tab to write back or
 * commit values that are not bound live. Tabs listen to model property changes to keep dependent
 * controls in step: a Format change enables or disables two check boxes, an Origin change swaps
 * the sheet-offset icons, and a LeftAndRightBleed change hides or shows grid columns. Rules are
 * edited in a modal dialog, and grid lines in a table with add, remove and edit buttons.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IBooleanConverter;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxCellEditor;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBoxTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMarksProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TToggleGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TUnitsComboBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class QuickStep_TOptionsPanel extends TGF_TAbstractOptionsPanel 
{
	/**
	 * Guards initialize() so the tab panels are built once, on the first update() call, rather
	 * than in the constructor.
	 */
	private boolean iInitialized = false;
	/**
	 * Instance initializers run after the super(...) call returns, so getModel() can hand back the
	 * model passed to the superclass constructor; the cast assumes that model is the QuickStep
	 * one.
	 */
	private QuickStep_TOptionsModel iModel = (QuickStep_TOptionsModel)getModel();
	
	private GeneralTabPanel iGeneralTabPanel;
	private PlateTabPanel iPlateTabPanel;
	private SheetTabPanel iSheetTabPanel;
	private GridsTabPanel iGridsTabPanel;
	private RulesTabPanel iRulesTabPanel;
	
	/**
	 * Registers both localization databases once, when the class loads, before any instance calls
	 * Loc.translate for its captions.
	 */
	static
	{
		Loc.addDatabase("step2k");
		Loc.addDatabase("templates");
	}

	public QuickStep_TOptionsPanel()
	{
		super(new QuickStep_TOptionsModel());
		
		// Public parameters are allowed for the model as a whole; the rules table later switches
		// its own public parameter support off.
		iModel.setAllowPublicParameters(true);
	}
	
	/**
	 * Builds the tabs on first use, then refreshes them in a fixed order. An exception from any
	 * tab stops the refresh of the tabs after it; it is printed, not rethrown.
	 */
	public void update()
	{
		if(!iInitialized)
		{
			initialize();
			iInitialized = true;
		}
		
		try
		{
			iGeneralTabPanel.update();
			iPlateTabPanel.update();
			iSheetTabPanel.update();
			iGridsTabPanel.update();
			iRulesTabPanel.update();
		}
		catch(Exception pEx)
		{
			pEx.printStackTrace();
		}
	}
	
	/**
	 * Has each tab store the values that are not written to the model as they change. Only the
	 * general tab writes a value (Unit), and the grids tab commits any open cell edit. The plate,
	 * sheet and rules launch methods do nothing. As in update(), an exception stops the remaining
	 * tabs and is only printed.
	 */
	public void launch()
	{
		try
		{
			iGeneralTabPanel.launch();
			iPlateTabPanel.launch();
			iSheetTabPanel.launch();
			iGridsTabPanel.launch();
			iRulesTabPanel.launch();
		}
		catch(Exception pEx)
		{
			pEx.printStackTrace();
		}
	}
	
	/**
	 * Always reports the panel as packable, whatever its contents.
	 */
	public boolean isPackable()
	{
		return true;
	}

	/**
	 * All five tabs share the same model instance. Tab order differs from construction order:
	 * Sheet is shown before Plate.
	 */
	private void initialize()
	{
		iGeneralTabPanel = new GeneralTabPanel(iModel);
		iPlateTabPanel = new PlateTabPanel(iModel);
		iSheetTabPanel = new SheetTabPanel(iModel);
		iGridsTabPanel = new GridsTabPanel(iModel);
		iRulesTabPanel = new RulesTabPanel(iModel);

		BG_TTabbedPane iTabbedPane = new BG_TTabbedPane();
		iTabbedPane.addTab(Loc.translate("step2k.panel.caption.tabname.General"),iGeneralTabPanel);
		iTabbedPane.addTab(Loc.translate("step2k.panel.caption.tabname.Sheet"),iSheetTabPanel);
		iTabbedPane.addTab(Loc.translate("step2k.panel.caption.tabname.Plate"),iPlateTabPanel);
		iTabbedPane.addTab(Loc.translate("quickstep.panel.caption.tabname.Grids"),iGridsTabPanel);
		iTabbedPane.addTab(Loc.translate("quickstep.panel.caption.tabname.Rules"),iRulesTabPanel);
		
		setLayout(new BorderLayout());
		add(iTabbedPane,BorderLayout.CENTER);
	}
	
	/**
	 * Wraps a field in a labelled container, puts an icon on the label and places the caption text
	 * to the left of that icon. Callers pass an empty caption for the second row of a pair, so
	 * that row shows only its icon under the captioned first row.
	 */
	private TGC_TParameterContainer createParameterContainer(
		TGC_TParameterGroup pGroup,
		Component pField,
		String pCaption,
		Icon pIcon,
		boolean pLeadingAligned)
	{
		TGC_TParameterContainer aContainer = new TGC_TParameterContainer(pGroup,pField,pCaption,pLeadingAligned);
		aContainer.getLabel().setIcon(pIcon);
		aContainer.getLabel().setHorizontalTextPosition(SwingConstants.LEFT);
		return aContainer;
	}


	
	/**************************************************************************
	 * HILFSKLASSEN
	 **************************************************************************/

	/**
	 * Tab Panel fuer allg. Parameter
	 */
	private class GeneralTabPanel extends JPanel
	{
		/**
		 * Same model object as the outer panel's iModel, held here so the inner class uses its own
		 * field.
		 */
		private QuickStep_TOptionsModel iModel;
		
		private TGC_TComboBox         iOutputFormat;
		private TGC_TUnitsComboBox    iDefaultUnit;
		private TGC_TToggleGroup2     iOrigin;
		private TGC_TSmartCombo       iSmartMarks;
		private TGC_TCheckBox         iMarksAtBottom;
		private TGC_TCheckBox         iContinuousPrinting;
		private TGC_TCheckBox         iScreenRegistration;
		private TGC_TCheckBox         iSaveCCP;

		/**
		 * Registers a model listener first, so that later Format changes re-run formatChanged()
		 * and keep the dependent check boxes in step.
		 */
		public GeneralTabPanel(QuickStep_TOptionsModel pModel)
		{
			setOpaque(false);
			setBorder(BG_TBorderFactory.createDefaultTabBorder());

			iModel = pModel;
			iModel.addPropertyChangeListener(new PropertyChangeHandler());

			// Output Format
			String[] aFormatValues = new String[] {"PDFPLA","FatNPDF","FatPDF"};
			// Stored option values, in the same order as the caption array below; value i is shown
			// with caption i.
			Vector aViewFormatValues = new Vector(aFormatValues.length);
			aViewFormatValues.add(aFormatValues[0]);
			aViewFormatValues.add(aFormatValues[1]);
			aViewFormatValues.add(aFormatValues[2]);
			iOutputFormat = new TGC_TComboBox(iModel,"Format",aViewFormatValues,new String[]{
				Loc.translate("step.caption.format.sPDFPLA"),
				Loc.translate("step.caption.format.sSelfContainedNPDF"),
				Loc.translate("step.caption.format.sPDF")
			});
			iOutputFormat.setDisplayName(Loc.translate("step.caption.format"));
			
			// Default Unit
			String[] aUnitValues = new String[] {"mm","inch"};
			// The unit combo is not bound to a model key. update() copies Unit into it and
			// launch() writes it back, and until then it shows mm.
			iDefaultUnit = new TGC_TUnitsComboBox(aUnitValues);
			iDefaultUnit.setUnit("mm");
			
			// Origin
			Object[] aOriginValues = new Object[] {"TL","TR","BL","BR"};
			Icon[] aOriginImages = new Icon[] {
				new BG_TImageIcon("origin_tl_template"),
				new BG_TImageIcon("origin_tr_template"),
				new BG_TImageIcon("origin_bl_template"),
				new BG_TImageIcon("origin_br_template")};
			String[] aOriginCaptions = new String[] {
					Loc.translate("quickstep.origin_tl"),
					Loc.translate("quickstep.origin_tr"),
					Loc.translate("quickstep.origin_bl"),
					Loc.translate("quickstep.origin_br")};
			// Bound to the Origin key. The same captions array is passed for both caption
			// parameters, and the four values, icons and captions pair up by index.
			iOrigin = new TGC_TToggleGroup2(iModel,"Origin",aOriginValues,aOriginImages,aOriginCaptions,aOriginCaptions);
			iOrigin.setDisplayName(Loc.translate("quickstep.caption.origin"));
						
			// Smart Marks
			T_TName aMarksToTemplate = iModel.createTemplateNames("batchbrix.marks");
			iSmartMarks = new TGC_TSmartCombo(iModel,"MarkSet", new TGC_TMarksProvider(), aMarksToTemplate);
			iSmartMarks.setDisplayName(Loc.translate("step2k.panel.caption.regmark"));
			iSmartMarks.setAutoCompleteAllowed(true);

			// Marks at Back
			iMarksAtBottom = new TGC_TCheckBox(iModel,Loc.translate("step2k.panel.caption.marksatbottom"),"SRMarkSetAtBack",false);
			
			// Continuous
			iContinuousPrinting = new TGC_TCheckBox(iModel,Loc.translate("step2k.panel.caption.continuous"),"Continuous",false);
			
			//Screen registration
			iScreenRegistration = new TGC_TCheckBox(iModel,Loc.translate("quickstep.panel.caption.screenregistration"),"ScreenRegistration",false);					
						
			//Save CCP
			iSaveCCP = new  TGC_TCheckBox(iModel,Loc.translate("quickstep.panel.caption.saveccp"),"SaveCCP",false);

			// Layout
			TGC_TParameterGroup aGroup = new TGC_TParameterGroup(true);

			setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
			add(new TGC_TParameterContainer(aGroup,iOutputFormat,Loc.translate("step.caption.format")+":"));
			add(TGC_TParameterSeparator.createGradientSeparator());
			add(new TGC_TParameterContainer(aGroup,iOrigin,Loc.translate("quickstep.caption.origin")+": "));
			add(new TGC_TParameterContainer(aGroup,iDefaultUnit,Loc.translate("quickstep.caption.unit")+":"));
			add(TGC_TParameterSeparator.createGradientSeparator());
			add(new TGC_TParameterContainer(aGroup,iSmartMarks,Loc.translate("step2k.panel.caption.regmark")+":",true));
			add(new TGC_TParameterContainer(aGroup,iMarksAtBottom));
			add(new TGC_TParameterContainer(aGroup,iContinuousPrinting));
			add(new TGC_TParameterContainer(aGroup,iScreenRegistration));
			add(new TGC_TParameterContainer(aGroup,iSaveCCP));
		}

		/**
		 * Refreshes every bound control from the model. A null Unit leaves the combo on its
		 * current unit. formatChanged() runs last so the enabled state matches the freshly loaded
		 * Format.
		 */
		public void update()
		{
			iOutputFormat.update();

			String aUnit = (String)iModel.getOption("Unit");
			if(aUnit!=null)
				iDefaultUnit.setUnit(aUnit);

			iOrigin.update();
			iSmartMarks.update();
			iMarksAtBottom.update();
			iContinuousPrinting.update();
			iScreenRegistration.update();
			iSaveCCP.update();
			
			formatChanged();
		}

		/**
		 * Stores the chosen unit under Unit, the only value on this tab that is not written as it
		 * changes.
		 */
		public void launch()
		{
			iModel.setOption("Unit",iDefaultUnit.getUnit());
		}

		/**
		 * Enables ScreenRegistration and SaveCCP unless Format equals FatPDF. For example, PDFPLA
		 * or FatNPDF leaves both enabled, while FatPDF disables both. Nothing in the model is
		 * cleared when they are disabled.
		 */
		private void formatChanged()
		{
			String aFormat = (String)iModel.getOption("Format");
			boolean aEnable = !aFormat.equals("FatPDF");
			iScreenRegistration.setEnabled(aEnable);
			iSaveCCP.setEnabled(aEnable);
		}
		
		/**
		 * Reacts only to the Format property; other model changes are ignored here.
		 */
		private class PropertyChangeHandler implements PropertyChangeListener
		{
			public void propertyChange(PropertyChangeEvent pEvent)
			{
				if(pEvent.getPropertyName().equals("Format"))
					formatChanged();
			}
		}
	}


	
	/**
	 * Tab Panel fuer OutputPlate
	 */
	private class PlateTabPanel extends JPanel
	{
		private QuickStep_TOptionsModel iModel;
		/**
		 * Formula controller shared by all formula fields on this tab, taken from the model.
		 */
		private QuickStep_TFormulaController iController;
		
		// Plate items
		private QuickStep_TFormulaField    iPlateVSize;
		private QuickStep_TFormulaField    iPlateHSize;
		// Shrink items
		private TGC_TTemplateTextField     iVShrink;
		private TGC_TTemplateTextField     iHShrink;		
		// Sheet on Plate items
		private QuickStep_TSheetPositionPanel iSheetOnPlate;
		private QuickStep_TFormulaField        iSheetVOffset;
		private QuickStep_TFormulaField        iSheetHOffset;
		
		private TGC_TParameterContainer        iSheetVOffsetContainer;
		private TGC_TParameterContainer        iSheetHOffsetContainer;
		
		public PlateTabPanel(QuickStep_TOptionsModel pModel)
		{
			setOpaque(false);
			setBorder(BG_TBorderFactory.createDefaultTabBorder());

			iModel = pModel;
			iModel.addPropertyChangeListener(new PropertyChangeHandler());

			iController = iModel.getFormulaController();
			// The controller's formula model also drives the two shrink text fields, so they use
			// the same names as the formula fields.
			SN_TModel aFormulaModel = iModel.getFormulaController().getFormulaModel();

			// Plate Size			
			iPlateVSize = new QuickStep_TFormulaField(iController,iModel,"VPlate",10);
			iPlateVSize.setDisplayName(Loc.translate("quickstep.parameter.vplate"));
			
			iPlateHSize = new QuickStep_TFormulaField(iController,iModel,"HPlate",10);
			iPlateHSize.setDisplayName(Loc.translate("quickstep.parameter.hplate"));

			// Shrink
			iVShrink = new TGC_TTemplateTextField(iModel,"VShrink",aFormulaModel);
			iVShrink.setColumns(10);
			iVShrink.setDisplayName(Loc.translate("quickstep.parameter.vshrink"));
			
			iHShrink = new TGC_TTemplateTextField(iModel,"HShrink",aFormulaModel);
			iHShrink.setColumns(10);
			iHShrink.setDisplayName(Loc.translate("quickstep.parameter.hshrink"));

			// Sheet Offset Horizontal/Vertical
			iSheetVOffset = new QuickStep_TFormulaField(iController,iModel,"VSheetOffset",20);
			iSheetVOffset.setDisplayName(Loc.translate("quickstep.parameter.vsheetoffset"));
			
			iSheetHOffset = new QuickStep_TFormulaField(iController,iModel,"HSheetOffset",30);
			iSheetHOffset.setDisplayName(Loc.translate("quickstep.parameter.hsheetoffset"));			

			// Sheet Position
			iSheetOnPlate = new QuickStep_TSheetPositionPanel(iModel);
			
			// Ticket Parameters
			new QuickStep_TFormulaField(iController,iModel,"VCount",10)
				.setDisplayName(Loc.translate("quickstep.parameter.vcount1"));
			new QuickStep_TFormulaField(iController,iModel,"HCount",10)
				.setDisplayName(Loc.translate("quickstep.parameter.hcount1"));
			new QuickStep_TFormulaField(iController,iModel,"VStep",10)
				.setDisplayName(Loc.translate("quickstep.parameter.vstep1"));
			new QuickStep_TFormulaField(iController,iModel,"HStep",10)
				.setDisplayName(Loc.translate("quickstep.parameter.hstep1"));			
			new QuickStep_TFormulaField(iController,iModel,"VOffset",10)
				.setDisplayName(Loc.translate("quickstep.parameter.voffset1"));
			new QuickStep_TFormulaField(iController,iModel,"HOffset",10)
				.setDisplayName(Loc.translate("quickstep.parameter.hoffset1"));
			new QuickStep_TFormulaField(iController,iModel,"Angle",10)
				.setDisplayName(Loc.translate("quickstep.parameter.angle1"));
			new QuickStep_TFormulaField(iController,iModel,"Bleed",10)
				.setDisplayName(Loc.translate("quickstep.parameter.bleed1"));

			Vector aMasks = new Vector(Arrays.asList(new String[] {"UNDEFINED","BORDERS"}));
			String[] aCaptions = new String[] {Loc.translate("quickstep.mask.none"),Loc.translate("quickstep.mask.borders")};
			TGC_TComboBox aCombo = new TGC_TComboBox(iModel,"Mask",aMasks,aCaptions);
			aCombo.setDisplayName(Loc.translate("quickstep.parameter.mask1"));

			// Layout			
			TGC_TParameterGroup aGroup = new TGC_TParameterGroup(true);
			
			// The two offset containers are kept as fields because updateOffsetIcons() swaps their
			// label icons when Origin changes. The icons set here last only until the first
			// update().
			iSheetHOffsetContainer = createParameterContainer(aGroup,iSheetHOffset.getScrollPane(),
					Loc.translate("step2k.caption.sheetoffset")+ ": ",new BG_TImageIcon("offset-horizontal"),true);
			iSheetVOffsetContainer = createParameterContainer(aGroup,iSheetVOffset.getScrollPane(),
					"",new BG_TImageIcon("offset-vertical-to-top"),true);
				
			setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
			add(createParameterContainer(aGroup,iPlateHSize.getScrollPane(),
					Loc.translate("step2k.caption.platesize")+ ": ",new BG_TImageIcon("size-horizontal"),true));
			add(createParameterContainer(aGroup,iPlateVSize.getScrollPane(),
					"",new BG_TImageIcon("size-vertical"),true));
			// Fixed vertical gap that separates the plate size rows from the shrink rows.
			add(Box.createVerticalStrut(13));				
			add(createParameterContainer(aGroup,iHShrink.getScrollPane(),
					Loc.translate("quickstep.caption.shrink")+ ": ",new BG_TImageIcon("size-horizontal"),true));
			add(createParameterContainer(aGroup,iVShrink.getScrollPane(),
					"",new BG_TImageIcon("size-vertical"),true));
			add(TGC_TParameterSeparator.createGradientSeparator());
			add(new TGC_TParameterContainer(aGroup,iSheetOnPlate,Loc.translate("quickstep.caption.sheetposition")+":"));			
			add(iSheetHOffsetContainer);
			add(iSheetVOffsetContainer);
			add(Box.createVerticalStrut(50));
		}

		/**
		 * Refreshes every field, then sets the offset icons from the current Origin. This covers
		 * an Origin loaded into the model without a change event.
		 */
		public void update()
		{
			iPlateVSize.update();
			iPlateHSize.update();
			iVShrink.update();
			iHShrink.update();
			iSheetVOffset.update();
			iSheetHOffset.update();
			iSheetOnPlate.update();
			
			updateOffsetIcons();
		}

		public void launch()
		{
		}
		
		/**
		 * Picks arrow icons from Origin. Right-side origins (TR, BR) turn the horizontal arrow to
		 * the left, and bottom origins (BR, BL) turn the vertical arrow to the top. TL, a null
		 * value or any other value gets the plain pair, and the string-first equals calls keep a
		 * null Origin on that default branch.
		 */
		private void updateOffsetIcons()
		{
			Object aEdge = iModel.getOption("Origin");
			
			BG_TImageIcon aHorizontalIcon,aVerticalIcon;
			if("TR".equals(aEdge))
			{
				aHorizontalIcon = new BG_TImageIcon("offset-horizontal-to-left");
				aVerticalIcon = new BG_TImageIcon("offset-vertical");
			}
			else if("BR".equals(aEdge))
			{
				aHorizontalIcon = new BG_TImageIcon("offset-horizontal-to-left");
				aVerticalIcon = new BG_TImageIcon("offset-vertical-to-top");
			}
			else if("BL".equals(aEdge))
			{
				aHorizontalIcon = new BG_TImageIcon("offset-horizontal");
				aVerticalIcon = new BG_TImageIcon("offset-vertical-to-top");
			}
			else
			{
				aHorizontalIcon = new BG_TImageIcon("offset-horizontal");
				aVerticalIcon = new BG_TImageIcon("offset-vertical");
			}
			
			iSheetHOffsetContainer.getLabel().setIcon(aHorizontalIcon);
			iSheetVOffsetContainer.getLabel().setIcon(aVerticalIcon);
		}
		
		/**
		 * Listens only for Origin, the one property the offset icons depend on.
		 */
		private class PropertyChangeHandler implements PropertyChangeListener
		{
			public void propertyChange(PropertyChangeEvent pEvent)
			{
				if(pEvent.getPropertyName().equals("Origin"))
					updateOffsetIcons();
			}
		}
	}

	
	
	/**
	 * Tab Panel fuer Input Sheet
	 */
	private class SheetTabPanel extends JPanel
	{
		private QuickStep_TOptionsModel       iModel;
		private QuickStep_TFormulaController  iController;
		
		// Sheet items
		private QuickStep_TFormulaField iSheetVSize;
		private QuickStep_TFormulaField iSheetHSize;		

		/**
		 * Unlike the other tabs, this one registers no model listener; its two fields are
		 * refreshed only through update().
		 */
		public SheetTabPanel(QuickStep_TOptionsModel pModel)
		{
			setOpaque(false);
			setBorder(BG_TBorderFactory.createDefaultTabBorder());

			iModel = pModel;
			iController = iModel.getFormulaController();

			// Sheet Size
			iSheetVSize = new QuickStep_TFormulaField(iController,iModel,"VSheet",10);
			iSheetVSize.setDisplayName(Loc.translate("quickstep.parameter.vsheet"));
			
			iSheetHSize = new QuickStep_TFormulaField(iController,iModel,"HSheet",10);
			iSheetHSize.setDisplayName(Loc.translate("quickstep.parameter.hsheet"));

			// Layout
			TGC_TParameterGroup aGroup = new TGC_TParameterGroup(true);
			setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
			add(createParameterContainer(aGroup,iSheetHSize.getScrollPane(),
					Loc.translate("step2k.caption.sheetsize")+ ": ",new BG_TImageIcon("size-horizontal"),true));
			add(createParameterContainer(aGroup,iSheetVSize.getScrollPane(),
					"",new BG_TImageIcon("size-vertical"),true));
		}

		public void update()
		{
			iSheetVSize.update();
			iSheetHSize.update();
		}

		public void launch()
		{
		}
	}

	
	
	/**
	 * Panel fuer Rules
	 */
	private class RulesTabPanel extends JPanel
	{
		/**
		 * Model holding the Rules list that the table edits.
		 */
		private QuickStep_TOptionsModel iModel;
		private TGC_TListTable          iRulesTable;
		
		public RulesTabPanel(QuickStep_TOptionsModel pModel)
		{
			setOpaque(false);
			setBorder(BG_TBorderFactory.createDefaultTabBorder());

			iModel = pModel;
			
			SN_TModel aTmplModel = iModel.getFormulaController().getFormulaModel();
			
			// Bound to the Rules key; each row is a Hashtable with the keys Active, Source, Oper,
			// Target and Action.
			iRulesTable = new TGC_TListTable(iModel,"Rules");
			// Lets the user reorder rules by dragging rows within the table.
			iRulesTable.setInnerDragAndDropEnabled(true);
			iRulesTable.setAllowPublicParameterSupport(false);
			
			// Column 0 is the active check box with an empty header, column 1 the condition text
			// and column 2 the action text with its icon.
			iRulesTable.setColumnCount(3);
			
			iRulesTable.setColumnName(0,"");
			iRulesTable.setColumnName(1,Loc.translate("quickstep.table.caption.condition"));
			iRulesTable.setColumnName(2,Loc.translate("quickstep.table.caption.action"));
			
			// One converter serves both the check box renderer and the editor, so both read and
			// write the same Active key.
			RuleActiveConverter aActive = new RuleActiveConverter();
			
			iRulesTable.setCellRenderer(0,new BG_TCheckBoxTableCellRenderer(aActive));
			iRulesTable.setCellRenderer(1,new SN_TTextTableCellRenderer(aTmplModel,new RuleConditionFormatter()));
			iRulesTable.setCellRenderer(2,new SN_TTextTableCellRenderer(aTmplModel,new RuleActionFormatter(),new RuleActionIconProvider()));
			
			// The editor is set directly on the underlying JTable column, because the list table
			// is given renderers only.
			iRulesTable.getTable().getColumnModel().getColumn(0).setCellEditor(new BG_TCheckBoxCellEditor(aActive));
			
			// Pins the check box column to exactly 30 pixels by making minimum, preferred and
			// maximum equal.
			TableColumn aColumn = iRulesTable.getTable().getColumnModel().getColumn(0);
			aColumn.setMinWidth(30);
			aColumn.setPreferredWidth(30);
			aColumn.setMaxWidth(30);
			
			// Supplies the modal dialog that creates or changes a rule row.
			iRulesTable.setEditor(new RuleEditor());
			
			setLayout(new BorderLayout());
			add(iRulesTable,BorderLayout.CENTER);
		}

		public void update()
		{
			iRulesTable.update();
		}

		public void launch()
		{
		}
		
		/**
		 * Maps a rule row to its Active flag and back, so the check box toggles the flag in the
		 * row's table in place.
		 */
		private class RuleActiveConverter implements BG_IBooleanConverter<Hashtable<String,Object>>
		{
			public Boolean getBoolean(Hashtable<String,Object> pValue)
			{
				return (Boolean)pValue.get("Active");
			}
			
			public void setBoolean(Hashtable<String,Object> pValue,Boolean pActive)
			{
				pValue.put("Active",pActive);
			}
		}
		
		/**
		 * Turns a rule row into readable condition text by looking up its operator in two parallel
		 * lists.
		 */
		private class RuleConditionFormatter implements BG_IFormatter<Hashtable<String,Object>>
		{
			// a vector mapping from operator values to corresponding texts
			private Vector<String> mOperatorValues = new Vector<String>(6);
			private String[] mOperatorStrings = new String[6];
			
			/**
			 * The order of the operator values must match the order of the translated texts, since
			 * getString pairs them by index.
			 */
			public RuleConditionFormatter()
			{
				// fill the vectors

				mOperatorValues.add("=");
				mOperatorValues.add(">");
				mOperatorValues.add(">=");
				mOperatorValues.add("!=");
				mOperatorValues.add("<");
				mOperatorValues.add("<=");

				// the texts to be displayed in the order corresponding to the values above
				mOperatorStrings[0] = Loc.translate("quickstep.operator.nequal");
				mOperatorStrings[1] = Loc.translate("quickstep.operator.nmore");
				mOperatorStrings[2] = Loc.translate("quickstep.operator.nmoreeq");
				mOperatorStrings[3] = Loc.translate("quickstep.operator.nnot");
				mOperatorStrings[4] = Loc.translate("quickstep.operator.nless");
				mOperatorStrings[5] = Loc.translate("quickstep.operator.nlesseq");
			}

			/**
			 * Builds Source, the translated operator and Target, joined by spaces. For example,
			 * Source A, Oper >= and Target B give A, then the text for quickstep.operator.nmoreeq,
			 * then B. An operator not in the list is left out, giving just A B. A null row yields
			 * null.
			 */
			public String getString(Hashtable<String,Object> pValue)
			{
				if(pValue==null)
					return null;
				
				String aTexts = "" + (String)pValue.get("Source");
				String aOpStr = (String)pValue.get("Oper");
				int aIndex = mOperatorValues.indexOf(aOpStr);
				if (aIndex>=0 && aIndex<mOperatorStrings.length)
					aTexts += " " + mOperatorStrings[aIndex];
				aTexts += " " + (String)pValue.get("Target");
				return aTexts;
			}
		}
		
		/**
		 * Turns a rule's numeric Action into its translated name. The two values 0 and 2 pair with
		 * the error and warning texts.
		 */
		private class RuleActionFormatter implements BG_IFormatter<Hashtable<String,Object>>
		{
			// a vector mapping from action values to corresponding texts
			private Vector<BG_TUInt32> mActionValues = new Vector<BG_TUInt32>(2);
			private String[] mActionStrings = new String[2];
			
			public RuleActionFormatter()
			{
				// fill the vectors
				mActionValues.add(new BG_TUInt32((long)0));
				mActionValues.add(new BG_TUInt32((long)2));

				// the texts to be displayed in the order corresponding to the values above
				mActionStrings[0] = Loc.translate("quickstep.action.error");
				mActionStrings[1] = Loc.translate("quickstep.action.warning");
			}

			/**
			 * indexOf matches the stored action by BG_TUInt32 equality, so an action of 2 maps to
			 * the warning text. Any value other than 0 or 2 yields an empty string, and a null row
			 * yields null.
			 */
			public String getString(Hashtable<String,Object> pValue)
			{
				if(pValue==null)
					return null;

				BG_TUInt32 aAction = (BG_TUInt32)pValue.get("Action");
				
				int aIndex = mActionValues.indexOf(aAction);
				if (aIndex!=-1)
					return mActionStrings[aIndex];
				return "";
			}
		}

		/**
		 * Chooses the status icon shown beside the action text: action 0 gives the failed icon,
		 * and every other value gives the warning icon.
		 */
		private class RuleActionIconProvider implements BG_IIconProvider<Hashtable<String,Object>>
		{
			private BG_TImageIcon mIconFailed = new BG_TImageIcon("status_failed");
			private BG_TImageIcon mIconWarning = new BG_TImageIcon("status_warning_done");

			public RuleActionIconProvider() {}

			public Icon getIcon(Hashtable<String,Object> pValue) 
			{
				if(pValue==null)
					return null;
				BG_TUInt32 aAction = (BG_TUInt32)pValue.get("Action");
				if(aAction.intValue()==0)
					return mIconFailed;
				return mIconWarning;
			}

 		    /**
 		     * Always returns the warning icon, independent of any row.
 		     */
 		    public Icon getPrototypeIcon() 
		    {
				return mIconWarning;
			}
		}

		/**
		 * Opens the rule dialog for a new rule (pValue null) or an existing one. setVisible blocks
		 * because the dialog is modal, so getRule() is read only after the dialog has closed; it
		 * returns null after a cancel.
		 */
		private class RuleEditor implements TGC_TListTable.Editor
		{
			public Hashtable<String,Object> editValue(Window pOwner,Hashtable<String,Object> pValue)
		    {
				RuleDialog aDialog = new RuleDialog(pOwner,pValue,iModel.getFormulaController());
				aDialog.pack();
				// A null argument centers the dialog on the screen rather than over the owner
				// window.
				aDialog.setLocationRelativeTo(null);
				aDialog.setVisible(true);
				
				return aDialog.getRule();
			}
		}
		
		/**
		 * Modal dialog that edits one rule Hashtable through an options adapter. Its fields are
		 * bound to the keys of mValue, so their edits go into that table, which getRule() then
		 * returns.
		 */
		private class RuleDialog extends BG_TOptionDialog
		{
			private Hashtable<String,Object>     mValue;
			private QuickStep_TFormulaField      iSource;
			private QuickStep_TFormulaField      iTarget;
			private TGC_TComboBox              iOperator;
			private TGC_TComboBox              iAction;
			
			public RuleDialog(Window pOwner,Hashtable<String,Object> pValue, QuickStep_TFormulaController pController)
			{
				super(pOwner);
				setModal(true);

				if(pValue==null)
					setTitle(Loc.translate("quickstep.dialog.title.newrule"));
				else
					setTitle(Loc.translate("quickstep.dialog.title.modifyrule"));
				
				// make sure all fields are initialized
				mValue = pValue;
				if (mValue==null)
					mValue = new Hashtable<String,Object>();
				
				// make sure all fields are initialized
				if (!mValue.containsKey("Source"))
					mValue.put("Source","");
				if (!mValue.containsKey("Target"))
					mValue.put("Target","");
				if (!mValue.containsKey("Oper"))
					mValue.put("Oper","=");
				if (!mValue.containsKey("Action"))
					mValue.put("Action",new BG_TUInt32((long)0));
				if (!mValue.containsKey("Active"))
					mValue.put("Active",true);
				
				// Adapter over mValue, so the fields below read and write the rule's keys as if
				// they were model options.
				TGF_TOptionsAdapter aAdapter = new TGF_TOptionsAdapter(mValue);
				
				// source
				iSource = new QuickStep_TFormulaField(pController,aAdapter,"Source",10);
				
				// operator
				Vector aValues = new Vector(6);
				aValues.add("=");
				aValues.add(">");
				aValues.add(">=");
				aValues.add("!=");
				aValues.add("<");
				aValues.add("<=");
				
				String[] aTexts = new String[6];
				aTexts[0] = Loc.translate("quickstep.operator.nequal");
				aTexts[1] = Loc.translate("quickstep.operator.nmore");
				aTexts[2] = Loc.translate("quickstep.operator.nmoreeq");
				aTexts[3] = Loc.translate("quickstep.operator.nnot");
				aTexts[4] = Loc.translate("quickstep.operator.nless");
				aTexts[5] = Loc.translate("quickstep.operator.nlesseq");

				iOperator = new TGC_TComboBox(aAdapter,"Oper",aValues,aTexts);

				// target
				iTarget = new QuickStep_TFormulaField(pController,aAdapter,"Target",10);

				// action
				Vector aActions = new Vector(2);
				aActions.add(new BG_TUInt32((long)0));
				aActions.add(new BG_TUInt32((long)2));

				String[] aActionTexts = new String[2];
				aActionTexts[0] = Loc.translate("quickstep.action.error");
				aActionTexts[1] = Loc.translate("quickstep.action.warning");
				iAction = new TGC_TComboBox(aAdapter,"Action",aActions,aActionTexts);

				// Layout
				
				// main panel
				JPanel aMainPanel = new JPanel();
				aMainPanel.setLayout(new GridBagLayout());

				// One constraints object is reused for every cell, and each block resets only the
				// fields it needs. Values such as gridheight carry over from the block before
				// until they are set again.
				GridBagConstraints aConstraints = new GridBagConstraints();
				aConstraints.insets = new Insets(3,3,3,3);
				aConstraints.gridx = 0;
				aConstraints.gridy = 0;
				aConstraints.weightx = 1;
				aConstraints.gridwidth = 10;
				aConstraints.weighty = 1;
				aConstraints.fill = GridBagConstraints.BOTH;

				// Condition
				JPanel aConditionPanel = new JPanel();
				aConditionPanel.setLayout(new GridBagLayout());
				aConditionPanel.setBorder(new TitledBorder(Loc.translate("quickstep.title.condition")));
				
				aConstraints.gridx = 0;
				aConstraints.gridy = 0;
				aConstraints.gridwidth = 1;
				aConstraints.weightx = 0;
				aConstraints.weighty = 0;
				aConstraints.fill = GridBagConstraints.NONE;
				aConditionPanel.add(new JLabel(Loc.translate("quickstep.caption.what")+": "),aConstraints);

				aConstraints.gridx = 1;
				aConstraints.gridwidth = 4;
				aConstraints.weightx = 1;
				aConstraints.fill = GridBagConstraints.HORIZONTAL;
				// The condition rows sit in column 1 and span four columns, stacked as source,
				// operator and target in rows 0, 1 and 2.
				aConditionPanel.add(iSource.GetScrollPane(),aConstraints);
				
				aConstraints.gridy = 1;				
				aConditionPanel.add(iOperator,aConstraints);

				aConstraints.gridy = 2;
				aConditionPanel.add(iTarget.GetScrollPane(),aConstraints);

				// Action
				JPanel aActionPanel = new JPanel();
				aActionPanel.setLayout(new GridBagLayout());
				aActionPanel.setBorder(new TitledBorder(Loc.translate("quickstep.title.action")));

				aConstraints.gridx = 0;
				aConstraints.gridy = 0;
				aConstraints.gridwidth = 1;
				aConstraints.weightx = 0;
				aConstraints.weighty = 0;
				aConstraints.fill = GridBagConstraints.NONE;
				aActionPanel.add(new JLabel(Loc.translate("quickstep.caption.action")+": "),aConstraints);

				aConstraints.gridx = 1;
				aConstraints.gridwidth = 4;
				aConstraints.weightx = 1;
				aConstraints.fill = GridBagConstraints.HORIZONTAL;
				aActionPanel.add(iAction,aConstraints);
				
				// filler				
				aConstraints.gridy = 1;
				aConstraints.gridheight = 2;
				aConstraints.weighty = 1;
				aConstraints.fill = GridBagConstraints.BOTH;
				aActionPanel.add(new JPanel(),aConstraints);

				// Set up the main panel
				aConstraints.gridx = 0;
				aConstraints.gridy = 0;
				aConstraints.gridwidth = 3;
				aConstraints.gridheight = 4;
				aConstraints.weightx = 1;
				aConstraints.weighty = 1;
				aConstraints.fill = GridBagConstraints.BOTH;
				aConstraints.anchor = GridBagConstraints.NORTH;
				aMainPanel.add(aConditionPanel,aConstraints);

				aConstraints.fill = GridBagConstraints.BOTH;
				aConstraints.gridx = 3;		
				aMainPanel.add(aActionPanel,aConstraints);

				// Loads each field from mValue before the content is set and shown.
				update();
				setContent(aMainPanel);
				// The dialog shows both a confirm and a cancel button.
				getYesButton().setVisible(true);
				getCancelButton().setVisible(true);
			}

			public Hashtable<String,Object> getRule()
			{
				return mValue;
			}
			
			/**
			 * Refuses to close while Source or Target is empty. It shows an error and returns, so
			 * the dialog stays open. For example, Source A with an empty Target is rejected, and
			 * only A with B reaches super.yes().
			 */
			public void yes()
			{
				String aSource = (String)mValue.get("Source");
				String aTarget = (String)mValue.get("Target");

				if ("".equals(aSource) || "".equals(aTarget))
				{
					Msg.error(this,"Incomplete rule syntax, rule cannot not be added.");
					return;
				}
				
				super.yes();
			}
	
			/**
			 * Clears mValue before closing, so getRule() returns null after a cancel.
			 */
			public void cancel()
			{
				mValue = null;
				super.cancel();
			}
			
			/**
			 * Refreshes all four fields from mValue.
			 */
			private void update()
			{
				iTarget.update();
				iSource.update();
				iOperator.update();
				iAction.update();
			}
		}
	} // class RulesTabPanel
	
	/**
	 * Edits the model's grid lines in a table through QuickStep_TGridTableModel, with add, remove
	 * and edit buttons below it. It also has a bleed check box bound to the model and a
	 * multiple-input check box kept in the ticket info.
	 */
	private class GridsTabPanel extends BG_TPageBox implements ActionListener
	{
		private QuickStep_TGridTableModel iTableModel;
		private QuickStep_TOptionsModel iModel;
  		private BG_TTable iTable;
		private BG_TButton iPlus;
		private BG_TButton iMinus;
		private BG_TButton iEdit;
		private BG_TCheckBox iAllowMultipleInputs;
		/**
		 * The 1x editors serve as renderers and the 2x editors as the matching cell editors. The
		 * column loop pairs them by column: 11 with 21, 12 with 22, and 13 with 23.
		 */
		private QuickStep_TGridEditor iCntrl11;
		private QuickStep_TGridEditor iCntrl12;
		private QuickStep_TGridEditor iCntrl21;
		private QuickStep_TGridEditor iCntrl22;
		private QuickStep_TGridEditor iCntrl13;
		private QuickStep_TGridEditor iCntrl23;
		private TGC_TCheckBox iAllowLeftRightBleed;

		public GridsTabPanel(QuickStep_TOptionsModel pModel)
		{
			setOpaque(false);
			setBorder(BG_TBorderFactory.createDefaultTabBorder());

			iModel = pModel;
			iTableModel = new QuickStep_TGridTableModel(iModel);
			iTable = new BG_TTable(iTableModel);
			
			// Single selection means the remove and edit buttons always act on exactly one row.
			iTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			iModel.addPropertyChangeListener(new ModelChangeHandler());
			
			QuickStep_TFormulaController aController = iModel.getFormulaController();
			iCntrl11 = new QuickStep_TGridEditor(aController,true);
			iCntrl12 = new QuickStep_TGridEditor(aController,false);
			iCntrl21 = new QuickStep_TGridEditor(aController,true);
			iCntrl22 = new QuickStep_TGridEditor(aController,false);
			iCntrl13 = new QuickStep_TGridEditor(aController,false,true);
			iCntrl23 = new QuickStep_TGridEditor(aController,false,true);
		
			// For each column this sets the preferred width from the table model and turns sorting
			// off, then installs a renderer and editor chosen by index. Column 13 gets the stagger
			// panel, 0 and 2 the default renderer, 1 the 11/21 pair, 3 to 5 the 13/23 pair, and
			// every other column the 12/22 pair.
			for (int i = 0 ; i < iTableModel.getColumnCount() ; i++)
			{
				TableColumn aColumn = iTable.getColumnModel().getColumn(i);
				aColumn.setPreferredWidth(iTableModel.getColumnWidth(i));
				iTable.setSortable(i,false);
				
				if(i==2)
				{
					final String[] aMasks = new String[] {
						Loc.translate("quickstep.mask.none"),
						Loc.translate("quickstep.mask.borders")
					};
					
					JComboBox ibcmb = new JComboBox();
					for (int j = 0; j < aMasks.length; j++)
						ibcmb.addItem(aMasks[j]);
					
					int iHeight = iTable.getRowHeight();
					// Reads the row height before it is tripled below, so the bottom padding is
					// twice the original height. For example, a starting height of 16 gives 32
					// pixels of padding, sized for a 48-pixel row.
					ibcmb.setBorder(new EmptyBorder(2,0,iHeight*2,0));
					DefaultCellEditor iMaskEditor = new DefaultCellEditor(ibcmb);
					
					aColumn.setCellEditor(iMaskEditor);
				}
								
				if(i==13)
					aColumn.setCellRenderer(new StaggerInfoCellEditor());
				else if(i==0 || i==2)
					aColumn.setCellRenderer(new DefaultRenderer());
				else if(i==1)
				{
					aColumn.setCellRenderer(iCntrl11);
					aColumn.setCellEditor(iCntrl21);
				}
				else if(i==3 || i==4 || i==5)
				{
					aColumn.setCellRenderer(iCntrl13);
					aColumn.setCellEditor(iCntrl23);
				}
				else
				{
					aColumn.setCellRenderer(iCntrl12);
					aColumn.setCellEditor(iCntrl22);
				}
				
				// A header icon is set only when the model names one and the image is actually
				// found.
				String aIconName = iTableModel.getColumnIconName(i);
				if(!"".equals(aIconName))
				{
					BG_TImageIcon aIcon = new BG_TImageIcon(aIconName);
					if(aIcon.isFound())
						iTable.setColumnHeaderIcon(i,aIcon);
				}
			}
			
			// Triples the row height after the loop, giving each grid line room for the taller
			// renderers.
			iTable.setRowHeight(3*iTable.getRowHeight());
			iTable.setPreferredScrollableViewportSize(new Dimension(100,100));
			
			// Not bound to the model: update() loads it from the ticket info, and ActionHandler
			// writes it back there.
			iAllowMultipleInputs = new BG_TCheckBox(Loc.translate("quickstep.panel.caption.allowmultipleinput"));
			iAllowMultipleInputs.setOpaque(false);
			
			// Bound to LeftAndRightBleed; its model change event reaches ModelChangeHandler, which
			// reshapes the columns.
			iAllowLeftRightBleed = new TGC_TCheckBox(iModel,
					Loc.translate("quickstep.panel.caption.allowleftrightbleed"),
					"LeftAndRightBleed",false);
			
			BG_TScrollPane iTableScrollPane = new BG_TScrollPane(iTable);
			
			iPlus  = new BG_TButton(Loc.translate("quickstep.caption.addrow"));
			iMinus = new BG_TButton(Loc.translate("quickstep.caption.remrow"));
			// Remove and edit start disabled, and ListSelectionHandler enables them only while a
			// row is selected.
			iMinus.setEnabled(false);
			iEdit  = new BG_TButton(Loc.translate("quickstep.caption.edit"));
			iEdit.setEnabled(false);
			
			iPlus.addActionListener(this);
			iMinus.addActionListener(this);
			iEdit.addActionListener(this);
			
			BG_TLineBox aLineBox = new BG_TLineBox();
			aLineBox.add(iPlus);
			aLineBox.add(iMinus);
			aLineBox.add(iEdit);
			
			iTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
			
			iAllowMultipleInputs.addActionListener(new ActionHandler());
			
			BG_TParameterGroup aGroup = new BG_TParameterGroup(true);
			
			add(iTableScrollPane,"Vertical");
			add(new BG_TParameterContainer(aGroup,aLineBox));
			add(new BG_TParameterContainer(aGroup,iAllowLeftRightBleed));			
			add(new BG_TParameterContainer(aGroup,iAllowMultipleInputs));			
		}
		
		/**
		 * Commits any open cell edit first, so the refresh below does not leave a stale editor
		 * value. When chain inputs exist, the multiple-input check box is removed and set to null,
		 * so later updates skip it. Editor 21 is also pointed at the first input's URL.
		 */
		public void update()
		{
			stopCellEditing();	
			
			BG_TFileInfo[] aChainInputs = iModel.getChainInputs();
			if(aChainInputs!=null && aChainInputs.length>0)
			{
				if(iAllowMultipleInputs!=null)
					remove(iAllowMultipleInputs);
				iAllowMultipleInputs = null;
				iCntrl21.HintBrowseStartPoint(aChainInputs[0].GetURL());
			}
			
			// Reloads the rows from the model, then fires a full data change so the table repaints
			// them.
			iTableModel.update();
			
			iTable.setEditingRow(1);
			iTable.setEditingColumn(1);
			iTableModel.fireTableDataChanged();
			iAllowLeftRightBleed.update();
			// Reapplies the column widths for the bleed setting just loaded into the check box.
			updateLeftRight();
			
			// The check box reflects CanHandleMultipleInput only when the ticket info has that
			// key; otherwise it keeps its current state.
			if(iAllowMultipleInputs!=null)
			{
				Hashtable aTicketInfo = iModel.getTicketInfo();
				if(aTicketInfo.containsKey("CanHandleMultipleInput"))
					iAllowMultipleInputs.setSelected(((Boolean)aTicketInfo.get("CanHandleMultipleInput")).booleanValue());
			}
		}
		
		/**
		 * Commits any open cell edit so the value reaches the table model before launch.
		 */
		public void launch()
		{
			stopCellEditing();
		}
		
		/**
		 * Reads the selected row and column before clearing the selection, since each branch acts
		 * on them. Add appends a grid line and targets the new last row. Remove deletes the
		 * selected row and clamps the target to the new last row: with three rows, removing row 2
		 * leaves a target of 1, and removing the only row leaves -1. Edit opens the grid
		 * properties dialog for the selected row.
		 */
		public void actionPerformed(ActionEvent pEvent) 
		{
			int    aRow    = iTable.getSelectedRow();
			int    aColumn = iTable.getSelectedColumn();
			
			try
			{
				iTable.getSelectionModel().clearSelection();
				if (pEvent.getSource() == iPlus)
				{
					// Commits a pending edit first, so it is not lost when the rows change.
					if (aColumn >= 0)
						stopCellEditing();
					iTableModel.addNewGridLine();
					aRow = iTableModel.getRowCount() - 1;
					iTableModel.fireTableDataChanged();
				}
				else if (pEvent.getSource() == iMinus)
				{
					if (aRow >= 0)
					{
						iMinus.setEnabled(false);
						iTableModel.removeGridLineAt(aRow);
						int aMaxSize = iTableModel.getRowCount() - 1;
						if (aRow>aMaxSize)
							aRow = aMaxSize;
					}
				}
				else if (pEvent.getSource()==iEdit)
				{
					if (aRow >= 0)
					{
						stopCellEditing();
						Hashtable aGrid = iTableModel.getGridLineAt(aRow);
						// Hashtable.clone is shallow: the copy restores the row's top-level
						// entries if the dialog is cancelled.
						Hashtable aTempHashtable = (Hashtable)aGrid.clone();	
						// Call Dialog
						Window aParent = BGUtilities.WindowForComponent(this);
						// Passes the live row table, its 1-based row number, the current Origin
						// and the bleed flag to the dialog. The dialog is shown modally below and
						// edits that table in place.
						QuickStep_TGridProperties aDialog = new QuickStep_TGridProperties(aParent, aGrid,iModel.getFormulaController(),aRow+1,(String)iModel.getOption("Origin"),
								(Boolean)iModel.getOption("LeftAndRightBleed"));
						aDialog.setLocationRelativeTo(null);
						aDialog.setVisible(true);
						if (BG_TOptionPane.Option.CANCEL.equals(aDialog.getOption()))
							// Restore auf row
							iTableModel.setGridLineAt(aRow,aTempHashtable);
						aDialog.dispose();
						repaint();
						validate();				
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			// A column of 0 or -1 (nothing selected) becomes 1, so editing resumes in the first
			// editable data column.
			if(aColumn<=0)
				aColumn = 1;

			// no row is left to select after removing the last grid line
			if(aRow>=0)
			{
				// Restarts editing at the target cell and reselects it. This is skipped when the
				// target is -1 after the last row has been removed.
				iTable.editCellAt(aRow,aColumn);
				iTable.setRowSelectionInterval(aRow,aRow);
				iTable.setColumnSelectionInterval(aColumn, aColumn);
			}

			iTableModel.fireTableDataChanged();

			// Gives keyboard focus to the active editor, if editing started, so the user can type
			// straight away.
			JComponent aEditor = (JComponent)iTable.getEditorComponent();
			if(aEditor!=null)
				aEditor.grabFocus();
		}
		
		/**
		 * Commits the current cell edit, if any, through the standard Swing editor stop.
		 */
		private void stopCellEditing()
		{
			TableCellEditor aEditor = iTable.getCellEditor();
			if(aEditor!=null)
				aEditor.stopCellEditing();
		}
		
		/**
		 * Hides a column by setting its minimum, maximum and width to 0 instead of removing it, so
		 * column indices stay stable. With bleed on, column 3 is hidden and columns 4 and 5 are
		 * shown with a 2 to 500 pixel range at their model widths. With bleed off or null, columns
		 * 4 and 5 are hidden and column 3 is shown.
		 */
		private void updateLeftRight()
		{
			Boolean aBleed = (Boolean)iModel.getOption("LeftAndRightBleed");
			if(aBleed!=null && aBleed.booleanValue())
			{
				iTable.getColumnModel().getColumn(3).setMinWidth(0);
				iTable.getColumnModel().getColumn(3).setMaxWidth(0);
				iTable.getColumnModel().getColumn(3).setWidth(0);

				iTable.getColumnModel().getColumn(5).setMinWidth(2);
				iTable.getColumnModel().getColumn(5).setMaxWidth(500);
				iTable.getColumnModel().getColumn(4).setMinWidth(2);
				iTable.getColumnModel().getColumn(4).setMaxWidth(500);

				iTable.getColumnModel().getColumn(5).setWidth(iTableModel.getColumnWidth(5));
				iTable.getColumnModel().getColumn(4).setWidth(iTableModel.getColumnWidth(4));

				iTable.getColumnModel().getColumn(5).setPreferredWidth(iTableModel.getColumnWidth(5));
				iTable.getColumnModel().getColumn(4).setPreferredWidth(iTableModel.getColumnWidth(4));
			}		
			else
			{
				iTable.getColumnModel().getColumn(5).setMinWidth(0);
				iTable.getColumnModel().getColumn(5).setMaxWidth(0);
				iTable.getColumnModel().getColumn(5).setWidth(0);
				iTable.getColumnModel().getColumn(4).setMinWidth(0);
				iTable.getColumnModel().getColumn(4).setMaxWidth(0);
				iTable.getColumnModel().getColumn(4).setWidth(0);

				iTable.getColumnModel().getColumn(3).setMinWidth(2);
				iTable.getColumnModel().getColumn(3).setMaxWidth(500);
				iTable.getColumnModel().getColumn(3).setWidth(iTableModel.getColumnWidth(3));
				iTable.getColumnModel().getColumn(3).setPreferredWidth(iTableModel.getColumnWidth(3));
			}
		}
		
		/**************************************************************************
		 * HILFSKLASSEN
		 **************************************************************************/
	
		private class ListSelectionHandler implements ListSelectionListener
		{
			/**
			 * Remove and edit are enabled exactly while the table has a selection.
			 */
			public void valueChanged(ListSelectionEvent pEvent) 
			{
				ListSelectionModel aModel = (ListSelectionModel)pEvent.getSource();
				iMinus.setEnabled(!aModel.isSelectionEmpty());
				iEdit.setEnabled(!aModel.isSelectionEmpty());
			}
		}
	
		/**
		 * Passes the selected state only for column 0, so a selected row is highlighted in its
		 * first column alone. The text is aligned to the top of the triple-height row.
		 */
		private class DefaultRenderer extends DefaultTableCellRenderer 
		{
			public Component getTableCellRendererComponent(JTable pTable, 
														   Object pValue,
														   boolean pIsSelected, 
														   boolean pHasFocus,
														   int pRow, int pColumn)
			{
				Component aLabel = super.getTableCellRendererComponent(pTable, pValue, 
												  pIsSelected && pColumn == 0, 
												  pHasFocus, pRow, pColumn);
				((JLabel)aLabel).setVerticalAlignment(JLabel.TOP);
				((JLabel)aLabel).setBorder(new EmptyBorder(4, 1, 3, 1));
				return aLabel;
			}
		}
		
		/**
		 * Installed above only as the column 13 renderer. Both methods fill one shared panel with
		 * the row's head-turn and stagger icons, ignore the cell value and hide a label whose icon
		 * is null. The JCheckBox passed to super only satisfies the DefaultCellEditor constructor.
		 */
		private class StaggerInfoCellEditor extends DefaultCellEditor implements TableCellRenderer
		{
			private JLabel field1 = new JLabel();
			private JLabel field2 = new JLabel();
		
			// shared panel showing the head-turn and stagger icons of a row
			private JPanel p = new JPanel(new GridLayout(1,2));
		
			public StaggerInfoCellEditor()
			{
				super(new JCheckBox());
				p.add(field1);
				p.add(field2);
			}

			public Component getTableCellEditorComponent(JTable pTable, Object pValue, boolean pIsSelected, int pRowIndex, int pColumnIndex)
			{
				field1.setIcon(((QuickStep_TGridTableModel)pTable.getModel()).getHeadTurnIcon(pRowIndex));
				field2.setIcon(((QuickStep_TGridTableModel)pTable.getModel()).getStaggerIcon(pRowIndex));
				field1.setVisible(field1.getIcon()!=null);
				field2.setVisible(field2.getIcon()!=null);
				p.setBackground(pTable.getBackground());
				p.setForeground(pTable.getForeground());
				return p;
			}
			
			public Component getTableCellRendererComponent(JTable pTable, Object pValue, boolean pIsSelected, boolean pHasFocus, int pRowIndex, int pColumnIndex) 
			{
				field1.setIcon(((QuickStep_TGridTableModel)pTable.getModel()).getHeadTurnIcon(pRowIndex));
				field2.setIcon(((QuickStep_TGridTableModel)pTable.getModel()).getStaggerIcon(pRowIndex));
				field1.setVisible(field1.getIcon()!=null);
				field2.setVisible(field2.getIcon()!=null);
				p.setBackground(pTable.getBackground());
				p.setForeground(pTable.getForeground());
				return p;
			}
		}
		
		/**
		 * Listens only for LeftAndRightBleed and reshapes the columns when it changes.
		 */
		private class ModelChangeHandler implements PropertyChangeListener
		{
			public void propertyChange(PropertyChangeEvent pEvent)
			{
				if(pEvent.getPropertyName().equals("LeftAndRightBleed"))
					updateLeftRight();
			}
		}
		
		/**
		 * Writes the check box state into the ticket info under CanHandleMultipleInput: checked
		 * stores true, unchecked stores false.
		 */
		private class ActionHandler implements ActionListener
		{
			public void actionPerformed(ActionEvent pEvent)
			{
				boolean aBoolean = false;
				
				if (iAllowMultipleInputs.isSelected()==true)
					aBoolean = true;
				
				iModel.getTicketInfo().put("CanHandleMultipleInput",aBoolean);
			}
		}
	}
}
