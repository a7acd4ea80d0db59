/*
 * Draws up to four nested squares labelled Paper, Press, Plate and File, centred across the panel,
 * each one smaller and lower than the one before it, and tints one of them to show which size or
 * offset is being edited. Callers change the state through setBoxEnabled, highlight and
 * clearHighlights, and each of these asks for a repaint. paintComponent then rebuilds the whole
 * picture from that state. While painting, drawHighlight fills the chosen area and stores two
 * arrow positions in the hint fields. paintComponent draws those arrows with drawTriangle only
 * after every box, so they sit on top.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.CIP3.panel;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

public class CIP3_SizesAndOffsetsVisualizer extends JPanel {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The four boxes in the order paintComponent draws them, outermost first; kNone means no box
	 * is highlighted.
	 */
	public static enum Box {
		kPaper,
		kPress,
		kPlate,
		kFile,
		kNone
	}
	/**
	 * Which measurement of the highlighted box is shown; kNone gives neither tint nor arrows.
	 */
	public static enum BoxParameter {
		kWidth,
		kHeight,
		kHOffset,
		kVOffset,
		kNone
	}
	
	/**
	 * Side of the outermost box in pixels; the boxes are centred on the panel's middle using this
	 * width.
	 */
	private final int sControlWidth = 300;
	private final int sHighlightHintSize = 15;
	private final int sBoxWidthShiftDefault = 65;
	/**
	 * Pixels each box shrinks by compared with the one drawn before it; recomputed on every paint
	 * from the number of enabled boxes.
	 */
	private int sBoxWidthShift;
	
	private int iMarginX = 0;
	/**
	 * Top of the outermost box; iMarginX is recomputed on each paint to centre the boxes.
	 */
	private int iMarginY = 20;
	private Color iSelectedBoxColor = new Color( 0xFF, 0xF5, 0xFF );
	/**
	 * Fill for the highlighted area and, after a width or height highlight, for every box drawn
	 * after it.
	 */
	private Color iHilightBoxColor = new Color( 0xAA, 0xD2, 0xFF );
	/**
	 * The constructor puts all four real boxes here, so each lookup in paintComponent finds a
	 * value.
	 */
	private HashMap<Box, Boolean> iEnabledBoxes = new HashMap<Box, Boolean>();
	private Box iHighlightedBox;
	private BoxParameter iHighlightedBoxParam;
	/**
	 * Written by drawHighlight during a paint and read at the end of the same paint; they mean
	 * nothing outside that pass.
	 */
	private int sHighlightHint1X = 0;
	private int sHighlightHint1Y = 0;
	private int sHighlightHint1Angle = 0;
	private int sHighlightHint2X = 0;
	private int sHighlightHint2Y = 0;
	private int sHighlightHint2Angle = 0;
	/**
	 * Cleared at the start of each paint, so arrow positions from an earlier pass are never drawn
	 * again.
	 */
	boolean iDrawHighlightHints = false;
	
	/**
	 * Starts with nothing highlighted and all four boxes shown; because the panel is not opaque,
	 * the parent shows through around the boxes.
	 */
	CIP3_SizesAndOffsetsVisualizer() {
		// init structures
		iHighlightedBox = Box.kNone;
		iHighlightedBoxParam = BoxParameter.kNone;
		iEnabledBoxes.put( Box.kPaper, true );
		iEnabledBoxes.put( Box.kPress, true );
		iEnabledBoxes.put( Box.kPlate, true );
		iEnabledBoxes.put( Box.kFile, true );
		
		setPreferredSize( new Dimension( 400, 400 ));
		setOpaque( false );
	}
	
	/**
	 * A hidden box takes no space, because paintComponent only advances size and position after an
	 * enabled box. The next enabled box moves into its slot, and the shrink step is recomputed
	 * from the new count.
	 */
	public void setBoxEnabled( Box pBox, boolean pEnabled ) {
		// set pBox status
		iEnabledBoxes.put( pBox, pEnabled );
		
		// revalidate & repaint
		invalidate();
		repaint();
	}
	
	/**
	 * Takes effect at the next repaint; a parameter of kNone stores the box but tints nothing.
	 */
	public void highlight( Box pHighlightedBox, BoxParameter pHighlightedBoxParam ) {
		// set highlight state
		iHighlightedBox = pHighlightedBox;
		iHighlightedBoxParam = pHighlightedBoxParam;
		
		// revalidate & repaint
		invalidate();
		repaint();
	}
	
	public void clearHighlights() {
		iHighlightedBox = Box.kNone;
		iHighlightedBoxParam = BoxParameter.kNone;
		
		// revalidate & repaint
		invalidate();
		repaint();
	}
	
	/**
	 * Counts the true entries, which gives the divisor for the per-box shrink step.
	 */
	private int countEnabledBoxes() {
		int l = 0;
		
		for ( Map.Entry<Box, Boolean> e : iEnabledBoxes.entrySet() ) {
			if ( e.getValue() ) {
				l++;
			}
		}
		
		return l;
	}

	/**
	 * Each enabled box after the first is sBoxWidthShift narrower, sits half a step lower and is
	 * centred again. For a 400-pixel-wide panel with all four boxes, the step is 195/4 = 48. The
	 * sizes are then 300, 252, 204 and 156, the tops 20, 44, 68 and 92, and the left edges 50, 74,
	 * 98 and 122.
	 */
	@Override
	public void paintComponent( Graphics pG ) {
		super.paintComponent( pG );
		
		// determine pBox width shift
		sBoxWidthShift = 195 / countEnabledBoxes();
		
		// reset triangle drawing flag
		iDrawHighlightHints = false;
		
		// style settings and variables
		Color lBoxBorderColor = Color.gray;
		Color lBoxBackgroundColor = Color.white;
		Color lAbsoluteBoxColor = iSelectedBoxColor;
		// Becomes true once a box is highlighted by width or height; every box drawn after it then
		// fills with the highlight colour.
		boolean lBoxesBelowAreHighlighted = false;
		
		// cache current component width
		int lWidth = getSize().width;
		
		// calculate x origin of boxes
		iMarginX = (lWidth / 2) - (sControlWidth / 2);
		
		// prepare box parameters
		int lX = iMarginX;
		int lY = iMarginY;
		int lSize = sControlWidth;
		
		// draw 1. pBox
		if ( iEnabledBoxes.get(Box.kPaper) ) {
			// draw border
			pG.setColor( lBoxBorderColor );
			// The border sits one pixel outside the fill on every side, so fillRect leaves it
			// visible.
			pG.drawRect( lX - 1, lY - 1, lSize + 1, lSize + 1 );
			
			// fill box
			pG.setColor( lBoxBackgroundColor );
			// This first box always fills white, while later boxes use the selected or highlight
			// colour.
			pG.fillRect( lX, lY, lSize, lSize );
			
			// highlight box
			if ( iHighlightedBox == Box.kPaper ) {
				// The highlight goes over the fill but under the label, so the name stays
				// readable.
				lBoxesBelowAreHighlighted = drawHighlight( pG, lX, lY, sControlWidth );
			}
			
			// draw component name
			pG.setColor( Color.black );
			pG.drawString( Loc.translate( "ie.sizesAndOffsets.label.Paper" ), lX + 5, lY + 15 );	
		
			// prepare next box parameters
			lSize -= sBoxWidthShift;
			// A half-step move down combined with a full-step shrink and centring leaves a
			// half-step margin on every side of the next box.
			lY += sBoxWidthShift / 2;
			
			// correct lX according to lSize
			lX = (lWidth / 2) - (lSize / 2);
		}
		
		// draw 2. pBox
		if ( iEnabledBoxes.get(Box.kPress) ) {
			// draw border
			pG.setColor( lBoxBorderColor );
			pG.drawRect( lX - 1, lY - 1, lSize + 1, lSize + 1 );
			
			// fill box
			pG.setColor( lBoxesBelowAreHighlighted ? iHilightBoxColor : lAbsoluteBoxColor );
			pG.fillRect( lX, lY, lSize, lSize );

			// highlight box
			if ( iHighlightedBox == Box.kPress ) {
				lBoxesBelowAreHighlighted = drawHighlight( pG, lX, lY, lSize );
			}
			
			// draw component name
			pG.setColor( Color.black );
			pG.drawString( Loc.translate( "ie.sizesAndOffsets.label.Press" ), lX + 5, lY + 15 );
				
			// prepare next box parameters
			lSize -= sBoxWidthShift;
			lY += sBoxWidthShift / 2;
			
			// correct lX according to lSize
			lX = (lWidth / 2) - (lSize / 2);
		}
		
		// draw 3. pBox
		if ( iEnabledBoxes.get(Box.kPlate) ) {
			// draw border
			pG.setColor( lBoxBorderColor );
			pG.drawRect( lX - 1, lY - 1, lSize + 1, lSize + 1 );
			
			// fill box
			pG.setColor( lBoxesBelowAreHighlighted ? iHilightBoxColor : lAbsoluteBoxColor );
			pG.fillRect( lX, lY, lSize, lSize );
	
			// highlight box
			if ( iHighlightedBox == Box.kPlate ) {
				lBoxesBelowAreHighlighted = drawHighlight( pG, lX, lY, lSize );
			}
		
			// draw component name
			pG.setColor( Color.black );
			pG.drawString( Loc.translate( "ie.sizesAndOffsets.label.Plate" ), lX + 5, lY + 15 );
						
			// prepare next box parameters
			lSize -= sBoxWidthShift;
			lY += sBoxWidthShift / 2;
			
			// correct lX according to lSize
			lX = (lWidth / 2) - (lSize / 2);
		}
		
		// draw 4. pBox
		if ( iEnabledBoxes.get(Box.kFile) ) {
			// draw border
			pG.setColor( lBoxBorderColor );
			pG.drawRect( lX - 1, lY - 1, lSize + 1, lSize + 1 );
			
			// fill box
			pG.setColor( lBoxesBelowAreHighlighted ? iHilightBoxColor : lAbsoluteBoxColor );
			pG.fillRect( lX, lY, lSize, lSize );
			
			// draw component name
			pG.setColor( Color.black );
			pG.drawString( Loc.translate( "ie.sizesAndOffsets.label.File" ), lX + 5, lY + 15 );
		}
		
		// draw highlight hints
		if ( iDrawHighlightHints && iHighlightedBoxParam != BoxParameter.kNone ) {
			// Drawn last so the arrows lie above every box.
			drawTriangle( pG, sHighlightHint1X, sHighlightHint1Y, sHighlightHint1Angle );
			drawTriangle( pG, sHighlightHint2X, sHighlightHint2Y, sHighlightHint2Angle );
		}
		
	}
	
	/**
	 * Fills the area the chosen parameter describes and records two inward-pointing arrow
	 * positions 7 pixels outside it. Width and height fill the whole box, with arrows at the left
	 * and right or the top and bottom centres, and return true so later boxes are tinted too. The
	 * offsets fill only a strip half a step wide along the right or bottom edge (24 pixels for a
	 * step of 48), put the arrows on both sides of it, and return false.
	 */
	private boolean drawHighlight( Graphics pG, int pX, int pY, int pSize ) {
		boolean highlight = false;
		
		pG.setColor( iHilightBoxColor );
		
		if ( iHighlightedBoxParam == BoxParameter.kWidth ) {
			pG.fillRect( pX, pY, pSize, pSize );
			
			sHighlightHint1X = pX - 7;
			sHighlightHint1Y = pY + pSize / 2;
			sHighlightHint1Angle = 270;
			
			sHighlightHint2X = pX + pSize + 7;
			sHighlightHint2Y = pY + pSize / 2;
			sHighlightHint2Angle = 90;
			
			// draw hints
			iDrawHighlightHints = true;
			
			highlight = true;
		}
		else if ( iHighlightedBoxParam == BoxParameter.kHeight ) {
			pG.fillRect( pX, pY, pSize, pSize );
			
			sHighlightHint1X = pX + pSize/2;
			sHighlightHint1Y = pY - 7;
			sHighlightHint1Angle = 0;
			
			sHighlightHint2X = pX + pSize/2;
			sHighlightHint2Y = pY + pSize + 7;
			sHighlightHint2Angle = 180;
			
			// draw hints
			iDrawHighlightHints = true;
			
			highlight = true;
		}
		else if ( iHighlightedBoxParam == BoxParameter.kHOffset ) {
			pG.fillRect( pX + pSize - (sBoxWidthShift/2), pY,  sBoxWidthShift/2, pSize );
			
			sHighlightHint1X = pX + pSize - (sBoxWidthShift/2) - 7;
			sHighlightHint1Y = pY + pSize / 2;
			sHighlightHint1Angle = 270;
			
			sHighlightHint2X = pX + pSize - (sBoxWidthShift/2) + sBoxWidthShift/2 + 7;
			sHighlightHint2Y = pY + pSize / 2;
			sHighlightHint2Angle = 90;
			
			// draw hints
			iDrawHighlightHints = true;
		}
		else if ( iHighlightedBoxParam == BoxParameter.kVOffset ) {
			pG.fillRect( pX, pY + pSize - (sBoxWidthShift/2), pSize, sBoxWidthShift/2 );
			
			sHighlightHint1X = pX + pSize/2;
			sHighlightHint1Y = pY + pSize - (sBoxWidthShift/2) - 7;
			sHighlightHint1Angle = 0;
			
			sHighlightHint2X = pX + pSize/2;
			sHighlightHint2Y = pY + pSize - (sBoxWidthShift/2) + sBoxWidthShift/2 + 7;
			sHighlightHint2Angle = 180;
			
			// draw hints
			iDrawHighlightHints = true;
		}
		
		// False for kNone and for both offsets.
		return highlight;
	}

	/**
	 * The base triangle's tip is at (0, 7), pointing down. The graphics is moved to the hint point
	 * and rotated there, so 0 points down, 180 up, 90 left and 270 right, each toward the
	 * highlighted area.
	 */
	private void drawTriangle( Graphics pG, int pX, int pY, int pAngleDeg ) {
		// create polygon
		Polygon lPolygon = new Polygon( new int[] {-7, 0, 7}, new int[] {-7, 7, -7}, 3 );
		
		// backup transform
		Graphics2D lG2d = (Graphics2D)pG;
		// Restoring this transform afterwards keeps the shift and rotation from moving the second
		// arrow or any later painting.
		AffineTransform lAt = lG2d.getTransform();
		
		// move graphic context
		lG2d.translate( pX, pY );
		lG2d.rotate( Math.toRadians(pAngleDeg) );
		
		// set color and fill triangle
		pG.setColor( Color.black );
		pG.fillPolygon( lPolygon );
		
		// roll back transform
		lG2d.setTransform( lAt );
	}
}
