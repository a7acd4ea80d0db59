/*
 * Builds the options panel for VRML export, binding each widget to the shared options model under
 * a key from VRMLOut_IOptionNames. The constructor loads the translation databases, creates the
 * widgets with their caption and value lists, and then lays them out with one reused
 * GridBagConstraints. Two sub-panels, one for checkboxes and zoom and one for the background
 * colour group, sit below a two-column grid of captions and fields. update() forwards to every
 * bound widget. A private listener ties the enabled state of the red, green and blue fields to the
 * no-background checkbox.
 */
package com.ralletor.bg.pack.cadx.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericPctField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The VRMLOut_TOptionsPanel is the panel to be placed on the Options dialog box for
 * the VRMLOut module. Options include selection of quality/compression level, resolution,
 * JPEG image mode, crease lines, unit type, animation, zoom and background colour.
 *
 */
public class VRMLOut_TOptionsPanel
	extends TGF_TAbstractOptionsPanel
{
  
  	/**
  	 * The same object handed to the superclass constructor, kept with its concrete type so that
  	 * each widget below can be bound to it.
  	 */
  	private TGF_TDefaultOptionsModel iModel;
	
	private TGC_TCheckBox iCB_InkBased;
	private TGC_TComboBox iCoB_Comp;
	private TGC_NumericUnitEditField iCTResField;
	private TGC_TComboBox iCB_JPEGImages;
	private TGC_TComboBox iCB_Creases;
	private TGC_TComboBox iCB_Units;
	private TGC_TComboBox iCB_Animation ;
	private TGC_TCheckBox iCB_Graphics;
	private TGC_TCheckBox iCB_Corrugations;
	private TGC_TCheckBox iCB_Compression;
	private TGC_TCheckBox iCB_AutoOpen;
	private TGC_TCheckBox iCB_NoBackGround;
	private BG_TGroup iGrp_BackGround;
	private TGC_TNumericField iRed;
	private TGC_TNumericField iBlue;
	private TGC_TNumericField iGreen;
	private TGC_TNumericPctField iZoom;
	
	/**
	 * Constructor that loads the database, builds up the widgets and sets the 
	 * layout of the options panel.
	 */
	public VRMLOut_TOptionsPanel()
	{
		super(new TGF_TDefaultOptionsModel());
			
		iModel = (TGF_TDefaultOptionsModel) getModel();
		// Both databases must be loaded before any translate call below. The compression captions
		// use apdlout keys and the other captions use vrmlout keys.
		Loc.addDatabase("vrmlout");
		Loc.addDatabase("apdlout");
		
		// Captions and values are built in parallel, caption i beside value i, so index 3 shows
		// the standard caption next to 1.0. Both lists must keep the same length and order when
		// entries are added or removed.
		String[] compressionStrings = new String[ 7 ];
        Vector compressionValues = new Vector( 7 );
        compressionStrings[ 0 ] = Loc.translate( "apdlout.caption.compression.jpeglimited" );
        compressionValues.addElement( new Double( 25 ) );
        compressionStrings[ 1 ] = Loc.translate( "apdlout.caption.compression.jpeglow" );
        compressionValues.addElement( new Double( 5 ) );
        compressionStrings[ 2 ] = Loc.translate( "apdlout.caption.compression.jpegstandardlow" );
        compressionValues.addElement( new Double( 2 ) );
        compressionStrings[ 3 ] = Loc.translate( "apdlout.caption.compression.jpegstandard" );
        compressionValues.addElement( new Double( 1 ) );
        compressionStrings[ 4 ] = Loc.translate( "apdlout.caption.compression.jpegstandardhigh" );
        compressionValues.addElement( new Double( 0.5 ) );
        compressionStrings[ 5 ] = Loc.translate( "apdlout.caption.compression.jpeghigh" );
        compressionValues.addElement( new Double( 0.25 ) );
        compressionStrings[ 6 ] = Loc.translate( "apdlout.caption.compression.jpegextreme" );
        compressionValues.addElement( new Double( 0 ) );
        
		JLabel label = new JLabel(Loc.translate("vrmlout.caption.Compression"));
		// Bound to the Quality key, which is separate from the Compress key used by the
		// compression checkbox further down.
		iCoB_Comp = new TGC_TComboBox(iModel,VRMLOut_IOptionNames.sComp,
			compressionValues,compressionStrings); //25,5,2,1,0.5,0.25,0

		JLabel label7 = new JLabel(Loc.translate("vrmlout.caption.Resolution"));
		// Unit choices for the resolution field; ppi is also passed as the field's initial unit.
		String[] sLabels = {"ppi","ppmm","ppcm"};
		iCTResField = new TGC_NumericUnitEditField(iModel,VRMLOut_IOptionNames.sRes,null,sLabels,"ppi",
		true,false);
		String[] sLabels2 = new String[ 3 ];
        // These values start at 1, while the crease and animation lists start at 0.
        Vector values = new Vector( 3 );
        sLabels2[ 0 ] = Loc.translate( "vrmlout.caption.jpeg.sep" );
        values.addElement( new Integer( 1 ) );
        sLabels2[ 1 ] = Loc.translate( "vrmlout.caption.jpeg.high" );
        values.addElement( new Integer( 2 ) );
        sLabels2[ 2 ] = Loc.translate( "vrmlout.caption.jpeg.single" );
        values.addElement( new Integer( 3 ) );
        
		JLabel label1 = new JLabel(Loc.translate("vrmlout.group.caption.jpeg"));
		iCB_JPEGImages = new TGC_TComboBox(iModel,VRMLOut_IOptionNames.sImage,
			values,sLabels2); 
		
		String[] sLabels5 = new String[ 4 ];
        // Value 0 is the no-crease choice, and 1 to 3 follow the remaining captions in order.
        Vector values5 = new Vector( 4 );
        sLabels5[ 0 ] = Loc.translate( "vrmlout.caption.crease.no" );
        values5.addElement( new Integer( 0 ) );
        sLabels5[ 1 ] = Loc.translate( "vrmlout.caption.crease.board" );
        values5.addElement( new Integer( 1 ) );
        sLabels5[ 2 ] = Loc.translate( "vrmlout.caption.crease.pink" );
        values5.addElement( new Integer( 2 ) );
        sLabels5[ 3 ] = Loc.translate( "vrmlout.caption.crease.graphic" );
        values5.addElement( new Integer( 3 ) );

		JLabel label3 = new JLabel(Loc.translate("vrmlout.group.caption.crease"));
		iCB_Creases = new TGC_TComboBox(iModel,VRMLOut_IOptionNames.sCrease,
			values5,sLabels5);//0,1,2,3
			
		String[] sLabels6 = new String[ 4 ];
        // Units also start at 1: metre is 1, cm is 2, mm is 3 and inch is 4.
        Vector values6 = new Vector( 4 );
        sLabels6[ 0 ] = Loc.translate( "vrmlout.caption.unit.meter" );
        values6.addElement( new Integer( 1 ) );
        sLabels6[ 1 ] = Loc.translate( "vrmlout.caption.unit.cm" );
        values6.addElement( new Integer( 2 ) );
        sLabels6[ 2 ] = Loc.translate( "vrmlout.caption.unit.mm" );
        values6.addElement( new Integer( 3 ) );
        sLabels6[ 3 ] = Loc.translate( "vrmlout.caption.unit.in" );
        values6.addElement( new Integer( 4 ) );
        
		JLabel label4 = new JLabel(Loc.translate("vrmlout.group.caption.unit"));
		iCB_Units = new TGC_TComboBox(iModel,VRMLOut_IOptionNames.sUnit,
			values6,sLabels6); //1,2,3,4
			
		String[] sLabels7 = new String[ 4 ];
        // Value 0 is the no-animation choice, and 1 to 3 pair with the remaining captions in
        // order.
        Vector values7 = new Vector( 4 );
        sLabels7[ 0 ] = Loc.translate( "vrmlout.caption.ani.no" );
        values7.addElement( new Integer( 0 ) );
        sLabels7[ 1 ] = Loc.translate( "vrmlout.caption.ani.f" );
        values7.addElement( new Integer( 1 ) );
        sLabels7[ 2 ] = Loc.translate( "vrmlout.caption.ani.fb" );
        values7.addElement( new Integer( 2 ) );
        sLabels7[ 3 ] = Loc.translate( "vrmlout.caption.ani.tool" );
        values7.addElement( new Integer( 3 ) );
        
		JLabel label5 = new JLabel(Loc.translate("vrmlout.group.caption.ani"));
		iCB_Animation = new TGC_TComboBox(iModel,VRMLOut_IOptionNames.sAnimation,
			values7,sLabels7);//0,1,2,3
		
	 	//BackGround options panel
				
		iGrp_BackGround = new BG_TGroup(Loc.translate("vrmlout.group.caption.bckgnd"));
		iCB_NoBackGround = new TGC_TCheckBox(iModel,Loc.translate("vrmlout.caption.bck.no"),
			VRMLOut_IOptionNames.sBckgrd,false);
		// This is the only place the listener is attached, so the colour fields change state only
		// when this checkbox fires an action.
		iCB_NoBackGround.addActionListener(new CheckBoxListener());
		
		JLabel label8 = new JLabel(Loc.translate("vrmlout.caption.bck.red"));
		JLabel label9 = new JLabel(Loc.translate("vrmlout.caption.bck.green"));
		JLabel label10 = new JLabel(Loc.translate("vrmlout.caption.bck.blue"));
		
		// Whole-number field limited to 0..255 for one colour channel. The green and blue fields
		// below repeat the same setup under their own keys.
		iRed = new TGC_TNumericField(iModel,VRMLOut_IOptionNames.sRed,5,BG_TUInt32.class);
		iRed.setFloat(false);
		iRed.setMin(0);
		iRed.setMax(255);
		iGreen = new TGC_TNumericField(iModel,VRMLOut_IOptionNames.sGreen,5,BG_TUInt32.class);
		iGreen.setFloat(false);
		iGreen.setMin(0);
		iGreen.setMax(255);
		iBlue = new TGC_TNumericField(iModel,VRMLOut_IOptionNames.sBlue,5,BG_TUInt32.class);
		iBlue.setFloat(false);
		iBlue.setMin(0);
		iBlue.setMax(255);
    	
		iCB_Graphics = new TGC_TCheckBox(iModel,Loc.translate("vrmlout.caption.incgraphics"),
			VRMLOut_IOptionNames.sGraphics,false);
		iCB_Corrugations = new TGC_TCheckBox(iModel,Loc.translate("vrmlout.caption.inccorrugations"),
			VRMLOut_IOptionNames.sCorrugations,false);
		iCB_Compression = new TGC_TCheckBox(iModel,Loc.translate("vrmlout.caption.compress"),
			VRMLOut_IOptionNames.sCompress,false);
			
		// Percentage field holding a Double, limited to 0..100.
		iZoom = new TGC_TNumericPctField(iModel,VRMLOut_IOptionNames.sZoom,4,Double.class);
		iZoom.setMin(0);
		iZoom.setMax(100);
		
		// Panel specific stuff
		setLayout(new GridBagLayout());
		// Background group grid: row 0 holds the checkbox across two columns. Rows 1 to 3 put the
		// red, green and blue captions in column 0, right-aligned, and their fields in column 1,
		// left-aligned.
		iGrp_BackGround.setLayout(new GridBagLayout());
		// One constraints object is reused for every add call in the constructor. Each block
		// resets only the fields it needs, so any field it leaves alone carries over from the
		// previous block.
		GridBagConstraints rgbc = new GridBagConstraints();
		rgbc.gridx = 0;
		rgbc.gridy = 0;
		rgbc.weightx = 0.0;
		rgbc.gridwidth = 2;
		rgbc.fill = GridBagConstraints.NONE;
		rgbc.anchor = GridBagConstraints.WEST;

		iGrp_BackGround.add(iCB_NoBackGround,rgbc);
		
		//add the colors propotion
		rgbc.gridy = 1;
		rgbc.gridx = 0;
		rgbc.gridwidth = 1;
		// This 2-pixel inset stays in effect for the captions and colour fields until the
		// sub-panel block replaces it.
		rgbc.insets = new Insets(2,2,2,2);
		
		rgbc.anchor = GridBagConstraints.EAST;
		iGrp_BackGround.add(label8,rgbc);
		
		rgbc.gridy++;
		iGrp_BackGround.add(label9,rgbc);
		
		rgbc.gridy++;
		iGrp_BackGround.add(label10,rgbc);
		
		// Back to row 1 for the field column, so that each field lines up with the caption added
		// on the same row.
		rgbc.gridy = 1;
		rgbc.gridx = 1;
		rgbc.gridwidth = 1;
		rgbc.fill = GridBagConstraints.NONE;
		rgbc.anchor = GridBagConstraints.WEST;
		iGrp_BackGround.add(iRed, rgbc);
		
		rgbc.gridy++;
		iGrp_BackGround.add(iGreen, rgbc);
		
		rgbc.gridy++;
		iGrp_BackGround.add(iBlue, rgbc);
		
		// Two sub panels: options on the left, background on the right
		JPanel opt_panel = new JPanel();
		JPanel right_panel = new JPanel();
		
		// Left sub-panel rows: rows 0 to 2 hold the three checkboxes across two columns, row 3
		// holds the zoom caption and field, and row 4 holds an empty filler label.
		opt_panel.setLayout(new GridBagLayout());
		right_panel.setLayout(new GridBagLayout()); 
		
		// OptionsPanel
		rgbc.gridx = 0;
		rgbc.gridy = 0;
		rgbc.gridwidth=2;
		rgbc.weightx = 0.0;
		rgbc.insets = new Insets(0,0,0,0);
		rgbc.fill = GridBagConstraints.HORIZONTAL;
		rgbc.anchor = GridBagConstraints.WEST;
		// The inset that takes effect for the left sub-panel is 5 pixels at the top and left.
		rgbc.insets = new Insets(5,5,0,0);
		opt_panel.add(iCB_Graphics, rgbc);
		rgbc.gridy++;
		opt_panel.add(iCB_Corrugations, rgbc);  
		rgbc.gridy++;
		opt_panel.add(iCB_Compression, rgbc);  
		rgbc.gridy++;
		rgbc.gridwidth = 1;
		rgbc.anchor = GridBagConstraints.EAST;
		rgbc.fill = GridBagConstraints.NONE;
		opt_panel.add(new JLabel(Loc.translate("vrmlout.caption.zoom")), rgbc);
		rgbc.gridx++;
		rgbc.anchor = GridBagConstraints.WEST;
		opt_panel.add(iZoom, rgbc);
		
		// Then fill remaining left space in this panel
		rgbc.gridwidth = 2;
		rgbc.fill = GridBagConstraints.VERTICAL;
		rgbc.gridy++;
		opt_panel.add(new JLabel(),rgbc);
 

 		// BackGroundPanel
		rgbc.gridy = 0;
		// The right sub-panel has a single cell holding the background group, anchored at its top
		// left.
		rgbc.gridx = 0;
		rgbc.gridwidth = 1;
 		rgbc.fill = GridBagConstraints.HORIZONTAL; 
 		rgbc.anchor = GridBagConstraints.NORTHWEST;
		rgbc.insets = new Insets(0,0,0,0);
		rgbc.weightx = 0.0; // don't resize horizonatal
		right_panel.add(iGrp_BackGround, rgbc);


		// *** Labels ***
		rgbc.gridx = 0;
		rgbc.weightx = 0.0;
		rgbc.gridy = 0;
		rgbc.gridwidth = 1;
		rgbc.anchor = GridBagConstraints.EAST; 
		rgbc.fill = GridBagConstraints.NONE;
		// Column 0 of the main panel takes six captions in rows 0 to 5, indented 35 pixels from
		// the left edge.
		rgbc.insets = new Insets(2,35,2,2); 

		this.add(label7, rgbc);
		rgbc.gridy++;
		this.add(label, rgbc);
		rgbc.gridy++;
		this.add(label1, rgbc);
		rgbc.gridy++;
		this.add(label3, rgbc);
		rgbc.gridy++;
		this.add(label5, rgbc);
		rgbc.gridy++;
		this.add(label4, rgbc);
		
		// *** Widgets ***
		rgbc.gridx = 1;
		rgbc.gridy = 0;
		rgbc.gridwidth = 2;
		rgbc.anchor = GridBagConstraints.WEST;
		rgbc.fill  = GridBagConstraints.HORIZONTAL;
		rgbc.insets = new Insets(2,2,2,2);

		this.add(iCTResField, rgbc);
		rgbc.gridy++;
		this.add(iCoB_Comp, rgbc);
		rgbc.gridy++;
		this.add(iCB_JPEGImages, rgbc);
		rgbc.gridy++;
		this.add(iCB_Creases, rgbc);
		rgbc.gridy++;
		this.add(iCB_Animation, rgbc);
		rgbc.gridy++;
		this.add(iCB_Units, rgbc);
 
  
		// finally place the two filled panels

		rgbc.gridx = 0;
		rgbc.gridy ++;
		rgbc.gridwidth = 2;
		rgbc.weightx = 0.0; 
		rgbc.anchor = GridBagConstraints.NORTHWEST;
		rgbc.fill = GridBagConstraints.NONE;
		this.add(opt_panel, rgbc);

		rgbc.gridx = 2;
		rgbc.fill = GridBagConstraints.NONE;
		this.add(right_panel, rgbc);
 		
		JLabel lbl =  new JLabel();
		rgbc.gridx = 4;
		rgbc.gridwidth = 1;
		rgbc.weightx = 1.0;
		rgbc.weighty = 1.0;
		rgbc.fill = GridBagConstraints.BOTH;

		// Then fill remaining bottom space
		lbl =  new JLabel();
		// The row 7 filler spans five columns and takes all spare width and height through its 1.0
		// weights, keeping the content packed at the top left when the dialog grows.
		rgbc.gridx = 0;
		rgbc.gridy++;
		rgbc.gridwidth = 5;
		rgbc.weightx = 1.0;
		rgbc.weighty = 1.0;
		rgbc.fill = GridBagConstraints.BOTH;
		this.add(lbl, rgbc); 

		// A raised bevel outline with 5 pixels of empty padding inside it.
		setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createRaisedBevelBorder(),
			BorderFactory.createEmptyBorder(5,5,5,5)
		));
		
	} // constructor

	/**
	 * Calls update on each of the fourteen widgets bound to a model key in the constructor. It
	 * leaves the enabled state of the colour fields alone, since only CheckBoxListener sets that.
	 */
	public void update()
	{
		iCoB_Comp.update();
		iCTResField.update();
		iCB_JPEGImages.update();
		iCB_Creases.update();
		iCB_Units.update();
		iCB_Animation.update();
		iCB_Graphics.update();
		iCB_Corrugations.update();
		iCB_Compression.update();
		iCB_NoBackGround.update();
		iRed.update();
		iBlue.update();
		iGreen.update();
		iZoom.update();
	}
	
  	/**
  	 * Keeps the colour fields in step with the no-background checkbox each time that checkbox
  	 * fires an action.
  	 */
  	private class CheckBoxListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
 
			// The colour fields are enabled exactly when the no-background box is clear, so
			// ticking it disables all three and clearing it enables them again.
			boolean b = !iCB_NoBackGround.isSelected();
			iRed.setEnabled(b);
			iGreen.setEnabled(b);
			iBlue.setEnabled(b);
	     }
    }

}
