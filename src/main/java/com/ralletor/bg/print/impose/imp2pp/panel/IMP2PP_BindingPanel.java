/*
 * Builds the binding options panel. On the left is a saddle-stitching group holding a staple-shape
 * combo with icons, numeric edits for stitch width and wire gauge, a wire-brand text field and six
 * stitch-position edits. On the right is a registration-edge radio group. Every editor is created
 * from the shared options model and a key, and the panel's update() simply forwards to each editor
 * in turn. All six position edits use the same key and the same Vector, and each is given its own
 * index from 0 to 5. launch() forwards to the inner group, whose launch() is empty.
 */
package com.ralletor.bg.print.impose.imp2pp.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.ComponentOrientation;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * The Binding panel for IMP2PP
 */
class IMP2PP_BindingPanel extends JPanel 
{
	static private final long serialVersionUID=4810424141394270689L;
	/**
	 * Built in createBindingPanel() from the constructor; update() and launch() dereference it
	 * without a null check of their own.
	 */
	private IMP2PP_SaddlestitchingPanel	 								iSaddlestitchingPanel = null;
	private TGC_TRadioGroup 											iRegEdgePanel = null;
	/**
	 * Passed to every editor. If it is null, update() and launch() return at once, although the
	 * editors have already been built with the null model.
	 */
	private TGF_IOptions 												iModel;

	
	//  ************  S T A T I C   C O N S T A N T S  ************
	
	private static final String sSaddleStitchingPanelCapLoc		= "imp2pp.stitching.caption.Saddlestitch";
	private static final String sStapleShapeCapLoc 				= "imp2pp.stitching.caption.StapleShape";
	private static final String sStitchPos1Loc					= "imp2pp.stitching.caption.StitchPos1";
	private static final String sStitchPos2Loc 					= "imp2pp.stitching.caption.StitchPos2";
	private static final String sStitchPos3Loc 					= "imp2pp.stitching.caption.StitchPos3";
	private static final String sStitchPos4Loc 					= "imp2pp.stitching.caption.StitchPos4";
	private static final String sStitchPos5Loc 					= "imp2pp.stitching.caption.StitchPos5";
	private static final String sStitchPos6Loc 					= "imp2pp.stitching.caption.StitchPos6";
	
	
	/**
	 * Keys under which the editors are bound in the model; the six position edits all share
	 * sStitchPosKey and are told apart only by their index argument.
	 */
	private static final String sStitchWidthKey 				= "StitchWidth";
	private static final String sWireGaugeKey 					= "WireGauge";
	private static final String sWireBrandKey 					= "WireBrand";
	private static final String sStitchPosKey 					= "StitchPositions";
	private static final String sStapleShapeKey					= "StapleShape";
	

	
	/**
	 * Stored values of the staple-shape combo. Their order must match sChoicesLoc and
	 * sStapleShapeIcons, because the combo's renderer pairs value, label and icon by position, so
	 * index 1 means Overlap in all three.
	 */
	private static final String sStapleShape1Val 				= "Crown";
	private static final String sStapleShape2Val 				= "Overlap";
	private static final String sStapleShape3Val 				= "Butted";
	private static final String sStapleShape4Val 				= "ClinchOut";
	private static final String sStapleShape5Val 				= "Eyelet";
	private static final String sStapleShape1Loc 				= "imp2pp.stitching.stapleShape.Crown";
	private static final String sStapleShape2Loc 				= "imp2pp.stitching.stapleShape.Overlap";
	private static final String sStapleShape3Loc 				= "imp2pp.stitching.stapleShape.Butted";
	private static final String sStapleShape4Loc 				= "imp2pp.stitching.stapleShape.ClinchOut";
	private static final String sStapleShape5Loc 				= "imp2pp.stitching.stapleShape.Eyelet";
	
