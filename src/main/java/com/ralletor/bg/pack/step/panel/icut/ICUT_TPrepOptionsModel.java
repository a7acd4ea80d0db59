/*
 * Holds the options for the prep step. update stores the option table in iOptions, fills a default
 * for each prep key that is absent, and then runs the base update. setOption fires a property
 * change with the old and new values. The marks option accessors ignore their arguments and return
 * null.
 */
package com.ralletor.bg.pack.step.panel.icut;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgc.TGC_IMarksOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.util.Hashtable;

public class ICUT_TPrepOptionsModel extends TGF_TDefaultOptionsModel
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

    public Object getOption(String key)
	{
		return super.getOption(key);
    }

    /**
     * Marks options are not stored by this model: the setter discards the value, and the getter
     * below always returns null.
     */
    public Object setMarksOption(String key, Object value)
    {
        return null;
    }

    public Object getMarksOption(String key)
    {
        return null;
    }

    public Object setOption(String key, Object value)
	{
        Object oldValue=getOption(key);
        Object retval = super.setOption(key, value);
		firePropertyChange(key, oldValue, value);
        return retval;
    }
    
    /**
     * Works only after update has stored the table in iOptions. A null key or a null table is
     * ignored.
     */
    public Object removeOption(String sKey)
    {
        if(sKey != null && iOptions != null)
            iOptions.remove(sKey);
        return null;
    }
    
    /**
     * Returns the stored value if the key exists and leaves it unchanged. Otherwise it inserts the
     * default, and put returns null because the key was absent. Null arguments are skipped.
     */
    public Object setDefaultOption(Hashtable hash, String sKey, Object oValue)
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

        setDefaultOption(hashtable, "DieShape", "trimbox");
        // BackMode is stored here as a BG_TUInt32, not as an Integer.
        setDefaultOption(hashtable, "BackMode", new BG_TUInt32(0L));

        setDefaultOption(hashtable, "MaxQuantity", new Boolean(false));

        setDefaultOption(hashtable, "FlipGraphic", new Boolean(false));

        setDefaultOption(hashtable, "UseDueDate", new Boolean(false));
        setDefaultOption(hashtable, "BackMode", new BG_TUInt32(0L));
        setDefaultOption(hashtable, "BackGraphic", "");
        setDefaultOption(hashtable, "Scale", "");
        setDefaultOption(hashtable, "Bleed", "");
    }

    /**
     * A null option table ends the update before defaults are written. An exception is printed and
     * swallowed, which skips super.update.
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

    public AT_TTicket[] TicketsToLaunch(BG_TFileInfo aFileinfos[], AT_TTicket aSubmittedTicket, TGFS_ITaskLaunchOptionsModel aOptionsModel)
    {
        return GroupedLaunching(aFileinfos, aSubmittedTicket, aOptionsModel);
    }

    public T_TName getMarksTemplates()
    {
        return createTemplateNames("batchbrix.marks");
    }

    public Hashtable iOptions=null;
}
