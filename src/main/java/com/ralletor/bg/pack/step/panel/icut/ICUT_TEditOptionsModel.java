/*
 * Holds the options for the cut-path edit panel and keeps the ticket's option table consistent
 * with what the panel offers. update first stores the option table in iOptions, then fills in a
 * default for each key that has none and rewrites legacy keys, then hands over to the base model.
 * launch clears settings the chosen modes do not use before the base launch runs. Every setOption
 * call also fires a property change, so listeners see both the old value and the new one.
 */
package com.ralletor.bg.pack.step.panel.icut;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgc.TGC_IMarksOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.util.Hashtable;

public class ICUT_TEditOptionsModel extends TGF_TDefaultOptionsModel
	                                 implements TGC_IMarksOptionsModel
{

    public boolean getAllowPublicParameters()
    {
        return true;
    }

    public boolean IsOutputSectionDisabled()
    {
        return false;
    }

    /**
     * Needs update to have run first. The Integer casts unbox the stored CutPathMode and BackMode,
     * so a missing key would throw a NullPointerException here. For example, CutPathMode 0 resets
     * CADFile to "", and any BackMode other than 3 drops BackGraphic from the table.
     */
    public void launch()
    {
        if(1 != ((Integer)getOption("CutPathMode")).intValue())
            setOption("CADFile", "");
        if(3 != ((Integer)getOption("BackMode")).intValue())
            removeOption("BackGraphic");
        super.launch();
    }

    
    public Object getOption(String key)
	{
		return super.getOption(key);
    }
    
    public Object setMarksOption(String key, Object value)
    {
        return setOption(key, value);
    }
    
    public Object getMarksOption(String key)
    {
        return getOption(key);
    }
    
    /**
     * The old value is read before the base setter replaces it, so the change event carries the
     * before and after values. The event reports the value that was passed in, not the base
     * setter's return value.
     */
    public Object setOption(String key, Object value)
	{
        Object oldValue=getOption(key);
        Object retval = super.setOption(key, value);
		firePropertyChange(key, oldValue, value);
        return retval;
    }
    
    /**
     * Acts only on the table that update stored in iOptions. Before the first update, or with a
     * null key, nothing is removed.
     */
    private Object removeOption(String sKey)
    {
        if(sKey != null && iOptions != null)
            iOptions.remove(sKey);
        return null;
    }
    
    /**
     * Never overwrites an existing entry, so values the user has saved always win over defaults.
     * Null arguments are skipped, because a Hashtable rejects null keys and values. On insert, put
     * returns the previous mapping, which is null because the key was absent.
     */
    private Object setDefaultOption(Hashtable hash, String sKey, Object oValue)
    {
        if(sKey == null || oValue == null || hash == null)
            return null;
        if(hash.containsKey(sKey))
            return hash.get(sKey);
        else
            return hash.put(sKey, oValue);
    }
    
    private void registerOptions()
    {
        Hashtable hashtable = getOptions();

        // Converts the legacy flag AddCutPath. If both AddCutPath and CreateCutPath are true and
        // no CutPathMode exists, the mode becomes 2. AddCutPath is then removed whatever its value
        // was.
        Object oProp = getOption("AddCutPath");
        if(oProp != null) {
            if(((Boolean)oProp).booleanValue()) {
                oProp = getOption("CreateCutPath");
                if(oProp != null && ((Boolean)oProp).booleanValue())
                    setDefaultOption(hashtable, "CutPathMode", new Integer(2));
            }
            removeOption("AddCutPath");
        }

        // Applies only if the legacy conversion above did not already set CutPathMode.
        setDefaultOption(hashtable, "CutPathMode", new Integer(0));

        setDefaultOption(hashtable, "GMF", "");
        setDefaultOption(hashtable, "CADFile", "");
        setDefaultOption(hashtable, "Flatten", new Boolean(false));
        setDefaultOption(hashtable, "RemoveHoles", new Boolean(false));
        setDefaultOption(hashtable, "Smooth", new Boolean(false));
        setDefaultOption(hashtable, "RemoveSmallContours", new Boolean(false));
        setDefaultOption(hashtable, "RemoveSmallContoursValue", "");

        setDefaultOption(hashtable, "Offset", new Boolean(false));
        setDefaultOption(hashtable, "OffsetValue", "");
        setDefaultOption(hashtable, "CreateBleed", new Boolean(false));
        setDefaultOption(hashtable, "SmoothValue", "0.2");
        setDefaultOption(hashtable, "RemoveSmallContoursValue", "");
        setDefaultOption(hashtable, "OffsetValue", "");
        setDefaultOption(hashtable, "CreateBleedValue", "5");
        setDefaultOption(hashtable, "CreateBleedMode", new Integer(0));
        setDefaultOption(hashtable, "CutPathInk", "Cut");
        setDefaultOption(hashtable, "RoundCorners", new Boolean(false));
        setDefaultOption(hashtable, "RoundCornersRadius", "5.0");

        setDefaultOption(hashtable, "SolidColorC", "0.0");
        setDefaultOption(hashtable, "SolidColorM", "0.0");
        setDefaultOption(hashtable, "SolidColorY", "0.0");
        setDefaultOption(hashtable, "SolidColorK", "0.0");

        setDefaultOption(hashtable, "GlueArea", "0.0");

        setDefaultOption(hashtable, "BackMode", new Integer(1));

        // CreateCutPath has been read by the legacy step above, so it is removed once it has done
        // its job.
        if(getOption("CreateCutPath") != null)
            removeOption("CreateCutPath");
    }

    /**
     * If the option table is null, the method returns before any defaults are written. Any
     * exception is printed and swallowed, which also skips super.update.
     */
    public void update()
	{
        try {
            iOptions = getOptions();
            if(iOptions == null)
                return;
            registerOptions();
            super.update();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public T_TName getMarksTemplates()
    {
        return createTemplateNames("batchbrix.marks");
    }
    
    public Hashtable iOptions=null;
}
