/*
 * Builds a Swing options panel that edits one shared options model through five tabs: general
 * output and template settings, stations, CAD tune and style files, sheet size, and plate size.
 * The constructor builds no components. The first update() call seeds the "CAD" option from the
 * template file's extension, constructs the tabs and attaches a property listener, and every
 * update() then calls each tab's update(). All tabs share one parameter manager, into which each
 * tab registers lockers and revealers keyed on option values such as "CAD", "Format", "FitPlate"
 * and "SheetSizeFromTemplate". That manager is refreshed after the tab refreshes and after every
 * model property change. launch() depends on the stations tab, which exists only after the first
 * update().
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.templatenames.T_TNameUtilities;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TInsetablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TOverlayLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobParamMonitor;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCustomSettingFileSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMarksComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TToggleGroup2;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterConcealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Tab components are created lazily: the constructor only prepares the model and the parameter
 * manager, and everything else waits for the first update() call.
 */
public class STEP2K_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
	/**
	 * Runs once when the class loads, so the "step2k" database is registered before any
	 * constructor or update translates a "step2k." key.
	 */
	static
	{
		Loc.addDatabase( "step2k" );
	}
	/**
	 * Integer codes stored in the "CAD" option. The template combo, the file filters, the borders
	 * label and every CAD-keyed locker or revealer compare the option against these values.
	 */
	static private final int CAD_MODE_GRAPHIC = 0;
	static private final int CAD_MODE_MFG = 1;
	static private final int CAD_MODE_CF2 = 2;
	static private final int CAD_MODE_JDF = 3;
	static private final int CAD_MODE_DXF = 4;
	/**
	 * Guards initialize() so the tabs and listener are built exactly once, on the first update()
	 * call.
	 */
	private boolean mInitialized;
	/**
	 * One manager is shared by every tab. It is created in the constructor because each tab's
	 * constructor registers its lock and show/hide rules into it during initialize().
	 */
	private TGC_TParameterManager mParameterManager;
	/**
	 * Same object as getModel(), kept with its concrete type so the tabs can reach the template
	 * names, the formula controller and the smart-name monitor.
	 */
	private STEP2K_TOptionsModel mModel;
	private GeneralTabPanel mGeneralTabPanel;
	private StationsTabPanel mStationsTabPanel;
	private PlateTabPanel mPlateTabPanel;
	private SheetTabPanel mSheetTabPanel;
	/**
	 * Backs the tab captioned as transformations; it holds the CAD tune and style selectors.
	 */
	private CadOptionsPanel mCFF2Panel;
	//Constructor
	public STEP2K_TOptionsPanel()
	{
		// The model has to exist before super() returns, so it is created inline and fetched back
		// with getModel() on the next lines.
		super( new STEP2K_TOptionsModel() );
		mInitialized = false;
		mModel = (STEP2K_TOptionsModel) getModel();
		// Public parameters are enabled for the whole model. Individual widgets below opt out with
		// setAllowPublicParameterSupport(false).
		mModel.setAllowPublicParameters( true );
		mParameterManager = new TGC_TParameterManager();
	}
	/**
	 * On the first call this builds the tabs, then refreshes each tab from the model. Any
	 * exception is printed and swallowed, so a failure in one tab skips the refresh of the tabs
	 * after it and the manager refresh.
	 */
	public void update()
	{
		if ( !mInitialized )
		{
			initialize();
			mInitialized = true;
		}
		try
		{
			mGeneralTabPanel.update();
			mStationsTabPanel.update();
			mPlateTabPanel.update();
			mSheetTabPanel.update();
			mCFF2Panel.update();
            // The manager runs after the widget refreshes, so lock and show/hide states are
            // evaluated against the option values that were just loaded.
            mParameterManager.update();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	/**
	 * Delegates to the stations table. If called before the first update(), the stations tab is
	 * still null; the resulting NullPointerException is caught here and only printed.
	 */
	public void launch()
	{
		try
		{
			mStationsTabPanel.launch();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	/**
	 * Always reports the panel as packable, whatever the options hold.
	 */
	public boolean isPackable()
	{
		return true;
	}
	/**
	 * Order matters here. The "CAD" default must be present before the tab constructors read it,
	 * and the listener must be attached only after all tab fields are assigned.
	 */
	private void initialize()
	{
		mModel.setPanel( this );
		
		//if the option doesn't exist, create it with the default value
		if( mModel.getOption( "CAD" ) == null )
		{
			// Without this default, StationsTabPanel's constructor would call updateBordersText()
			// on a null "CAD" value and fail when unboxing it with intValue().
			mModel.setOption( "CAD", getDefaultCadMode() );
		}
		
		// Construction order differs from tab order. Each constructor appends its rules to the
		// shared manager, and CadOptionsPanel is built before the plate and sheet tabs.
		mGeneralTabPanel = new GeneralTabPanel();
		mStationsTabPanel = new StationsTabPanel();
		mCFF2Panel = new CadOptionsPanel();
		mPlateTabPanel = new PlateTabPanel();
		mSheetTabPanel = new SheetTabPanel();
		// Tabs appear as General, Stations, Transformations, Sheet, Plate. The Transformations
		// caption shows the CAD options panel.
		BG_TTabbedPane tabbedPane = new BG_TTabbedPane();
		tabbedPane.addTab( Loc.translate( "step2k.panel.caption.tabname.General" ), mGeneralTabPanel );
		tabbedPane.addTab( Loc.translate( "step2k.panel.caption.tabname.Stations" ), mStationsTabPanel );
		tabbedPane.addTab( Loc.translate( "step2k.panel.caption.tabname.Transformations" ), mCFF2Panel );
		tabbedPane.addTab( Loc.translate( "step2k.panel.caption.tabname.Sheet" ), mSheetTabPanel );
		tabbedPane.addTab( Loc.translate( "step2k.panel.caption.tabname.Plate" ), mPlateTabPanel );
		setLayout( new BorderLayout() );
		add( tabbedPane, BorderLayout.CENTER );
		
		//manage the 'instant updating' stuff
		PropertyChangeListener listener = new OptionChangeHandler();
		// Attached last because OptionChangeHandler dereferences the tab fields. An event fired
		// earlier would hit a null tab.
		getModel().addPropertyChangeListener( listener );
	}
	/**
	 * Maps the template file's extension to a CAD mode. An absent or empty template keeps MFG. For
	 * example, "box.CF2" gives CAD_MODE_CF2 and "art.pdf" gives CAD_MODE_GRAPHIC. A parse failure
	 * also gives GRAPHIC.
	 */
	private int getDefaultCadMode()
	{
		int defaultCAD = CAD_MODE_MFG;
		
		// The option may still hold a BG_TURL here, because updateTemplate only runs after the
		// panels are built. Such a value is read in its string form, as updateTemplate stores it.
		Object templateOption = mModel.getOption( "_SRInputfileNameForTemplate" );
		String templateValue = templateOption instanceof BG_TURL ? ( (BG_TURL) templateOption ).toString2() : (String) templateOption;
		if( templateValue != null && ! "".equals( templateValue ) )
		{
			try
			{
				// A null result from the parser leaves the MFG default in place. Only a non-null
				// URL is inspected.
				BG_TURL template = BG_TURL.FromString2( templateValue );
				if( null != template )
				{
					// The extension is compared together with its leading dot and without regard
					// to case, so ".mfg" and ".MFG" both match.
					String ext = template.Extension();
					if( ext.equalsIgnoreCase( ".MFG" ) )
					{
						//same as default
					}
					else if( ext.equalsIgnoreCase( ".CF2" ) )
					{
						defaultCAD = CAD_MODE_CF2;
					}
					else if( ext.equalsIgnoreCase( ".DXF" ) )
					{
						defaultCAD = CAD_MODE_DXF;
					}
					else if( ext.equalsIgnoreCase( ".JDF" ) )
					{
						defaultCAD = CAD_MODE_JDF;
					}
					else
					{
						defaultCAD = CAD_MODE_GRAPHIC;
					}
				}
			}
			catch( Exception e )
			{
				// Any failure while parsing or reading the extension falls back to the graphic
				// mode, not to MFG.
				defaultCAD = CAD_MODE_GRAPHIC;
			}
		}
		return defaultCAD;
	}
	/**
	 * Builds a label with the "JComponent.sizeVariant" client property set to "small", which
	 * look-and-feels that honour that property render at a reduced size. It is used for the CFF2
	 * and DXF suffix labels.
	 */
	private JLabel createSmallLabel( String text )
	{
		JLabel label = new JLabel( text );
		label.putClientProperty( "JComponent.sizeVariant", "small" );
		return label;
	}
	/**
	 * Wraps a component in a parameter container and puts the icon on its label with the text to
	 * the left of the icon. The plate and sheet tabs pass a null label to get an icon-only
	 * caption.
	 */
	private TGC_TParameterContainer createParameterContainer( TGC_TParameterGroup group, Component comp, String label, Icon icon, boolean hcenter )
	{
		TGC_TParameterContainer container = new TGC_TParameterContainer( group, comp, label, hcenter );
		container.getLabel().setIcon( icon );
		container.getLabel().setHorizontalTextPosition( SwingConstants.LEFT );
		return container;
	}
	//============== Handlers ==================
	private class OptionChangeHandler
	implements PropertyChangeListener
	{
		/**
		 * Routes a model property change to the widgets that depend on it. Whatever the property,
		 * it ends with a manager refresh, so lock and show/hide rules track every option change.
		 */
		public void propertyChange( PropertyChangeEvent e )
		{
			String prop = e.getPropertyName();
			if ( "_SRInputfileNameForTemplate".equals( prop ) )
			{
				// updateTemplate() may rewrite the same option as a String, which fires this
				// handler again. On that second pass the value is already a String, so the
				// re-entry stops after one round. The stations table is refreshed afterwards to
				// pick up the new template.
				mGeneralTabPanel.updateTemplate();
				mStationsTabPanel.mStationsTable.update();
			}
			else if( "CAD".equals( prop ) )
			{
				// Only the borders label text depends on "CAD" directly; visibility changes come
				// from the manager refresh below.
				mStationsTabPanel.updateBordersText();
			}
			else if( "Origin".equals( prop ) )
			{
				// The plate tab's offset icons depend on which corner "Origin" names.
				mPlateTabPanel.updateOffsetIcons();
			}
			
			mParameterManager.update();
		}
	}
	//============== Panels ====================
	private class GeneralTabPanel
	extends BG_TPageBox
	{
		//Fields
		private TGC_TComboBox mDefaultUnit;
		/**
		 * Bound to "Origin", which holds one of the codes "TL", "TR", "BL" or "BR".
		 */
		private TGC_TToggleGroup2 mOrigin;
		private TGC_TCheckBox mScreenRegistration;
		private TGC_TComboBox mOutputFormat;
		private TGC_TComboBox mTemplateFormat;
		/**
		 * Bound to "_SRInputfileNameForTemplate". Its file choices are narrowed by
		 * TemplateResourceFilter according to the current "CAD" value.
		 */
		private TGC_TSmartDestinationSelector mTemplate;
		private TGC_TMarksComboBox mSmartMarks;
		private TGC_TCheckBox mMarksAtBottom;
		//Constructor
		public GeneralTabPanel()
		{
			setOpaque( false );
			setBorder( BG_TBorderFactory.createDefaultTabBorder() );
			//=== mOutputFormat: PDFPLA, Fat-NPDF, Fat-PDF ===
			Vector values = new Vector( 3 );
			// Stored values for "Format", paired by index with the translated captions in
			// compValues. For example, index 2 stores "FatPDF", which the screen registration and
			// Save CCP lockers key on.
			values.add( "PDFPLA" );
			values.add( "FatNPDF" );
			values.add( "FatPDF" );
			String[] compValues = new String[ 3 ];
			compValues[ 0 ] = Loc.translate( "step.caption.format.sPDFPLA" );
			compValues[ 1 ] = Loc.translate( "step.caption.format.sSelfContainedNPDF" );
			compValues[ 2 ] = Loc.translate( "step.caption.format.sPDF" );
			// Bound to the "Format" option.
			mOutputFormat = new TGC_TComboBox( mModel, "Format", values, compValues );
			mOutputFormat.setDisplayName( Loc.translate( "step.caption.format" ) );
			//=== mTemplateFormat: mfg, cf2, dxf, graphic, jdf ===
			values = new Vector( 3 );
			// The combo lists MFG first even though its code is 1. List position and mode number
			// therefore differ, and the values stored are the Integer codes, not the positions.
			values.add( new Integer( CAD_MODE_MFG ) );
			values.add( new Integer( CAD_MODE_CF2 ) );
			values.add( new Integer( CAD_MODE_DXF ) );
			values.add( new Integer( CAD_MODE_GRAPHIC ) );
			values.add( new Integer( CAD_MODE_JDF ) );
			compValues = new String[ 5 ];
			compValues[ 0 ] = Loc.translate( "step.caption.templatetype.mfg" );
			compValues[ 1 ] = Loc.translate( "step.caption.templatetype.cf2" );
			compValues[ 2 ] = Loc.translate( "step.caption.templatetype.dxf" );
			compValues[ 3 ] = Loc.translate( "step.caption.templatetype.graphic" );
			compValues[ 4 ] = Loc.translate( "step.caption.templatetype.jdf" );
			// Bound to "CAD", so choosing an entry fires the handler that relabels the stations
			// tab and refreshes the manager.
			mTemplateFormat = new TGC_TComboBox( mModel, "CAD", values, compValues );
			// Excluded from public parameter support, as is the unit combo.
			mTemplateFormat.setAllowPublicParameterSupport( false );
			//=== mTemplate: select a template file ===
			T_TName templateNames = mModel.getTemplateNames();
			// The selector writes the chosen template back into "_SRInputfileNameForTemplate".
			mTemplate = new TGC_TSmartDestinationSelector( mModel, "_SRInputfileNameForTemplate" );
			mTemplate.setDisplayName( Loc.translate( "step2k.panel.caption.templateFileName" ) );
			mTemplate.setColumns( 20 );
			mTemplate.addFilter( new TemplateResourceFilter() );
			// Supplies the model's template names to the selector.
			mTemplate.setTemplate( templateNames );
			//=== mDefaultUnit: mm, inch ===
			values = new Vector( Arrays.asList( new String[] { "mm", "inch" } ) );
			// Captions are paired by index with the stored values "mm" and "inch" of the "Unit"
			// option.
			compValues = new String[] { Loc.translate( "tgc.units.mm" ), Loc.translate( "tgc.units.inch" ) };
			mDefaultUnit = new TGC_TComboBox( mModel, "Unit", values, compValues );
			mDefaultUnit.setAllowPublicParameterSupport( false );
			//=== mOrigin: offset position ===
			compValues = new String[]
			                        {
										"TL",
										"TR",
										"BL",
										"BR"
			                        };
			// Icons and tooltips are index-aligned with the codes TL, TR, BL and BR above.
			Icon[] icons = new Icon[]
			                        {
										new BG_TImageIcon( "origin_tl_template" ),
										new BG_TImageIcon( "origin_tr_template" ),
										new BG_TImageIcon( "origin_bl_template" ),
										new BG_TImageIcon( "origin_br_template" )
			                        };
			String[] tooltips = new String[]
			                               {
												Loc.translate( "quickstep.origin_tl" ),
												Loc.translate( "quickstep.origin_tr" ),
												Loc.translate( "quickstep.origin_bl" ),
												Loc.translate( "quickstep.origin_br" )
			                               };
			// The tooltip array is passed for both trailing arguments.
			mOrigin = new TGC_TToggleGroup2( mModel, "Origin", compValues, icons, tooltips, tooltips );
			mOrigin.setDisplayName( Loc.translate( "quickstep.caption.origin" ) );
			//=== mScreenRegistration: screenregistration ===
			mScreenRegistration = new TGC_TCheckBox( mModel, Loc.translate( "quickstep.panel.caption.screenregistration" ), "ScreenRegistration" );
			//=== mSmartMarks: reg marks ===
			mSmartMarks = new TGC_TMarksComboBox( "SRMarkSet", mModel );
			mSmartMarks.setAllowPublicParameterSupport( true );
			mSmartMarks.setDisplayName( Loc.translate( "step2k.panel.caption.regmark" ) );
			//=== mMarksAtBottom: marks at bottom ===
			mMarksAtBottom = new TGC_TCheckBox( mModel, Loc.translate( "step2k.panel.caption.marksatbottom" ), "SRMarkSetAtBack", false );
			
			//===============================
			//============= Layout ==========
			//===============================
			TGC_TParameterContainer pc;
			// A single group is passed to every container on this tab.
			TGC_TParameterGroup group = new TGC_TParameterGroup( true );
			//=== Origin + default unit + screen registration ===
			BG_TPageBox p = new BG_TPageBox();
			// The origin, unit and screen registration rows go into their own page box p, so a
			// single show/hide rule can act on all three together.
			pc = new TGC_TParameterContainer( group, mOrigin, Loc.translate( "quickstep.caption.origin" ) + ": " );
			p.add( pc );
			pc = new TGC_TParameterContainer( group, mDefaultUnit, Loc.translate( "quickstep.caption.unit" ) + ":", false );
			p.add( pc );
			// Kept in a local variable because the "Format" locker below is attached to this
			// container.
			TGC_TParameterContainer screenRegistrationContainer = new TGC_TParameterContainer( group, mScreenRegistration );
			p.add( screenRegistrationContainer );
			// The overlay-layout wrapper op stays in the tab layout, while the CAD-keyed rule
			// targets the inner box p.
			BG_TInsetablePanel op = new BG_TInsetablePanel();
			op.setOpaque( false );
			op.setLayout( new BG_TOverlayLayout() );
			op.add( p );
			//=== Layout ===
			pc = new TGC_TParameterContainer( group, mOutputFormat, Loc.translate( "step.caption.format" ) + ":" );
			add( pc );
			add( TGC_TParameterSeparator.createGradientSeparator() );
			pc = new TGC_TParameterContainer( group, mTemplateFormat, Loc.translate( "step2k.panel.caption.templateFormat" ) + ":" );
			add( pc );
			pc = new TGC_TParameterContainer( group, mTemplate, Loc.translate( "step2k.panel.caption.template" ) + ":", true );
			add( pc );
			// The wrapped origin/unit/registration block sits directly under the template
			// selector, before the second separator.
			add( op );
			add( TGC_TParameterSeparator.createGradientSeparator() );
			pc = new TGC_TParameterContainer( group, mSmartMarks, Loc.translate( "step2k.panel.caption.regmark" ) + ":", true );
			add( pc );
			pc = new TGC_TParameterContainer( group, mMarksAtBottom );
			add( pc );
			//=== Show/Hide with mTemplateFormat ===
			mParameterManager.addRevealer( p, new TGC_TParameterConcealer( mModel, "CAD", CAD_MODE_GRAPHIC ) );
			//=== lock screen registration ===
			TGC_TParameterLocker locker = new TGC_TParameterLocker( mModel, "Format", "FatPDF" );
			mParameterManager.addLocker( screenRegistrationContainer, locker );
		}
		/**
		 * Refreshes each widget from the model. updateTemplate() runs last because it may rewrite
		 * the template option before refreshing the selector.
		 */
		public void update()
		{
			mSmartMarks.update();
			mTemplateFormat.update();
			mOrigin.update();
			mDefaultUnit.update();
			mScreenRegistration.update();
			mMarksAtBottom.update();
			mOutputFormat.update();
			updateTemplate();
		}
		/**
		 * Normalizes the template option from BG_TURL to its toString2() string form, then
		 * refreshes the selector.
		 */
		private void updateTemplate()
		{
			Object template = mModel.getOption( "_SRInputfileNameForTemplate" );
			if ( template instanceof BG_TURL )
			{
				BG_TURL t = (BG_TURL) template;
				String temp = t.toString2();
				
				// The option is rewritten as a String because other readers cast it to String.
				// Once it is a String, a repeated call leaves the option untouched.
				mModel.setOption( "_SRInputfileNameForTemplate", temp );
			}
			// Refreshed after the rewrite, so the selector reads the string form of the template.
			mTemplate.update();
		}
		private class TemplateResourceFilter
		extends ResourceFilter
		{
			/**
			 * Directories and a null resource are always accepted so the user can keep browsing.
			 * "CAD" is read on every call, so switching the template format changes the filter
			 * without rebuilding the selector.
			 */
			public boolean accept( IResource ires )
			{
				if ( ires != null && !ires.isDirectory() )
				{
					// Lower-cased before the suffix checks. For example, "Box.CF2" becomes
					// "box.cf2" and passes in CF2 mode.
					String filename = ires.getName().toLowerCase();
					
					boolean result = true;
					// Cast through Number, so any numeric value stored in "CAD" works here.
					int mode = ( (Number) STEP2K_TOptionsPanel.this.getModel().getOption( "CAD" ) ).intValue();
					switch( mode )
					{
					case CAD_MODE_GRAPHIC:
						// In graphic mode the resource's reported type must be "PDFSC" or
						// "PDFPLA". Otherwise the file server is asked whether the path is
						// "PDFSC"; if that call fails, the error is printed and the file stays
						// rejected.
						result = ires.getType().equals( "PDFSC" ) || ires.getType().equals( "PDFPLA" );
						// not recognised locally, so ask the file server
						if ( ! result )
							try
						{
								FS_TProxy psp = Finder.getFileServer();
								BG_TURL url = new BG_TURL( ires.getPath() );
								result = result || psp.IsOfType( url, "PDFSC" );
						}
						catch( Exception e )
						{
							e.printStackTrace();
						}
						
						break;
					case CAD_MODE_MFG:
						result = filename.endsWith( ".mfg" );
						break;
					case CAD_MODE_CF2:
						result = filename.endsWith( ".cf2" );
						break;
					case CAD_MODE_JDF:
						result = filename.endsWith( ".jdf" );
						break;
					case CAD_MODE_DXF:
						result = filename.endsWith( ".dxf" );
						break;
					default:
						// A "CAD" value outside the five codes, for example 5, aborts the filter
						// with an IllegalStateException.
						throw new IllegalStateException( "I thought there were no other cad modes: " + mode );
					}
					return result;
				}
				else
				{
					return true;
				}
			}
			public String getDescription()
			{
				// Uses the same mode switch as accept(), so the description always names the
				// patterns that the current mode filters on.
				int mode = ( (Number) STEP2K_TOptionsPanel.this.getModel().getOption( "CAD" ) ).intValue();
				String text = null;
				switch( mode )
				{
				case CAD_MODE_GRAPHIC:
					text = Loc.translate( "step.caption.templatetype.graphic" ) + " (*.pdf;*.pdfpla)";
					break;
				case CAD_MODE_MFG:
					text = Loc.translate( "step.caption.templatetype.mfg" ) + " (*.mfg)";
					break;
				case CAD_MODE_CF2:
					text = Loc.translate( "step.caption.templatetype.cf2" ) + " (*.cf2)";
					break;
				case CAD_MODE_JDF:
					text = Loc.translate( "step.caption.templatetype.jdf" ) + " (*.jdf)";
					break;
				case CAD_MODE_DXF:
					text = Loc.translate( "step.caption.templatetype.dxf" ) + " (*.dxf)";
					break;
				default:
					throw new IllegalStateException( "I thought there were no other cad modes: " + mode );
				}
				return text;
			}
		}
	}
	private class StationsTabPanel
	extends BG_TPageBox
	{
		/**
		 * Name model filled by createTemplate(). It is shared with the stations table and passed
		 * to the substitute browser through allowTemplate().
		 */
		private SN_TModel mTableTemplateModel;
		/**
		 * Holds the folder and file name last reported by the substitute browser. yes() applies
		 * them to the selected rows.
		 */
		private String mTemporarySubstFileName;
		private BG_TURL mTemporarySubstOutput;
		/**
		 * When true, the substitute filter also accepts PDF types and the description lists PDF
		 * patterns.
		 */
		private boolean mPdfNativeSupport;
		
		/**
		 * OptionChangeHandler reaches this table directly to refresh it when the template changes.
		 */
		private STEP2K_TStepAndRepeatTable mStationsTable;
		private BG_TButton mSelectSubstitute;
		private JLabel mBordersNotSameLabel;
		private TGC_TRadioGroup2 mBordersNotSame;
		private TGC_TCheckBox mDeleteNotSubstitutedStations;
		
		//Constructor
		public StationsTabPanel()
		{
			setOpaque( false );
			setBorder( BG_TBorderFactory.createDefaultTabBorder() );
			//=== create table model ===
			mTableTemplateModel = new SN_TModel();
			// The job id from the model may be null, in which case no job parameters are merged.
			T_TName templ = createTemplate( mModel.GetJID() );
			mTableTemplateModel.SetTName( templ );
			//=== select button ===
			mSelectSubstitute = new BG_TButton( Loc.translate( "step2k.panel.caption.select" ) + "..." );
			// Starts disabled. ListSelectionHandler enables it only while at least one row is
			// selected.
			mSelectSubstitute.setEnabled( false );
			mSelectSubstitute.addActionListener( new ActionHandler() );
			//=== stations table ===
			mStationsTable = new STEP2K_TStepAndRepeatTable( mModel, mTableTemplateModel );
			// Multiple intervals may be selected, and yes() applies one substitution to every
			// selected row.
			mStationsTable.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
			mStationsTable.getSelectionModel().addListSelectionListener( new ListSelectionHandler() );
			BG_TScrollPane tableScroller = new BG_TScrollPane( mStationsTable );
			//=== delete not substituted stations ===
			mDeleteNotSubstitutedStations = new TGC_TCheckBox( mModel, Loc.translate( "step2k.panel.caption.deleteNotSubstitutedTemplateFiles" ), "SRRemoveTemplates", false );
			//=== priority when borders don't fit ===
			String[] labels = new String[ 3 ];
			// Captions are index-aligned with the priorities 0, 1 and 2 stored in
			// "SRStatusWhenBordersNotFit".
			labels[ 0 ] = Loc.translate( "step2k.panel.caption.info" );
			labels[ 1 ] = Loc.translate( "step2k.panel.caption.warning" );
			labels[ 2 ] = Loc.translate( "step2k.panel.caption.error" );
			BG_TUInt32[] priorities = new BG_TUInt32[] { new BG_TUInt32( 0L ), new BG_TUInt32( 1L ), new BG_TUInt32( 2L ) };
			
			// Initial text only. updateBordersText() at the end of the constructor resets it
			// according to "CAD".
			mBordersNotSameLabel = new JLabel( Loc.translate( "step2k.panel.caption.bordersDontFit" ) );
			mBordersNotSame = new TGC_TRadioGroup2( mModel, "SRStatusWhenBordersNotFit", priorities, labels );
			
			final TGC_TParameterContainer pc;
			TGC_TParameterGroup group = new TGC_TParameterGroup( true );
			//=== delete not substituted stations: checkbox ===
			pc = new TGC_TParameterContainer( group, mDeleteNotSubstitutedStations );
			//=== stations ===
			BG_TTitledContainer tc = new BG_TTitledContainer( Loc.translate( "step2k.panel.caption.stations" ) + ":", tableScroller );
			BG_TPageBox tableGroup = new BG_TPageBox();
			tableGroup.add( tc, "Vertical" );
			TGC_TParameterContainer pcSelect = new TGC_TParameterContainer( group, mSelectSubstitute );
			tableGroup.add( pcSelect );
			
			//=== priority when borders don't fit ===
			TGC_TParameterGroup group2 = new TGC_TParameterGroup( true );
			BG_TPageBox radioPanel = new BG_TPageBox();
			// A fixed 23-pixel strut sits above the label in the radio column.
			radioPanel.add( Box.createVerticalStrut( 23 ) );
			radioPanel.add( mBordersNotSameLabel, "Horizontal" );
			// Each radio button gets its own container with a label of blank spaces, which indents
			// it under the heading. Its border is cleared.
			for ( JRadioButton button : mBordersNotSame.GetRadioButtons() )
			{
				TGC_TParameterContainer container = new TGC_TParameterContainer( group2, button, "        " );
				button.setBorder( TGC_TParameterContainer.NO_BORDER );
				radioPanel.add( container );
			}
			
			//=== Layout ===
			add( tableGroup, "Vertical" );
			// The delete-not-substituted checkbox is shown or hidden by a revealer keyed on "CAD"
			// equal to graphic mode, and radioPanel by a concealer keyed on JDF.
			add( pc );
			add( radioPanel );
			
			//=== Show/Hide delete not substituted stations checkbox ===
			mParameterManager.addRevealer( pc, new TGC_TParameterRevealer( mModel, "CAD", CAD_MODE_GRAPHIC ) );
			//=== Show/Hide radioPanel ===
			mParameterManager.addRevealer( radioPanel, new TGC_TParameterConcealer( mModel, "CAD", CAD_MODE_JDF ) );
			
			// Needs both the label above and a "CAD" value, which initialize() has already
			// ensured.
			updateBordersText();
		}
		/**
		 * The select button is not refreshed here; its enabled state follows only the table
		 * selection.
		 */
		public void update()
		{
			mDeleteNotSubstitutedStations.update();
			mStationsTable.update();
			mBordersNotSame.update();
		}
		/**
		 * Expects "CAD" to hold an Integer. Any non-graphic mode shows the CAD mismatch caption,
		 * and graphic mode shows the borders caption.
		 */
		private void updateBordersText()
		{
			int mode = ( (Integer) mModel.getOption( "CAD" ) ).intValue();
			if( mode != CAD_MODE_GRAPHIC )
			{
				mBordersNotSameLabel.setText( Loc.translate( "step2k.panel.caption.cadDontMatch" ) );
			}
			else
			{
				mBordersNotSameLabel.setText( Loc.translate( "step2k.panel.caption.bordersDontFit" ) );
			}
		}
		/**
		 * Launches the stations table. The outer panel forwards its launch() here.
		 */
		public void launch()
		{
			mStationsTable.launch();
		}
		/**
		 * Called from the browser's change callback. It only stores the values, and yes() later
		 * applies them to the table.
		 */
		protected void fireTSubsitutedFileBrowserOutputSpecChange(BG_TURL newDestination, String newFileName)
		{
			try
			{
				mTemporarySubstFileName = newFileName;
				mTemporarySubstOutput = newDestination;
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
			}
		}
		/**
		 * Creates a T_TName object filled with all name-name mappings for the current template
		 *
		 * @param pjid the job id, may be null
		 * @return the filled T_TName
		 */
		private T_TName createTemplate( String pjid )
		{
			// Template names are added in a fixed order: local data, then the
			// "batchbrix.quickstep" config, then the "batchbrix.step2k" config, then job
			// parameters. Any exception is printed and the partly filled object is returned.
			T_TName templ = new T_TName();
			try
			{
				CFS_TProxy cfsp = Finder.getConfigServer();
				// The server tree name from the config server is passed to all three addAll calls.
				String step2kTemplateName = cfsp.GetServerTreeName();
				T_TSmartNameMonitor smn = mModel.getSmartNameMonitor();
				
				//local data is needed
				T_TNameUtilities.addAll( templ, smn, cfsp, step2kTemplateName, null, null, null );
				//quickstep config data is needed
				T_TNameUtilities.addAll( templ, smn, cfsp, step2kTemplateName, 
								"TaskTemplateNames", 
								"batchbrix.quickstep", null );
				//step2k config data is needed
				T_TNameUtilities.addAll( templ, smn, cfsp, step2kTemplateName, 
						"TaskTemplateNames", 
						"batchbrix.step2k", null );
				
				// Job parameters are merged only when a job id was given and the monitor returns a
				// non-null array.
				if( pjid != null )
				{
					J_TJobParamWrapper[] jp = PL_TJobParamMonitor.getInstance( mModel.GetProxyProvider() ).getJobParameters( pjid );
					if ( jp != null )
					{
						J_TProxy.JP2TName( jp, templ );
					}
				}
			}
			catch( Exception exc )
			{
				exc.printStackTrace();
			}
			return templ;
		}
		//==============================
		//========== Handlers ==========
		//==============================
		private class ListSelectionHandler
		implements ListSelectionListener
		{
			/**
			 * Intermediate events fired while a selection drag is still adjusting are ignored. The
			 * final event enables the button exactly when the selection is non-empty.
			 */
			public void valueChanged(ListSelectionEvent e)
			{
				if ( e.getValueIsAdjusting() )
				{
					return;
				}
				// The listener is registered on the table's selection model, so that model is the
				// event source.
				ListSelectionModel stationsListSelectionModel = (ListSelectionModel)e.getSource();
				mSelectSubstitute.setEnabled( !stationsListSelectionModel.isSelectionEmpty() );
			}
		}
		private class ActionHandler implements ActionListener
		{
			/**
			 * The dialog is modal, so setVisible blocks until it closes. Failures while building
			 * or showing it are printed, not propagated.
			 */
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					Window parent = SwingUtilities.getWindowAncestor( STEP2K_TOptionsPanel.this );
					SubstituteSelectDialog dlg = new SubstituteSelectDialog( parent );
					dlg.update();
					dlg.setVisible( true );
				}
				catch (Exception exc)
				{
					exc.printStackTrace();
				}
			}
		}
		/**
		 * Modal dialog with one browser. update() preloads it from the selection, and yes() writes
		 * the chosen folder and name to the rows.
		 */
		private class SubstituteSelectDialog
		extends BG_TOptionDialog
		{
			private SubsitutedFileBrowser iChooser;
			//Constructors
			public SubstituteSelectDialog( Window parentWindow )
			{
				super( parentWindow );
				setTitle( Loc.translate( "step2k.panel.caption.selectSubstitutedFileName" ) );
				setModal(true);

				// false is passed as the serverSide flag.
				iChooser = new SubsitutedFileBrowser( false );
				iChooser.setColumns( 20 );
				JPanel panel = new JPanel();
				panel.setOpaque( false );
				panel.setLayout( new BorderLayout() );
				panel.add( iChooser, BorderLayout.PAGE_START );
				
				setContent( panel );
				getYesButton().setVisible( true );
				getCancelButton().setVisible( true );
				pack();
				// Passing null centers the dialog on the screen rather than over its parent.
				setLocationRelativeTo(null);
			}
			/**
			 * Restricts the browser to the table's template names, then preloads it from the first
			 * selected row: column 2 supplies the folder URL and column 3 the file name. For
			 * example, with rows 4 and 7 selected, row 4's values are shown.
			 */
			public void update()
			{
				try
				{
					iChooser.allowTemplate( mTableTemplateModel.GetTName() );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
				int[] selected = mStationsTable.getSelectedRows();
				if ( selected.length >= 1 )
				{
					try
					{
						BG_TURL url = (BG_TURL) mStationsTable.getSubstitution( selected[ 0 ], 2 );
						String name = (String) mStationsTable.getSubstitution( selected[ 0 ], 3 );
						iChooser.update( url, name );
						return;
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				}
				// Reached when nothing is selected or when reading the selected row's substitution
				// failed.
				iChooser.Reset();
			}
			public void yes()
			{
				// The window is committed first so any pending browser edit is pushed through
				// OutputSpecChanged into the temporary fields before they are read.
				BG_TSwingUtilities.commitWindow( this );
				int[] selected = mStationsTable.getSelectedRows();
				for ( int q = 0; q < selected.length; ++q )
				{
					// Every selected row receives the same folder and file name.
					mStationsTable.setSubstitution( mTemporarySubstOutput, mTemporarySubstFileName, selected[ q ], true );
				}
				super.yes();
			}
		}
		private class SubsitutedFileBrowser
		extends BG_TBG_TURL
		implements BG_IBG_TURLChangeListener
		{
			public SubsitutedFileBrowser( boolean serverSide )
			{
				// The serverSide flag is forwarded as the first argument, and the other three
				// flags are fixed to true.
				super( serverSide, true, true, true );

				// The browser listens to itself, so every output change reaches the stations
				// panel's temporary fields.
				AddOutputSpecChangeListener( this );

				setTextOutputInLabel( Loc.translate( "step2k.panel.caption.FolderName" ) + ":" );
				setTextFileNameLabel( Loc.translate( "step2k.panel.caption.FileName" ) + ":" );

				AddFilter( new Step2K_TSubstitutedResourceFilter() );
			}
			/**
			 * Forwards the new folder and file name to the enclosing stations panel.
			 */
			public void OutputSpecChanged( BG_TURL folderSpec, String fileName )
			{
				fireTSubsitutedFileBrowserOutputSpecChange( folderSpec, fileName );
			}
			private class Step2K_TSubstitutedResourceFilter
			extends ResourceFilter
			{
				/**
				 * Directories and null are accepted for browsing. A file passes on a ".grs" or
				 * ".sta" suffix after lower-casing, so "Plate.GRS" matches.
				 */
				public boolean accept( IResource ires )
				{
					if ( ires != null && !ires.isDirectory() )
					{
						String filename = ires.getName().toLowerCase();
						boolean result = filename.endsWith( ".grs" ) || filename.endsWith( ".sta" );
						
						if ( mPdfNativeSupport )
						{
							// With PDF support, the types "PDFSC" or "PDFSTA" also pass. Otherwise
							// the file server is asked whether the path is "PDFSC".
							result = result || ires.getType().equals( "PDFSC" ) || ires.getType().equals( "PDFSTA" );
							// not recognised locally, so ask the file server
							if ( ! result )
								try
							{
									FS_TProxy psp = Finder.getFileServer();
									BG_TURL url = new BG_TURL( ires.getPath() );
									result = result || psp.IsOfType( url, "PDFSC" );
							}
							catch( Exception e )
							{
								e.printStackTrace();
							}
						}
						return result;
					}
					else
					{
						return true;
					}
				}
				/**
				 * The text is built in pieces with the closing patterns appended last. Without PDF
				 * support it reads the caption followed by " (*.grs; *.sta)".
				 */
				public String getDescription()
				{
					String desc = Loc.translate( "step2k.panel.caption.substitutedFileName" );
					if ( mPdfNativeSupport )
					{
						desc = desc + " (*.pdf; *.pdfsta)";
					}
					else
					{
						desc = desc + " (";
					}
					desc = desc + "*.grs; *.sta)";
					return desc;
				}
			}
		}
	}
	private class CadOptionsPanel
	extends JPanel
	{
		//Fields
		private TGC_TCustomSettingFileSelector mTunesCFF2;
		/**
		 * Bound to "DXFTuneFile", with files read from "dat/cad/dxf" and the ".itune" extension.
		 */
		private TGC_TCustomSettingFileSelector mTunesDXF;
		private TGC_TCustomSettingFileSelector mStyles;
		private TGC_TCheckBox mSaveCCP;
		//Constructor
		public CadOptionsPanel()
		{
			setOpaque( false );
			setBorder( BG_TBorderFactory.createDefaultTabBorder() );
			//=== Tunes ([CFF2] and [DXF]) ===
			Vector tuneTypes = new Vector();
			tuneTypes.add( "TRN" );
			tuneTypes.add( "TNR" );
			// Bound to "TuneFile", looking in "dat/cad/cff2" for ".itune" files of types "TRN" or
			// "TNR".
			mTunesCFF2 = new TGC_TCustomSettingFileSelector( mModel, "TuneFile", "bg_data_custom", "dat/cad/cff2", ".itune", tuneTypes );
			mTunesCFF2.setDisplayName( Loc.translate( "step2k.panel.caption.tune.cf2" ) );
	        Vector dxftuneTypes = new Vector();
	        dxftuneTypes.add( "" );
	        mTunesDXF = new TGC_TCustomSettingFileSelector( mModel, "DXFTuneFile", "bg_data_custom", "dat/cad/dxf", ".itune", dxftuneTypes  );
			mTunesDXF.setDisplayName( Loc.translate( "step2k.panel.caption.tune.dxf" ) );
			// Messages are turned off for the DXF selector only.
			mTunesDXF.showMessage( false );
			//=== Styles ===
			Vector styleTypes = new Vector();
			styleTypes.add( "" );
			// Bound to "StyleFile", with ".xml" files from "dat/cad/styles".
			mStyles = new TGC_TCustomSettingFileSelector( mModel, "StyleFile", "bg_data_custom", "dat/cad/styles", ".xml", styleTypes );
			mStyles.setDisplayName( Loc.translate( "step2k.panel.caption.style" ) );
			//=== Save CCP ===
			mSaveCCP = new TGC_TCheckBox( mModel, Loc.translate( "quickstep.panel.caption.saveccp" ), "SaveCCP", false );
			//=== [CFF2] ===
			TGC_TParameterBox cff2Box = new TGC_TParameterBox( BG_TSystem.MAC_OS_X ? 0 : 3 );
			cff2Box.add( mTunesCFF2 );
			cff2Box.add( createSmallLabel( "(CFF2)   " ) );
			//=== [DXF] ===
			TGC_TParameterBox dxfBox = new TGC_TParameterBox( BG_TSystem.MAC_OS_X ? 0 : 3 );
			dxfBox.add( mTunesDXF );
			dxfBox.add( createSmallLabel( "(DXF)" ) );
			//=== Layout ===
			TGC_TParameterBox pb = new TGC_TParameterBox();
			pb.add( cff2Box );
			pb.add( dxfBox );
			TGC_TParameterGroup group = new TGC_TParameterGroup();
			TGC_TParameterContainer container = new TGC_TParameterContainer( group, pb, Loc.translate( "step2k.panel.caption.tune" ) + ":" );
			TGC_TParameterContainer container2 = new TGC_TParameterContainer( group, mStyles, Loc.translate( "step2k.panel.caption.style" ) + ":" );
			TGC_TParameterContainer container3 = new TGC_TParameterContainer( group, mSaveCCP );
			BG_TPageBox bp = new BG_TPageBox();
			bp.add( container );
			bp.add( container2 );
			bp.add( container3 );
			BG_TInfoTextArea infopanel = new BG_TInfoTextArea( Loc.translate( "step2k.message.nocadoptionsfortemplatetype" ) );
			infopanel.setBorder( new EmptyBorder( 30, 30, 30, 30 ) );
			// The overlay layout stacks the options box and the info text. The CAD-keyed rules
			// below decide between them.
			setLayout( new BG_TOverlayLayout() );
			add( bp );
			add( infopanel );
			//=== Show/Hide ===
			mParameterManager.addRevealer( cff2Box,	new TGC_TParameterConcealer( mModel, "CAD", CAD_MODE_DXF ) );
			mParameterManager.addRevealer( dxfBox,	new TGC_TParameterConcealer( mModel, "CAD", CAD_MODE_CF2 ) );
			// The whole tune row is locked by a rule keyed on "CAD" equal to MFG.
			mParameterManager.addLocker( container, new TGC_TParameterLocker( mModel, "CAD", CAD_MODE_MFG ) );
			//hide cad options and show the info text when template format is graphic
			mParameterManager.addRevealer( bp, new TGC_TParameterConcealer( mModel, "CAD", CAD_MODE_GRAPHIC ) );
			mParameterManager.addRevealer( infopanel, new TGC_TParameterRevealer( mModel, "CAD", CAD_MODE_GRAPHIC ) );
			//lock 'Save CCP' depending on the output format
			TGC_TParameterLocker locker = new TGC_TParameterLocker( mModel, "Format", "FatPDF" );
			mParameterManager.addLocker( container3, locker );
		}
		public void update()
		{
			mTunesCFF2.update();
			mTunesDXF.update();
			mStyles.update();
			mSaveCCP.update();
		}
	}
	private class PlateTabPanel
	extends JPanel
	{
		//Fields
		private TGC_TCheckBox mUseCustomPlateSize;
		private QuickStep_TFormulaField mHPlate;
		private QuickStep_TFormulaField mVPlate;
		private TGC_TTemplateTextField mHShrink;
		private TGC_TTemplateTextField mVShrink;
		private QuickStep_TSheetPositionPanel mSheetPositionOnPlate;
		private QuickStep_TFormulaField mHOffset;
		private QuickStep_TFormulaField mVOffset;
		/**
		 * Kept as fields because updateOffsetIcons() replaces their label icons after
		 * construction.
		 */
		private TGC_TParameterContainer mHOffsetContainer;
		private TGC_TParameterContainer mVOffsetContainer;
		//Constructor
		public PlateTabPanel()
		{
			setOpaque( false ); 
			setBorder( BG_TBorderFactory.createDefaultTabBorder() );
			
			// The plate size and offset fields share this formula controller.
			QuickStep_TFormulaController fc = mModel.getFormulaController(); 
			// The shrink fields use the controller's formula model, not a formula field.
			SN_TModel model = mModel.getFormulaController().getFormulaModel();
			//=== mUseCustomPlateSize: usecustomplatesize ===
			mUseCustomPlateSize = new TGC_TCheckBox( mModel, Loc.translate( "step2k.panel.checkbox.customplatesize" ), "FitPlate", true );

            //=== mSheetPositionOnPlate: sheet position on plate ===
            mSheetPositionOnPlate = new QuickStep_TSheetPositionPanel( mModel );

            //=== mVPlate: plate height ===
            mVPlate = new QuickStep_TFormulaField( fc, mModel, "VPlate", 10 );
            mVPlate.setDisplayName( Loc.translate( "quickstep.parameter.vplate" ) );
			//=== mHPlate: plate width ===
			mHPlate = new QuickStep_TFormulaField( fc, mModel, "HPlate", 10 );
			mHPlate.setDisplayName( Loc.translate( "quickstep.parameter.hplate" ) );
			//=== mVOffset: offset distance from vertical side ===
			mVOffset = new QuickStep_TFormulaField( fc, mModel, "VSheetOffset", 10 );
			mVOffset.setDisplayName( Loc.translate( "quickstep.parameter.vsheetoffset" ) );
			//=== mHOffset: offset distance from horizontal side ===
			mHOffset = new QuickStep_TFormulaField( fc, mModel, "HSheetOffset", 10 );
			mHOffset.setDisplayName( Loc.translate( "quickstep.parameter.hsheetoffset" ) );
			//mHShrink
			mHShrink = new TGC_TTemplateTextField( mModel, "HShrink", model );
			// Both shrink fields are ten columns wide, like the formula fields.
			mHShrink.setColumns( 10 );
			mHShrink.setDisplayName( Loc.translate( "quickstep.parameter.hshrink" ) );
			//mVShrink
			mVShrink = new TGC_TTemplateTextField( mModel, "VShrink", model );
			mVShrink.setColumns( 10 );
			mVShrink.setDisplayName( Loc.translate( "quickstep.parameter.vshrink" ) );
			
			//===============================
			//============= Layout ==========
			//===============================
			TGC_TParameterContainer pc;
			TGC_TParameterGroup group = new TGC_TParameterGroup( true );
			//=== plate size fit info ===
			BG_TInfoTextArea warnLabel = new BG_TInfoTextArea( Loc.translate( "step2k.panel.info.customplatesizefit" ) );
			// Shown with a null label so the info text takes the full row.
			TGC_TParameterContainer warnContainer = new TGC_TParameterContainer( group, warnLabel, null, true );
			//=== plate size ===
			TGC_TParameterContainer platePlateSizeHContainer = createParameterContainer( group, mHPlate.getScrollPane(), null, new BG_TImageIcon( "size-horizontal" ), true );
			TGC_TParameterContainer platePlateSizeVContainer = createParameterContainer( group, mVPlate.getScrollPane(), null, new BG_TImageIcon( "size-vertical" ), true );
			//=== sheet offset ====
			mHOffsetContainer = createParameterContainer( group, mHOffset.getScrollPane(), Loc.translate( "step2k.caption.sheetoffset" ) + ": ", new BG_TImageIcon( "offset-horizontal" ), true );
			mVOffsetContainer = createParameterContainer( group, mVOffset.getScrollPane(), null, new BG_TImageIcon( "offset-vertical-to-top" ), true );
			//=== mSheetPositionOnPlate ===
			TGC_TParameterContainer sheetPositionContainer = new TGC_TParameterContainer( group, mSheetPositionOnPlate, Loc.translate( "quickstep.caption.sheetposition" ) + ":" );
			//=== Shrink ===
			TGC_TParameterContainer shrinkHContainer = createParameterContainer( group, mHShrink.getScrollPane(), Loc.translate( "quickstep.caption.shrink" ) + ": ", new BG_TImageIcon( "size-horizontal" ), true );
			TGC_TParameterContainer shrinkVContainer = createParameterContainer( group, mVShrink.getScrollPane(), null, new BG_TImageIcon( "size-vertical" ), true );
			//=== Layout ===
            BG_TPageBox ep = new BG_TPageBox();
            pc = new TGC_TParameterContainer( group, mUseCustomPlateSize, Loc.translate( "step2k.caption.platesize" ) + ": " );
            ep.add( pc );
            ep.add( warnContainer );
            ep.add( platePlateSizeHContainer );
            ep.add( platePlateSizeVContainer );
			//===> vertical gap
			ep.add( Box.createVerticalStrut( 13 ) );
            // The shrink rows are not tied to the "FitPlate" locker below.
            ep.add( shrinkHContainer );
            ep.add( shrinkVContainer );
			ep.add( TGC_TParameterSeparator.createGradientSeparator() );
			//=== sheet position on plate ===
		    ep.add( sheetPositionContainer );
			//=== sheet offset on plate ===
            ep.add( mHOffsetContainer );
            ep.add( mVOffsetContainer );
            
			BG_TInfoTextArea infopanel = new BG_TInfoTextArea( Loc.translate( "step2k.message.noplateoptionsfortemplatetype" ) );
			infopanel.setBorder( new EmptyBorder( 30, 30, 30, 30 ) );
		    
			// The options box and the info panel overlay each other; the rules at the end choose
			// between them by "CAD".
			setLayout( new BG_TOverlayLayout() );
			add( ep );
			add( infopanel );

            //=== lock the custom plate size related options depending on 'FitPlate'
            TGC_TParameterLocker locker = new TGC_TParameterLocker( mModel, "FitPlate", Boolean.TRUE );
            // One locker keyed on "FitPlate" equal to TRUE is shared by the plate size, both
            // offsets and the sheet position containers.
            mParameterManager.addLocker( platePlateSizeHContainer, locker );
            mParameterManager.addLocker( platePlateSizeVContainer, locker );
            mParameterManager.addLocker( mHOffsetContainer, locker );
            mParameterManager.addLocker( mVOffsetContainer, locker );
            mParameterManager.addLocker( sheetPositionContainer, locker );

			// The concealer and revealer are keyed on the same "CAD" value, pairing the options
			// box with the info text.
			mParameterManager.addRevealer( ep, new TGC_TParameterConcealer( mModel, "CAD", CAD_MODE_GRAPHIC ) );
			mParameterManager.addRevealer( infopanel, new TGC_TParameterRevealer( mModel, "CAD", CAD_MODE_GRAPHIC ) );
		}
		/**
		 * updateOffsetIcons() runs last so the icons match the "Origin" value just loaded.
		 */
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
			updateOffsetIcons();
		}
        /**
         * Picks icons from the "Origin" code. TR gives to-left plus vertical, BR gives to-left
         * plus to-top, and BL gives horizontal plus to-top. Any other value, including TL or null,
         * gives horizontal plus vertical.
         */
        private void updateOffsetIcons()
        {
            Object origin = mModel.getOption( "Origin" );
            BG_TImageIcon H_OFFSET_IMAGE_ICON;
            BG_TImageIcon V_OFFSET_IMAGE_ICON;
            if ( "TR".equals( origin ) )
            {
                H_OFFSET_IMAGE_ICON = new BG_TImageIcon( "offset-horizontal-to-left" );
                V_OFFSET_IMAGE_ICON = new BG_TImageIcon( "offset-vertical" );
            } else if ( "BR".equals( origin ) )
            {
                H_OFFSET_IMAGE_ICON = new BG_TImageIcon( "offset-horizontal-to-left" );
                V_OFFSET_IMAGE_ICON = new BG_TImageIcon( "offset-vertical-to-top" );
            } else if ( "BL".equals( origin ) )
            {
                H_OFFSET_IMAGE_ICON = new BG_TImageIcon( "offset-horizontal" );
                V_OFFSET_IMAGE_ICON = new BG_TImageIcon( "offset-vertical-to-top" );
            } else
            {
                //upperleft
                H_OFFSET_IMAGE_ICON = new BG_TImageIcon( "offset-horizontal" );
                V_OFFSET_IMAGE_ICON = new BG_TImageIcon( "offset-vertical" );
            }
            
            // The icons are swapped on the existing labels, so no container is rebuilt.
            mHOffsetContainer.getLabel().setIcon( H_OFFSET_IMAGE_ICON );
            mVOffsetContainer.getLabel().setIcon( V_OFFSET_IMAGE_ICON );
        }
	}
	private class SheetTabPanel
	extends JPanel
	{
		//Fields
		private TGC_TCheckBox mUseCustomSheetSize;
		private QuickStep_TFormulaField mHSheet;
		private QuickStep_TFormulaField mVSheet;
		//Constructor
		public SheetTabPanel()
		{
			setOpaque( false ); 
			setBorder( BG_TBorderFactory.createDefaultTabBorder() );
			
			// The sheet size fields share the model's formula controller.
			QuickStep_TFormulaController fc = mModel.getFormulaController(); 
			//=== mUseCustomSheetSize: usecustomsheetsize ===
			mUseCustomSheetSize = new TGC_TCheckBox( mModel, Loc.translate( "step2k.panel.checkbox.customsheetsize" ), "SheetSizeFromTemplate", true );
			//=== mVSheet: sheet height ===
			mVSheet = new QuickStep_TFormulaField( fc, mModel, "VSheet", 10 );
			// The checkbox above is bound to "SheetSizeFromTemplate", which the locker below keys
			// on.
			mVSheet.setDisplayName( Loc.translate( "quickstep.parameter.vsheet" ) );
			//=== mHSheet: sheet width ===
			mHSheet = new QuickStep_TFormulaField( fc, mModel, "HSheet", 10 );
			mHSheet.setDisplayName( Loc.translate( "quickstep.parameter.hsheet" ) );
			//===============================
			//============= Layout ==========
			//===============================
			TGC_TParameterContainer pc;
			TGC_TParameterGroup group = new TGC_TParameterGroup( true );
			//=== custom template size info ===
			BG_TInfoTextArea warnLabel = new BG_TInfoTextArea( Loc.translate( "step2k.panel.info.customsheetsize2" ) );
			// Shown with a null label so the info text spans the row.
			TGC_TParameterContainer warnContainer = new TGC_TParameterContainer( group, warnLabel, null, true );
			//=== Template Size ===
			TGC_TParameterContainer sheetSizeHContainer = createParameterContainer( group, mHSheet.getScrollPane(), null , new BG_TImageIcon( "size-horizontal" ), true );
			// Size rows carry only an icon, like those on the plate tab.
			TGC_TParameterContainer sheetSizeVContainer = createParameterContainer( group, mVSheet.getScrollPane(), null, new BG_TImageIcon( "size-vertical" ), true );
			//=== Layout ===
			BG_TPageBox bp = new BG_TPageBox();
			pc = new TGC_TParameterContainer( group, mUseCustomSheetSize, Loc.translate( "step2k.caption.sheetsize" ) + ": " );
			bp.add( pc );
			bp.add( warnContainer );
			bp.add( sheetSizeHContainer );
			bp.add( sheetSizeVContainer );
			BG_TInfoTextArea infopanel = new BG_TInfoTextArea( Loc.translate( "step2k.message.nosheetoptionsfortemplatetype" ) );
			infopanel.setBorder( new EmptyBorder( 30, 30, 30, 30 ) );
			setLayout( new BG_TOverlayLayout() );
			add( bp );
			add( infopanel );
			
			//=== lock the size fields, hide or show content depending on selected template type ===
			TGC_TParameterLocker locker = new TGC_TParameterLocker( mModel, "SheetSizeFromTemplate", Boolean.TRUE );
			// Both size containers share one locker keyed on "SheetSizeFromTemplate" equal to
			// TRUE.
			mParameterManager.addLocker( sheetSizeVContainer, locker );
			mParameterManager.addLocker( sheetSizeHContainer, locker );
			// The concealer and revealer on the graphic "CAD" mode switch between the size options
			// and the info text.
			mParameterManager.addRevealer( bp, new TGC_TParameterConcealer( mModel, "CAD", CAD_MODE_GRAPHIC ) );
			mParameterManager.addRevealer( infopanel, new TGC_TParameterRevealer( mModel, "CAD", CAD_MODE_GRAPHIC ) );
		}
		/**
		 * Refreshes the checkbox and both size fields from the model.
		 */
		public void update()
		{
			mUseCustomSheetSize.update();
			mVSheet.update();
			mHSheet.update();
		}
	}
}
