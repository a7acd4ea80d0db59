package com.ralletor.bg.core.server.bgmware;

import java.util.EventListener;
import java.util.regex.Matcher;

/**
   Receives notifications about each method invocation performed in BG client API that look like
   "Module.MethodName", while disregarding any invocation of other methods, like DIRECT or 
   MODULE_TABLE
*/

public interface BGM_IInvocationListener extends EventListener {

    void methodInvoked(BGM_TInvocationEvent aInvocationEvent);

    /**
     * Optional hook; the default ignores the matcher, so implementations need not override it.
     */
    default void setFilterOnServer(Matcher m){}
    
}
