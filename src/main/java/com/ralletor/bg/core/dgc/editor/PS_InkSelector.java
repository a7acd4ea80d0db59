/*
 * Ink table that, whenever the curve selection property changes, pushes each ink's checked state
 * to a Lab circle graph and to registered curve listeners. The inks are read once from the
 * measurement's strategy. Inks match group names and curve names by comparing ink.toString()
 * case-insensitively.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncStrategy;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.border.MatteBorder;

class PS_InkSelector extends PS_PSStrategyTable 
	implements PropertyChangeListener
{
	private PSC_TInk[] mSelectedInks;
	private Vector<CAL_ICurveDataChangeListener> mInkBasedCurves;
	private PS_TLabCircle mLabCircleGraph = null;
	
	public PS_InkSelector(PS_TDocument inDocument, PSC_IMeasurement inPressSyncObject )
	{
		super(inDocument, inDocument.getCMSProxy(), true, false, false);
		
		mInkBasedCurves = null;
		// On CPressSyncCalc_Exception nothing is set up: no separation table, no property
		// listener, and mSelectedInks stays null.
		try
		{
			PSC_TPressSyncStrategy strategy = inPressSyncObject.getStrategy();
			mSelectedInks = strategy.getInks();
			setSeparationTable(strategy);
			addPropertyChangeListener("PropType_CurveSelectionChanged",this);
		}
		catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
		{
		}
		setOpaque(false);
		setBorder(new MatteBorder(1, 1, 1, 1, Color.BLACK));
	}

	public void setLabCircleGraph(PS_TLabCircle inGraph)
	{
		mLabCircleGraph = inGraph;
	}
	
	public void addInkBasedCurve(CAL_ICurveDataChangeListener inCurve)
	{
		// The list is created on the first add, and remove and fireInkSelectionChanged treat a
		// null list as having no curves.
		if( mInkBasedCurves == null ) mInkBasedCurves = new Vector<>();
		mInkBasedCurves.add(inCurve);			
	}
	
	public void removeInkBasedCurve(CAL_ICurveDataChangeListener inCurve)
	{
		if( mInkBasedCurves != null ) mInkBasedCurves.remove(inCurve);						
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent inEvt)
	{
		fireInkSelectionChanged();
	}

	public void fireInkSelectionChanged()
	{
		if( mLabCircleGraph != null )
		{
			for (PS_TLabPointsProperties locPropData : mLabCircleGraph.getLabGroupProperties())
			{
				for (PSC_TInk ink : mSelectedInks)
				{
					// For example, ink "Cyan" matches the point group "CYAN", and that group is
					// enabled only while the ink is checked.
					if (ink.toString().equalsIgnoreCase(locPropData.getGroupName()))
					{
						locPropData.setEnabled(isInkChecked(ink));
					}
				}
			}
			mLabCircleGraph.repaint();
		}

		if( mInkBasedCurves == null ) return;
		
		for (CAL_ICurveDataChangeListener curve : mInkBasedCurves)
		{
			CAL_TCurveData[] locCurveData = curve.getCurveData();
			for (CAL_TCurveData data : locCurveData)
			{
				// Null entries in a listener's curve data are skipped.
				if (data == null) continue;
				for( PSC_TInk ink : mSelectedInks )
				{
					if( ink.toString().equalsIgnoreCase(data.getName()))
					{
						data.setVisible(isInkChecked(ink));						
					}
				}
			}
			// The same array is handed back after its visibility flags change, so the listener can
			// redraw with the new flags.
			curve.setCurveData(locCurveData);
		}
	}
}
