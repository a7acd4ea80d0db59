/*
 * Builds a Swing options panel whose checkboxes and numeric fields are each tied to a
 * PSFix_TOptionsModel by an option key, laid out in deletion, correction and stroke sections. The
 * two stroke checkboxes are plain JCheckBoxes, and CheckBoxListener encodes their combined state
 * into the sStrokes option by hand. update() pulls model values back into every widget and derives
 * selections for the values that have no single bound widget. The counter iListenEnabled is raised
 * during construction and update(), so item events fired by those programmatic changes are
 * ignored. A property-change listener on the model keeps each dependent field enabled only while
 * its controlling checkbox is selected.
 */
package com.ralletor.bg.core.psfix.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericPctField;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class PSFix_TGeneralPanel extends JPanel
{
	/**
	 * The one model that all widgets read from and write to, through their option keys.
	 */
	PSFix_TOptionsModel		iPSFix_TOptionsModel;
	/**
	 * This is a nesting counter rather than a flag. Any value above 0 makes CheckBoxListener
	 * return at once, which keeps programmatic selection changes from being written back into the
	 * model.
	 */
	int						iListenEnabled = 0;

	TGC_TCheckBox			iCB_spuriousContours;
	TGC_TCheckBox			iCB_doubleContours;
	TGC_TCheckBox			iCB_grossClipping;
	TGC_TCheckBox			iCB_uselessClips;
	TGC_TCheckBox			iCB_hiddenObjects;
	TGC_TCheckBox			iCB_minimalLinewidth;
	TGC_TCheckBox			iCB_outsideMargins;
	TGC_TCheckBox			iCB_unusedInks;
	TGC_TCheckBox			iCB_unusedInksPaints;
	/**
	 * These two checkboxes are not bound to a key; their pair of states is encoded into sStrokes
	 * by CheckBoxListener and decoded again in update().
	 */
	JCheckBox				iCB_regenerateStroke;
	JCheckBox				iCB_complexStroke;
	/**
	 * Shares the sLine key with iCB_minimalLinewidth; the checkbox and the field together
	 * determine whether the model holds a Boolean or a width.
	 */
	TGC_NumericUnitEditField iNE_minimalLinewidth;
	TGC_TCheckBox			iCB_blend2CT;
	TGC_TCheckBox			iCB_fixBleed;
	
	TGC_NumericUnitEditField	iNE_bleedDist;
	TGC_NumericUnitEditField	iNE_bleedGap;
	TGC_TNumericPctField		iNPCT_imageScale;
	TGC_NumericUnitEditField	iNE_Res;
	TGC_TCheckBox			iCB_simplifyMask;
	TGC_TNumericField		iNE_simplifyMask;
	
	TGC_TCheckBox			iCB_correctTechnicalInks;

	/**
	 * Runs once per class load, so the psfix localization database is registered before any
	 * Loc.translate call in the constructor.
	 */
	static
	{
		Loc.addDatabase( "psfix" );
	}
	
	/**
	 * One instance serves the stroke, blend, mask and bleed checkboxes and tells them apart by the
	 * event source.
	 */
	CheckBoxListener		iCB_listener = new CheckBoxListener();

	public PSFix_TGeneralPanel( PSFix_TOptionsModel psfix_model ) throws Exception
	{
		setOpaque( false );
		// Suppresses CheckBoxListener while widgets are created and wired. It is lowered again
		// only at the very end of the constructor.
		iListenEnabled++;
		iPSFix_TOptionsModel = psfix_model;
		iPSFix_TOptionsModel.setAllowPublicParameters( true );
		setLayout( new GridBagLayout() );
		GridBagConstraints	gbc = new GridBagConstraints();

		//		deletions
		//		general
		iCB_spuriousContours = new TGC_TCheckBox( iPSFix_TOptionsModel, Loc.translate( "psfix.caption.delete.spuriousContours" ), PSFix_IOptionNames.sSpurious, false );
		new TGC_TLabel( Loc.translate( "psfix.caption.delete.deletespuriousContours" ) ).setLabelFor( iCB_spuriousContours );
		iCB_doubleContours = new TGC_TCheckBox( iPSFix_TOptionsModel, Loc.translate( "psfix.caption.delete.doubleContours" ),  PSFix_IOptionNames.sRemoveDouble, false );
		new TGC_TLabel( Loc.translate( "psfix.caption.delete.deletedoubleContours" ) ).setLabelFor( iCB_doubleContours );
		iCB_grossClipping = new TGC_TCheckBox( iPSFix_TOptionsModel, Loc.translate( "psfix.caption.delete.grossClipping" ), PSFix_IOptionNames.sGClip, false );
		new TGC_TLabel( Loc.translate( "psfix.caption.delete.deletegrossClipping" ) ).setLabelFor( iCB_grossClipping );
		iCB_uselessClips = new TGC_TCheckBox( iPSFix_TOptionsModel, Loc.translate( "psfix.caption.delete.uselessClips" ), PSFix_IOptionNames.sUClip, false );
		new TGC_TLabel( Loc.translate( "psfix.caption.delete.deleteuselessClips" ) ).setLabelFor( iCB_uselessClips );
		iCB_hiddenObjects = new TGC_TCheckBox( iPSFix_TOptionsModel, Loc.translate( "psfix.caption.delete.hiddenObjects" ), PSFix_IOptionNames.sObjects, false );
		new TGC_TLabel( Loc.translate( "psfix.caption.delete.deletehiddenObjects" ) ).setLabelFor( iCB_hiddenObjects );
		iCB_minimalLinewidth = new TGC_TCheckBox( iPSFix_TOptionsModel, Loc.translate( "psfix.caption.strokes.minimalLinewidth" ), PSFix_IOptionNames.sLine, false );
		new TGC_TLabel( Loc.translate( "psfix.caption.delete.deleteminimalLinewidth" ) ).setLabelFor( iCB_minimalLinewidth );
		iCB_outsideMargins = new TGC_TCheckBox( iPSFix_TOptionsModel, Loc.translate( "psfix.caption.delete.outsideMargins" ), PSFix_IOptionNames.sOutsideMargins, false );
		new TGC_TLabel( Loc.translate( "psfix.caption.delete.deleteoutsideMargins" ) ).setLabelFor( iCB_outsideMargins );
		// unused inks and paints
		iCB_unusedInks = new TGC_TCheckBox( iPSFix_TOptionsModel, Loc.translate( "psfix.caption.delete.unusedInks" ), PSFix_IOptionNames.sCleanupInks, false );
		iCB_unusedInksPaints = new TGC_TCheckBox( iPSFix_TOptionsModel, Loc.translate( "psfix.caption.delete.unusedInksPaints" ), PSFix_IOptionNames.sCleanupInksAndPaints, false );

		//		strokes
		iCB_regenerateStroke = new JCheckBox( Loc.translate( "psfix.caption.strokes.regeneratestroke" ) );
		iCB_regenerateStroke.setOpaque( false );
		iCB_complexStroke = new JCheckBox( Loc.translate( "psfix.caption.strokes.complexstroke" ) );
		iCB_complexStroke.setOpaque( false );
		iCB_regenerateStroke.addItemListener( iCB_listener );
		iCB_complexStroke.addItemListener( iCB_listener );
		//		minimum linewidth
		String [] units = { "mm", "cm", "mil", "inch", "point" };
		iNE_minimalLinewidth = new TGC_NumericUnitEditField( iPSFix_TOptionsModel, PSFix_IOptionNames.sLine, null, units, "mm", true, false );
		iNE_minimalLinewidth.setDisplayName( Loc.translate( "psfix.caption.strokes.minimalLinewidth" ) );

		//		additional options
		//			Convert blend to CT
		iCB_blend2CT = new TGC_TCheckBox( iPSFix_TOptionsModel, Loc.translate( "psfix.caption.correct.blend2ct" ), PSFix_IOptionNames.sBlend, false );
		iCB_blend2CT.setDisplayName( Loc.translate( "psfix.caption.correct.convertblend2ct" ) );
		iCB_blend2CT.addItemListener( iCB_listener );
		String[] units_res = { "ppmm", "ppi" };
		iNE_Res = new TGC_NumericUnitEditField( iPSFix_TOptionsModel, PSFix_IOptionNames.sBlend2CtResolution, null, units_res, "ppmm", true, false );
		// A blend-to-CT resolution below 1 is rejected by the field.
		iNE_Res.setMin( 1 );
		iNE_Res.setDisplayName( Loc.translate( "psfix.caption.correct.convertblend2ctresolution" ) );
		
		iCB_simplifyMask = new TGC_TCheckBox( iPSFix_TOptionsModel, Loc.translate( "psfix.caption.correct.simplifyMask" ), PSFix_IOptionNames.sDoSimplifyMask, false );
		iCB_simplifyMask.addItemListener( iCB_listener );
		
		iNE_simplifyMask = new TGC_TNumericField( iPSFix_TOptionsModel, PSFix_IOptionNames.sSimplifyMask, 3, BG_TUInt32.class );
		// A mask must have at least 2 contours before simplification applies.
		iNE_simplifyMask.setMin( 2 );
		iNE_simplifyMask.setDisplayName( Loc.translate( "psfix.caption.correct.simplifyMaskContours" ) );
		
		iCB_fixBleed = new TGC_TCheckBox( iPSFix_TOptionsModel, Loc.translate( "psfix.caption.correct.fixbleed" ), PSFix_IOptionNames.sFixBleed, false );
		iCB_fixBleed.addItemListener( iCB_listener );
		iNE_bleedDist = new TGC_NumericUnitEditField( iPSFix_TOptionsModel, PSFix_IOptionNames.sBleedDistance, null, units, "mm", true, false );
		iNE_bleedGap = new TGC_NumericUnitEditField( iPSFix_TOptionsModel, PSFix_IOptionNames.sBleedGap, null, units, "mm", true, false );
		iNPCT_imageScale = new TGC_TNumericPctField( iPSFix_TOptionsModel, PSFix_IOptionNames.sBleedImageScale, 3, Double.class );
		iNE_bleedDist.setDisplayName( Loc.translate( "psfix.caption.correct.bleeddist" ) );
		iNE_bleedGap.setDisplayName( Loc.translate( "psfix.caption.correct.bleedimagescale" ) );
		iCB_correctTechnicalInks = new TGC_TCheckBox( iPSFix_TOptionsModel, Loc.translate( "psfix.caption.correct.correcttechnicalinks" ), PSFix_IOptionNames.sCorrectTechnicalInks, false );

		//////////////////////////////////////////////////////////////////////////
		// Lay out panel
		
		//	delete panel
		BG_TGridPanel	delete = new BG_TGridPanel( 18, 1, false );
		BG_TGridPanel	strokes = new BG_TGridPanel( 18, 1, false );
		delete.setBorder( Loc.translate( "psfix.caption.delete" ) );
		strokes.setBorder( Loc.translate( "psfix.caption.strokes" ) );
		delete.add( 0, 0, iCB_spuriousContours, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		delete.add( 1, 0, iCB_doubleContours, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		delete.add( 2, 0, iCB_grossClipping, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		delete.add( 3, 0, iCB_uselessClips, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		delete.add( 4, 0, iCB_hiddenObjects, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		delete.add( 5, 0, iCB_outsideMargins, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		// Separates the object deletions above from the ink and paint cleanup options below.
		delete.add( 6, 0, new JSeparator(), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		delete.add( 7, 0, iCB_unusedInks, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		delete.add( 8, 0, iCB_unusedInksPaints, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
	
		//	strokes panel
		strokes.add( 0, 0, iCB_regenerateStroke, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		// The filler panel in a left-aligned FlowLayout indents the complex-stroke checkbox
		// beneath the regenerate checkbox, showing that it depends on it. The same pattern is used
		// below for the width field.
		JPanel offset = new JPanel( new FlowLayout( FlowLayout.LEFT, 5, 5 ) );
		offset.setOpaque( false );
		strokes.add( 1, 0, offset, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		JPanel	fillit = new JPanel();
		fillit.setOpaque( false );
		fillit.setSize( new Dimension( 10, 10 ) );
		offset.add( fillit );
		offset.add( iCB_complexStroke );
	
		strokes.add( 2, 0, iCB_minimalLinewidth, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		offset = new JPanel( new FlowLayout( FlowLayout.LEFT, 5, 5 ) );
		offset.setOpaque( false );
		strokes.add( 3, 0, offset, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		fillit = new JPanel();
		fillit.setOpaque( false );
		fillit.setSize( new Dimension( 10, 10 ) );
		offset.add( fillit );
		offset.add( iNE_minimalLinewidth );
			
		//	additional options panel
		BG_TGridPanel	more = new BG_TGridPanel( 18, 1, false );
		more.setBorder( Loc.translate( "psfix.caption.correct" ) );

		more.add( 0, 0, iCB_blend2CT, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
	
		BG_TGridPanel	cblend = new BG_TGridPanel( 18, 3, false );
		cblend.setInsets( new Insets( 0, 10, 0, 0 ) );
		cblend.add( 1, 0, new TGC_TLabel( Loc.translate( "psfix.caption.correct.bleedres" ) + ":" ), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		cblend.add( 1, 1, iNE_Res, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		more.add( 1, 0, cblend, GridBagConstraints.WEST, GridBagConstraints.BOTH );
						
		more.add( 2, 0, iCB_simplifyMask, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		BG_TGridPanel	mask = new BG_TGridPanel( 18, 3, false );
		mask.setInsets( new Insets( 0, 10, 0, 0 ) );
		mask.add( 1, 0, iNE_simplifyMask, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		mask.add( 1, 1, new TGC_TLabel( Loc.translate( "psfix.caption.correct.contoursormore" ) ), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		more.add( 3, 0, mask, GridBagConstraints.WEST, GridBagConstraints.BOTH );
		
		
		more.add( 4, 0, iCB_fixBleed, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		BG_TGridPanel	fix_bleed = new BG_TGridPanel( 18, 2, false );
		fix_bleed.setInsets( new Insets( 0, 10, 0, 0 ) );
		fix_bleed.add( 1, 0, new TGC_TLabel( Loc.translate( "psfix.caption.correct.bleeddist" ) + ":" ), GridBagConstraints.WEST, GridBagConstraints.NONE );
		fix_bleed.add( 2, 0, new TGC_TLabel( Loc.translate( "psfix.caption.correct.bleedgap" ) + ":" ), GridBagConstraints.WEST, GridBagConstraints.NONE );
		fix_bleed.add( 3, 0, new TGC_TLabel( Loc.translate( "psfix.caption.correct.imagescale" ) + ":" ), GridBagConstraints.WEST, GridBagConstraints.NONE );
		
		fix_bleed.add( 1, 1, iNE_bleedDist, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		fix_bleed.add( 2, 1, iNE_bleedGap, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		fix_bleed.add( 3, 1, iNPCT_imageScale, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
		more.add( 5, 0, fix_bleed, GridBagConstraints.WEST, GridBagConstraints.BOTH );
		
		more.add( 6, 0, iCB_correctTechnicalInks, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL );
	
		// On row 0 the delete and correction sections sit side by side with equal horizontal
		// weight. Row 1 holds the strokes section, which spans both columns.
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		add( delete, gbc );
		gbc.gridx = 1;
		add( more, gbc );
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 2;
		add( strokes, gbc );
		
		// Resets the span so the glue row added later takes only one column.
		gbc.gridwidth = 1;
	
		//	listen to update
		iPSFix_TOptionsModel.addPropertyChangeListener( new PSFix_PropertyChangeListener() );
		iPSFix_TOptionsModel.setFireEvent( PSFix_IOptionNames.sLine, true );
		iPSFix_TOptionsModel.setFireEvent( PSFix_IOptionNames.sFixBleed, true );
		iPSFix_TOptionsModel.setFireEvent( PSFix_IOptionNames.sBlend, true );
		iPSFix_TOptionsModel.setFireEvent( PSFix_IOptionNames.sDoSimplifyMask, true );
		
		// The glue on row 2 has the only nonzero weighty, so it takes all extra height and keeps
		// the sections pinned to the top.
		gbc.gridy++;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		add( Box.createGlue(), gbc );
		
		// Item events become effective again from this point, once all widgets and listeners
		// exist.
		iListenEnabled--;
	}
	
	public void print()
	{
		iPSFix_TOptionsModel.print();
	}

	public void launch()
	{
	}
	
	/**
	 * Returns without touching the counter when the model has no options loaded. Otherwise it
	 * refreshes each bound widget and then derives line-width, stroke and enable states. If
	 * anything throws before the end, the exception is only printed.
	 */
	public void update()
	{
		try
		{
			if( iPSFix_TOptionsModel.getPsFixOptions() == null )
			{
				return;
			}
			iListenEnabled++;
			
			iCB_spuriousContours.update();
			iCB_doubleContours.update();
			iCB_grossClipping.update();
			iCB_uselessClips.update();
			iCB_hiddenObjects.update();
			iCB_outsideMargins.update();
			iCB_unusedInks.update();
			iCB_unusedInksPaints.update();

			//	correction options
			iCB_blend2CT.update();

			iCB_fixBleed.update();
			iNE_Res.update();
			iNE_bleedDist.update();
			iNE_bleedGap.update();
			iNE_simplifyMask.update();
			iCB_simplifyMask.update();

			iNPCT_imageScale.update();
			iCB_correctTechnicalInks.update();

			// If sLine holds a number (a BG_TUInt32 or a Double), the field shows it and the
			// checkbox is forced on. If it holds a Boolean, the checkbox shows the flag. Any other
			// value, null included, leaves the checkbox unchecked.
			Object	lw = iPSFix_TOptionsModel.getOption( PSFix_IOptionNames.sLine );
			if( lw instanceof BG_TUInt32 )
			{
				iNE_minimalLinewidth.update();
				iCB_minimalLinewidth.setSelected( true );
			}
			else if( lw instanceof Double )
			{
				iNE_minimalLinewidth.update();
				iCB_minimalLinewidth.setSelected( true );
			}
			else if( lw instanceof Boolean )
			{
				iCB_minimalLinewidth.update();
			}
			else
			{
				iCB_minimalLinewidth.setSelected( false );
			}
			// Enable states are set only after every selection above has been loaded, because each
			// one is derived from the checkbox state just set.
			iNE_minimalLinewidth.setEnabled( iCB_minimalLinewidth.isSelected() );
			iNE_bleedDist.setEnabled( iCB_fixBleed.isSelected() );
			iNE_bleedGap.setEnabled( iCB_fixBleed.isSelected() );
			iNPCT_imageScale.setEnabled( iCB_fixBleed.isSelected() );

			// Decodes sStrokes. A BG_TUInt32 of 10 checks both boxes, and 0 checks only
			// regenerate. Any other type unchecks regenerate and leaves complex as it was, but
			// disabled.
			Object	regen = iPSFix_TOptionsModel.getOption( PSFix_IOptionNames.sStrokes );
			if( regen instanceof BG_TUInt32 )
			{
				iCB_regenerateStroke.setSelected( true );
				iCB_complexStroke.setSelected( (((BG_TUInt32) regen).intValue() == 10) );
			}
			else
			{
				iCB_regenerateStroke.setSelected( false );
			}
			iCB_complexStroke.setEnabled( iCB_regenerateStroke.isSelected() );
			iNE_Res.setEnabled( iCB_blend2CT.isSelected() );
			
			iNE_simplifyMask.setEnabled( iCB_simplifyMask.isSelected() );

			iListenEnabled--;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reacts to model changes for sLine, sFixBleed and sDoSimplifyMask; events for any other name
	 * pass through without effect.
	 */
	private class PSFix_PropertyChangeListener implements PropertyChangeListener
	{
		public void propertyChange( PropertyChangeEvent evt )
		{
			String	name = evt.getPropertyName();
			try
			{
				if( name != null )
					if( name.equals( PSFix_IOptionNames.sLine ) )
					{
						Object	o = evt.getNewValue();
						// When the checkbox turns sLine on (Boolean true), the flag is replaced by
						// the field's current width; for example, a field showing 0.2 makes sLine
						// the Double 0.2. A follow-up event carrying that Double would skip this
						// branch, and Boolean false is left in the model as it is.
						if( o instanceof Boolean )
						{
							boolean	val = ((Boolean) o).booleanValue();
							if( val )
							{
								iPSFix_TOptionsModel.setOption( PSFix_IOptionNames.sLine, iNE_minimalLinewidth.getValue().doubleValue() );
							}
							iNE_minimalLinewidth.setEnabled( iCB_minimalLinewidth.isSelected() );
						}
						
					}
					else if( name.equals( PSFix_IOptionNames.sFixBleed ) )
					{
						// The three bleed fields follow the fix-bleed checkbox together.
						iNE_bleedDist.setEnabled( iCB_fixBleed.isSelected() );
						iNE_bleedGap.setEnabled( iCB_fixBleed.isSelected() );
						iNPCT_imageScale.setEnabled( iCB_fixBleed.isSelected() );
					}
					else if( name.equals( PSFix_IOptionNames.sDoSimplifyMask ) )
					{
						iNE_simplifyMask.setEnabled( iCB_simplifyMask.isSelected() );
					}
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Turns user clicks on the unbound or dependent checkboxes into model writes and enable
	 * changes. It does nothing while iListenEnabled is above 0.
	 */
	class CheckBoxListener implements ItemListener
	{
		public void itemStateChanged( ItemEvent ie )
		{
			try
			{
				if( iListenEnabled > 0 )
					return;
			
				ItemSelectable is = ie.getItemSelectable();
				// A click on either stroke checkbox rewrites sStrokes from both current states, so
				// the encoding always reflects the pair rather than the box that was clicked.
				if( (is == iCB_regenerateStroke) || (is == iCB_complexStroke) )
				{
					if( iCB_regenerateStroke.isSelected() )
					{
						// For example, regenerate on with complex off stores BG_TUInt32(0), and
						// regenerate on with complex on stores 10. update() reads these two values
						// back.
						iPSFix_TOptionsModel.setOption( PSFix_IOptionNames.sStrokes, new BG_TUInt32( (iCB_complexStroke.isSelected() == true) ? 10 : 0 ) );
					}
					else
					{
						// With regeneration off, the option is set to the null marker instead of a
						// number, and update() decodes that as unchecked.
						iPSFix_TOptionsModel.setOption( PSFix_IOptionNames.sStrokes, BG_TAnyNull.sInstance );
					}
					// Complex stroke only has meaning while regeneration is on, so it is enabled
					// only then.
					iCB_complexStroke.setEnabled( iCB_regenerateStroke.isSelected() );
				}
				
				if( is == iCB_blend2CT )
				{
					// The resolution field is editable only while blend-to-CT is selected, the
					// same rule update() applies.
					iNE_Res.setEnabled( iCB_blend2CT.isSelected() );
				}

				if( is == iCB_simplifyMask )
				{
					// Mirrors the sDoSimplifyMask branch of the property listener for the case
					// where the click itself arrives here first.
					iNE_simplifyMask.setEnabled( iCB_simplifyMask.isSelected() );
				}

				if( is == iCB_fixBleed )
				{
					iNE_bleedDist.setEnabled( iCB_fixBleed.isSelected() );
					iNE_bleedGap.setEnabled( iCB_fixBleed.isSelected() );
					iNPCT_imageScale.setEnabled( iCB_fixBleed.isSelected() );
				}
			}
			catch( Exception e )
			{
				// Failures are logged to standard output and not rethrown, so a bad model write
				// leaves the checkbox state and the model out of step.
				System.out.println( "PSFix : PSFix_TGeneralPanel : an error occurrred (CheckBoxListener) " + e );
				e.printStackTrace();
			}
		}
	}
}
