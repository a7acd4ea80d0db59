package com.ralletor.bg.core.dgc.editor;

import java.util.EventListener;

/**
 * Listener notified when an option of the model changed
 */
interface PS_IModelChangedListener extends EventListener
{
	/**
	 * Property type sent when the output colors changed
	 */
	final static String kPropType_DesiredCurvesChanged = "PropType_DesiredCurvesChanged";

	/**
	 * Property type sent when the adjustment curves changed
	 */
	final static String kPropType_AdjustmentCurvesChanged = "PropType_AdjustmentCurvesChanged";
	
	/**
	 * Property type sent when the zoom on graph changed
	 */
	final static String kPropType_ZoomGraphChanged = "PropType_ZoomGraphChanged";

    /**
     * propertyId is one of the kPropType constants above, and the type of newValue depends on
     * which one it is.
     */
    void modelOptionChanged( String propertyId, Object newValue );
}
