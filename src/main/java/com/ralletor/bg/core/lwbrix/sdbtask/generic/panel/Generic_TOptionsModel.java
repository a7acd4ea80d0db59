/*
 * Holds the generic task's options in a key-to-value table, as the command-line model does, and
 * also reports that public parameters are allowed by always returning true.
 */
package com.ralletor.bg.core.lwbrix.sdbtask.generic.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

class Generic_TOptionsModel extends TGF_TAbstractOptionsModel {

    protected Hashtable iParameters = new Hashtable();

    public Generic_TOptionsModel() {
    }

    public Object setOption(String inKey, Object inValue) {
        Object old = getOption(inKey);
        // Hashtable.put rejects null, so a null key or value throws NullPointerException; old is
        // null when the key was absent.
        iParameters.put(inKey, inValue);

        return old;
    }

    public Object getOption(String inKey) {
        return iParameters.get(inKey);
    }

    public void update() {
        iParameters = getOptions();
    }

    public boolean getAllowPublicParameters() {
        return true;
    }

    public void launch() {
    }
}
