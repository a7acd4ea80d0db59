/*
 * Draws a set of tone curves into the graph of its base class: the compensation curves of a
 * passive and an active curve handle, the active curve's dot gain, an optional reference dot gain,
 * a press-sync fit and a combined curve. Setting either handle calls Update, which first
 * recomputes the cached tables in RefreshCaches and then requests a repaint. paint draws from
 * those caches according to the legend's show flags. Each cache holds sNrComp samples spread over
 * inputs of 0 to 100 percent. A failing step prints its stack trace and clears the handle or curve
 * it was working on.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

class DGC_TGraph extends DGC_TBasicGraph
{	
	/**
	 * Sample count of every cached table. The arrays below are sized from it when a graph is
	 * built, and each table request asks the library for exactly this many entries, so sample i
	 * lies at i*100/(sNrComp-1) percent; for example, i=511 lies at 100.
	 */
	static int sNrComp = 512;
	
	public static Color sColorOfText = Color.black;
	
	/**
	 * Curve colours read by paint and the draw methods; being public and static, a change here
	 * affects every graph.
	 */
	public static Color sColorOfRefCurve = new Color(5, 200, 78);
	public static Color sColorOfActiveCurve = new Color(0, 61, 182);
	public static Color sColorOfActiveDotGainCurve = new Color(193, 33, 33);
	public static Color sColorOfPassiveCurve = Color.gray;	
	public static Color sColorOfCombination = new Color(164, 24, 212);
	public static Color sColorOfPressSync = Color.red;
	
	/**
	 * Dash arrays alternate drawn and blank lengths, so {4,4} draws 4 units and skips 4, and
	 * {10,4,2,4} gives a dash-dot; each curve type gets a distinct pattern.
	 */
	public static BasicStroke sRefStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 0.0f, new float[]{4.0f, 4.0f}, 0.0f);
	public static BasicStroke sActiveDotGainCurveStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 0.0f, new float[]{8.0f, 4.0f}, 0.0f);
	public static BasicStroke sPassiveCurveStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 0.0f, new float[]{15.0f, 8.0f}, 0.0f);
	public static BasicStroke sCombinationStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 0.0f, new float[]{10.0f,4.0f,2.0f,4.0f}, 0.0f);
	public static BasicStroke sPressSyncStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 0.0f, new float[]{2.0f, 2.0f}, 0.0f);

	/**
	 * Supplies the library handle for every handle built here, and the flexible press-sync mode.
	 */
	private ICPro_TApplWindow iApplParent;
	/**
	 * Curves being edited and compared, set through setActiveDgc and setPassiveDgc; RefreshCaches
	 * resets them to null when their tables cannot be read.
	 */
	DGC_THandle iDgcActive = null;
	DGC_THandle iDgcPassive = null;
	/**
	 * Reloaded on each refresh from the active curve's reference name; null when no reference is
	 * used or loading fails.
	 */
	DGC_THandle iRefDgc = null;
	/**
	 * Source of the show flags and the press-sync mode; only set in the constructor and may be
	 * null, in which case paint draws only the passive curve.
	 */
	DGC_TSecondCurvePanel iLegend = null; 
	PSC_TPressSyncCurve iPressSyncCurve = null;

	/**
	 * Filled by RefreshCaches and read by paint, one percentage per sample; after a failed fetch
	 * they keep their previous values.
	 */
	double iCompValsActive[] = new double[sNrComp];
	double iCompValsPassive[] = new double[sNrComp];
	double iDotGainValsActive[] = new double[sNrComp];
	double iDotGainValsRef[] = new double[sNrComp];
	double iValsCombination[] = new double[sNrComp];
	double iPressSyncVals[] = new double[sNrComp];
	
	public DGC_TGraph(DGC_TSecondCurvePanel theLegend, ICPro_TApplWindow theApplParent)
	{
		iLegend = theLegend;
		iApplParent = theApplParent;
	}
	
	/**
	 * Caches are refreshed before repaint so that the next paint sees tables that match the
	 * current handles.
	 */
	public void Update()
	{
		RefreshCaches();
		repaint();
	}

	/**
	 * Steps run in a fixed order: the active tables and reference first, then the passive table,
	 * then the press-sync fit, which needs the active points and the reference loaded above, and
	 * last the combination, which needs the handle built by the fit.
	 */
	protected void RefreshCaches()
	{		
		DGC_THandle temp_active_dgc = null; 

		if (iDgcActive != null)
		{
			// Copies the active measured points into a fresh resource with optimizing on and zero
			// smoothing, so its dot gain table is computed without the active curve's own
			// smoothing setting.
			temp_active_dgc = new DGC_THandle(iApplParent.GetLibraryHandle());
			try
			{
				temp_active_dgc.SetOptimize(true);
				temp_active_dgc.SetSmoothingFactor(0.0);

				int nr_active_meas_vals = iDgcActive.GetNumberMeasuredValues();
				if (nr_active_meas_vals > 0)
					for (int i = 0; i < nr_active_meas_vals; i++)
						temp_active_dgc.AddMeasuredValue(iDgcActive.GetMeasuredValue(0, i, false), iDgcActive.GetMeasuredValue(1, i, false), false);

				// The compensation table comes from the active curve itself, while the dot gain
				// table comes from the copy.
				double comp_table[] = iDgcActive.GetCompensationTable(sNrComp);
				double gain_table[] = temp_active_dgc.GetDotGainTable(sNrComp);

				for (int i = 0; i < sNrComp; i++)
				{
					iCompValsActive[i] = comp_table[i];
					iDotGainValsActive[i] = gain_table[i];
				}
			}
			catch (Exception ex)
			{
				System.out.println("Failed to retrieve compensation values of active DGC");
				ex.printStackTrace();
				// Clearing the handle skips the press-sync and combination steps below and stops
				// paint drawing any active curve.
				iDgcActive = null;
			}
			
			try
			{
				boolean use_ref = iDgcActive.GetUseReference();
				String ref_name = null;
				if (use_ref)
				{
					try
					{
						// The reference is loaded by its name with sDgcExtension appended, through
						// the XML-file constructor.
						ref_name = iDgcActive.GetReferenceName() + ICPro_TApplWindow.sDgcExtension;
						iRefDgc = new DGC_THandle(iApplParent.GetLibraryHandle(), ref_name, true);
						// A resource ID of 0 counts as a failed load and is reported to the user
						// instead of being read.
						if ((iRefDgc != null) && (iRefDgc.GetResourceID() != 0))
						{
							try
							{
								double gain_table[] = iRefDgc.GetDotGainTable(sNrComp);

								for (int i = 0; i < sNrComp; i++)
								{
									iDotGainValsRef[i] = gain_table[i];
								}
							}
							catch (Exception ex)
							{
								System.out.println("Failed to retrieve dot gain values of ref with name \""+ ref_name +"\"");
								ex.printStackTrace();
								iRefDgc = null;
							}
						}
						else
						{
							Msg.error(this, "dgceditor.dgc.ERR_COULDNOTLOADREF", new Object[]{ref_name});
							iRefDgc = null;
						}
					}
					catch (Exception ex)
					{
						System.out.println("Getting the reference name failed");
						ex.printStackTrace();
						iRefDgc = null;
					}
				}
				else
				{
					iRefDgc = null;
				}
			}
			catch (Exception ex)
			{
				System.out.println("Getting of use reference failed");
				ex.printStackTrace();
				iRefDgc = null;
			}
		}
		if (iDgcPassive != null)
		{
			try
			{
				double comp_table[] = iDgcPassive.GetCompensationTable(sNrComp);

				for (int i = 0; i < sNrComp; i++)
				{
					iCompValsPassive[i] = comp_table[i];
				}
			}
			catch (Exception ex)
			{
				System.out.println("Failed to retrieve compensation values of passive DGC");
				ex.printStackTrace();
				iDgcPassive = null;
			}
		}

		DGC_THandle temp_press_dgc = null;

		// The fit only runs while the legend shows press-sync.
		if ((iDgcActive != null) && (iLegend != null) && (iLegend.getShowPressSync()))
		{
			try
			{
				double[] xvals = null;
				double[] yvals = null;

				// Builds a second zero-smoothing copy of the active points; when this block runs,
				// this copy rather than the first becomes slot 1 of the combination.
				temp_active_dgc = new DGC_THandle(iApplParent.GetLibraryHandle());
				temp_active_dgc.SetOptimize(true);
				temp_active_dgc.SetSmoothingFactor(0.0);

				int nr_active_meas_vals = iDgcActive.GetNumberMeasuredValues();
				
				// With no measured points no press-sync curve is matched and the earlier one is
				// cleared, so the combination table is built without it.
				if (nr_active_meas_vals <= 0)
				{
					iPressSyncCurve = null;
				}
				else
				{

				// Each point's axes are swapped and scaled to 0..1. Without a reference, a point
				// (40, 55) gives x 0.55 and y 0.40; with one, x is the reference's compensation
				// value for 55, divided by 100.
				xvals = new double[nr_active_meas_vals];
				yvals = new double[nr_active_meas_vals];

				for (int i = 0; i < nr_active_meas_vals; i++)
				{
					double xval = iDgcActive.GetMeasuredValue(0, i, false);
					double yval = iDgcActive.GetMeasuredValue(1, i, false);

					temp_active_dgc.AddMeasuredValue(xval, yval, false);		
					if (iRefDgc != null)
					{
						xvals[i] = iRefDgc.GetCompensationValue(yval)/100.0;
						yvals[i] = xval/100.0;
					}
					else
					{
						xvals[i] = yval/100.0;
						yvals[i] = xval/100.0;
					}
				}

				// determine the matching function
				int press_sync_mode = iLegend.getShowPressSyncMode();
				int fct_mode = 2;

				// Mode 0 keeps function 2 unless the PSCALC_FITPOWERMODE environment variable
				// gives another (a non-number makes parseInt throw, which the catch below
				// handles). Otherwise bit 1 selects function 1 and bit 2 adds 100, so mode 3 gives
				// 101 and mode 2 gives 102.
				if (press_sync_mode == 0)
				{
					String env_pscalc_fitpowermode = System.getenv("PSCALC_FITPOWERMODE");
					if (env_pscalc_fitpowermode != null) {
						fct_mode = Integer.parseInt(env_pscalc_fitpowermode);
					}
				}
				else
				{
					if ((press_sync_mode & 1) == 1)
						fct_mode = 1;

					if ((press_sync_mode & 2) == 2)
						fct_mode += 100;
				}
				// Limits are passed to the matcher as fractions; for example, a maximum of 95
				// becomes 0.95.
				double minval = iDgcActive.GetMinimumValue();
				double maxval = iDgcActive.GetMaximumValue();
				double keep0Range = iDgcActive.GetKeepZeroRange();
				boolean keepHundred = iDgcActive.GetKeepHundred();

				// A positive flexible mode selects the advanced matcher, which also gets the
				// keep-zero range as a fraction and keep-hundred as 1.0 or 0.0.
				if(iApplParent.getFlexiblePressSyncMode()>0)
				{
					iPressSyncCurve = PSC_TPressSyncCurve.MatchPressSyncCurveAdv(xvals, yvals, fct_mode, minval/100.0, maxval/100.0, keep0Range /100, 0, keepHundred ? 1.0:0.0, 0);
				}
				else
				{
					iPressSyncCurve = PSC_TPressSyncCurve.MatchPressSyncCurve(xvals, yvals, fct_mode, minval/100.0, maxval/100.0);
				}

				if (iPressSyncCurve != null)
				{
					Point2D[] pt_arr = null;
					// Samples the fit at sNrComp even inputs from 0 to 1 and stores outputs as
					// percentages, so an output of 0.42 is stored as 42.
					double[] value_arr = new double[sNrComp];
					for (int i = 0; i < sNrComp; i++)
					{
						value_arr[i] = (double)i/(sNrComp - 1);
					}
					pt_arr = iPressSyncCurve.getPoints(value_arr);
					for (int i = 0; i < sNrComp; i++)
					{
						iPressSyncVals[i] = pt_arr[i].getY()*100.0;
					}
					
					String shortName = iPressSyncCurve.getShortName();
					
					// Only a curve with a short name becomes a handle for the combination; the
					// legend gets the fit parameters either way.
					if (shortName != null) 
					{
						temp_press_dgc = new DGC_THandle(iApplParent.GetLibraryHandle(), iPressSyncCurve);
					}
					else
					{
						System.out.println("Wrong PressSync curve");
					}
					iLegend.setPressSyncParams(iPressSyncCurve);
				}
				}
			}
			catch (Exception ex)
			{
				System.out.println("Failed to retrieve compensation values of active DGC");
				ex.printStackTrace();
				iPressSyncCurve = null;
			}
		}

		if (iDgcActive != null)
		{
			// Slot 0 holds the press-sync handle when one was built and the active curve
			// otherwise; slot 1 holds the zero-smoothing copy. The slots are paired with the
			// values 0 and 1.
			DGC_THandle[] resHandles = new DGC_THandle[2];
			int[] resHandleVal = new int[2];
				
			if (temp_press_dgc != null)
			{
				resHandles[0] = temp_press_dgc;
				resHandles[1] = (temp_active_dgc == null ? iDgcActive: temp_active_dgc);
				resHandleVal[0] = 0;
				resHandleVal[1] = 1;					
			}
			else
			{
				resHandles[0] = iDgcActive;
				resHandles[1] = (temp_active_dgc == null ? iDgcActive: temp_active_dgc);
				resHandleVal[0] = 0;
				resHandleVal[1] = 1;						
			}
			
			ICPro_TCombinerHandle combiner = new ICPro_TCombinerHandle(iApplParent.GetLibraryHandle(), resHandles, resHandleVal);

			try
			{
				// On failure the previous combination table stays and no handle is cleared.
				double comb_table[] = combiner.GetCompensationTable(sNrComp, "", "","",120.0, 0.0, 1);
				
				for (int i = 0; i < sNrComp; i++)
				{
					iValsCombination[i] = comb_table[i];
				}
			}
			catch (Exception ex)
			{
				System.out.println("Failed to retrieve compensation values of passive DGC");
				ex.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Curves are drawn in this order, so later ones lie over earlier ones: passive, reference,
	 * combination, dot gain, active compensation, press-sync. Without a legend, the passive curve
	 * takes the active colour and stroke.
	 */
	public void paint(Graphics g)
	{
		super.paint(g);
		if (iDgcPassive != null)
		{
			if (iLegend != null)
			{
				drawCompensationCurve(g, sColorOfPassiveCurve, sPassiveCurveStroke, iCompValsPassive);
			}
			else
			{
				drawCompensationCurve(g, sColorOfActiveCurve, sActiveCurveStroke, iCompValsPassive);
			}
		}
		
		if (iDgcActive != null)
		{
			if ((iRefDgc != null) && (iLegend != null) && (iLegend.getShowRefCurve()))
				drawReferenceCurve(g);
			
			if ((iLegend != null) && (iLegend.getShowPrintSim()))
				drawCompensationCurve(g, sColorOfCombination, sCombinationStroke, iValsCombination);

			if ((iLegend != null) && (iLegend.getShowDotGainCurve()))
				drawCompensationCurve(g, sColorOfActiveDotGainCurve, sActiveDotGainCurveStroke, iDotGainValsActive);  
			
			if ((iLegend != null) && (iLegend.getShowCompCurve()))
				drawCompensationCurve(g, sColorOfActiveCurve, sActiveCurveStroke, iCompValsActive);  
			
			// iPressSyncCurve is only set while a legend exists, so iLegend is non-null whenever
			// this second test runs.
			if ((iPressSyncCurve != null) && (iLegend.getShowPressSync()))
				drawPressSyncCurve(g);
		}
	}
	
	/**
	 * Replacing a handle refreshes every cache, not only this curve's.
	 */
	public void setActiveDgc(DGC_THandle theDgcActive)
	{
		iDgcActive = theDgcActive;
		Update();
	}
	
	public void setPassiveDgc(DGC_THandle theDgcPassive)
	{
		iDgcPassive = theDgcPassive;
		Update();
	}

	/**
	 * Places sample i at input i*100/(sNrComp-1) and its cached value on the y axis through the
	 * base class's rescale methods; i=0 lands at 0 and i=511 at 100.
	 */
	public void drawReferenceCurve(Graphics g) 
	{
		Graphics2D g2D = (Graphics2D)g;
		
		int x[] = new int[sNrComp];
		int y[] = new int[sNrComp];
		
		for (int i = 0; i < sNrComp; i++)
		{
			x[i] = rescale_x((((double)i/((double)sNrComp - 1)) * 100.0));
			y[i] = rescale_y(iDotGainValsRef[i]);
		}
		g2D.setStroke(sRefStroke);
		g2D.setColor(sColorOfRefCurve);
		g2D.drawPolyline(x, y, sNrComp);
	}

	/**
	 * Uses the same sampling as drawReferenceCurve, applied to the press-sync values.
	 */
	public void drawPressSyncCurve(Graphics g) 
	{
		Graphics2D g2D = (Graphics2D)g;
		
		int x[] = new int[sNrComp];
		int y[] = new int[sNrComp];
		
		for (int i = 0; i < sNrComp; i++)
		{
			x[i] = rescale_x((((double)i/((double)sNrComp - 1)) * 100.0));
			y[i] = rescale_y(iPressSyncVals[i]);
		}
		g2D.setStroke(sPressSyncStroke);
		g2D.setColor(sColorOfPressSync);
		g2D.drawPolyline(x, y, sNrComp);
	}
}
