/*
 * Adds proofing-specific launch checks and colour-management lookups to the imaging options model.
 * OKToLaunch combines the base checks with two checks defined here. One compares the page box,
 * after the scale and rotation options are applied, against the media size. The other asks the
 * inherited CMS proxy about PantoneLIVE books, the client license and ink presence. Strategy,
 * profile and rendering-intent lists come from a CMSUtils wrapper built over the same proxy, and
 * strategy lists are limited to four-ink strategies when the output file settings require it. A
 * flag set from outside holds back warnings for the default ticket until the panel reports it has
 * been fully updated.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_OptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TStringComparator;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class IEPrf_OptionsModel extends IE_OptionsModel
{
	protected CMSUtils iCms = null;
	private boolean iPanelFullyUpdated = false;
	
	/**
	 * Ink count handed to the CMS strategy lookups when output is not limited to four inks.
	 */
	protected static int sAllStrategies = -1;
	private static int sCMYKStrategiesOnly = 4;

	/**
	 * Scale modes offered to the panel; the last three cause VScale and HScale percentages to be
	 * applied to the job size.
	 */
	private static String[] sScaleOptions = new String[] {"Not", "ByPercent", "FitSize", "FitWidth"};
	
	public IEPrf_OptionsModel()
	{
		super();
		// Relies on the super constructor having set iCmsProxy, because the wrapper is built over
		// it here.
		iCms = new CMSUtils(iCmsProxy);
	}

	
	public boolean OKToLaunch()
	{
		// The non-short-circuit & runs all three checks even after one fails, so each failing
		// check shows its own error message.
		return super.OKToLaunch() &
				checkTransformedJobSizes() &
				checkInkSelection();
	}
	 
	/**
	 * Fails only when the transformed size is known, both media sizes are non-zero, and either
	 * dimension exceeds the media by more than the tolerance. For example, a 210.0005 x 297 job on
	 * 210 x 297 media passes, while 210.01 x 297 fails.
	 */
	protected boolean checkTransformedJobSizes()
	{
		boolean ok = true;
		double jobSizeItem[] = getTransformedJobSizes();
		if(jobSizeItem != null)
		{ // jobSizeItem will be NULL when a field contains a template
			double mediaSize[] = getSizesOfMedia();
			if (mediaSize[0] != 0 && mediaSize[1] != 0) // Only when media exists
			{		
				double tolerance = 0.001f;
				if ((jobSizeItem[0] > mediaSize[0] + tolerance) || (jobSizeItem[1] > mediaSize[1] + tolerance))
				{
                  String jobSizeItemStr = String.format("%.3f", jobSizeItem[0]) + " x " + String.format("%.3f", jobSizeItem[1]) + " mm";
                  String mediaSizeStr = String.format("%.3f", mediaSize[0]) + " x " + String.format("%.3f", mediaSize[1]) + " mm";
				  Msg.error(null, Loc.translate("ie.model.warning.transformations", jobSizeItemStr, mediaSizeStr));
                  ok = false;
				}
			}
		}
		return ok;
	}

	/**
	 * Returns null when there is no page box or when any of Rotate, Scale, VScale or HScale is
	 * null or still contains a template. Otherwise index 0 is scaled by VScale and index 1 by
	 * HScale. For example, 200 x 100 with VScale 50 and HScale 200 becomes 100 x 200, and Rotate
	 * 90 then gives 200 x 100.
	 */
	public double[] getTransformedJobSizes()
	{
		double result[] = getSizesOfSelectedPageBox();
		
		if(result != null)
		{
			String rotateString = (String) getOption("Rotate");
			String scaleOptionString = (String) getOption("Scale");
			String vScaleOptionString = (String) getOption("VScale");
			String hScaleOptionString = (String) getOption("HScale");
			if (rotateString != null && !SmartName.ContainsTemplates(rotateString) &&
				scaleOptionString != null && !SmartName.ContainsTemplates(scaleOptionString) &&
				vScaleOptionString != null && !SmartName.ContainsTemplates(vScaleOptionString) &&
				hScaleOptionString != null && !SmartName.ContainsTemplates(hScaleOptionString))
			{
				// apply the scale percentages to the page box sizes
				if (scaleOptionString.equalsIgnoreCase("ByPercent" ) ||
					scaleOptionString.equalsIgnoreCase("FitSize"   ) ||
					scaleOptionString.equalsIgnoreCase("FitWidth"  ))
				{
					try 
					{
						// Both values are parsed before either one is applied, so an unparsable
						// percentage leaves both dimensions unscaled.
						double vScale = Double.parseDouble(vScaleOptionString);
						double hScale = Double.parseDouble(hScaleOptionString);
						result[0] *= vScale / 100.0;
						result[1] *= hScale / 100.0;
					} 
					catch (Exception e)
					{
						
					}
				}
				
				// Only 90 and 270 swap width and height; any other rotation value keeps their
				// order.
				if (rotateString.equalsIgnoreCase("90") || rotateString.equalsIgnoreCase("270"))
				{
					double swapDouble = result[0];
					result[0] = result[1];
					result[1] = swapDouble;
				}
			}
			else
			{
				result = null;
			}
		}
		return result;
	}
	

	/**
	 * The ink check runs only when the license is not missing, so at most one of the two messages
	 * appears.
	 */
	protected boolean checkInkSelection()
	{
		boolean ok = true;
		if (missingPantoneLiveLicense())
		{
			Msg.error(null, Loc.translate("ie.model.warning.PantoneLiveLicenseNotAvailable"));
			ok = false;
		}
		else if (missingPantoneLiveInk())
		{
			Msg.error(null, Loc.translate("ie.model.warning.PantoneLiveInkNotAvailable"));
			ok = false;
		}
		return ok;
	}
	
	
	public boolean getAllowPublicParameters()
	{
		return true;
	}

	public String[] getPossibleScalings()
	{
		return sScaleOptions;
	}


	public Vector<String> getColorStrategies()
	{
		Vector<String> colorStrategies = new Vector<String>();		
		try
		{
			// getNrOfOutputInks yields either 4 or sAllStrategies, depending on file type,
			// assembly and compression.
			colorStrategies = iCms.getAllSupportedColorStrategies(getNrOfOutputInks(), false);			
			colorStrategies = sortInNaturalOrder(colorStrategies);
		}
		catch (Exception e)
		{
			Msg.error(null, Loc.translate("ie.model.warning.strategy"));
		}
		return colorStrategies;
	}

	/**
	 * Sorts a copy with the natural-order comparator and returns a new vector; the argument is not
	 * reordered.
	 */
	private static Vector<String> sortInNaturalOrder(Vector<String> vector)
	{
		String[] array = vector.toArray(new String[vector.size()]);
		Arrays.sort(array, BG_TStringComparator.NATURAL_ORDER);
        return new Vector<String>(Arrays.asList(array));
	}

	public Vector<String> getEmulationColorStrategies()
	{
		Vector<String> emulationStrategies = new Vector<String>();
		String strategy = (String) getOption("ColorStrategy");
		try
		{
		    // With no concrete strategy chosen (empty or templated), every strategy is offered.
		    // Otherwise only strategies whose destination profile matches the chosen strategy's
		    // source profile are offered.
		    if (strategy == null || StringUtils.isEmpty(strategy) || SmartName.ContainsTemplates(strategy))
		    {
		        emulationStrategies = iCms.getAllSupportedColorStrategies(sAllStrategies, true);
		    }
		    else
		    {	
			    String profile = iCms.getSourceProfileForStrategy(strategy);
			    emulationStrategies = iCms.getColorStrategiesForDestinationProfile(profile, true);
		    }
			emulationStrategies = sortInNaturalOrder(emulationStrategies);
		}
		catch (Exception e)
		{
			Msg.error(null, Loc.translate("ie.model.warning.emulationstrategy"));
		}
		
		return emulationStrategies;
	}


	/**
	 * Returns null when the strategy lookup throws; the option value is passed on unchecked, even
	 * when it is null or templated.
	 */
	public String getDestinationProfile()
	{
		String profile = null;
		String strategy = (String)getOption("ColorStrategy");
		try
		{
			profile = iCms.getDestinationProfileForStrategy(strategy);
		}
		catch (Exception e)
		{
		}

		return profile;
	}

	
	/**
	 * For any ticket other than the default one, warnings are always ready.
	 */
	public boolean isReadyToShowWarnings()
	{
		boolean result = true;
		
		if(isDefaultTicket())
		{ 
			// for the default ticket, warnings wait until the panel has been fully updated
			result = iPanelFullyUpdated;
		}

		return result;		
	}


	public void setPanelFullyUpdated(boolean panelFullyUpdated)
	{
		iPanelFullyUpdated = panelFullyUpdated;
	}


	public Vector<String> getRenderingIntentsForProfile(String profile)
	{
		return iCms.getRenderingIntentsForProfile(profile);
	}


	public Vector<String> getPressProfiles()
	{
		return iCms.getPressProfiles();
	}
	
	/**
	 * Only four-ink output passes the CMYK ink names, each marked process. Any other ink count
	 * passes null for both lists.
	 */
	public Vector<String> getProoferProfiles()
	{
		Vector<String> inks = null;
		Vector<String> procs = null;
		
		if (getNrOfOutputInks() == 4)
		{
			inks = new Vector<String>();
			inks.addElement("cyan");
			inks.addElement("magenta");
			inks.addElement("yellow");
			inks.addElement("black");
		
			procs = new Vector<String>();
			procs.addElement("process");
			procs.addElement("process");
			procs.addElement("process");
			procs.addElement("process");
		}
		
		return iCms.getProoferProfiles(inks, procs);
	}

	
	/**
	 * Scans the selected inks until the first one from a PantoneLIVE book, and queries the license
	 * only if one is found. A failed book check shows a message and moves on to the next ink. A
	 * failed license query counts as missing, and a null ink list counts as not missing.
	 */
	protected boolean missingPantoneLiveLicense()
	{
		boolean missingLicense = false;
		
		boolean usePantoneLiveInks = false;
		
		Vector<Hashtable<String, Object>> inks = getSelectedInks();
		if(inks != null)
		{
			Enumeration<Hashtable<String, Object>> e = inks.elements();
			while(e.hasMoreElements())
			{
				Hashtable<String, Object> ink = e.nextElement();
				String book = (String)ink.get("Book");				
				try
				{
					if(iCmsProxy.IsPantoneLIVEBook(book).intValue() == 1)
					{
						usePantoneLiveInks = true;
						break;
					}
				}
				catch (Exception ex)
				{
					Msg.error(null, Loc.translate("ie.model.warning.UnableToCheckPantoneLiveBooks"));
				}
			}
			
			try
			{
				if(usePantoneLiveInks)
				{
					missingLicense = !iCmsProxy.GetPantoneLIVEClientLicense();
				}
			}
			catch (Exception ex)
			{
				missingLicense = true;
			}			
		}
		
		return missingLicense;
	}

	
	/**
	 * Returns true at the first PantoneLIVE ink whose Color is not found in its book. Inks whose
	 * check throws are reported and skipped.
	 */
	protected boolean missingPantoneLiveInk()
	{
		boolean missingInk = false;
		Vector<Hashtable<String, Object>> inks = getSelectedInks();
		if (inks != null)
		{
			Enumeration<Hashtable<String, Object>> e = inks.elements();
			while (e.hasMoreElements())
			{
				Hashtable<String, Object> inkSpec = e.nextElement();
				String book = (String)inkSpec.get("Book");
				try
				{
					if (iCmsProxy.IsPantoneLIVEBook(book).intValue() == 1)
					{
						String ink = (String)inkSpec.get("Color");
						if (!iCmsProxy.TIDB_InkExists(book, ink))
							return true;
					}
				}
				catch (Exception ex)
				{
					Msg.error(null, Loc.translate("ie.model.warning.UnableToCheckPantoneLiveBooks"));
				}
			}
		}
		return missingInk;
	}
	
	
	/**
	 * Four inks for Jpeg files, and for Tiff written file-per-page with a non-templated
	 * compression containing "jpeg". Every other combination, including a null file type, gives
	 * sAllStrategies. All comparisons ignore case.
	 */
	private int getNrOfOutputInks()
	{
		int nrOfOutputInks = sAllStrategies;
		
		String fileType = (String) getOption("FileType");
		if (StringUtils.equalsIgnoreCase(fileType, "Tiff"))
		{
			String fileAssembly = (String) getOption("FileAssembly");
			if (StringUtils.equalsIgnoreCase(fileAssembly, "FILEPERPAGE"))
			{
				String compression = (String) getOption("Compression");
				if (!SmartName.ContainsTemplates(compression) && StringUtils.containsIgnoreCase(compression, "jpeg"))
					nrOfOutputInks = sCMYKStrategiesOnly;
			}
		}
		else if (StringUtils.equalsIgnoreCase(fileType, "Jpeg"))
			nrOfOutputInks = sCMYKStrategiesOnly;
		
		return nrOfOutputInks;
	}
}
