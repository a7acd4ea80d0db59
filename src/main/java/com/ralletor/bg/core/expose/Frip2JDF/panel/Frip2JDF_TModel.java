/*
 * Options model that keeps no option values: getOption and setOption ignore their arguments and
 * each return a new Object, while launch and update do nothing.
 */
package com.ralletor.bg.core.expose.Frip2JDF.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

public class Frip2JDF_TModel extends TGF_TAbstractOptionsModel{

    @Override
    public void launch() {
        
    }    

    @Override
    public Object getOption(String key) {
        return new Object();
    }

    @Override
    public Object setOption(String key, Object value) {
        return new Object();
    }

    @Override
    public void update() {
        
    }    

    /**
     * Returns true on every call, whatever options were set.
     */
    public boolean IsOutputSectionDisabled()
    {
        return true;
    }
    
}
