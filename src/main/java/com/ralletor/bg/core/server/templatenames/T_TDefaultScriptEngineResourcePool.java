/*
 * Pools script engines of one named type, naming the pool after the type plus "-Engines"; each new
 * resource comes from one lazily built ScriptEngineManager, looked up by that type name.
 */
package com.ralletor.bg.core.server.templatenames;

import com.dorviza.utl.concur.U_TResourcePool;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages scripting engines of a given type as pooled resources.<br>
 * The engines are created by a {@link ScriptEngineManager}.
 *
 */
public class T_TDefaultScriptEngineResourcePool extends U_TResourcePool<ScriptEngine>{

  private static Logger sLogger = LoggerFactory.getLogger(T_TDefaultScriptEngineResourcePool.class);

  private String iTyp;

  public T_TDefaultScriptEngineResourcePool(String aTyp, int aMinCount, int aMaxCount) {
  	super(aTyp+"-Engines", aMinCount, aMaxCount);
  	iTyp = aTyp;
  }

  private ScriptEngineManager iScriptEngineManager;
  
  
  
  @Override
  public ScriptEngine createResource() {
   ScriptEngine myEngine = null;
   // Locking the pool keeps concurrent creations from building two managers.
   synchronized(this) {
    if (iScriptEngineManager==null) {
     iScriptEngineManager = new ScriptEngineManager();
    }
    // If no engine is registered under that name, this yields null; the failure is only logged and
    // null is returned as the resource.
    myEngine = iScriptEngineManager.getEngineByName(iTyp);
    if (myEngine!=null) {
     sLogger.info("Created scripting engine of type {}", iTyp);
    } else {
     sLogger.info("Creating scripting engine of type {} failed", iTyp);
    }
   }
   return myEngine;
  }

}
