/*
 * Shows the active curve's measured points over the base graph and lets the user add, move and
 * reselect them, and drag the left bump's handles, with the mouse. Each paint caches the points'
 * values and which point sets were drawn. The inner listener hit-tests against those caches, so
 * its behaviour follows the last paint. Edits go to the active curve and the selection goes to the
 * document; the listener calls the document's Update after each press, drag step and release.
 * RefreshCaches derives the tangent line and range marker from the curve's bump settings, and the
 * drag code inverts that derivation.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * Adds editing to the base graph: measured points are plotted as crosses, the left bump gets a
 * tangent line and range marker, and mouse gestures become changes to the active curve.
 */
class DGC_TEditableGraph
	extends DGC_TGraph
{

	// For document
	private DGC_TDocument
		iDocParent;
	
	// Colours of curves
	private static Color
		iColorOfDotGainMeas = new Color (193,33,33),
		iColorOfCompMeas    = new Color (0,61,182);
	
	// Single value epsilon
	private static double 
		sEpsilon = 1.0E-6;

	// For measurement actions
	int
		iActionRadius = 10;

	/**
	 * Measured values as of the last drawMeasuredValues call: the index 0 values, the index 1
	 * values and, only when a reference curve exists, the reference curve's compensation value for
	 * each index 1 value. The listener hit-tests against these rather than reading the curve
	 * again.
	 */
	private double[] 
		iXDGVals = null, 
		iYDGVals = null,
		iXDGCValsComb = null;
	
	/**
	 * Which point sets the last paint showed; at most one of iDGCMeasDrawn and iCombMeasDrawn is
	 * true. They decide how a press is read and whether the tangent line is drawn.
	 */
	private boolean
		iDGMeasDrawn = false,
		iDGCMeasDrawn = false,
		iCombMeasDrawn = false;

	// For tangent line dragging
	Color
		iColorOfTangentLine = new Color (0,61,182);
	
	/**
	 * Left-bump geometry in 0–100 curve units, set by RefreshCaches; a slope of -1.0 turns off the
	 * tangent drawing and both handle tests.
	 */
	double
		iSlopeOfLeftBump = -1.0, 										// Slope of left bump, -1: no bump
		iStartPointX = 0.0,
		iStartPointY = 0.0,
		iLeftBumpRange = 0.0,
		iLeftBumpRangeX = 0.0,
		iLeftBumpRangeY = 0.0,	
		iLeftTangentLineX = 0.0,
		iLeftTangentLineY = 0.0;
	

	/**
	 * One listener object handles both button and motion events, so its fields carry a gesture's
	 * state from mousePressed through mouseDragged to mouseReleased.
	 */
	public DGC_TEditableGraph (DGC_TSecondCurvePanel aSecondCurvePanel, DGC_TDocument aDocument, ICPro_TApplWindow aApplWindow)
	{
		super (aSecondCurvePanel, aApplWindow);
		
		iDocParent = aDocument;

		setBackground (Color.white);
		
		// Add edit listeners
		ClickAndDragListener iClickMe = new ClickAndDragListener();      
		addMouseListener(iClickMe);
		addMouseMotionListener(iClickMe);
	}
	
	
	/**
	 * Base caches are refreshed first, then this class's bump geometry, and only then is a repaint
	 * requested, so drawing uses current values.
	 */
	public void Update()
	{
		super.RefreshCaches();
		RefreshCaches();
		repaint();
	}
	
	
	/**
	 * Points are drawn before tangent lines because drawMeasuredValues sets the flags that
	 * drawTangentLines checks in the same paint.
	 */
	public void paint (Graphics g)
	{
		super.paint (g);
		
		if (iDgcActive != null)
		{
			drawMeasuredValues (g);
			drawTangentLines (g);
		}
	}

	
	protected void RefreshCaches()
	{
		if (iDgcActive != null)
		{
			try
			{
				if (iDgcActive.GetBumpLeft())
		    	{
					iSlopeOfLeftBump = iDgcActive.GetLeftDerivativeValue();
					iLeftBumpRange = iDgcActive.GetLeftBumpRange();
					
					// With keep-zero on, the tangent starts at the end of the keep-zero range
					// instead of at 0.
					if (iDgcActive.GetKeepZero())
					{
						iStartPointX = iDgcActive.GetKeepZeroRange();
					}
					else
					{
						iStartPointX = 0.0;
					}
					
					// The start height is the curve's minimum value.
					iStartPointY = iDgcActive.GetMinimumValue();
					
					// The length is chosen so the tangent's horizontal plus vertical extent equals
					// twice the bump range; ChangeLeftBumpParams inverts this. Example: range 10
					// and slope 1.5 give 2*10/2.5 = 8, so the end lies 8 right of and 12 above the
					// start, and (8+12)/2 = 10.
					double iLeftTangentLineVector = 2*iLeftBumpRange / (iSlopeOfLeftBump + 1);
			    	
			    	iLeftTangentLineX = iStartPointX + iLeftTangentLineVector;
			    	iLeftTangentLineY = iStartPointY + iSlopeOfLeftBump*iLeftTangentLineVector;
			    	// The range marker sits at the bump range measured from the same start.
			    	iLeftBumpRangeX = iStartPointX + iLeftBumpRange;
		    	}
				else
				{
					iSlopeOfLeftBump = -1.0;
				}				    	
			}
			catch (Exception ex)
			{
				// Any failure reading the bump settings restores the -1.0 slope, which hides the
				// tangent line and disables its handles.
				System.out.println("Failed to retrieve info about left slope");
				ex.printStackTrace();
				iSlopeOfLeftBump = -1.0;
			}
		}
	}
	
	
	/**
	 * Refills the cached arrays from the active curve and draws each point as a cross 7 pixels
	 * wide, with a filled square on the document's selected index. With no curve or no points it
	 * returns before touching the arrays or flags, so those keep their values from the previous
	 * paint.
	 */
	public void drawMeasuredValues (Graphics g)
	{
		Graphics2D 
			g2 = (Graphics2D) g;
		// Sets the default one-pixel stroke so the crosses are thin whatever stroke was set
		// before.
		g2.setStroke (new BasicStroke());
		
		if (iDgcActive == null)
		{
			return;
		}
		
		int 
			iNrMeas = iDgcActive.GetNumberMeasuredValues();
		
		if ( iNrMeas <= 0)
		{
			return;
		}
		
		iXDGVals = new double [iNrMeas];
		iYDGVals = new double [iNrMeas];
		
		if (iRefDgc != null)
		{
			iXDGCValsComb = new double [iNrMeas];
		}
		else
		{
			iXDGCValsComb = null;
		}
		
		for (int i=0; i<iNrMeas; i++)
		{
			// Index 0 of a measured value is plotted across on the dot-gain view and index 1 up.
			iXDGVals[i] = iDgcActive.GetMeasuredValue(0, i, false);
			iYDGVals[i] = iDgcActive.GetMeasuredValue(1, i, false);
		}
		
		if (iLegend.getShowDotGainCurve())
		{
			for (int i=0; i<iNrMeas; i++)
			{
				iDGMeasDrawn = true;
				
				// Here the x-axis is of the dot gain curve
				int 
					iX = rescale_x(iXDGVals[i]),
					iY = rescale_y(iYDGVals[i]);
				
				g.setColor (iColorOfDotGainMeas);
				g.drawLine (iX-3, iY-3, iX+3, iY+3);
				g.drawLine (iX+3, iY-3, iX-3, iY+3);	
				
				if (i == iDocParent.getIndexSelectedMeasurement())
				{
					g.fillRect (iX-3, iY-3, 7, 7);
				}
			}
		}
		else
		{
			iDGMeasDrawn = false;
		}
		
		if (iLegend.getShowCompCurve())
		{
			if (iRefDgc == null)
			{
				iCombMeasDrawn = false;
				iDGCMeasDrawn = true;
				
				// Without a reference curve the compensation crosses are the dot-gain ones
				// mirrored on the diagonal, each plotted with its two values swapped: a
				// measurement (30, 45) appears at (45, 30).
				for (int i=0; i<iNrMeas; i++)
				{
					// Here the x-axis is of the reference compensation curve
					int 
					
						iX = rescale_x (iYDGVals[i]),
						iY = rescale_y (iXDGVals[i]);
					
					g.setColor (iColorOfCompMeas);
					g.drawLine (iX-3, iY-3, iX+3, iY+3);
					g.drawLine (iX+3, iY-3, iX-3, iY+3);
					
					if (i == iDocParent.getIndexSelectedMeasurement())
					{
						g.fillRect (iX-3, iY-3, 7, 7);
					}
				}
			}
			else
			{
				iCombMeasDrawn = true;
				iDGCMeasDrawn = false;
				
				// With a reference curve the horizontal position is the reference curve's
				// compensation value for the measured index 1 value, and the vertical stays the
				// index 0 value. The results are kept in iXDGCValsComb for hit-testing.
				for (int i=0; i<iNrMeas; i++)
				{
					// Here calculate the equivalent dot gain curve value
					iXDGCValsComb[i] = iRefDgc.GetCompensationValue (iYDGVals[i],"","","C",120.0,0.0,1);
					
					// Dot gain on horizontal
					// Compensation on vertical
					int 
						iX = rescale_x (iXDGCValsComb[i]),
						iY = rescale_y (iXDGVals[i]);
					
					g.setColor (iColorOfCompMeas);
					g.drawLine (iX-3, iY-3, iX+3, iY+3);
					g.drawLine (iX+3, iY-3, iX-3, iY+3);	
					
					if (i == iDocParent.getIndexSelectedMeasurement())
					{
						g.fillRect (iX-3, iY-3, 7, 7);
					}
				}
			}
		}
		else
		{
			iCombMeasDrawn = false;
			iDGCMeasDrawn = false;
		}
	}
	
	/**
	 * Draws an orange vertical line from value 0 to value 100 at the first entry of the curve's
	 * bump parameters, with a filled triangle whose tip touches the top. It needs a compensation
	 * point set drawn and a slope above -1.0, and draws nothing if the parameters can't be read.
	 */
	private void drawBumpRange (Graphics g)
	{
		if (iDGCMeasDrawn || iCombMeasDrawn)
		{
			Graphics2D 
				g2 = (Graphics2D) g;
			
			if (iSlopeOfLeftBump > -1.0)
			{
				// Draw left bump range line
				double[] iBumpParams = null;
		    	try
		    	{
		    		iBumpParams = iDgcActive.GetBumpParams();
		    	}
		    	catch (Exception ex)
		    	{
		    		System.out.println("Failed to retrieve info about bump params");
		    		ex.printStackTrace();
		    		return;
		    	}
		    	
		    	int
		    		iLeftBumpRangeX = rescale_x (iBumpParams[0]),
		    		iLeftBumpRangeY = rescale_y (iBumpParams[1]),
		    		iRightBumpRangeX = rescale_x (iBumpParams[2]),
		    		iRightBumpRangeY = rescale_y (iBumpParams[3]),
		    		iRightMaxRangeX = rescale_x (iBumpParams[4]),
		    		iRightMaxRangeY = rescale_y (iBumpParams[5]),
		    		iAxisBottom = rescale_y (0.0),
		    		iAxisTop = rescale_y (100.0);
		    	
		    	g2.setColor (Color.orange);
				g2.setStroke (new BasicStroke());
		    	g2.drawLine (iLeftBumpRangeX, iAxisBottom, iLeftBumpRangeX, iAxisTop);
		    	g2.drawPolygon(new int[]{iLeftBumpRangeX, iLeftBumpRangeX-3, iLeftBumpRangeX+3}, new int[]{iAxisTop,iAxisTop - 6,iAxisTop - 6}, 3);
		    	g2.fillPolygon(new int[]{iLeftBumpRangeX, iLeftBumpRangeX-3, iLeftBumpRangeX+3}, new int[]{iAxisTop,iAxisTop - 6,iAxisTop - 6}, 3);
			}
		}
	}
	
	/**
	 * Draws the tangent line, the range marker with a triangle at the top of the plot, and a
	 * hollow circle at the tangent's end. The circle and the triangle are where the two handle
	 * tests look for a press. Nothing is drawn unless a compensation point set was drawn in this
	 * paint and a bump is present.
	 */
	private void drawTangentLines (Graphics g)
	{
		if (iDGCMeasDrawn || iCombMeasDrawn)
		{
			Graphics2D 
				g2 = (Graphics2D) g;

			if (iSlopeOfLeftBump > -1.0)
			{
				int
					iStartPointX2 = rescale_x (iStartPointX),
					iStartPointY2 = rescale_y (iStartPointY),
					iLeftTangentLineX2 = rescale_x (iLeftTangentLineX),
					iLeftTangentLineY2 = rescale_y (iLeftTangentLineY),
					iLeftBumpRangeX2 = rescale_x (iLeftBumpRangeX),
					iAxisBottom = rescale_y (0.0),
					iAxisTop = rescale_y (100.0);
				
				//switch back to thin lines
				g2.setColor (iColorOfTangentLine);
				g2.setStroke (new BasicStroke());
				
				// Draw tangent line
				g2.drawLine (iStartPointX2, iStartPointY2, iLeftTangentLineX2, iLeftTangentLineY2);
				
				// Draw bump range miniline
				g2.drawLine (iLeftBumpRangeX2, iAxisBottom, iLeftBumpRangeX2, iAxisTop);
		    	// The triangle's tip sits one pixel below the plot top and its base 5 pixels above
		    	// it.
		    	g2.drawPolygon(new int[]{iLeftBumpRangeX2, iLeftBumpRangeX2-3, iLeftBumpRangeX2+3}, new int[]{iAxisTop+1,iAxisTop+1 - 6,iAxisTop+1 - 6}, 3);
		    	g2.fillPolygon(new int[]{iLeftBumpRangeX2, iLeftBumpRangeX2-3, iLeftBumpRangeX2+3}, new int[]{iAxisTop+1,iAxisTop+1 - 6,iAxisTop+1 - 6}, 3);
				
				// Clear the handle area
				g2.setColor (getBackground());
				// Filling with the background first hides the tangent line under the circle, so
				// the handle shows hollow.
				g2.fillOval(iLeftTangentLineX2-3,iLeftTangentLineY2-3,6,6);
				
				// Add border
				g2.setColor (iColorOfTangentLine);
				g2.drawOval(iLeftTangentLineX2-3,iLeftTangentLineY2-3,6,6);
			}
		}
	}
	
	
	/**
	 * Turns a pixel column into a 0–100 value; with iLeftOffset 40 and iEffectiveWidth 400, column
	 * 240 gives (240-40)*100/400 = 50.0. Columns left of the offset give negative values, which
	 * isInRange rejects.
	 */
	protected double unscale_x (int x)
	{
		return (x-iLeftOffset) * 100.0 / iEffectiveWidth;
	}
	
	
	
	/**
	 * Screen rows grow downward, so the value is measured up from the bottom margin: with iHeight
	 * 500, iBottomOffset 50 and iEffectiveHeight 400, row 250 gives (500-50-250)*100/400 = 50.0.
	 */
	protected double unscale_y (int y)
	{
		return (iHeight -iBottomOffset - y) * 100.0 / iEffectiveHeight;
	}
	
	

	
	/**
	 * Tracks one gesture at a time. The press picks the mode (move a point, drag the tangent
	 * handle, drag the range handle, or add a point), drag steps apply it, and the release applies
	 * it once more and clears every mode.
	 */
	private class ClickAndDragListener
	extends MouseAdapter
	implements MouseMotionListener
	{
		/**
		 * Press position, used by mouseReleased to tell a click from a drag.
		 */
		int
			iXMousePressed = 0,
			iYMousePressed = 0;
		
		/**
		 * Values of the point being moved as the curve stores them, index 0 first, whatever view
		 * it was picked in. Each drag step updates them so the next delete finds the point at its
		 * new place.
		 */
		double
			iXOrigDGMeas = 0,
			iYOrigDGMeas = 0;
		
		/**
		 * At most one of these is true during a gesture; each names the view whose axes turn the
		 * pointer into the point's values.
		 */
		boolean
			iIsDGMeas = false,
			iIsDGCMeas = false,
			iIsCombMeas = false;
		
		boolean
			iCloseToLeftTangentHandle = false,
			iCloseToLeftRangeHandle = false;
		
		/**
		 * Returns the first point, in index order, whose swapped position (index 1 across, index 0
		 * up) lies less than iActionRadius pixels from the pixel on both axes, else -1. It reads
		 * the curve directly, not the cached arrays.
		 */
		private int getExistingMeasurementInNeighbourhood (int iX, int iY)
		{
			int idX, idY;
			
			for (int indexOfMeas = 0; indexOfMeas < iDgcActive.GetNumberMeasuredValues(); ++indexOfMeas)
			{
			
				double iXMeas = iDgcActive.GetMeasuredValue(1, indexOfMeas, false);
				double iYMeas = iDgcActive.GetMeasuredValue(0, indexOfMeas, false);
				
				idX = rescale_x(iXMeas);
				idY = rescale_y(iYMeas);
				
				if (Math.abs(iX - idX) < iActionRadius && Math.abs(iY - idY) < iActionRadius)
					return indexOfMeas;
			}
			
			return -1;
		}
		
		
		/**
		 * True only when a bump is present and the pixel lies within iActionRadius on both axes of
		 * the tangent's end.
		 */
		private boolean isCloseToLeftTangentHandle (int iX, int iY)
		{
			int
				idX = rescale_x(iLeftTangentLineX),
				idY = rescale_y(iLeftTangentLineY);
			
			if (iSlopeOfLeftBump > -1.0)
			{
				if (Math.abs(iX - idX) < iActionRadius && Math.abs(iY - idY) < iActionRadius)
					return true;
			}
			
			return false;
		}
		
		
		/**
		 * The range handle is tested at the top of the plot (value 100), where its triangle is
		 * drawn.
		 */
		private boolean isCloseToLeftRangeHandle (int iX, int iY)
		{
			int
				idX = rescale_x(iLeftBumpRangeX),
				idY = rescale_y(100.0);					// Top of the screen
			
			if (iSlopeOfLeftBump > -1.0)
			{
				if (Math.abs(iX - idX) < iActionRadius && Math.abs(iY - idY) < iActionRadius)
					return true;
			}
			
			return false;
		}


		/**
		 * Replaces the point at the index with one read through the swapped view, vertical value
		 * first, and selects it by the index AddMeasuredValue returns.
		 */
		private int ChangeMeasuredValue (int IndexOfMeasurement, int iX, int iY)
	    {		    	
	        iDgcActive.DeleteMeasuredValue (IndexOfMeasurement);
	        int idx = iDgcActive.AddMeasuredValue (unscale_y(iY), unscale_x(iX), false);
	        
	        iDocParent.setIndexSelectedMeasurement(idx);
	        return idx;
	    }
		
		
		/**
		 * Inverts the tangent derivation of RefreshCaches: the slope is rise over run from the
		 * start point to the pointer, and the range is half their sum. Example: start (0, 5) and
		 * pointer (8, 17) give slope 12/8 = 1.5 and range (8+12)/2 = 10. Exceptions from the
		 * setters are swallowed.
		 */
		private void ChangeLeftBumpParams (int iX, int iY)
		{
			double iRealX = unscale_x(iX);
			double iRealY = unscale_y(iY);
			
			try
	    	{
				System.out.println("ChangeLeftBumpParams method");
				System.out.println("LeftDerivativeValue = " + (iRealY - iStartPointY)/(iRealX - iStartPointX));
				System.out.println("LeftBumpRange = " + ((iRealX - iStartPointX) + (iRealY - iStartPointY))/2 );
				
				iDgcActive.SetLeftDerivativeValue((iRealY - iStartPointY)/(iRealX - iStartPointX));
				iDgcActive.SetLeftBumpRange(((iRealX - iStartPointX) + (iRealY - iStartPointY))/2);
	    	}
			catch (Exception ex1)
	    	{
				;
	    	}
		}
		
		/**
		 * Only the horizontal position counts: the range becomes the pointer's value minus the
		 * tangent start, so the marker follows the pointer.
		 */
		private void ChangeLeftBumpRange (int iX, int iY)
		{
			double iRealX = unscale_x(iX);
			
			
			try
	    	{
				System.out.println("ChangeLeftBumpRange method");
				iDgcActive.SetLeftBumpRange(iRealX - iStartPointX);
				System.out.println("LeftBumpRange = " + (iRealX - iStartPointX));
	    	}
			catch (Exception ex1)
	    	{
				;
	    	}
		}
		
		
		/**
		 * Open bounds: exactly 0 or 100 on either axis counts as outside.
		 */
		private boolean isInRange (double iX, double iY)
		{
			if (iX > 0.0 && iX < 100.0 && iY > 0.0 && iY < 100.0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		   
		/** Define what happens when a mouse button is pressed. */
		public void mousePressed(MouseEvent e) 
		{            
			this.iXMousePressed = e.getX();
	        this.iYMousePressed = e.getY();
	        
	        if (iDgcActive == null)
	        {
	        	return;
	        }
	        
	        // User clicked near an existing measurement
	        int nrms = iDgcActive.GetNumberMeasuredValues();
	        int idx = -1;
	        
	        // Hit tests run dot-gain crosses first and stop at the first set that yields a point,
	        // so where crosses overlap the dot-gain one wins.
	        if (iDGMeasDrawn)
	        {
	        	idx = getIndexCloseMeasurement (iXMousePressed, iYMousePressed, iXDGVals, iYDGVals, nrms);
	        	
		        if (idx >= 0) 
		        {
		        	iIsDGMeas = true;
		        }
	        }

	        if (iDGCMeasDrawn && (idx < 0))
			{
				// The compensation crosses are plotted swapped, so the arrays are passed swapped.
				idx = getIndexCloseMeasurement(iXMousePressed, iYMousePressed, iYDGVals, iXDGVals, nrms);
				
				if (idx >= 0)
		        {
		        	iIsDGCMeas = true;
		        }
			}
			
			if (iCombMeasDrawn && (idx < 0))
			{
				// Combined crosses sit at the reference compensation value across and the index 0
				// value up.
				idx = getIndexCloseMeasurement(iXMousePressed, iYMousePressed, iXDGCValsComb, iXDGVals,nrms);
				
				if (idx >= 0)
		        {
		        	iIsCombMeas = true;
		        }
			}

		        if (idx >= 0)
		        { 
			        // Whichever view was hit, the values come from the stored pair, so later
			        // deletes match the curve's own values.
			        iXOrigDGMeas = iXDGVals[idx];
			        iYOrigDGMeas = iYDGVals[idx];
			        
			        setCursor (Cursor.getPredefinedCursor (Cursor.MOVE_CURSOR));
		        } 
		        else 
		        {
		        	// Handles are tested only when no point is hit, the tangent handle before the
		        	// range handle.
		        	if (isCloseToLeftTangentHandle (iXMousePressed, iYMousePressed))
		        	{
		        		iCloseToLeftTangentHandle = true;
		        		
		        		setCursor (Cursor.getPredefinedCursor (Cursor.MOVE_CURSOR));
		        	}
		        	else if (isCloseToLeftRangeHandle (iXMousePressed, iYMousePressed))
		        	{
		        		iCloseToLeftRangeHandle = true;
		        		
		        		setCursor (Cursor.getPredefinedCursor (Cursor.MOVE_CURSOR));
		        	}
		        	else if (isInRange(unscale_x(iXMousePressed),unscale_y(iYMousePressed)))
		        	{
		        		// When only a compensation view is shown, the new point is read through
		        		// that view.
		        		if (!iDGMeasDrawn)
		        		{
		        			if (iDGCMeasDrawn && !iCombMeasDrawn)
		        			{
		        				iIsDGMeas = false;
		 						iIsDGCMeas = true;
		 						iIsCombMeas = false;
		 						
		 						iXOrigDGMeas = unscale_y(iYMousePressed);
						        iYOrigDGMeas = unscale_x(iXMousePressed);
		        				
		        				iDocParent.setIndexSelectedMeasurement(iDgcActive.AddMeasuredValue (iXOrigDGMeas, iYOrigDGMeas, false));
		        			}
		        			//Comb Curve
		        			else if (iCombMeasDrawn && !iDGCMeasDrawn)
		        			{
		        				iIsDGMeas = false;
		 						iIsDGCMeas = false;
		 						iIsCombMeas = true;
		 						
		 						iXOrigDGMeas = unscale_y(iYMousePressed);
		 						// In the combined view the horizontal value is mapped back through
		 						// the reference curve's GetDotGainValue to get the stored index 1
		 						// value.
		 						iYOrigDGMeas = iRefDgc.GetDotGainValue(unscale_x(iXMousePressed));
					        
					        	iDocParent.setIndexSelectedMeasurement(iDgcActive.AddMeasuredValue (iXOrigDGMeas, iYOrigDGMeas, false));
		        			}
		        		}
		        		
		        		if (iDGMeasDrawn && !iDGCMeasDrawn && !iCombMeasDrawn)
		        		{
		        			iIsDGMeas = true;
	 						iIsDGCMeas = false;
	 						iIsCombMeas = false;
	 						iXOrigDGMeas = unscale_x(iXMousePressed);
					        iYOrigDGMeas = unscale_y(iYMousePressed);
	 						iDocParent.setIndexSelectedMeasurement(iDgcActive.AddMeasuredValue (iXOrigDGMeas, iYOrigDGMeas, false));
		        		}
		        		
		        		// With dot-gain crosses shown alongside a compensation view, the point
		        		// goes to whichever curve isClosestToCompensationCurve picks.
		        		if ((iDGMeasDrawn && iDGCMeasDrawn) || (iDGMeasDrawn && iCombMeasDrawn))
	 					{
	 						if (isClosestToCompensationCurve (iXMousePressed, iYMousePressed))
	 						{
	 							//DG + DGC
	 							if (!iCombMeasDrawn)
	 							{
	 								iIsDGMeas = false;
		 							iIsDGCMeas = true;
		 							iIsCombMeas = false;
		 							iXOrigDGMeas = unscale_y (iYMousePressed); 		// Inverted
		 					        iYOrigDGMeas = unscale_x (iXMousePressed);
	 								
	 								iDocParent.setIndexSelectedMeasurement(iDgcActive.AddMeasuredValue (iXOrigDGMeas, iYOrigDGMeas, false));
	 							}
	 							//DG + Comb
	 							else
	 							{
									iIsDGMeas = false;
		 							iIsDGCMeas = false;
		 							iIsCombMeas = true;
		 							iXOrigDGMeas = unscale_y (iYMousePressed); 		// Inverted
		 					        
		 					        iYOrigDGMeas = iRefDgc.GetDotGainValue(unscale_x(iXMousePressed));
		 							
		 							iDocParent.setIndexSelectedMeasurement(iDgcActive.AddMeasuredValue (iXOrigDGMeas, iYOrigDGMeas, false));
	 							}
	 						}
	 						else
	 						{
	 							iIsDGMeas = true;
	 							iIsDGCMeas = false;
	 							iIsCombMeas = false;
	 							iXOrigDGMeas = unscale_x (iXMousePressed);
	 					        iYOrigDGMeas = unscale_y (iYMousePressed);
	 					        
	 					        iDocParent.setIndexSelectedMeasurement(iDgcActive.AddMeasuredValue (iXOrigDGMeas, iYOrigDGMeas, false));
	 						}
	 					}
		        	}
		        }
		        
	        // Runs after every press with an active curve, whether or not anything changed.
	        iDocParent.Update();
		}
		
		
		/** Define what happens when the mouse is released. */
	    public void mouseReleased(MouseEvent e) 
	    {
	        int x = e.getX();
	        int y = e.getY();
	        
	        // Click without dragging: reselect the measurement
	        if (Math.abs(x - iXMousePressed) <= 5 && Math.abs(y - iYMousePressed) <= 5) 
	        {													
	        	if (iIsDGMeas || iIsDGCMeas || iIsCombMeas)	
	        	{                    
	                double XtoBeShownOnScreen = iXOrigDGMeas;
	                double YtoBeShownOnScreen = iYOrigDGMeas;
	                
	                iDgcActive.DeleteMeasuredValue (iXOrigDGMeas, iYOrigDGMeas, false);
	                
	      		    iDocParent.setIndexSelectedMeasurement(iDgcActive.AddMeasuredValue (XtoBeShownOnScreen, YtoBeShownOnScreen, false));
	            }
	        }// Mouse was dragged
	        else 
	        {								
	        	// Measurement dragging: replace the old measurement by the new one
	        	if (iIsDGMeas || iIsDGCMeas || iIsCombMeas) 
	        	{
	        		double XtoBeShownOnScreen = iXOrigDGMeas;
	                double YtoBeShownOnScreen = iYOrigDGMeas;
	                
	                // Deletes by the values mouseDragged last wrote, which kept iXOrigDGMeas and
	                // iYOrigDGMeas current.
	                iDgcActive.DeleteMeasuredValue(iXOrigDGMeas, iYOrigDGMeas, false);
	                
	                // Same mapping as mouseDragged: the dot-gain view reads directly, the
	                // compensation view reads swapped, and the combined view maps across through
	                // the reference curve.
	                if (iIsDGMeas)
			        {
			        	XtoBeShownOnScreen = unscale_x (x);
				        YtoBeShownOnScreen = unscale_y (y);
			        }
			        else
			        {
			        	if (iIsDGCMeas)
					        {
					        	XtoBeShownOnScreen = unscale_y (y);
						        YtoBeShownOnScreen = unscale_x (x);
					        }
			        	else
			        	{
			        		XtoBeShownOnScreen = unscale_y (y);
					        YtoBeShownOnScreen = iRefDgc.GetDotGainValue(unscale_x(x));
			        	}
			        } 	        
	                iDocParent.setIndexSelectedMeasurement(iDgcActive.AddMeasuredValue (XtoBeShownOnScreen, YtoBeShownOnScreen,false));
	            }
	        	// Left bump handle dragging
	        	else if (iCloseToLeftTangentHandle)
	        	{
	        		if (isInRange (unscale_x(x), unscale_y(y)))
					{
	        			ChangeLeftBumpParams(x,y);
					}
	        	}
	        	else if (iCloseToLeftRangeHandle)
	        	{
	        		// Only the horizontal value is tested; 50.0 is a vertical value that passes
	        		// the range test.
	        		if (isInRange (unscale_x(x), 50.0))
					{
	        			ChangeLeftBumpRange(x,y);
					}
	        	}
	        }

	        // All modes are cleared so the next gesture starts fresh from mousePressed.
	        iIsDGMeas = false;
	        iIsDGCMeas = false;
	        iIsCombMeas = false;
	        iCloseToLeftTangentHandle = false;
	        iCloseToLeftRangeHandle = false;
	        
	        iDocParent.Update();
	        
	        if (iIsDGMeas || iIsDGCMeas || iIsCombMeas || iCloseToLeftTangentHandle || iCloseToLeftRangeHandle)
	        {
	        	setCursor (Cursor.getPredefinedCursor (Cursor.MOVE_CURSOR));
	            
			}
	    }
	    
	    
	    /** Defines what happens when the mouse enters the graph panel. */
	    public void mouseEntered (MouseEvent e) 
	    { 
	       
	    }
	    
	    
	    /** Defines what happens when the mouse exits the graph panel. */
	    public void mouseExited (MouseEvent e) 
	    { 
	       
	    }
	    
	    
	    /** Defines what happens when the mouse is dragged. */
	    public void mouseDragged (MouseEvent e) 
	    {
	        int x = e.getX();
	        int y = e.getY();
	        
	        // Measurement dragging: change value
	        if (iIsDGMeas || iIsDGCMeas || iIsCombMeas || iCloseToLeftTangentHandle || iCloseToLeftRangeHandle) 
	        {
	        	setCursor (Cursor.getPredefinedCursor (Cursor.MOVE_CURSOR));
 	            
	            if (iIsDGMeas || iIsDGCMeas || iIsCombMeas)
	            {
	            	// Each step moves the point by delete-then-add, then stores the new values so
	            	// the next step deletes the right point.
	            	iDgcActive.DeleteMeasuredValue (iXOrigDGMeas, iYOrigDGMeas, false);
	            	
	            	double XtoBeShownOnScreen = iXOrigDGMeas;
			        double YtoBeShownOnScreen = iYOrigDGMeas;
			        
			        if (iIsDGMeas)
			        {
			        	XtoBeShownOnScreen = unscale_x (x);
				        YtoBeShownOnScreen = unscale_y (y);
			        }
			        else
			        {
			        	if (iIsDGCMeas)
					        {
					        	XtoBeShownOnScreen = unscale_y (y);
						        YtoBeShownOnScreen = unscale_x (x);
					        }
			        	else
			        	{
			        		XtoBeShownOnScreen = unscale_y (y);
					        YtoBeShownOnScreen = iRefDgc.GetDotGainValue(unscale_x(x));
			        	}
			        } 
			        
			        iDocParent.setIndexSelectedMeasurement(iDgcActive.AddMeasuredValue (XtoBeShownOnScreen, YtoBeShownOnScreen, false));
			        
			        iXOrigDGMeas = XtoBeShownOnScreen;
			        iYOrigDGMeas = YtoBeShownOnScreen;
			        
	            }
	            else if (iCloseToLeftTangentHandle)
	        	{
	        		if (isInRange (unscale_x(x), unscale_y(y)))
					{
	        			ChangeLeftBumpParams(x,y);
					}
	        	}
	        	else if (iCloseToLeftRangeHandle)
	        	{
	        		if (isInRange (unscale_x(x), 50.0))
					{
	        			ChangeLeftBumpRange(x,y);
					}
	        	}
	            
	            iDocParent.Update();
	        } 
	        else 
	        {
	        	if (isInRange(unscale_x(x), unscale_y(y)))
	        	{
	        		setCursor (Cursor.getPredefinedCursor (Cursor.CROSSHAIR_CURSOR));
	        	}
	        	else 
				{
					setCursor (Cursor.getDefaultCursor());
				}
	        }
	    }
	    
	    /** Defines what happens when the mouse is moved while a button is not pressed. */
	    public void mouseMoved(MouseEvent e) 
	    {
	        
	        // The cursor is set for the plot area first and replaced by the move cursor when the
	        // pointer is over a point or handle.
	        if (isInRange(unscale_x(e.getX()), unscale_y(e.getY())))
	        {
	        	setCursor (Cursor.getPredefinedCursor (Cursor.CROSSHAIR_CURSOR));
	        }
	        else 
			{
				setCursor (Cursor.getDefaultCursor());
			}
	        
	                       
	            if (iDgcActive == null)
	            {
	            	return;
	            }
	            
	            // The point count comes from the curve, while the positions come from the arrays
	            // of the last paint.
	            int nrms = iDgcActive.GetNumberMeasuredValues();
	            int idx = -1;
	            int x = e.getX();
	            int y = e.getY();
	            
	            // Close to DG measurement
				if (iDGMeasDrawn)
				{
					// Same search order and arrays as mousePressed, so the move cursor shows where
					// a press would pick a point.
					idx = getIndexCloseMeasurement (x, y, iXDGVals, iYDGVals, nrms);
				}
				if (iDGCMeasDrawn && idx < 0)
				{
					idx = getIndexCloseMeasurement (x, y, iYDGVals, iXDGVals, nrms);
				}

				if (iCombMeasDrawn && idx < 0)
				{
					idx = getIndexCloseMeasurement(x, y, iXDGCValsComb, iXDGVals, nrms);
				}
	            if (idx >= 0 || isCloseToLeftTangentHandle(x, y) || isCloseToLeftRangeHandle(x, y))
	            {
	                // Close to a measurement
	                setCursor (Cursor.getPredefinedCursor (Cursor.MOVE_CURSOR));
	            } 
	    }
	} // End ClickAndDragListener
	
	
	/**
	 * Scans the first iLength entries and returns the first whose pixel position is less than
	 * iActionRadius from (iX, iY) on both axes, else -1. With radius 10 that is a 19-by-19 square:
	 * a cross at column 100 is hit from columns 91 to 109.
	 */
	private int getIndexCloseMeasurement (int iX, int iY, double[] iXVals, double[] iYVals, int iLength)
	{
		for (int indexOfMeas=0; indexOfMeas<iLength; indexOfMeas++)
		{
			//-----  Closest to measurement ?
            int idX = rescale_x(iXVals[indexOfMeas]);
            int idY = rescale_y(iYVals[indexOfMeas]);
            
            if (Math.abs(iX - idX) < iActionRadius && Math.abs(iY - idY) < iActionRadius)
			{
            	return indexOfMeas;
			}
		}
		
		return -1;
	}
	
	
	/**
	 * Picks the curve a press belongs to by comparing vertical distances at the pointer's
	 * horizontal value. Example: pointer value 60, dot-gain value 70 and compensation value 40
	 * give distances 10 and 20, so the dot-gain curve wins and false is returned.
	 */
	boolean isClosestToCompensationCurve (int iX, int iY)
	{
        double dx = unscale_x (iX);
		double dy = unscale_y (iY);
		
		
		
		//Check is pt is closer to DG or GC line
		if (iXDGVals.length == 2 && Math.abs (iXDGVals[0] - 0.0) < sEpsilon
				&& Math.abs (iYDGVals[0] - 0.0) < sEpsilon
				&& Math.abs (iXDGVals[1] - 100.0) < sEpsilon
				&& Math.abs (iYDGVals[1] - 100.0) < sEpsilon)
		{
			// With exactly two points at (0, 0) and (100, 100) the side of the diagonal decides
			// instead: a pointer at (60, 40) goes to compensation.
			if (dx > dy)
				return true;
			else
				return false;
		}
		
	    double DGvalue = iDgcActive.GetDotGainValue(dx);
	    
	    if (Math.abs (dy - iDgcActive.GetCompensationValue(dx)) < Math.abs (DGvalue - dy))
	    {
	    	return true;
	    }
	    
		return false;
	}
	

}
