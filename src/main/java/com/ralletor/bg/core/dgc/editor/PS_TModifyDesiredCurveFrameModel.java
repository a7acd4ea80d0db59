package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLogic;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class will add a model for all ModifiedCurveModels and act as a Model for
 * the Graph Frame. Both panels share this model.
 */
public class PS_TModifyDesiredCurveFrameModel
{
	/*============================================================================
	* PUBLIC
	*============================================================================*/
	public static String sPrintValueMetric = "PRINT_METRIC";
	/** The graph show the tv or the tvi value on the graphs(both) */
	public static String sShowTVI = "SHOW_TVI";
	/** This is the point that determines when the curve transitions from CMY values to Black values */
	public static String sTransitionPoint = "TRANSITION_POINT";	
	/** The lightest point of the printable area */
	public static String sLightestPoint = "LIGHTEST_POINT";
	/** The darkest point of the printable area */
	public static String sDarkestPoint = "DARKEST_POINT";

	/*============================================================================
	* PRIVATE
	*============================================================================*/
	/** The options model that is used to remember and work on the settings chosen by the user for this graph */
	private Hashtable<String, Object> iOptions;
	/** Provides the UI names and colors of the inks */
	private PS_TCMSProxy iCMS;
	/** The Vector that will hold the values of all the Separations */
	private Vector<PS_TModifiedCurveModel> iCurves;
	/** Whether the setup is readonly */
	private boolean iReadOnly;
	/** The logic channel type */
	private PSC_TLogic iLogic;

	/*******************************************************************************
	 * PS_TModifyDesiredCurveFrameModel()
	 *******************************************************************************/
	/**
	 * This logic model can be used by anyone who needs to hold information about
	 * the state of the current modifiable target curve. Each curvemodel needs a
	 * PSC_IToneSetupChannel and based on the information in that channel we could
	 * do all the calculations and get the necessary data to create the model.
	 * 
	 * @param pCMS
	 * @param pMetric
	 * @param pReadOnly
	 * @param pSetup This is the setup holding the logic channel
	 */
	public PS_TModifyDesiredCurveFrameModel(PS_TCMSProxy pCMS, PSC_TMetric pMetric, boolean pReadOnly, PSC_ISetup pSetup)
	{		
		iReadOnly = pReadOnly;
		iOptions = new Hashtable<String, Object>();
		// The metric option starts as the metric passed in; updateModel may replace it.
		iOptions.put(sPrintValueMetric, pMetric);
		// Stored as a Boolean from the start, so the casts in getShowTVI and setShowTVI always
		// find a value.
		iOptions.put(sShowTVI, false);
		
		iCMS = pCMS;
		iCurves = new Vector<PS_TModifiedCurveModel>();
		// The logic of the whole setup has to be known for the creation of model data
		iLogic = pSetup.getLogic();
	}
	
	/*******************************************************************************
	 * addSeparation()
	 *******************************************************************************/
	/**
	 * Add a new separation and its channel from which it's mdified points,
	 * separation name, screeninfo etc can be retrieved to the model. Add it to the
	 * end of the list and the return the index into the list.
	 * 
	 * @param pToneSetupChannel
	 *            The setupchannel whose target curve will be modified
	 * @return The index of the new curve model in the list
	 */
	public int addSeparation(PSC_IToneSetupChannel pToneSetupChannel)
	{
		// Create a new curve model for this Separation
		PSC_TInk[] inks = pToneSetupChannel.getInks();
		String separation = iCMS.getUIInkName(inks);
		
		Color color = iCMS.getColor(inks);
		
		// Every curve model gets the setup-wide read-only flag and logic, not values of its own.
		iCurves.add(new PS_TModifiedCurveModel(separation, color, pToneSetupChannel, iReadOnly, iLogic));
		
		// Curves are only appended, so the returned index stays valid for that separation.
		return iCurves.size() - 1;
	}
	
	/*******************************************************************************
	 * getAllCurves
	 *******************************************************************************/
	/**
	 * @return A vector(direct access to the information of the ModifiedCurveModel)
	 *         that has all the models that could be used to access the model
	 *         information for a certain CurveModel.
	 */
	public Vector<PS_TModifiedCurveModel> getAllCurves()
	{
		// The live vector, not a copy; changes by the caller affect this model.
		return iCurves;
	}

	/*******************************************************************************
	 * updateModel()
	 *******************************************************************************/
	/**
	 * This method will recalculate all the data for all the curves and then set
	 * the print value metric option to the metric used by the curve model at
	 * index 1, if there is one.
	 */
	public void updateModel()
	{
		for (PS_TModifiedCurveModel model : iCurves)
		{
			model.updateModel();
		}

		// Reads the curve at index 1, the second one added. With a single curve the metric option
		// keeps its constructor value.
		if (iCurves.size() > 1)
		{
			iOptions.put(sPrintValueMetric, iCurves.get(1).getMetric());
		}
	}

	/*******************************************************************************
	 * getShowTVI()
	 *******************************************************************************/
	/**
	 * @return The value of whether the graph tab should show the TVI graph
	 *         measurements
	 */
	public boolean getShowTVI()
	{
		return ((Boolean)iOptions.get(sShowTVI)).booleanValue();
	}

	/*******************************************************************************
	 * setShowTVI()
	 *******************************************************************************/
	/**
	 * Set whether the TVI graph should be set to the tabs on all separations
	 * 
	 * @param pShowTVI
	 */
	public void setShowTVI(boolean pShowTVI)
	{
		// Propagates only on a change. Each curve model then notifies its own listeners only if
		// its own flag differs.
		if (pShowTVI != ((Boolean)iOptions.get(sShowTVI)).booleanValue())
		{
			iOptions.put(sShowTVI, pShowTVI);
			for (PS_TModifiedCurveModel model : iCurves)
			{
				model.setShowTVI(pShowTVI);
			}
		}
	}
}
