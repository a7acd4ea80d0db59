/*
 * An options model for the panel that announces each setOption call as a property change named
 * after the option and reads cont.time as a flag.
 */
package com.ralletor.bg.core.server.workflowtasks.jrl.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

class WF_TJRLOptionsModel extends TGF_TDefaultOptionsModel {
    WF_TJRLOptionsModel ()
    {
        super();
        setAllowPublicParameters( false );
    }
    public Object setOption( String name, Object value )
    {
        Object old = super.setOption( name, value );
        firePropertyChange( name, old, value );
        return old;
    }
    private boolean  IsOptOn (String name)
    {
        // A missing option counts as false.
        Boolean b = (Boolean)getOption( name );
        return b != null ? b.booleanValue() : false;
    }
    boolean  IsQuitWaitingOn ()
    {
        return IsOptOn( "cont.time" );
    }

  public boolean IsOutputSectionDisabled() {
    return true;
  }
}
