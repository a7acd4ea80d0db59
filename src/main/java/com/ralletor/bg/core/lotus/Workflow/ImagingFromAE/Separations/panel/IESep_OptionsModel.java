/*
 * Extends the imaging options model with a lookup of destination color profiles for four-colorant
 * print output. The one method builds matching colorant name and type lists, asks the proxy field
 * from the parent model for matching profiles, and returns them sorted in natural order.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OptionsModel;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TStringComparator;

import java.util.Arrays;
import java.util.Vector;

public class IESep_OptionsModel
	extends
	IE_OptionsModel
	{
	// public constructor
	public IESep_OptionsModel() {}

	public Vector<String> getOutputColorProfiles()
		{
		Vector<String> voVector = null;
		try
			{
			// The value 1 is passed for three flag arguments: colorant check, monochrome check and
			// basic profiles.
			BG_TUInt32 lvFromData = new BG_TUInt32(1L);
			BG_TUInt32 lvNrOfColorants = new BG_TUInt32(4L);
			// Names and types are paired by position, giving four colorants that are each of type
			// "process".
			Vector<String> lvNamePattern = new Vector<String>();
			lvNamePattern.add("cyan");
			lvNamePattern.add("magenta");
			lvNamePattern.add("yellow");
			lvNamePattern.add("black");
			Vector<String> lvTypePattern = new Vector<String>();
			lvTypePattern.add("process");
			lvTypePattern.add("process");
			lvTypePattern.add("process");
			lvTypePattern.add("process");
			voVector = iCmsProxy.GetListOfDestinationProfiles(
					//Context
					"print",
					//NrOfColorants
					lvNrOfColorants,
					//CheckColorants
					lvFromData,
					//CheckMonochrome
					lvFromData,
					//ColorantNames as vector of strings
					lvNamePattern,
					//ColorantTypes as vector of strings
					lvTypePattern,
					//ShowBasicProfiles
					lvFromData,
					//Provider
					"TCMS_ALL_PROFILES",
					//FilterPattern (String)
					"",
					//User ICC profiles directory
					"");
			// sort the profile names in natural order
			final String[] lvTempColorProfiles = voVector.toArray(new String[voVector.size()]);
			Arrays.sort(
					lvTempColorProfiles,
					BG_TStringComparator.NATURAL_ORDER);
			voVector = new Vector<String>(Arrays.asList(lvTempColorProfiles));
			}
		catch (Exception eExc)
			{
			// Any exception, including a null result from the proxy failing at toArray, yields an
			// empty vector, so this method never returns null.
			voVector = new Vector<String>();
			}
		return voVector;
		}
	}
