/*
 * Shows a preview frame that chains up to four selected curves (automatic press, single-curve
 * press, plate making, plate simulation) into compensation tables and draws the combined result.
 * Every combo change, checkbox click and context or screen-details change runs recalculate(). It
 * calls addCurveAndRetrieveCompVals once per step, in a fixed order, and the steps share
 * iCombinedCurve, which gathers each checked, existing curve. The resulting nValues x 4 table
 * feeds the compensation values panel, and two of its columns are drawn as curves. update() must
 * reload the combo lists before recalculating; showDialog() does both and then shows the frame.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurveJni_TCurveReader;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class ICPro_TPreviewDialog extends JInternalFrame
{
	/**
	 * Used as size, preferred size and minimum size, so the frame cannot be shrunk below 975 x
	 * 690.
	 */
	public static Dimension sDefSize = new Dimension(975, 690);
	/**
	 * Colours the digital film header in the curves diagram and the raw combination curve, so the
	 * label and its curve match.
	 */
	public static Color sDigFilmColor = new Color(0, 61, 182);
	/**
	 * Colours the processed plate header and the processed plate curve drawn from table column 3.
	 */
	public static Color sProcPlateColor = new Color(193, 33, 33);
	
	private ICPro_TApplWindow       		iApplParent;
	/**
	 * Reset to null at the start of each recalculate(). The first checked, existing curve creates
	 * it and later curves are added to it, so after a pass it holds only that pass's contributing
	 * curves. Stays null if none contributed.
	 */
	private ICPro_TCombinerHandle   		iCombinedCurve = null;

	private JLabel 							iRipSettingsLab;
	private JLabel 							iPlateSimLab;
	private JLabel 							iContextLab;
	private JLabel 							iAutomaticLab;
	private JLabel							iSingleLab;
	private JLabel 							iPlateMakingLab;
	private JComboBox<String> 				iAutomaticCombo;
	private JComboBox<String>				iSingleCombo;
	private JComboBox<String> 				iPlateMakingCombo;
	private JComboBox<String>				iPlateSimCombo;

	private ICPro_TContextPanel 			iContextPanel;
	private ICPro_TScreenDetailsPanel		iScreenDetailsPanel;

	private JCheckBox 						iAutomaticCheckBox; // shows the name of the calculated compensation curve
	private JCheckBox 						iSingleCheckBox;
	private JCheckBox 						iPlateMakingCheckBox;
	private JCheckBox 						iPlateSimCheckBox;

	private DGC_TBasicGraph					iCurvePreview;

	private DGC_TCompensationValuesPanel    iCompensationValues;

	/**
	 * Set only while addCurveAndRetrieveCompVals changes iSingleCombo itself, so MyCurveListener
	 * does not start a nested recalculate() in the middle of the running one.
	 */
	private boolean							iSuppressCurveEvents = false;

		
	
	public ICPro_TPreviewDialog( ICPro_TApplWindow parent )
	{
		// The four booleans make the frame resizable, closable, maximizable and iconifiable.
		super( Loc.translate( "dgceditor.title.PREVIEW_TOOL" ), true, true, true, true );
		// Hiding instead of disposing keeps this instance and its combo selections, so
		// showDialog() can show it again.
		setDefaultCloseOperation( JInternalFrame.HIDE_ON_CLOSE );
		setFrameIcon(null);
		
		iApplParent = parent;
		
		addInternalFrameListener(new MyInternalFrameListener());
		
		iRipSettingsLab = new JLabel( Loc.translate( "dgceditor.label.RIP_DGC" ) );
		iPlateSimLab = new JLabel( Loc.translate( "dgceditor.label.PLATE_SIM" ) );
		iContextLab = new JLabel( Loc.translate( "dgceditor.label.CONTEXT" ) );
		iAutomaticLab = new JLabel( Loc.translate( "dgceditor.label.AUTO_PRESS" ) );
		iSingleLab = new JLabel( Loc.translate( "dgceditor.label.SINGLE_CURVE_PRESS" ) );
		iPlateMakingLab = new JLabel( Loc.translate( "dgceditor.label.AUTO_PLATE" ) );

		iAutomaticCombo = new JComboBox<String>();
		iSingleCombo = new JComboBox<String>();
		iPlateMakingCombo = new JComboBox<String>();
		iPlateSimCombo = new JComboBox<String>();

		// A fixed prototype width keeps the combos from resizing with the length of the curve
		// names that reloadCurveCombos loads.
		iAutomaticCombo.setPrototypeDisplayValue( "XXXXXXXXXXXXX" );
		iSingleCombo.setPrototypeDisplayValue( "XXXXXXXXXXXXX" );
		iPlateMakingCombo.setPrototypeDisplayValue( "XXXXXXXXXXXXX" );
		iPlateSimCombo.setPrototypeDisplayValue( "XXXXXXXXXXXXX" );

		iAutomaticCombo.setRenderer( new MarginizedListCellRenderer() );
		iSingleCombo.setRenderer( new MarginizedListCellRenderer() );
		iPlateMakingCombo.setRenderer( new MarginizedListCellRenderer() );
		iPlateSimCombo.setRenderer( new MarginizedListCellRenderer() );

		// One shared listener for all four combos, so any new selection rebuilds every column, not
		// just the one that changed.
		MyCurveListener curveListener = new MyCurveListener();
		iAutomaticCombo.addItemListener( curveListener );
		iSingleCombo.addItemListener( curveListener );
		iPlateMakingCombo.addItemListener( curveListener );
		iPlateSimCombo.addItemListener( curveListener );

		iContextPanel = new ICPro_TContextPanel(iApplParent);
		// Context changes (ink, lpi, angle and so on) change every compensation table, so they
		// trigger a full recalculation.
		iContextPanel.addPropertyChangeListener("context", new ContextListener());
		
		iScreenDetailsPanel = new ICPro_TScreenDetailsPanel(iApplParent);
		iScreenDetailsPanel.addPropertyChangeListener("resolution", new ResolutionListener());
		// FM highlighting only changes how the values panel displays values, so this listener does
		// not recalculate.
		iScreenDetailsPanel.addPropertyChangeListener("FMHighlighting", new FMHighlightListener());
		iScreenDetailsPanel.addPropertyChangeListener("minDotInPixels", new MinDotListener());

		// Each checkbox starts checked and shows the "none" name; addCurveAndRetrieveCompVals
		// later replaces the text with the computed compensation name.
		iAutomaticCheckBox = new JCheckBox( ICPro_TApplWindow.sNoneDgcName, true );
		iSingleCheckBox = new JCheckBox( ICPro_TApplWindow.sNoneDgcName, true );
		iPlateMakingCheckBox = new JCheckBox( ICPro_TApplWindow.sNoneDgcName, true );
		iPlateSimCheckBox = new JCheckBox( ICPro_TApplWindow.sNoneDgcName, true );

		iAutomaticCheckBox.setBorder( new EmptyBorder(0, 7, 0, 0) );
		iSingleCheckBox.setBorder( new EmptyBorder(0, 7, 0, 0) );
		iPlateMakingCheckBox.setBorder( new EmptyBorder(0, 7, 0, 0) );
		iPlateSimCheckBox.setBorder( new EmptyBorder(0, 7, 0, 0) );

		MyCheckBoxListener checkListener = new MyCheckBoxListener();
		iAutomaticCheckBox.addActionListener(checkListener);
		iSingleCheckBox.addActionListener(checkListener);
		iPlateMakingCheckBox.addActionListener(checkListener);
		iPlateSimCheckBox.addActionListener(checkListener);

		iCurvePreview = new DGC_TBasicGraph();
		iCurvePreview.setMinimumSize( new Dimension(300, 300) );
		iCurvePreview.setPreferredSize( new Dimension(300, 300) );
		iCurvePreview.setUsedInPreview( true );

		iCompensationValues = new DGC_TCompensationValuesPanel(iApplParent, DGC_TCompensationValuesPanel.sCombinerNames);
		
		// Must run after every field above is created, because the layout adds those fields
		// directly.
		layoutOnPanel();
		
		setSize(sDefSize);
		setPreferredSize(sDefSize);
		setMinimumSize(sDefSize);
		setLocation(new Point(5,5));
	}

	/**
	 * Builds three columns: the left one holds the curve search sections and the screen details,
	 * the middle one the curves diagram and the combined graph, the right one the compensation
	 * values. A disclaimer row runs under all three.
	 */
	private void layoutOnPanel()
	{
		// ===== LEFT =====
		BG_TGroup ripSettingsPanel = new BG_TGroup( " " + Loc.translate( "dgceditor.label.FIND_CURVES" ) + " " );
		
		ripSettingsPanel.setLayout( new GridBagLayout() );
		
		GridBagConstraints subsecGBC = new GridBagConstraints();
		subsecGBC.gridwidth = GridBagConstraints.REMAINDER;
		subsecGBC.fill = GridBagConstraints.HORIZONTAL;
		subsecGBC.insets = new Insets( 10, 5, 5, 5 );

		GridBagConstraints comboBoxGBC = new GridBagConstraints();
		comboBoxGBC.gridwidth = GridBagConstraints.REMAINDER;
		comboBoxGBC.fill = GridBagConstraints.HORIZONTAL;
		comboBoxGBC.weightx = 1.0;
		comboBoxGBC.insets = new Insets( 0, 30, 0, 10 );
		
		ripSettingsPanel.add( makeTitlePlusSep( iRipSettingsLab ), subsecGBC );
			// subpanel with combos
		ripSettingsPanel.add( makeRipCompensationPanel(), comboBoxGBC );
		
		 // Only the later section titles get this larger top gap (20 instead of 10), which sets
		 // them apart from the section above.
		 subsecGBC.insets = new Insets( 20, 5, 5, 5 );
		
		ripSettingsPanel.add( makeTitlePlusSep( iPlateSimLab ), subsecGBC );
		ripSettingsPanel.add( makeProcessingPanel(), comboBoxGBC );
		
		ripSettingsPanel.add( makeTitlePlusSep(iContextLab), subsecGBC );
		ripSettingsPanel.add( iContextPanel, comboBoxGBC );

		// This empty panel with weighty 1.0 takes all spare height, which keeps the sections
		// packed at the top of the group.
		comboBoxGBC.weighty = 1.0;
		ripSettingsPanel.add( new JPanel(), comboBoxGBC );

		// ===== CURVES PANEL =====
		BG_TGroup curvesPanel = new BG_TGroup( " " + Loc.translate( "dgceditor.label.CURVES" ) + " " );
		
		curvesPanel.setLayout( new GridBagLayout() );
		
		comboBoxGBC = new GridBagConstraints();
		comboBoxGBC.gridwidth = GridBagConstraints.REMAINDER;
		comboBoxGBC.fill = GridBagConstraints.HORIZONTAL;
		comboBoxGBC.weightx = 1.0;
		comboBoxGBC.anchor = GridBagConstraints.WEST;
		
		JPanel	mainInfoPanel = makeCurvesPanel();
		mainInfoPanel.setBorder( new EmptyBorder(10, 10, 10, 10) );
		curvesPanel.add( mainInfoPanel, comboBoxGBC );

		JPanel  leftPanel = new JPanel( new GridBagLayout() );
		GridBagConstraints leftConstraints = new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0 );
		leftPanel.add( ripSettingsPanel, leftConstraints );
		leftConstraints.gridy++;
		leftConstraints.insets = new Insets(5,0,0,0);
		leftPanel.add( iScreenDetailsPanel, leftConstraints );

		JPanel  rightPanel = new JPanel( new GridBagLayout() );
		GridBagConstraints rightConstraints = new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0 );
		// Weight 0 keeps the curves diagram at its preferred height, so the graph row below gets
		// all the extra vertical space.
		rightConstraints.weighty = 0.0;
		rightPanel.add( curvesPanel, rightConstraints );
		rightConstraints.gridy++;
		rightConstraints.fill = GridBagConstraints.NONE;
		rightConstraints.insets = new Insets(20,0,0,0);
		rightPanel.add( new JLabel( Loc.translate( "dgceditor.label.COMBINED_CURVES" ) ), rightConstraints );
		rightConstraints.gridy++;
		rightConstraints.weighty = 1.0;
		rightConstraints.fill = GridBagConstraints.BOTH;
		rightConstraints.insets = new Insets(0,0,0,0);
		// The graph margins leave room for the axis labels on two sides.
		iCurvePreview.setMargins(15, 32, 32, 15);
		rightPanel.add( iCurvePreview, rightConstraints );

		// === Disclaimer ===
		JPanel disclaimerPanel = new JPanel(new GridBagLayout());
		GridBagConstraints disclaimerGBC = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0 );
		disclaimerGBC.insets = new Insets( 0, 0, 0, 5);
		disclaimerPanel.add(new JLabel(new BG_TImageIcon("warning_icon_11x11")), disclaimerGBC);
		disclaimerGBC.gridx++;
		disclaimerGBC.insets = new Insets( 0, 0, 0, 0);
		disclaimerPanel.add(new JLabel(Loc.translate("dgceditor.label.PREVIEW_DISCLAIMER")), disclaimerGBC);
		
		// === Main panel ===
		Container contents = getContentPane();
		contents.setLayout(new GridBagLayout());

		// Columns 0 and 1 each span rows 0-2. Column 2 has its label on row 0 and the values panel
		// on rows 1-2, and the disclaimer sits on row 3.
		GridBagConstraints contentGBC = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(15, 10, 0, 5), 0, 0 );
		contentGBC.weightx = 1.0;
		contentGBC.fill = GridBagConstraints.BOTH;
		contentGBC.gridheight = 3;
		contents.add(leftPanel, contentGBC);
		contentGBC.gridx++;
	    contentGBC.weighty = 1.0;
	    contentGBC.weightx = 1.0;
	    contentGBC.fill = GridBagConstraints.BOTH;
	    contentGBC.gridheight = 3;
		contentGBC.insets = new Insets(15, 5, 0, 5);
		contents.add(rightPanel, contentGBC);
		contentGBC.gridy = 0;
		contentGBC.gridx+=1;
		contentGBC.gridheight = 1;
		contentGBC.weighty = 0.0;
	    // Column weights become 1:1:2, so spare width is split in that ratio: 400 extra pixels
	    // give 100, 100 and 200 to the left, middle and values columns.
	    contentGBC.weightx = 2.0;
		contentGBC.insets = new Insets( 19, 5, 0, 10 );
		contents.add( new JLabel( Loc.translate( "dgceditor.label.COMP_VALS" ) ), contentGBC );
		contentGBC.gridy++;
		contentGBC.gridheight = 2;
		contentGBC.fill = GridBagConstraints.BOTH;
		contentGBC.insets = new Insets( 0, 5, 2, 10 );
		contents.add(iCompensationValues, contentGBC);
		// Moves past the three rows spanned above, so the disclaimer starts on row 3 below all
		// three columns.
		contentGBC.gridy+=2;
		contentGBC.gridx=0;
		contentGBC.weightx = 0;
		contentGBC.weighty = 0;
		contentGBC.gridwidth=3;
		contentGBC.gridheight = 1;
		contentGBC.fill = GridBagConstraints.NONE;
		contentGBC.anchor = GridBagConstraints.NORTHWEST;
		contentGBC.insets = new Insets( 5, 10, 10, 10);
		contents.add(disclaimerPanel, contentGBC);
	}
	
    /**
     * Puts the title at its natural width and lets the separator take the rest of the row. Fixing
     * the separator's minimum size stops it from collapsing to nothing when the row is tight.
     */
    private JPanel makeTitlePlusSep( JLabel theTitleLab )
    {
		JPanel thePanel = new JPanel( new GridBagLayout() );

		GridBagConstraints subGBC = new GridBagConstraints();

		GridBagConstraints theGBC = new GridBagConstraints();
		theGBC.gridwidth = GridBagConstraints.REMAINDER;
		theGBC.weightx = 1.0;
		theGBC.fill = GridBagConstraints.HORIZONTAL;
		theGBC.insets = new Insets( 2, 5, 0, 0 );
		
		JSeparator sep = new JSeparator( JSeparator.HORIZONTAL ); 
		sep.setMinimumSize( sep.getPreferredSize() );
		
		thePanel.add( theTitleLab, subGBC );
		thePanel.add( sep, theGBC ); 
		
		return ( thePanel );
    }

    /**
     * Each step puts its label at the west and its step icon at the east on one row (REMAINDER
     * ends that row), then its combo across the full width on the next row. The icon numbers match
     * the numbered steps in makeCurvesPanel.
     */
    private JPanel makeRipCompensationPanel()
    {
		JPanel thePanel = new JPanel( new GridBagLayout() );

		GridBagConstraints subsecGBC = new GridBagConstraints();
		subsecGBC.anchor = GridBagConstraints.WEST;
		subsecGBC.insets = new Insets(5,0,0,0);

		GridBagConstraints subsecGBC2 = new GridBagConstraints();
		subsecGBC2.gridwidth = GridBagConstraints.REMAINDER;
		subsecGBC2.anchor = GridBagConstraints.EAST;
		subsecGBC2.insets = new Insets(5,0,0,0);
		
		GridBagConstraints subGBC = new GridBagConstraints();
		subGBC.gridwidth = GridBagConstraints.REMAINDER;
		subGBC.fill = GridBagConstraints.HORIZONTAL;
		subGBC.weightx = 1.0;
		
		thePanel.add( iAutomaticLab, subsecGBC );	                        
		thePanel.add( new JLabel( new BG_TImageIcon("1-2") ), subsecGBC2 );	                        
	    thePanel.add( iAutomaticCombo, subGBC );
 
	    thePanel.add( iSingleLab, subsecGBC );	                        
		thePanel.add( new JLabel( new BG_TImageIcon("2-3") ), subsecGBC2 );	                        
	    thePanel.add( iSingleCombo, subGBC );
 
	    thePanel.add( iPlateMakingLab, subsecGBC );	                        
	    thePanel.add( new JLabel( new BG_TImageIcon("3-4") ), subsecGBC2 );	                        
	    thePanel.add( iPlateMakingCombo, subGBC );
 		
	    return ( thePanel );
    }

    /**
     * The plate simulation step has only an icon and a combo; its title comes from the caller's
     * section header.
     */
    private JPanel makeProcessingPanel()
    {
		JPanel thePanel = new JPanel( new GridBagLayout() );

		GridBagConstraints subIconGBC = new GridBagConstraints();
		subIconGBC.gridwidth = GridBagConstraints.REMAINDER;
		subIconGBC.anchor = GridBagConstraints.EAST;
		subIconGBC.insets = new Insets(0,0,3,0);
		
		GridBagConstraints subGBC = new GridBagConstraints();
		subGBC.gridwidth = GridBagConstraints.REMAINDER;
		subGBC.fill = GridBagConstraints.HORIZONTAL;
		subGBC.weightx = 1.0;
		
	    thePanel.add( new JLabel( new BG_TImageIcon("4-5") ), subIconGBC );	                        
	    thePanel.add( iPlateSimCombo, subGBC );
	                        
	    return ( thePanel );
    }

    /**
     * Three-column grid: headers in column 0, step icons and connecting FlowPanels in column 1,
     * checkboxes in column 2. y goes up by one per row, and every constraint gets the same gridy
     * so the items of a row line up. The order is numbered step, line, curve icon with its
     * checkbox, line, and so on, from step 1 to step 5.
     */
    private JPanel makeCurvesPanel()
    {
		JPanel  thePanel = new JPanel( new GridBagLayout() );
		
		int y = 0; //indicates current GridBag y position
		GridBagConstraints jobSubGBC = new GridBagConstraints();
		jobSubGBC.gridx=0;
		// The job header spans two rows so it lines up against the first step icon and the
		// connector below it.
		jobSubGBC.gridheight=2;
		jobSubGBC.anchor = GridBagConstraints.NORTHEAST;
		GridBagConstraints jobSubIconGBC = new GridBagConstraints();
		jobSubIconGBC.gridx=1;
		jobSubIconGBC.anchor = GridBagConstraints.CENTER;
		GridBagConstraints jobSubComboGBC = new GridBagConstraints();
		jobSubComboGBC.gridx=2;
		jobSubComboGBC.anchor = GridBagConstraints.WEST;
		jobSubComboGBC.weightx = 1.0;
		
		JLabel jobLab = new JLabel( Loc.translate( "dgceditor.header.JOB" ) );
		
		JLabel digFilmLab = new JLabel( Loc.translate( "dgceditor.header.DIG_FILM" ) );
		digFilmLab.setForeground( sDigFilmColor );
		
		JLabel procPlateLab = new JLabel( Loc.translate( "dgceditor.header.PROC_PLATE" ) );
		procPlateLab.setForeground( sProcPlateColor );
		
		thePanel.add( jobLab, jobSubGBC );	                        
		jobSubIconGBC.insets = new Insets( 3, 0, 0, 0 );
		thePanel.add( new JLabel( new BG_TImageIcon("1") ), jobSubIconGBC );	                        
	                        
	    //automatic row
		y++;
	    jobSubComboGBC.gridy=y;
	    jobSubIconGBC.gridy=y;
		jobSubIconGBC.insets = new Insets( 0, 0, 0, 0 );
	    thePanel.add( new FlowPanel(), jobSubIconGBC );	                        
	    
	    y++;
	    jobSubComboGBC.gridy=y;
	    jobSubIconGBC.gridy=y;
	    jobSubGBC.gridy=y;
	    thePanel.add( new JLabel( new BG_TImageIcon("curve1") ), jobSubIconGBC );	                        
		thePanel.add( iAutomaticCheckBox, jobSubComboGBC );
	    
	    y++;
	    jobSubComboGBC.gridy=y;
	    jobSubIconGBC.gridy=y;
	    jobSubGBC.gridy=y;
	    thePanel.add( new FlowPanel(), jobSubIconGBC );	                        

	    //single row
	    y++;
	    jobSubComboGBC.gridy=y;
	    jobSubIconGBC.gridy=y;
	    jobSubGBC.gridy=y;
	    thePanel.add( new JLabel( new BG_TImageIcon("2") ), jobSubIconGBC );	                        

	    y++;
	    jobSubComboGBC.gridy=y;
	    jobSubIconGBC.gridy=y;
	    jobSubGBC.gridy=y;
	    thePanel.add( new FlowPanel(), jobSubIconGBC );	                        

	    y++;
	    jobSubComboGBC.gridy=y;
	    jobSubIconGBC.gridy=y;
	    jobSubGBC.gridy=y;
	    thePanel.add( new JLabel( new BG_TImageIcon("curve1") ), jobSubIconGBC );	                        
	    thePanel.add( iSingleCheckBox, jobSubComboGBC );

	    y++;
	    jobSubComboGBC.gridy=y;
	    jobSubIconGBC.gridy=y;
	    jobSubGBC.gridy=y;
	    thePanel.add( new FlowPanel(), jobSubIconGBC );	                        
		
		//plate row
	    y++;
	    jobSubComboGBC.gridy=y;
	    jobSubIconGBC.gridy=y;
	    jobSubGBC.gridy=y;
	    thePanel.add( new JLabel( new BG_TImageIcon("3") ), jobSubIconGBC );	                        

	    y++;
	    jobSubComboGBC.gridy=y;
	    jobSubIconGBC.gridy=y;
	    jobSubGBC.gridy=y;
	    thePanel.add( new FlowPanel(), jobSubIconGBC );	                        

	    y++;
	    jobSubComboGBC.gridy=y;
	    jobSubIconGBC.gridy=y;
	    jobSubGBC.gridy=y;
	    thePanel.add( new JLabel( new BG_TImageIcon("curve2") ), jobSubIconGBC );	                        
	    thePanel.add( iPlateMakingCheckBox, jobSubComboGBC );

	    y++;
	    jobSubComboGBC.gridy=y;
	    jobSubIconGBC.gridy=y;
	    jobSubGBC.gridy=y;
	    // Here the digital film header spans three rows, centred on the step 4 icon; the processed
	    // plate header further down spans two rows.
	    jobSubGBC.gridheight=3;
	    jobSubGBC.anchor = GridBagConstraints.EAST;
	    thePanel.add( digFilmLab, jobSubGBC );
	    thePanel.add( new FlowPanel(), jobSubIconGBC );	                        
		
	    y++;
	    jobSubComboGBC.gridy=y;
	    jobSubIconGBC.gridy=y;
	    jobSubGBC.gridy=y;
	    thePanel.add( new JLabel( new BG_TImageIcon("4") ), jobSubIconGBC );	                        

	    y++;
	    jobSubComboGBC.gridy=y;
	    jobSubIconGBC.gridy=y;
	    jobSubGBC.gridy=y;
	    thePanel.add( new FlowPanel(), jobSubIconGBC );	                        
		
	    y++;
	    jobSubComboGBC.gridy=y;
	    jobSubIconGBC.gridy=y;
	    jobSubGBC.gridy=y;
	    thePanel.add( new JLabel( new BG_TImageIcon("curve3") ), jobSubIconGBC );	                        
	    thePanel.add( iPlateSimCheckBox, jobSubComboGBC );

	    y++;
	    jobSubComboGBC.gridy=y;
	    jobSubIconGBC.gridy=y;
	    jobSubGBC.gridy=y;
	    jobSubGBC.gridheight=2;
	    jobSubGBC.anchor = GridBagConstraints.SOUTHEAST;
	    thePanel.add( procPlateLab, jobSubGBC );	                        
	    thePanel.add( new FlowPanel(), jobSubIconGBC );	                        
		
	    y++;
	    jobSubComboGBC.gridy=y;
	    jobSubIconGBC.gridy=y;
	    jobSubGBC.gridy=y;
		// The last icon gets a small bottom inset so it does not sit against the panel's bottom
		// border.
		jobSubIconGBC.insets = new Insets( 0, 0, 1, 0 );
	    thePanel.add( new JLabel( new BG_TImageIcon("5") ), jobSubIconGBC );	                        
	    			                        
	    return ( thePanel );
    }
	
	//flow panel for lines between boxes
	private class FlowPanel extends JPanel 
	{
		/**
		 * A fixed narrow size lets stacked FlowPanels form an unbroken connector between the step
		 * icons.
		 */
		public FlowPanel()
		{
			setPreferredSize( new Dimension(19, 15) );
		}
		
		public void paint( Graphics g )
		{
			super.paint( g );
			g.setColor( new Color( 110, 110, 100 ) );
			// Draws a line down the middle of the panel using integer division: a width of 19
			// gives x = 9, from top to bottom.
			g.drawLine( getWidth() / 2, 0, getWidth() / 2, getHeight() );

		}
	}
	
	// =============== Callbacks: ===============
	
	public void update()
	{
		// The combos are reloaded first so that recalculate() reads selections from the current
		// curve lists.
		reloadCurveCombos();
		recalculate();
	}
	
	/**
	 * Gives each combo a fresh model from the parent's lists and then tries to restore its old
	 * selection. A non-editable JComboBox ignores setSelectedItem for a name no longer in the
	 * list, so that combo keeps the model's default, its first entry. The automatic and
	 * plate-making combos both list composite curves; plate simulation lists all curves.
	 */
	private void reloadCurveCombos()
	{
		Vector compositeList = iApplParent.GetListOfCompositeCurves();
		Vector dgcList = iApplParent.GetListOfDgc();
		Vector allList = iApplParent.GetListOfAllCurves();
		
		// ---
		Object selectedObj = iAutomaticCombo.getSelectedItem();
		DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>(compositeList);
		iAutomaticCombo.setModel( model );
		if ( selectedObj != null )
		{
			iAutomaticCombo.setSelectedItem( selectedObj );
		}
		selectedObj = iSingleCombo.getSelectedItem();
		model = new DefaultComboBoxModel<String>(dgcList);
		iSingleCombo.setModel( model );
		if ( selectedObj != null )
		{
			iSingleCombo.setSelectedItem( selectedObj );
		}
		selectedObj = iPlateMakingCombo.getSelectedItem();
		model = new DefaultComboBoxModel<String>(compositeList);
		iPlateMakingCombo.setModel( model );
		if ( selectedObj != null )
		{
			iPlateMakingCombo.setSelectedItem( selectedObj );
		}
		selectedObj = iPlateSimCombo.getSelectedItem();
		model = new DefaultComboBoxModel<String>(allList);
		iPlateSimCombo.setModel( model );
		if ( selectedObj != null )
		{
			iPlateSimCombo.setSelectedItem( selectedObj );
		}
	}
	
	/**
	 * Fills a table with one row per sample and four columns (automatic, single, plate making,
	 * plate simulation). Because the combiner grows step by step, each column holds the
	 * combination of the checked curves up to that step. A step that yields no values copies the
	 * previous column. Columns 2 and 3 become the two plotted curves.
	 */
	private void recalculate()
	{
		iCombinedCurve = null;
		int nValues = (Integer)(iApplParent.GetPreferencesManager().getPreference( ICPro_TPreferencesManager.sNoOfShownCompVals ));
		ICPro_TContext cx = iContextPanel.getContext();
		// The three press and plate-making steps are all given combiner index 0, and plate
		// simulation index 1.
		final int automaticCurve = 0;
		final int singleCurve = 0;
		final int plateCurve = 0;
		final int plateSim = 1;
		double[][] allCompVals = new double[nValues][4];
		// Spreads the sample indices over 0..100. With nValues = 11, stepSize = 0.1, so i = 5
		// gives 50.0 and i = 10 gives 100.0.
		double stepSize = ((double)nValues-1)/100.0;
		// fill with linear values as initial values
		for(int i=0; i<nValues; i++)
		{
			// Only column 0 gets this linear default; the later columns take their defaults from
			// the column before.
			allCompVals[i][0] = (double)i/stepSize;
		}
		// The order of these four calls matters, since each one may add its curve to the shared
		// iCombinedCurve before the next call reads a table from it.
		double[] compVals = addCurveAndRetrieveCompVals(iAutomaticCombo, iAutomaticCheckBox, cx, nValues, automaticCurve);
		if(compVals != null)
		{
			//this curve exists
			for(int i=0; i<nValues; i++)
			{
				allCompVals[i][0] = compVals[i];
			}
		}
		
		compVals = addCurveAndRetrieveCompVals(iSingleCombo, iSingleCheckBox, cx, nValues, singleCurve);
		if(compVals != null)
		{
			for(int i=0; i<nValues; i++)
			{
				allCompVals[i][1] = compVals[i];
			}
		}
		else
		{
			for(int i=0; i<nValues; i++)
			{
				allCompVals[i][1] = allCompVals[i][0];
			}
		}
		
		compVals = addCurveAndRetrieveCompVals(iPlateMakingCombo, iPlateMakingCheckBox, cx, nValues, plateCurve);
		if(compVals != null)
		{
			for(int i=0; i<nValues; i++)
			{
				allCompVals[i][2] = compVals[i];
			}
		}
		else
		{
			// A new array is built so that the raw combination curve always has data, even when
			// plate making contributed nothing.
			compVals = new double[nValues];
			for(int i=0; i<nValues; i++)
			{
				allCompVals[i][2] = allCompVals[i][1];
				compVals[i] = allCompVals[i][1];
			}
		}
		// The raw combination curve shows column 2, the result through the plate making step.
		ICPro_TSampledCurve rawCompensationCurve = new ICPro_TSampledCurve("Combination", compVals, sDigFilmColor, DGC_TBasicGraph.sActiveCurveStroke);
				
		compVals = addCurveAndRetrieveCompVals(iPlateSimCombo, iPlateSimCheckBox, cx, nValues, plateSim);
		if(compVals != null)
		{
			for(int i=0; i<nValues; i++)
			{
				allCompVals[i][3] = compVals[i];
			}
		}
		else
		{
			compVals = new double[nValues];
			for(int i=0; i<nValues; i++)
			{
				allCompVals[i][3] = allCompVals[i][2];
				compVals[i] = allCompVals[i][2];
			}
		}
		// The processed plate curve shows column 3, which adds plate simulation to the raw
		// combination.
		ICPro_TSampledCurve processedPlateCurve = new ICPro_TSampledCurve("Combination", compVals, sProcPlateColor, DGC_TBasicGraph.sProcessedPlateStroke);

		ICPro_TSampledCurve curves[] = {rawCompensationCurve, processedPlateCurve};
		iCurvePreview.setCurves(curves);
		
		// The screen details are updated with this context before the expert is read, and a
		// non-null expert adds transition points to the values display.
		iScreenDetailsPanel.update(cx);

		ICPro_TSambaFlexExpert sambaFlexExpert = iScreenDetailsPanel.getSambaFlexExpert();
		if (sambaFlexExpert != null )
		{
			iCompensationValues.refreshMultiValuesWithTransitionZones(allCompVals,
						    			   		  					 sambaFlexExpert.getHighlightTransitionPoint(),
						    			   		  					 sambaFlexExpert.getShadowTransitionPoint());
		}
		else 
		{
			iCompensationValues.refreshMultiValues(allCompVals);
		}
	}
	
	/**
	 * update the supplied checkbox and return computed compensation table if available
	 * @return the compensation table, or null if none is available
	 */
	double[]  addCurveAndRetrieveCompVals(JComboBox<String> curveCombo, JCheckBox checkBox, ICPro_TContext context, int nrComps, int combinerIndex)
	{
		String  theCurveName = (String)curveCombo.getSelectedItem();

		// A null selection, the none name and the PressSync placeholder entry all skip the normal
		// curve lookup.
		if (theCurveName == null || theCurveName.equals(ICPro_TApplWindow.sNoneDgcName) || theCurveName.equals("<PressSync Curve>"))
		{
			if ("<PressSync Curve>".equals(theCurveName))
			{
				// 1- Make sure PressSync Support enabled
				CCurveJni_TCurveReader.SetPressSyncSupport(iApplParent.GetLibraryHandle().GetLibraryID(), 1);
				
				// 2- Show custom pressSync dialog and make sure OK is pressed
				Object[] pressSyncParams = { 
											new String[] { "A", "B", "C", "D", "E" },
											"",
											"",
											""};
				PS_PreviewDialog previewDialog = new PS_PreviewDialog(pressSyncParams);
				int result = 0;
				// Shows the dialog again while OK is pressed but the fields fail validation; any
				// other result ends the loop.
				do
				{
					// 3- preview dialog
					result = JOptionPane.showOptionDialog(this, previewDialog, Loc.translate("dgceditor.prsync.previewcurves.dialog.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);
				
				} while(!previewDialog.validateFields() && result==JOptionPane.OK_OPTION);
				
				if(result==JOptionPane.OK_OPTION)
				{
					String[] fields = previewDialog.getFields();
					// Builds the curve name from the four dialog fields: "a", "b", "c", "d" give
					// "<a b>c|d".
					String fieldsStr = "<" + fields[0] + " " + fields[1] + ">" + fields[2] + "|" + fields[3];

					// The new name is always added to iSingleCombo, whichever combo chose the
					// placeholder.
					Vector	vector = iApplParent.GetListOfDgc();
					vector.add(fieldsStr);
					DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>(vector);
					iSingleCombo.setModel( model );
					// Selecting the new entry fires MyCurveListener; its recalculate is skipped
					// while this call is running.
					iSuppressCurveEvents = true;
					iSingleCombo.setSelectedItem(fieldsStr);
					iSuppressCurveEvents = false;
					
					theCurveName = fieldsStr;
					ICPro_TGeneralCurveHandle curveHandle = new ICPro_TGeneralCurveHandle(iApplParent.GetLibraryHandle(), theCurveName);
				    
					// A resource ID of 0 means the curve could not be opened. On this path that
					// returns null without an error message.
					if (curveHandle==null|| curveHandle.GetResourceID()==0)
					{
					    return null;
					}
					else
					{
						// This path reads the table straight from the new handle, so it does not
						// add the curve to iCombinedCurve or change the checkbox.
						System.out.println(curveHandle.GetName());
						// now have the composite curve for which we need to do preview
						// calculate compensation values, but from actual curve name
						return curveHandle.GetCompensationTable(nrComps, context.getInkName(), context.getInkBook(), context.getShortDot(), 
														context.getLpi(), context.getAngle(), context.getCT_LW() );

					}
				}
				else
				{
					iSuppressCurveEvents = true;
					// Resets iSingleCombo to its first entry with events suppressed, so no second
					// recalculation starts.
					iSingleCombo.setSelectedIndex(0); //set it to none because the user did not set anything on PresSync Wiz
					iSuppressCurveEvents = false;
				}
				return null;
			}
			
			// Showing the none name marks the step as empty; the caller then copies the previous
			// column.
			checkBox.setText(ICPro_TApplWindow.sNoneDgcName);
			return null;
		}

	    ICPro_TGeneralCurveHandle curveHandle = new ICPro_TGeneralCurveHandle(iApplParent.GetLibraryHandle(), theCurveName);
	    
	    if (curveHandle==null|| curveHandle.GetResourceID()==0)
	    {
	    	// A selected curve that cannot be opened is reported to the user, unlike the PressSync
	    	// path above.
	    	Msg.error(this, "dgceditor.resource.ERR_COULDNOTOPEN", new Object[] { theCurveName });
	        return null;
	    }
	    else
	    {
	    	// checkbox text is computed curve name
	    	String compensationName = curveHandle.GetCompensationName(context.getInkName(), context.getInkBook(), context.getShortDot(), 
	    			context.getLpi(), context.getAngle(), context.getCT_LW() );
	    	checkBox.setText(compensationName);	
	    	// Names starting with "<" are parsed as PressSync curves, and a non-linear one is
	    	// shown by its own text form instead of the raw name.
	    	if (!compensationName.equals(ICPro_TApplWindow.sNoneDgcName) && compensationName.startsWith("<"))
	    	{
	    		//check if we have a iCC composite or not
	    		PSC_TPressSyncCurve curve = PSC_TPressSyncCurve.CreatePressSyncCurve(compensationName);
	    		
	    		if (curve !=null && !curve.isLinear()) // we have an iCC composite set the correct text
	    			checkBox.setText(curve.toString());
	    	}
	    	
			// Checks the computed compensation name, not the selected curve name. The error
			// appears only while the box is checked, and unchecking it keeps later recalculations
			// from repeating the message; the red text still marks the missing curve.
			if( !checkDGCExisting(compensationName) )
			{
				if (checkBox.isSelected())
				{
					Msg.error(this, "dgceditor.dgc.ERR_COULDNOTOPEN_MISSING", new Object[]{compensationName});	
					checkBox.setSelected(false);
				}
				checkBox.setForeground(Color.red);
				
				return null;
			}
			
			checkBox.setForeground(SystemColor.controlText);
			// An unchecked but existing curve contributes nothing and falls through to return
			// null.
			if( checkBox.isSelected() )
			{
				// The first contributing curve creates the combiner and later ones are added to
				// it, so each table returned holds all checked curves so far in recalculate()
				// order.
				if (iCombinedCurve==null)
				{
			    	String[] dgcNames = new String[1];
					dgcNames[0] = theCurveName;
					
					int[] indexes = new int[1];	
					indexes[0] = combinerIndex;
					
					iCombinedCurve = new ICPro_TCombinerHandle(iApplParent.GetLibraryHandle(), dgcNames, indexes);
				}
				else
				{
					iCombinedCurve.Add (theCurveName, combinerIndex);
				}
			    
			    // now have the composite curve for which we need to do preview
			    // calculate compensation values, but from actual curve name
				return iCombinedCurve.GetCompensationTable(nrComps, context.getInkName(), context.getInkBook(), context.getShortDot(), 
														   context.getLpi(), context.getAngle(), context.getCT_LW() );
			}
		}
		return null;
	}
	
	/**
	 * Returns true for the none name. Returns false when the curve cannot be opened. Otherwise it
	 * reads the library's last error: 0 or a too-high minor version number counts as present, and
	 * any other error counts as missing.
	 */
	private boolean checkDGCExisting(String theCurveName)
	{
		if (theCurveName.equals(ICPro_TApplWindow.sNoneDgcName))
			return true;
		
	    ICPro_TGeneralCurveHandle curveHandle = new ICPro_TGeneralCurveHandle(iApplParent.GetLibraryHandle(), theCurveName);
	    
	    if (curveHandle==null|| curveHandle.GetResourceID()==0)
	    {
	    return false;
	    }
	    else
	    {
		    int lastErr = iApplParent.GetLibraryHandle().GetLastError();
		    if( lastErr!=0 )
		    {
		        if( lastErr==ICPro_TCCurveLibraryHandle.CCURVE_ERR_MINOR_VERSION_NR_TOO_HIGH )
		        	return true;
		        else
		        {
		        	return false ;
		        }
		    }
		    else
		    {
		    	return true;
		    }
	    }
	}
	
	class ContextListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent e)
		{
			// A context change alters every table, so the whole preview is rebuilt.
			recalculate();
		}
	}

	class ResolutionListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent e)
		{
			recalculate();
		}
	}

	class FMHighlightListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent e)
		{
			// The new value is cast to Boolean, so the "FMHighlighting" property must carry a
			// Boolean.
			boolean useFMHighlight = ((Boolean)e.getNewValue()).booleanValue();
			iCompensationValues.setFMHighlightRange(useFMHighlight);
		}
	}

	class MinDotListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent e)
		{
			recalculate();
		}
	}

	// INNER CLASSES
	class MyCurveListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent e)
		{
			// A combo fires DESELECTED for the old item and SELECTED for the new one; reacting
			// only to SELECTED gives one recalculation per change, and none while the flag is set.
			if (e.getStateChange() == ItemEvent.SELECTED && !iSuppressCurveEvents)
			{
				recalculate();
			}
		}
	}

	class MyCheckBoxListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// A toggled checkbox adds a curve to the combination or removes it, so all columns are
			// recomputed.
			recalculate();
		}
	}

	/**
	 * Passes activation, closing and closed events to the parent window, the same as for its
	 * document frames.
	 */
	class MyInternalFrameListener implements InternalFrameListener
	{
		public void internalFrameActivated(InternalFrameEvent e)
		{
			iApplParent.DocumentSelectionChanging(e);
		}
		
		public void internalFrameClosed(InternalFrameEvent e)
		{
			iApplParent.DocumentWasClosed(e);
		}
		
		public void internalFrameClosing(InternalFrameEvent e)
		{
			iApplParent.DocumentClosing(e);
		}
		
		public void internalFrameDeactivated(InternalFrameEvent e)
		{
			// Do nothing
		}
		
		public void internalFrameDeiconified(InternalFrameEvent e)
		{
			// Do nothing
		}
		
		public void internalFrameIconified(InternalFrameEvent e)
		{
			// Do nothing
		}
		
		public void internalFrameOpened(InternalFrameEvent e)
		{
			// Do nothing
		}
	}
		
	/**
	 * Reloads the lists and recomputes before showing, so the frame never shows stale data; always
	 * returns true.
	 */
	public boolean showDialog()
	{
		update();
		show();
		return true;
	}
	
	/**
	 * Returns the combiner from the last recalculation, or null when no checked, existing curve
	 * took part.
	 */
	public ICPro_TCombinerHandle GetCombinerHandle()
	{
		return iCombinedCurve;
	}

	/**
	 * Writes each section title with spaces turned into underscores and a trailing colon ("Plate
	 * sim" becomes "Plate_sim:"). Each step line shows the selected curve, then "->" and the
	 * checkbox text. The sections follow the on-screen order, and the context, screen details and
	 * values panels write their own parts.
	 */
	public void saveToTextFile(PrintWriter pw)
	{
		pw.println(iRipSettingsLab.getText().replace(" ", "_") + ":");
		pw.println();

		pw.println("\t" + iAutomaticLab.getText().replace(" ", "_") + "  "		+ iAutomaticCombo.getSelectedItem()		+ " -> " + iAutomaticCheckBox.getText());
		pw.println("\t" + iSingleLab.getText().replace(" ", "_") + "  "			+ iSingleCombo.getSelectedItem()		+ " -> " + iSingleCheckBox.getText());		
		pw.println("\t" + iPlateMakingLab.getText().replace(" ", "_") + "  "	+ iPlateMakingCombo.getSelectedItem()	+ " -> " + iPlateMakingCheckBox.getText());
		pw.println();

		pw.println(iPlateSimLab.getText().replace(" ", "_") + ":");
		pw.println();

		pw.println("\t" + iPlateSimCombo.getSelectedItem() + " -> " + iPlateSimCheckBox.getText());
		pw.println();

		pw.println(iContextLab.getText().replace(" ", "_") + ":");
		pw.println();
		iContextPanel.saveToTextFile(pw);

		pw.println();
		iScreenDetailsPanel.saveToTextFile(pw);
		
		iCompensationValues.saveToTextFile(pw);
	}
}
