/*
 * Options model over a Hashtable: the constructor fills in defaults for the mask and bleed keys,
 * and options are then read and written by key.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Hashtable;

public class QuickStep_TGridLineModel implements TGF_IOptions
{
    private Hashtable<String, Object> iOptions;

    /**
     * Works on the given table itself, so the defaults added here are visible to the caller. On an
     * empty table it ends with Mask UNDEFINED, Bleed empty, and LeftBleed and RightBleed both the
     * text 0.0.
     */
    QuickStep_TGridLineModel(Hashtable<String, Object> lOptions)
    {
        iOptions = lOptions;

        //set masks:
        if (iOptions.get("Mask") == null)
            iOptions.put("Mask", "UNDEFINED");
        // This runs before the null checks, so with an undefined mask any Bleed given is replaced
        // by the empty string.
        if (iOptions.get("Mask").equals("UNDEFINED"))
            iOptions.put("Bleed", "");
        if (iOptions.get("Bleed") == null)
            iOptions.put("Bleed", 0.0);
        if (iOptions.get("LeftBleed") == null)
            iOptions.put("LeftBleed", 0.0);
        if (iOptions.get("RightBleed") == null)
            iOptions.put("RightBleed", 0.0);

        // bleed values are kept as strings
        if (iOptions.get("Bleed").getClass() == Double.class)
            iOptions.put("Bleed", iOptions.get("Bleed").toString());
        if (iOptions.get("RightBleed").getClass() == Double.class)
            iOptions.put("RightBleed", iOptions.get("RightBleed").toString());
        if (iOptions.get("LeftBleed").getClass() == Double.class)
            iOptions.put("LeftBleed", iOptions.get("LeftBleed").toString());

    }

    @Override
    public Object getOption(String var)
    {
        return iOptions.get(var);
    }

    public void dump()
    {
        System.out.println(iOptions);
    }

    @Override
    public Object setOption(String var, Object value)
    {
        // Returns the previous value under var; Hashtable throws NullPointerException for a null
        // value.
        return iOptions.put(var, value);
    }

    /**
     * No public parameters model backs this options table.
     */
    public TGFS_TPublicParametersModel getPublicParametersModel()
    {
        return null;
    }

}
