package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncStrategy;

import java.beans.PropertyChangeListener;

/**
 * Abstraction of a panel allowing in/out curves parameters modification
 */
interface PS_ICurveGraphSelector
{
	/**
	 * PS_ICurveGraphSelector sends this property when the user checks/unchecks an ink
	 */
	final static String kPropType_CurveSelectionChanged = "PropType_CurveSelectionChanged";

	/**
	 * PS_ICurveGraphSelector sends this property when the user changes the curves parameters (value)
	 */
	final static String kPropType_CurveParametersChanged = "PropType_CurveParametersChanged";

	/**
	 * Gives the current check state whose changes are reported with
	 * kPropType_CurveSelectionChanged.
	 */
	boolean isInkChecked(PSC_TInk inInk);
	
	/**
	 * Add a listener for this selector. Each time the parameter of a channel is changed,
	 * this listener will be notified with an event of type kPropType_CurveParametersChanged.
	 * When a channel is checked/unchecked, it will be notified with kPropType_CurveSelectionChanged.
	 */
	void addPropertyChangeListener(PropertyChangeListener inListener);

	/**
	 * Set the separationTable of this selector to equal the Ink in the pressSync (overriding
	 * curve dependant colors)
	 */
	void setSeparationTable(PSC_TPressSyncStrategy inAdjustmentStrategy);
	
	/**
	 * Update the curves of this selector from the given adjustment strategy
	 */
	void updateChangedCurves(PSC_TPressSyncStrategy inAdjustmentStrategy);
}