	private static final String sStitchWidthLoc 				= "imp2pp.stitching.caption.StitchWidth";
	private static final String sWireGaugeLoc 					= "imp2pp.stitching.caption.WireGauge";
	private static final String sWireBrandLoc 					= "imp2pp.stitching.caption.WireBrand";
	private static final String sInfolabel1Loc 					= "imp2pp.stitching.caption.info1";
	private static final String sInfolabel2Loc 					= "imp2pp.stitching.caption.info2";
	private static final String sRegEdgePanelCapLoc				= "imp2pp.binding.caption.RegEdge";
	
	private static final String sStapleShapeCrownIconName 	="staple_crown";
	private static final String sStapleShapeOverlapIconName	="staple_overlap";
	private static final String sStapleShapeButtedIconName	="staple_butted";
	private static final String sStapleShapeClinchoutIconName="staple_clinchout";
	private static final String sStapleShapeEyeletIconName	="staple_eyelet";
	private static final String sInfoIconName     			="get_info_small";
	
	/**
	 * Passed as the third argument to every numeric edit built in this file.
	 */
	private static final int 	sNumEditCol 				= 3;

		
	
	/**
	 * Translated once, when the class is initialised, unlike the other captions, which are
	 * translated each time a panel is built.
	 */
	private static final String[] sChoicesLoc = {
		com.ralletor.bg.core.server.Localization.Loc.translate(sStapleShape1Loc),
		com.ralletor.bg.core.server.Localization.Loc.translate(sStapleShape2Loc),
		com.ralletor.bg.core.server.Localization.Loc.translate(sStapleShape3Loc),
		com.ralletor.bg.core.server.Localization.Loc.translate(sStapleShape4Loc),
		com.ralletor.bg.core.server.Localization.Loc.translate(sStapleShape5Loc) };
	
	/**
	 * One icon per staple shape, in the same order as the values and labels; the icon lookups skip
	 * indexes past the end of the array and null entries.
	 */
	private static final Icon[] sStapleShapeIcons = {
		new BG_TImageIcon(sStapleShapeCrownIconName),
		new BG_TImageIcon(sStapleShapeOverlapIconName),
		new BG_TImageIcon(sStapleShapeButtedIconName),
		new BG_TImageIcon(sStapleShapeClinchoutIconName),
		new BG_TImageIcon(sStapleShapeEyeletIconName)};
	
	//  static strings used by reg edge panel
	private static final String[] sRegEdgeValues =  { "Auto","FIHead","FIFoot" };
	
	/**
	 * Parallel to sRegEdgeValues, so caption i belongs to value i. They are passed as keys,
	 * untranslated, while the group title is translated here.
	 */
	private static final String[] sRegEdgeCaps = { "imp2pp.binding.caption.RegEdge.Auto",
	                                               "imp2pp.binding.caption.RegEdge.FIHead",
	                                               "imp2pp.binding.caption.RegEdge.FIFoot" };


	//  ************  C O N S T R U C T O R S ************

	/**
	 * Creates the panel for the given options model
	 */
	public IMP2PP_BindingPanel(TGF_IOptions iModel)
	{
		// Must be assigned before createBindingPanel(), because the inner group is a non-static
		// inner class that reads iModel while it builds its editors.
		this.iModel = iModel;
		createBindingPanel();
	}
	
	//  ************   P R I V A T E   M E T H O D S  ************

