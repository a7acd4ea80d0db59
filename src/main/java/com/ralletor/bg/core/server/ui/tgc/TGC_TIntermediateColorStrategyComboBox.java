/*
 * Combo box that fills its list of color strategies for intermediate files by querying the CMS
 * server. The query is chosen from its options key and the current values in the options model.
 * GetContents picks a profile and either a destination or an output ink count, then fetches the
 * strategies. It then places an empty entry at the front and moves the default strategy, if
 * listed, ahead of it. createEditorComponent makes further editors of this same type.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Vector;

/** Customized color strategy combo box for intermediate files
 *
 */
public class TGC_TIntermediateColorStrategyComboBox extends TGC_TColorStrategyComboBox
{

	// keys used as model key
	static private final String sColorStrategyForSimulation = "ColorStrategyForSimulation";
	static private final String sColorStrategyForProofer = "ColorStrategyForProofer";
	/**
	 * Read only when this box edits the proofer strategy; its text becomes the profile passed to
	 * the CMS query.
	 */
	static private final String sSimulationProfile = "SimulationProfile";



	public TGC_TIntermediateColorStrategyComboBox(TGF_IOptions model, String pOptionsKey)
	{
		super(model);
		// GetContents compares this key with the two strategy keys above to choose its query.
		this.iOptionsKey = pOptionsKey;
	}
	

	protected synchronized Vector GetContents()
	{
		// Cleared first so the catch block can tell whether this call obtained a list, rather than
		// seeing one left from an earlier call.
		iColorStrategies = null;
		// Locks on the base class, so fetches from every combo box of this family run one at a
		// time, not just calls on this instance.
		synchronized (TGC_TColorStrategyComboBox.class)
		{
			try			
			{
				CMS_TProxy theCMS = Finder.getCMSServer();	
				String strProfile = "";
				// The profile stays empty unless this box edits the proofer strategy and
				// SimulationProfile holds a non-empty value.
				if (iOptionsKey.equals(sColorStrategyForProofer) && iOptionsModel.getOption(sSimulationProfile) != null
					&& !(iOptionsModel.getOption(sSimulationProfile).toString().equals("")) )
				{
					strProfile = iOptionsModel.getOption(sSimulationProfile).toString();
				}
				if( iOptionsKey.equals(sColorStrategyForSimulation) 	|| iOptionsModel.getOption(iDestinationKey) == null )
				{
					iColorStrategies = theCMS.ColorStrategiesExt2(strProfile, "", new BG_TUInt32(0L), iHighestAllowedVersion);
					if( iColorStrategies.isEmpty() )
					{
						throw new Throwable( "No Color Strategy named \"linear\" found!" ); 
					}
				}
				else
				{
					String strDest = (String)iOptionsModel.getOption(iDestinationKey);

					// A destination is set here. With no output inks the plain query runs. An
					// empty destination with inks, for example 4, queries by ink count. Otherwise
					// the destination name is queried with a zero count.
					if (iNrOutputInks.intValue() <= 0)
					{
						iColorStrategies = theCMS.ColorStrategiesExt2(strProfile, "", new BG_TUInt32(0L), iHighestAllowedVersion);
						if( iColorStrategies.isEmpty() )
						{
							throw new Throwable( "No Color Strategy named \"linear\" found!" ); 
						}
					}
					else if (strDest.equals("") && (iNrOutputInks.intValue() > 0))
					{
						iColorStrategies = theCMS.ColorStrategiesExt2(strProfile, "", iNrOutputInks, iHighestAllowedVersion);
					}
					else
						iColorStrategies = theCMS.ColorStrategiesExt2(strProfile, strDest, new BG_TUInt32(0L), iHighestAllowedVersion);
				}

				//
				//	set the default option
				//
				iColorStrategies.insertElementAt("", 0);
				// For example, a result [A, D, B] where D is the default becomes ["", A, D, B],
				// then [D, "", A, B]. Without a default, the empty entry stays first.
				int iDefaultIndex = iColorStrategies.indexOf(sDefaultStrategy);

				if (iDefaultIndex >= 0)
				{
					iColorStrategies.removeElementAt(iDefaultIndex);
					iColorStrategies.insertElementAt(sDefaultStrategy, 0);
				}
			}
			catch (Throwable e)
			{
				// On failure the user gets an error message, and the returned value is an empty list
				// if no list was obtained.
				e.printStackTrace();
				Msg.error(this, "tgc.message.CMS_EXCEPTION", new Object[] { e.toString()});
				// If the failure came after a list was assigned, as with the empty-list throw,
				// that list is returned as it stands.
				if (iColorStrategies == null)
					iColorStrategies = new Vector();
			}
		}

		return iColorStrategies;
	}
	
	protected TGC_TColorStrategyComboBox createEditorComponent(TGF_IOptions pModel, String pKey)
	{
		// Editors made here keep this subclass's rules for building the strategy list.
		return new TGC_TIntermediateColorStrategyComboBox(pModel, pKey);
	}
}
