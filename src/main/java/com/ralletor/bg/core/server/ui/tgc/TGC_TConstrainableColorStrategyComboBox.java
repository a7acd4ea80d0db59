package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/** Color strategy combo box whose contents can be constrained.
 *  With the constraint "CMYK" at most 4 output inks are used,
 *  with "NOCMS" a fixed list is shown without asking the CMS.
 */

public class TGC_TConstrainableColorStrategyComboBox extends TGC_TColorStrategyComboBox
{
    /**
     * The default key is neither "CMYK" nor "NOCMS", so the ink count is not capped and the CMS is
     * queried.
     */
    protected String iConstraintKey = "MULTICHANNEL";

    public TGC_TConstrainableColorStrategyComboBox(TGF_IOptions optionsModel)
    {
	this(optionsModel, "MULTICHANNEL");
    }

    public TGC_TConstrainableColorStrategyComboBox(String displayName, TGF_IOptions optionsModel)
    {
	this(displayName, optionsModel, "MULTICHANNEL");
    }

    public TGC_TConstrainableColorStrategyComboBox(TGF_IOptions optionsModel, String constraint)
    {
        super(optionsModel);
        // Field initializers run only after super returns. Anything the superclass constructor
        // does therefore runs with iConstraintKey still null, before this constraint applies.
        setConstraint(constraint);
    }

    public TGC_TConstrainableColorStrategyComboBox(String displayName, TGF_IOptions optionsModel, String constraint)
    {
        super(displayName, optionsModel);
        setConstraint(constraint);
    }

    public void setConstraint(String constraintKey)
    {
        // Must not be null, because the key is compared with equals() in setNumberOfOutputInks and
        // GetContents. The comparison is case-sensitive.
        iConstraintKey = constraintKey;
    }

    private String getConstraint()
    {
        return iConstraintKey;
    }

    // Take into account the constraint.
    public void setNumberOfOutputInks(int numberOfinks)
    {
        // Under "CMYK" the count is capped: 6 inks become 4, while 3 stay 3.
        if (iConstraintKey.equals("CMYK"))
        {
            // do not fetch more than 4 if the constraint is equal to cmyk
            iNrOutputInks = (numberOfinks>4) ? new BG_TUInt32(4L) : new BG_TUInt32(numberOfinks);
        }
        else
        {
            iNrOutputInks = new BG_TUInt32(numberOfinks);
        }

        // update the model
        setModel(new javax.swing.DefaultComboBoxModel(GetContents()));
    }


    protected synchronized Vector GetContents()
    {
        // rebuild the list of color strategies
        iColorStrategies = null;
        // The lock is the TGC_TColorStrategyComboBox class object, so rebuilds in every instance
        // that locks on it run one at a time.
        synchronized (TGC_TColorStrategyComboBox.class)
        {
            try
            {
                // if NO CMS requested, give a special list (without interaction of the CMS)
                if (iConstraintKey.equals("NOCMS"))
                {
                    // This fixed list gets neither the empty entry nor the default-first
                    // reordering, since both are done only in the CMS branch.
                    iColorStrategies = new Vector();
                    iColorStrategies.insertElementAt("preview", 0);
                    iColorStrategies.insertElementAt("linear",  1);
                }
                else
                {

                    CMS_TProxy lCMSServer = Finder.getCMSServer();
                    String     lDestinationProfile = null; 

                    if (iOptionsModel.getOption("DestinationProfileOfConf")!=null)
                    {
                        lDestinationProfile = (String) iOptionsModel.getOption("DestinationProfileOfConf");
                    }

                    if (lDestinationProfile!=null)
                    {
                        // With a profile and no inks, the CMS is asked without the profile. With
                        // inks, the ink count is passed only when the profile is ""; otherwise the
                        // profile is passed with zero inks.
                        if (iNrOutputInks.intValue()<=0)
                        {
                            // No callback on a profile but get the possible profiles:
                            // ColorStrategies contains Strings!!!
		            iColorStrategies = lCMSServer.ColorStrategiesExt("",
				                                                new BG_TUInt32(0L),
                                                                     iHighestAllowedVersion);
                            // Only the two profile-less queries are checked for an empty result;
                            // the results at 330 and 336 are used as returned.
                            if (iColorStrategies.isEmpty())
                            {
                                throw new Throwable("No Color Strategy named \"linear\" found!");
                            }
                        }
                        else
                        {
                            // callback on the profile and number of inks
                            if (lDestinationProfile.equals("") && (iNrOutputInks.intValue()>0))
                            {
                                iColorStrategies = lCMSServer.ColorStrategiesExt("",
                                                                                 iNrOutputInks,
                                                                                 iHighestAllowedVersion);
                            }
                            else
                            {
                                iColorStrategies = lCMSServer.ColorStrategiesExt(lDestinationProfile,
                                                                                 new BG_TUInt32(0L),
                                                                                 iHighestAllowedVersion);
                            }
                        }
                    }
                    else
                    {
		        iColorStrategies = lCMSServer.ColorStrategiesExt("",
				                                            new BG_TUInt32(0L),
                                                                 iHighestAllowedVersion);

                        if (iColorStrategies.isEmpty())
                        {
                            throw new Throwable("No Color Strategy named \"linear\" found!");
                        }
                    }

                    // Finally add an empty entry
                    iColorStrategies.insertElementAt("", 0);

                    // Make sure the default color strategy is first in the list.
                    // Remove at default strategy.
                    int index = iColorStrategies.indexOf(sDefaultStrategy);
                    // Example: [a, default] becomes ["", a, default] and then [default, "", a].
                    // The empty entry sits second whenever the default is found.
                    if (index>=0)
                    {
                        iColorStrategies.removeElementAt(index);
                        // and re-add if as first element:
                        iColorStrategies.insertElementAt(sDefaultStrategy, 0);
                    }
                }
            }
            catch (Throwable ex)
            {
                // After a failure iColorStrategies holds whatever was assigned before the throw.
                // That is an empty vector if the CMS lookup or query itself failed, or the empty
                // vector from a query that found nothing.
                ex.printStackTrace();
                // only report the error
                Msg.error(this, "tgc.message.CMS_EXCEPTION", new Object[] {ex.toString()});
                if (iColorStrategies == null)
                {
                    iColorStrategies = new Vector();
                }
            }


        }
        return iColorStrategies;
    }


    protected TGC_TColorStrategyComboBox createEditorComponent(TGF_IOptions optionsModel, String optionName)
    {
        TGC_TConstrainableColorStrategyComboBox colorStrategyComboBox = new TGC_TConstrainableColorStrategyComboBox(optionName, optionsModel);
        // The two-argument constructor sets "MULTICHANNEL", so this constraint has to be copied
        // explicitly.
        colorStrategyComboBox.setConstraint(this.getConstraint());
        return colorStrategyComboBox;
    }
}