	private void createBindingPanel() 
	{
		// spacer labels and grid bag constraint holders for the BindingPanel dialog 
		JLabel    spacer1Label          = null;
		JLabel    spacer2Label          = null;
		GridBagConstraints spacer1Constraints    = null;
		GridBagConstraints spacer2Constraints    = null;
		GridBagConstraints saddledPanelConstraints= null;		
		GridBagConstraints regEdgePanelConstraints= null;
		
		spacer1Label          = new JLabel();
		spacer2Label          = new JLabel();
		spacer1Constraints    = new GridBagConstraints();
		spacer2Constraints    = new GridBagConstraints();
		saddledPanelConstraints= new GridBagConstraints();
		regEdgePanelConstraints= new GridBagConstraints();

		// def layout in the BindingPanel dialog
		this.setLayout(new GridBagLayout());
		
		//This is the left panel
		saddledPanelConstraints.gridx=0;
		// The saddle-stitching group sits in row 1 at column 0 and spans two columns. With fill
		// NONE it keeps its preferred size, anchored to the west edge.
		saddledPanelConstraints.gridy=1;
		saddledPanelConstraints.gridheight=1;
		saddledPanelConstraints.gridwidth=2;
		saddledPanelConstraints.ipadx=3;         
		saddledPanelConstraints.ipady=3;
		saddledPanelConstraints.anchor=GridBagConstraints.WEST;
		saddledPanelConstraints.fill=GridBagConstraints.NONE;
		saddledPanelConstraints.insets=new Insets(5, 0, 0, 0);		

		// With weightx 10, this empty label in column 2 takes most of any extra width.
		spacer1Constraints.gridx=2;
		spacer1Constraints.gridy=1;
		spacer1Constraints.weightx=10.;
		spacer1Label.setText("");
		
		// This empty label in row 2 has weighty 3, so it absorbs any extra height and row 1 stays
		// at the top.
		spacer2Constraints.gridx=1;
		spacer2Constraints.gridy=2;
		spacer2Constraints.weighty=3.;
		spacer2Label.setText("");
			
		iSaddlestitchingPanel = new IMP2PP_SaddlestitchingPanel();
		this.add (iSaddlestitchingPanel,saddledPanelConstraints);
		
		this.add(spacer1Label, spacer1Constraints);
		this.add(spacer2Label, spacer2Constraints);

		// Bound to the model key "RegEdge" with the three values Auto, FIHead and FIFoot.
		iRegEdgePanel = new TGC_TRadioGroup(iModel,"RegEdge",sRegEdgeValues,sRegEdgeCaps,Loc.translate(sRegEdgePanelCapLoc));

		regEdgePanelConstraints.gridx=2;
		regEdgePanelConstraints.gridy=1;
		regEdgePanelConstraints.gridheight=1;
		regEdgePanelConstraints.gridwidth=1;
		regEdgePanelConstraints.ipadx=3;
		regEdgePanelConstraints.ipady=3;
		// Anchored north and filled horizontally, so the group hangs at the top of row 1 and
		// spreads across the width of its cell.
		regEdgePanelConstraints.anchor=GridBagConstraints.NORTH;
		regEdgePanelConstraints.fill=GridBagConstraints.HORIZONTAL;		
		regEdgePanelConstraints.weighty=0.;
		regEdgePanelConstraints.insets=new Insets(5, 0, 0, 0);

		add(this.iRegEdgePanel,regEdgePanelConstraints);					
	}


	public void update()
	{
		// With no model there is nothing to refresh, so neither child is touched.
		if(iModel == null) return;
		
		iSaddlestitchingPanel.update();
		iRegEdgePanel.update();
	}


	public void launch() 
	{
		if(iModel == null) return;
		// The inner group's launch() has an empty body, so this call has no effect at present.
		iSaddlestitchingPanel.launch();
	}

	/**
	 * Titled group of stitching editors. Each editor is bound to the outer panel's iModel, and all
	 * of them are created by createSaddleStitchingPanel() during construction.
	 */
	private class IMP2PP_SaddlestitchingPanel extends BG_TGroup
	{
		static private final long serialVersionUID = -4452554990360354567L;

