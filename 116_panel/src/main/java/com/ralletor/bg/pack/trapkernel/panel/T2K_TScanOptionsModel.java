/*
 * Keeps a hashtable of trapping scan options taken from getOptions, fills in a default for each
 * known option and converts stored values to the type of that default, and sends property change
 * events for chosen options. The update method reloads the table and registers the defaults with
 * events switched off. It then compares the job ID of the job folder with the last one seen, and
 * on a change it removes the old job's parameters from the smart-names template and merges in the
 * new job's parameters. The constructor first fills that template from the config server.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.Component;
import java.util.Hashtable;

public class T2K_TScanOptionsModel extends TGF_TAbstractOptionsModel
{
    /**
     * Option table that getOption and the two-argument setOption use; it stays null until update
     * gets a non-null table from getOptions.
     */
    public Hashtable iOptions = null;
    /**
     * Maps an option name to a Boolean flag; a name with no entry never fires an event.
     * setFireEvents fills it in the constructor.
     */
    public Hashtable iFireEvent = null;
    /**
     * Global switch that setOption(String, Object) checks on top of the per-name flags; update
     * clears it while the defaults are registered.
     */
    private boolean iFireEventEnabled = true;
    public SN_TModel iSNModel = null;
    private String iJID; // the jobID of the last loaded job
    /**
     * Parameters of job iJID that are currently merged into the smart-names template, kept so they
     * can be removed before another job's parameters go in.
     */
    private J_TJobParamWrapper[] iCurrentJobParams = null;

    public boolean IsOutputSectionDisabled()
    {
        return true;
    }

    public T2K_TScanOptionsModel()
    {
        super();
        // A failure here is only printed, and the fields set before the failing step keep their
        // values, so iSNModel can be null or have no template.
        try
        {
            iFireEvent = new Hashtable(15);
            setFireEvents();
            iSNModel = new SN_TModel();

            T_TName tn = new T_TName();
            CFS_TProxy lConfigIF = Finder.getConfigServer();
            // Fills the template from the config server, keyed by the lowercased server tree name;
            // the remaining arguments are null.
            T_TCFS.FillTempl(tn, lConfigIF, lConfigIF.GetServerTreeName().toLowerCase(), null, null, null);
            iSNModel.SetTName(tn);
            iJID = null;
        } catch (Exception e)
        {
            System.out.println("T2K_TScanOptionsModel: Exception");
            e.printStackTrace();
        }
    }

    public SN_TModel getSNModel()
    {
        return iSNModel;
    }

    public void print()
    {
        try
        {
            Hashtable OptionTable = getOptions();
            System.out.println(OptionTable);
        } catch (Exception e)
        {
            System.out.println("T2K_TScanOptionsModel: Exception");

        }
    }


    public void launch()
    {
    }

    public void update()
    {
        try
        {
            // Load options
            iOptions = (Hashtable) getOptions();
            // The rest of update depends on the table, so nothing further happens when getOptions
            // returns null.
            if (iOptions == null)
            {
                System.out.println("T2K_TScanOptionsModel: Error loading ticket");
                return;
            }

            // Initialize  option table
            setFireEventsEnabled(false);
            registerOptions(iOptions);
            setFireEventsEnabled(true);

            // This enables the update of the SmartNames when the loaded
            // job has changed
            BG_TJFRef lJFRef = GetJobFolder();
            String lJID = null;

            if (lJFRef != null)
            {
                lJID = lJFRef.GetJID();
            }

            // There are three cases: both IDs are null, so nothing happens; the IDs are equal, so
            // nothing happens; or they differ, either one is null, and the template is rebuilt.
            // For example, if iJID is "A" and the folder holds "B", A's parameters are removed and
            // B's are loaded.
            if (lJID == null && iJID == null)
            {
                // There is no job loaded, do nothing
            } else if (lJID == null || iJID == null ||
                       ! lJID.equals(iJID))
            {
                // We need to update the SmartNames
                T_TName tn = iSNModel.GetTName();
                // The new ID is stored before the load, so a failed load still marks the job as
                // seen, and no retry happens until the job changes.
                iJID = lJID;
                if (iCurrentJobParams != null)
                {
                    // The previous job's parameters are removed first, so the parameters of two
                    // jobs never mix in the template.
                    J_TProxy.UnJPFromTName(iCurrentJobParams, tn);
                }

                if (iJID == null)
                {
                    iCurrentJobParams = null;
                }
                else
                {
                    // Load JobParams
                    try
                    {
                        iCurrentJobParams = Finder.getJobServer().GetJobParameters(iJID);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        // A failed load shows an error dialog and leaves iCurrentJobParams null.
                        Msg.error((Component) null, Loc.translate("cp.err.jobparams", e.getMessage()), e);
                        iCurrentJobParams = null;
                    }
                    J_TProxy.JP2TName(iCurrentJobParams, tn);
                    iSNModel.SetTName(tn);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public Object getOption(String lName)
    {
        // Returns null before the first update that succeeds, and also for an unknown name.
        if (iOptions == null) return null;
        return iOptions.get(lName);
    }

    /**
     * A null value is stored as the BG_TAnyNull.sInstance marker, because Hashtable rejects null.
     * The event still carries the raw null, while the old value can be the marker. The method
     * returns the previous entry, or null when the table or the name is null.
     */
    public Object setOption(Hashtable aOptions, String lName, Object lValue, boolean lFireEvent)
    {
        Object lOld = null;
        if (aOptions != null && lName != null)
        {
            if (lValue == null)
            {
                lOld = aOptions.put(lName, BG_TAnyNull.sInstance);
            }
            else
            {
                lOld = aOptions.put(lName, lValue);
            }
            if (lFireEvent)
            {
                firePropertyChange(lName, lOld, lValue);
            }
        }
        return lOld;
    }

    public Object setOption(String lName, Object lValue)
    {
        boolean lFire = false;
        // The event fires only when the name is flagged true and events are enabled. For example,
        // "gapDistance" fires by default, while "trapWeight" never fires.
        Boolean lObj = (Boolean)iFireEvent.get(lName);
        if (lObj == null)
        {
            lFire = false;
        }
        else
        {
            lFire = isFireEventsEnabled() && lObj.booleanValue();
        }

        return setOption(iOptions, lName, lValue, lFire);
    }


    /**
     * Registers the defaults again on the current table; it does nothing before update has loaded
     * one.
     */
    private void registerOptions()
    {
        if (iOptions == null) return;
        registerOptions(iOptions);
    }

    /**
     * The class of each default sets the type that an existing value is converted to. For example,
     * an imported Integer 10 for "minInkDiff" becomes a BG_TUInt32, and a Boolean for
     * "ignoreBitmaps" is kept as it is.
     */
    protected void registerOptions(Hashtable aOptions)
    {
        // General options
        registerOption(aOptions, "minInkDiff",                new BG_TUInt32(10));
        registerOption(aOptions, "inkOpacityMode",            Boolean.FALSE);
        registerOption(aOptions, "reverseTrapDirection",      new BG_TUInt32(0));
        registerOption(aOptions, "CTDirection",               new BG_TUInt32(0));
        registerOption(aOptions, "CTTrapType",                new BG_TUInt32(1));
        registerOption(aOptions, "CTToLWIntensityDelta",      new BG_TUInt32(6));

        // Scan options
        registerOption(aOptions, "scanFunctorName",           new String("trp_tlightnessfunctor"));
        registerOption(aOptions, "selectionMode",             new String("auto"));
        registerOption(aOptions, "gapDistance",               new Double(0));
        registerOption(aOptions, "minTextSize",               new BG_TUInt32(0));
        registerOption(aOptions, "ignorePatterns",            Boolean.FALSE);
        registerOption(aOptions, "ignoreBitmaps",             Boolean.FALSE);
        registerOption(aOptions, "ignoreOverprintingBlends",  Boolean.FALSE);
        registerOption(aOptions, "ignoreExternalObjects",     Boolean.TRUE);
        registerOption(aOptions, "ignoreTrapLayers",          Boolean.FALSE);

        // Trap
        registerOption(aOptions, "trapAction",                new BG_TUInt32(1));
        registerOption(aOptions, "pullbackAction",            new BG_TUInt32(1));
        registerOption(aOptions, "reverseAction",             new BG_TUInt32(1));
        registerOption(aOptions, "allowCTPullback",           Boolean.FALSE);
        registerOption(aOptions, "trapDistance",              new Double(.2));
        registerOption(aOptions, "pullbackDistance",          new Double(.2));
        registerOption(aOptions, "trapWeight",                new BG_TUInt32(100));
        registerOption(aOptions, "truncationMode",            new BG_TUInt32(0));
        registerOption(aOptions, "caps",                      new BG_TUInt32(1));
        registerOption(aOptions, "corners",                   new BG_TUInt32(0));
        registerOption(aOptions, "miterLimit",                new BG_TUInt32(4));
        registerOption(aOptions, "ComplexTrapType",           new BG_TUInt32(3));
        registerOption(aOptions, "globalizePerFillPair",      Boolean.FALSE);
        registerOption(aOptions, "globalizePerFillPairLevel", new Integer(-1));
        registerOption(aOptions, "maxSizeForGlobalDecision",  new Double(-1.0));
        registerOption(aOptions, "suggestCTPullback",         Boolean.FALSE);
        registerOption(aOptions, "ignoreLuminanceForPullback",Boolean.FALSE);
     }

    public void registerOption(Hashtable aOptions, String lName, Object lDefaultValue)
    {
        if (lName == null)
            return;
        setDefaultOption(aOptions, lName, lDefaultValue);
    }

    /**
     * Returns the stored value when it already has the expected type. Otherwise it returns the
     * pre-conversion value that put replaces, or null when the default is newly added, because put
     * returns null for an absent key.
     */
    public Object setDefaultOption(Hashtable aOptions, String aName, Object aDefaultValue)
    {
        // Assumes the convention "import type" == "default type"
        if (aOptions == null ||
            aName == null)
            return null;

        Object lValue = null;
        if (aOptions.containsKey(aName))
        {
            lValue = aOptions.get(aName);
            Class lImportType = null;
            // A null default means the expected stored value is the BG_TAnyNull marker.
            if (aDefaultValue == null)
            {
                lImportType = BG_TAnyNull.class;
            }
            else
            {
                lImportType = aDefaultValue.getClass();
            }
            if (lImportType.isInstance(lValue))
            {
                return lValue;
            }
            // Example: "ignoreBitmaps" maps to Integer 1 and the default is Boolean.FALSE. The
            // Integer is converted to Boolean true, and Integer 1 is returned.
            return aOptions.put(aName, convertOptionType(lValue, lImportType));
        }

        // Option not yet in table, add default value
        if (aDefaultValue == null)
        {
            return aOptions.put(aName, BG_TAnyNull.sInstance);
        }
        return aOptions.put(aName, aDefaultValue);
    }

    /**
     * aValue must not be null, because the equals call below would throw; the caller in this file
     * passes values read from a Hashtable, which cannot hold null.
     */
    public Object convertOptionType(Object aValue, Class aDefaultType)
    {
        Object lIn = null;
        if (aValue instanceof Boolean)
        {
            // Convert to Integer
            boolean lBool = ((Boolean)aValue).booleanValue();
            // A Boolean becomes 1 or 0 so that the numeric branches can convert it. For example,
            // Boolean.TRUE with a Double target gives 1.0.
            lIn = new Integer(lBool ? 1 : 0);
        }
        else if (aValue.equals(BG_TAnyNull.sInstance))
        {
            lIn = new Integer(0);
        }
        else
        {
            lIn = aValue;
        }
        if (aDefaultType == String.class)
        {
            // A String target uses toString of the original value, not of the Boolean or marker
            // translation.
            return new String(aValue.toString());
        }
        if (lIn instanceof Number)
        {
            Number lNumber = (Number)lIn;
            if (aDefaultType == Integer.class)
            {
                return new Integer(lNumber.intValue());
            }
            if (aDefaultType == Short.class)
            {
                return new Short(lNumber.shortValue());
            }
            if (aDefaultType == Byte.class)
            {
                return new Byte(lNumber.byteValue());
            }
            if (aDefaultType == Double.class)
            {
                return new Double(lNumber.doubleValue());
            }
            if (aDefaultType == Float.class)
            {
                return new Float(lNumber.floatValue());
            }
            if (aDefaultType == BG_TUInt32.class)
            {
                // Fractions are cut off by longValue, so a Double 0.2 becomes a BG_TUInt32 of 0.
                return new BG_TUInt32(lNumber.longValue());
            }
            if (aDefaultType == BG_TUInt16.class)
            {
                return new BG_TUInt16(lNumber.intValue());
            }
            if (aDefaultType == BG_TUInt8.class)
            {
                return new BG_TUInt8(lNumber.intValue());
            }
            if (aDefaultType == Boolean.class)
            {
                // Any nonzero number maps to true and zero maps to false, so Integer 1 converted
                // back gives Boolean true.
                return new Boolean(lNumber.intValue() != 0);
            }
        }
        // Reached for a non-numeric value or an unhandled target type; the value is returned
        // unconverted after the Boolean and marker translation, so it can still have the wrong
        // type.
        System.out.println("convertOptionType(): Unable to convert to " + aDefaultType.toString());
        return lIn;
    }

    /**
     * In the shown code, only these four options are flagged to fire change events.
     */
    public void setFireEvents()
    {
        setFireEvent("scanFunctorName", true);
        setFireEvent("gapDistance", true);
        setFireEvent("CTTrapType", true);
        setFireEvent("reverseTrapDirection", true);
    }

    public void setFireEventsEnabled(boolean aValue)
    {
        iFireEventEnabled = aValue;
    }

    private boolean isFireEventsEnabled()
    {
        return iFireEventEnabled;
    }

    public void setFireEvent(String lName, boolean lValue)
    {
        Boolean lObj = lValue ? Boolean.TRUE : Boolean.FALSE;
        iFireEvent.put(lName, lObj);
    }
}
