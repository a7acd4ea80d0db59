/*
 * Keeps named options in a Hashtable and notifies every registered TGF_IOptionChangeListener after
 * each setOption call.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.util.Hashtable;
import java.util.Map;

import javax.swing.event.EventListenerList;

public class PL_TSNOptionsModel implements TGF_IOptions
{
    private Map<String, Object> mOptions = new Hashtable<String, Object>();
    private EventListenerList mListeners = new EventListenerList();

    /** @see TGF_IOptions#setOption(String, Object) */
    public Object setOption(String name, Object value)
    {
        Object oldValue = null;
        // Hashtable refuses null values, so null removes the key. The event still fires, carrying
        // null as the new value.
        if (value == null)
        {
            oldValue = mOptions.remove(name);
        } else
        {
            oldValue = mOptions.put(name, value);
        }
        // Fires even when the value is unchanged; setting "A" twice notifies twice.
        fireOptionChangeEvent(new TGF_TOptionChangeEvent(this, name, oldValue, value));
        return oldValue;
    }

    /** @see TGF_IOptions#getOption(String) */
    public Object getOption(String name)
    {
        return mOptions.get(name);
    }

    public TGFS_TPublicParametersModel getPublicParametersModel()
    {
        // There is no public parameters model; this always returns null.
        return null;
    }

    public void addOptionChangeListener(TGF_IOptionChangeListener l)
    {
        mListeners.add(TGF_IOptionChangeListener.class, l);
    }

    public void removeOptionChangeListener(TGF_IOptionChangeListener l)
    {
        mListeners.remove(TGF_IOptionChangeListener.class, l);
    }

    protected void fireOptionChangeEvent(TGF_TOptionChangeEvent e)
    {
        Object[] object = mListeners.getListenerList();
        // EventListenerList stores class/listener pairs in one flat array, so the loop steps by
        // two from the end and calls the most recently added listener first.
        for (int i = object.length - 2; i >= 0; i = i - 2)
        {
            if (object[i] == TGF_IOptionChangeListener.class)
            {
                ((TGF_IOptionChangeListener)object[i + 1]).optionChange(e);
            }
        }
    }
}
