/*
 * Holds rich-ink trapping options in a Hashtable obtained from the inherited getOptions. It fills
 * in typed defaults for entries that are missing or of the wrong type, and builds an
 * ink-name-to-percentage table for launch. update loads the table and registers the defaults while
 * events are switched off. launch then reads the four addInkName/addInkPercentage pairs and stores
 * the non-zero ones under addInks. setOption writes a value and fires a property change only for
 * keys flagged in iFireEvent, and only while the global switch is on. launch and the two-argument
 * setOption expect update to have set iOptions first.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

public class T2K_TRichInkOptionsModel extends TGF_TAbstractOptionsModel
{
    /**
     * Option table taken from getOptions in update; stays null until update runs.
     */
    public Hashtable iOptions = null;
    /**
     * Per-key Boolean flags saying whether setOption(key, value) may fire a property change; keys
     * absent here never fire.
     */
    public Hashtable iFireEvent = null;
    /**
     * Global switch checked together with the per-key flags; update turns it off while defaults
     * are written.
     */
    private boolean iFireEventEnabled = true;

    public T2K_TRichInkOptionsModel()
    {
        super();
        try {
            // The table must exist before setFireEvents, because setFireEvent writes into it.
            iFireEvent = new Hashtable(15);
            setFireEvents();
        }
        catch (Exception e)
        {
            System.out.println("T2K_TRichInkOptionsModel: Exception");
            e.printStackTrace();
        }
    }

    public void print()
    {
        try {
            Hashtable options = this.getOptions();
            System.out.println(options);
        }
        catch (Exception e)
        {
            System.out.println("T2K_TRichInkOptionsModel: Exception");
        }
    }

    public void addInk(Hashtable aAddInks, int aInkIndex)
    {
        // A percentage may be stored as a Double or as a BG_TUInt32; a Double is truncated by
        // intValue, so 42.9 becomes 42.
        Object lAddInkData = iOptions.get("addInkPercentage"+aInkIndex);

        BG_TUInt32 lAddInkPercentage;
        if (lAddInkData instanceof Double) {
            lAddInkPercentage = new BG_TUInt32(((Double)lAddInkData).intValue());
        } else {
            lAddInkPercentage = (BG_TUInt32)lAddInkData;
        }

        // Zero, missing or null percentages are skipped, so with the defaults only index 1 (Cyan,
        // 80) yields an entry: Cyan -> 80.
        if (lAddInkPercentage != null && lAddInkPercentage.intValue() > 0)
        {
            Object lAddInkName = iOptions.get("addInkName"+aInkIndex);

            if (lAddInkName != null)
            {
                aAddInks.put(lAddInkName, lAddInkPercentage);
            }
        }
    }

    public void launch()
    {
        Hashtable lAddInks = new Hashtable(4);
        // Ink indices run from 1 to 4, matching the addInkName1..4 and addInkPercentage1..4 keys
        // registered as defaults.
        for (int lInk = 1; lInk < 5; lInk++) {
            addInk(lAddInks, lInk);
        }

        // The result replaces any earlier addInks entry on each launch.
        iOptions.put("addInks", lAddInks);

        this.print();
    }

    public void update()
    {
        try {
            iOptions = this.getOptions();
            if (iOptions == null) {
                System.out.println("T2K_TRichInkOptionsModel: Error loading ticket");
                return;
            }

            // Events are disabled so that writing defaults does not fire property changes; they
            // are re-enabled once registration finishes.
            setFireEventsEnabled(false);
            registerOptions();
            setFireEventsEnabled(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    public Object getOption(String aKey)
    {
        if (iOptions == null) {
            return null;
        } else {
            return iOptions.get(aKey);
        }
    }

    public Object setOption(Hashtable aOptions, String aKey, Object aVal, boolean aFireEvent)
    {
        if (aOptions == null) return null;
        if (aKey == null) return null;

        Object oldv;
        if (aVal == null) {
            // Hashtable rejects null values, so null is stored as the BG_TAnyNull sentinel, while
            // the event still reports the original null as the new value.
            oldv = aOptions.put(aKey, BG_TAnyNull.sInstance);
        }
        else {
            oldv = aOptions.put(aKey, aVal);
        }

        if (aFireEvent)
        {
            // oldv is whatever put returned, so the event's old value is null when the key was
            // new.
            firePropertyChange(aKey, oldv, aVal);
        }

        return oldv;
    }

    public Object setOption(String aKey, Object aVal)
    {
        boolean lFireEvent;
        // Keys never passed to setFireEvent give null here and are written without an event; only
        // richDistance and corners are flagged by default.
        Boolean lEvent = (Boolean)iFireEvent.get(aKey);
        if (lEvent == null) {
            lFireEvent = false;
        } else {
            lFireEvent = isFireEventsEnabled() && lEvent.booleanValue();
        }
        return setOption(iOptions, aKey, aVal, lFireEvent);
    }

    private void registerOptions()
    {
        if (iOptions == null) return;

        registerOptions(iOptions);
    }

    private void registerOptions(Hashtable aOptions)
    {
        // General
        registerOption(aOptions, "richDistance", 0.2d);
        // The boxed types of these defaults (Double for 0.2d, Boolean for false, BG_TUInt32,
        // String) decide the types that setDefaultOption enforces on stored values.
        registerOption(aOptions, "addInkName1", new String("Cyan"));
        registerOption(aOptions, "addInkName2", new String("Magenta"));
        registerOption(aOptions, "addInkName3", new String("Yellow"));
        registerOption(aOptions, "addInkName4", new String("Black"));
        registerOption(aOptions, "addInkPercentage1", new BG_TUInt32(80L));
        registerOption(aOptions, "addInkPercentage2", new BG_TUInt32());
        registerOption(aOptions, "addInkPercentage3", new BG_TUInt32());
        registerOption(aOptions, "addInkPercentage4", new BG_TUInt32());
        registerOption(aOptions, "sourceInkName", new String("Black"));
        registerOption(aOptions, "sourceInkThreshold", new BG_TUInt32(100L));
        registerOption(aOptions, "corners", new BG_TUInt32(0L));
        registerOption(aOptions, "miterLimit", new BG_TUInt32(4L));

        // Scanning
        registerOption(aOptions, "selectionMode", new String("auto"));
        registerOption(aOptions, "gapDistance", 0.005d);
        registerOption(aOptions, "minTextSize", new BG_TUInt32(0L));
        registerOption(aOptions, "ignorePatterns", false);
        registerOption(aOptions, "ignoreBitmaps", false);
        registerOption(aOptions, "ignoreExternalObjects", true);
        registerOption(aOptions, "ignoreTrapLayers", false);
    }

    public void registerOption(Hashtable aOptions, String aKey, Object aDefaultValue)
    {
        if (aKey == null) return;
        setDefaultOption(aOptions, aKey, aDefaultValue);
    }

    public Object setDefaultOption(Hashtable aOptions, String aKey, Object aDefault)
    {
        if (aOptions == null) return null;
        if (aKey == null) return null;

        // An existing value is kept if it is an instance of the default's class; otherwise it is
        // converted and written back. For example, Integer 1 under richDistance becomes Double
        // 1.0.
        if (aOptions.containsKey(aKey))
        {
            Object value = aOptions.get(aKey);
            Class valueType;

            if (aDefault == null) valueType = BG_TAnyNull.class;
            else valueType = aDefault.getClass();

            // The matching branch returns the current value, whereas the converting and inserting
            // branches return put's previous value.
            if (valueType.isInstance(value))
                return value;
            else
                return aOptions.put(aKey, convertOptionType(value, valueType));
        }
        else
        {
            if (aDefault == null)
            {
                return aOptions.put(aKey, BG_TAnyNull.sInstance);
            }
            else
            {
                return aOptions.put(aKey, aDefault);
            }
        }
    }

    public Object convertOptionType(Object aValue, Class aType)
    {
        Object lValue;
        // Booleans become 1 or 0 and the null sentinel becomes 0, so both can reach the numeric
        // conversions below.
        if (aValue instanceof Boolean) {
            lValue = (((Boolean)aValue).booleanValue() == true ? 1 : 0);
        } else if (aValue.equals(BG_TAnyNull.sInstance)) {
            lValue = 0;
        } else {
            lValue = aValue;
        }
        // String targets use the original value's text, not the 1/0 substitute.
        if (aType == String.class) return new String(aValue.toString());
        if (lValue instanceof Number)
        {
            Number lNum = (Number)lValue;
            if (aType == Integer.class) return lNum.intValue();
            if (aType == Short.class) return lNum.shortValue();
            if (aType == Byte.class) return lNum.byteValue();
            if (aType == Double.class) return lNum.doubleValue();
            if (aType == Float.class) return lNum.floatValue();
            if (aType == BG_TUInt32.class) return new BG_TUInt32(lNum.longValue());
            if (aType == BG_TUInt16.class) return new BG_TUInt16(lNum.intValue());
            if (aType == BG_TUInt8.class) return new BG_TUInt8(lNum.intValue());
            // A Boolean target is true for any non-zero integer part, so Double 0.5 becomes false.
            if (aType == Boolean.class) return lNum.intValue() != 0;
        }
        // When no conversion applies, the message is printed and the possibly substituted value is
        // returned, so the stored type can still differ from the default's type.
        System.out.println("convertOptionType(): Unable to convert to "+aType.toString());
        return lValue;
    }

    public void setFireEvents()
    {
        setFireEvent("richDistance", true);
        setFireEvent("corners", true);
    }

    public void setFireEventsEnabled(boolean aEnabled)
    {
        iFireEventEnabled = aEnabled;
    }

    private boolean isFireEventsEnabled()
    {
        return iFireEventEnabled;
    }

    public void setFireEvent(String aKey, boolean aFireEvent)
    {
        Boolean lFireEvent;
        if(aFireEvent == true) {
            lFireEvent = Boolean.TRUE;
        } else {
            lFireEvent = Boolean.FALSE;
        }
        iFireEvent.put(aKey, lFireEvent);
    }
}