		private TGC_TComboBox				iStapleShapeCB = null;
		private IMP2PP_NumericEdit			iStitchWidthT = null;
		private IMP2PP_NumericEdit			iWireGaugeT = null;
		private TGC_TTextField				iWireBrandT = null;
		private IMP2PP_NumericEdit			iStitchPos1T = null;
		private IMP2PP_NumericEdit			iStitchPos2T = null;
		private IMP2PP_NumericEdit			iStitchPos3T = null;
		private IMP2PP_NumericEdit			iStitchPos4T = null;
		private IMP2PP_NumericEdit			iStitchPos5T = null;
		private IMP2PP_NumericEdit			iStitchPos6T = null;
		/**
		 * Created with capacity 6 but empty. The same instance goes to each of the six position
		 * edits, along with that edit's index.
		 */
		private Vector						iStitchOptions = new Vector(6);

		/**
		 * The default constructor
		 */
		public IMP2PP_SaddlestitchingPanel() 
		{
			super(Loc.translate(sSaddleStitchingPanelCapLoc));
			createSaddleStitchingPanel();
		}

		
		//  ************   P U B L I C   M E T H O D S  ************

		public void update() 
		{		
            // Refreshes every editor in turn; every field is non-null because the constructor has
            // already run createSaddleStitchingPanel().
            iStapleShapeCB.update();
            iStitchWidthT.update();
            iWireGaugeT.update();
            iWireBrandT.update();
            iStitchPos1T.update();
            iStitchPos2T.update();
            iStitchPos3T.update();
            iStitchPos4T.update();
            iStitchPos5T.update();
            iStitchPos6T.update();
		}

		
		public void launch()
		{
		}
		
		
		//  ************   P R I V A T E   M E T H O D S  ************

		
		private void createSaddleStitchingPanel()
		{
			JLabel                fLabel      = null;
			GridBagConstraints 	  fLabelGBC   = null;
			GridBagConstraints    cbGBC       = null;
			GridBagConstraints    labelGBC    = null;
			GridBagConstraints    fieldGBC    = null;

			fLabel      = new JLabel();
			cbGBC       = new GridBagConstraints();
			fLabelGBC   = new GridBagConstraints();
			labelGBC    = new GridBagConstraints();
			fieldGBC    = new GridBagConstraints();

	 			
			// labelGBC and fieldGBC act as templates that are changed between add() calls.
			// GridBagLayout copies the constraints at each add, so a later change leaves
			// components already added where they are.
			labelGBC.gridx      = 0;
			labelGBC.anchor     = GridBagConstraints.WEST;
			labelGBC.weightx    = 0.8;
			labelGBC.insets     = new Insets(0,5,0,0);
			labelGBC.fill       = GridBagConstraints.HORIZONTAL;
		
			fieldGBC.gridx      = 1;
			fieldGBC.anchor     = GridBagConstraints.WEST;
			fieldGBC.weightx    = 0.5;
			fieldGBC.gridwidth  = 1;
			fieldGBC.insets     = new Insets(2,0,2,0);
			fieldGBC.fill       = GridBagConstraints.HORIZONTAL;

			this.setLayout(new GridBagLayout());
			
			this.setComponentOrientation(ComponentOrientation.UNKNOWN);
			
			fLabelGBC.gridx      = 0;
			fLabelGBC.gridy      = 0;
			fLabelGBC.anchor     = GridBagConstraints.WEST;
			fLabelGBC.weightx    = 0.5;
			fLabelGBC.insets     = new Insets(0, 5, 0, 0);
			fLabelGBC.fill       = GridBagConstraints.HORIZONTAL;
						
			fLabel.setText(Loc.translate(sStapleShapeCapLoc));
			fLabel.setHorizontalAlignment(SwingConstants.LEADING);
			// Fixed preferred size for the staple-shape caption, set so that the label column does
			// not depend on the length of the translated text.
			fLabel.setPreferredSize(new java.awt.Dimension(64, 20));
						
			// The combo spans columns 1 and 2. With fill NONE and weight 0 it keeps its own width.
			cbGBC.gridx         = 1;
			cbGBC.gridy         = 0;
			cbGBC.weightx       = 0.;
			cbGBC.fill          = GridBagConstraints.NONE;
			cbGBC.anchor        = GridBagConstraints.WEST;
			cbGBC.gridwidth     = 2;
			cbGBC.insets        = new Insets(2,0,2,0);
						
			this.add(fLabel,fLabelGBC);
			// Besides returning the combo, getStapleShapeCB() stores it in iStapleShapeCB, which
			// update() relies on.
			add(getStapleShapeCB(),cbGBC);

			JLabel			wWEL	= new JLabel();
			JLabel			wGEL	= new JLabel();
			JLabel			wCBEL	= new JLabel();
			JLabel			wPos1EL	= new JLabel(Loc.translate(sStitchPos1Loc));
			JLabel			wPos2EL	= new JLabel(Loc.translate(sStitchPos2Loc));
			JLabel			wPos3EL	= new JLabel(Loc.translate(sStitchPos3Loc));
			JLabel			wPos4EL	= new JLabel(Loc.translate(sStitchPos4Loc));
			JLabel			wPos5EL	= new JLabel(Loc.translate(sStitchPos5Loc));
			JLabel			wPos6EL	= new JLabel(Loc.translate(sStitchPos6Loc));

			iStitchWidthT		= new IMP2PP_NumericEdit(iModel,sStitchWidthKey,sNumEditCol);
			iWireGaugeT		=	new IMP2PP_NumericEdit(iModel,sWireGaugeKey,sNumEditCol);
			iWireBrandT		= new TGC_TTextField(iModel,sWireBrandKey);
			// Indices 0 to 5 select which entry of the shared StitchPositions key and
			// iStitchOptions vector each edit handles.
			iStitchPos1T		= new IMP2PP_NumericEdit(iModel,sStitchPosKey,sNumEditCol,true,iStitchOptions,0);
			iStitchPos2T		= new IMP2PP_NumericEdit(iModel,sStitchPosKey,sNumEditCol,true,iStitchOptions,1);
			iStitchPos3T		= new IMP2PP_NumericEdit(iModel,sStitchPosKey,sNumEditCol,true,iStitchOptions,2);
			iStitchPos4T		= new IMP2PP_NumericEdit(iModel,sStitchPosKey,sNumEditCol,true,iStitchOptions,3);
			iStitchPos5T		= new IMP2PP_NumericEdit(iModel,sStitchPosKey,sNumEditCol,true,iStitchOptions,4);
			iStitchPos6T		= new IMP2PP_NumericEdit(iModel,sStitchPosKey,sNumEditCol,true,iStitchOptions,5);
			
			wWEL.setText(Loc.translate(sStitchWidthLoc));
			wGEL.setText(Loc.translate(sWireGaugeLoc));
			wCBEL.setText(Loc.translate(sWireBrandLoc));
			
			labelGBC.gridy		= 1;
			fieldGBC.gridy		= 1;
			this.add(wWEL,labelGBC);
			this.add(iStitchWidthT,fieldGBC);
			
			// Two empty labels in row 1 fill columns 2 and 3 with weights 1 and 3. Together with
			// weight 0.5 on column 1, they take the larger share of the extra width, so the edits
			// in column 1 do not stretch across the whole group.
			fieldGBC.gridx		= 2;
			fieldGBC.weightx	= 1;
			this.add(new JLabel(),fieldGBC);
			fieldGBC.gridx		= 3;
			fieldGBC.weightx	= 3;
			this.add(new JLabel(),fieldGBC);
			
			labelGBC.gridy		= 2;
			this.add(wGEL,labelGBC);
			// gridx and weightx are put back to column 1 and 0.5, because the template still holds
			// the column-3 values from row 1.
			fieldGBC.gridx		= 1;
			fieldGBC.gridy		= 2;
			fieldGBC.weightx	= 0.5;
			this.add(iWireGaugeT,fieldGBC);
			
			labelGBC.gridy		= 3;
			this.add(wCBEL,labelGBC);
			fieldGBC.gridy		= 3;
			// The wire-brand field spans two columns, and gridwidth is reset to 1 straight after,
			// so the position rows below use a single column.
			fieldGBC.gridwidth	= 2;
			this.add(iWireBrandT,fieldGBC);
			fieldGBC.gridwidth	= 1;
			
			labelGBC.gridy		= 4;
			this.add(wPos1EL,labelGBC);
			fieldGBC.gridy		= 4;
			this.add(iStitchPos1T,fieldGBC);

			
			labelGBC.gridy		= 5;
			this.add(wPos2EL,labelGBC);
			fieldGBC.gridy		= 5;
			this.add(iStitchPos2T,fieldGBC);
			
			labelGBC.gridy		= 6;
			this.add(wPos3EL,labelGBC);
			fieldGBC.gridy		= 6;
			this.add(iStitchPos3T,fieldGBC);
			
			labelGBC.gridy		= 7;
			this.add(wPos4EL,labelGBC);
			fieldGBC.gridy		= 7;
			this.add(iStitchPos4T,fieldGBC);
			
			labelGBC.gridy		= 8;
			this.add(wPos5EL,labelGBC);
			fieldGBC.gridy		= 8;
			this.add(iStitchPos5T,fieldGBC);
			
			labelGBC.gridy		= 9;
			this.add(wPos6EL,labelGBC);
			fieldGBC.gridy		= 9;
			this.add(iStitchPos6T,fieldGBC);
			
			// The separator is placed in row 10, below the last position edit in row 9. It spans
			// all four columns, and weighty 0.5 lets this row take extra height.
			GridBagConstraints		wSepGbc = new GridBagConstraints();
			wSepGbc.gridx=0;
			wSepGbc.gridy=10;
			wSepGbc.gridwidth=4;
			wSepGbc.weighty=0.5;
			wSepGbc.anchor=GridBagConstraints.WEST;
			wSepGbc.insets= new Insets(10,  0, 5, 0);
			wSepGbc.fill=GridBagConstraints.HORIZONTAL;

			JLabel			wInfo1L = new JLabel("  "+Loc.translate(sInfolabel1Loc),
					new BG_TImageIcon(sInfoIconName),SwingConstants.LEFT);
			wInfo1L.setIconTextGap(0);
			this.add(new JSeparator(SwingConstants.HORIZONTAL),wSepGbc);
			wSepGbc.insets= new Insets(0,5,0,0);
			// Moves to row 11 for the first info line and sets weighty back to 0, so that the
			// separator row alone takes extra height.
			wSepGbc.gridy++;
			wSepGbc.weighty=0;
			this.add(wInfo1L,wSepGbc);
			wSepGbc.insets= new Insets(0,5,10,0);
			wSepGbc.gridy++;
			// Placed in row 12 with more leading spaces than the first info line, so it appears
			// indented beneath it.
			this.add(new JLabel("      "+Loc.translate(sInfolabel2Loc)),wSepGbc);
		}

		
		private TGC_TComboBox getStapleShapeCB()
		{
			// The stored values go in the same order as sChoicesLoc and sStapleShapeIcons; this
			// order fixes which label and icon the renderer shows for each value.
			Vector vChoicesVect = new Vector(5);
			vChoicesVect.addElement(sStapleShape1Val);
			vChoicesVect.addElement(sStapleShape2Val);
			vChoicesVect.addElement(sStapleShape3Val);
			vChoicesVect.addElement(sStapleShape4Val);
			vChoicesVect.addElement(sStapleShape5Val);

			iStapleShapeCB = new IMP2PP_ComboBox(iModel, sStapleShapeKey,
			                           vChoicesVect,
			                           sChoicesLoc,sStapleShapeIcons);

			// Starts on index 0, which is the first value, Crown.
			iStapleShapeCB.setSelectedIndex(0);
			// Five rows match the five shapes, so the popup shows them all without scrolling.
			iStapleShapeCB.setMaximumRowCount(5);
			return iStapleShapeCB;
		}
	}

}
