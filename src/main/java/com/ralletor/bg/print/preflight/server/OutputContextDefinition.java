package com.ralletor.bg.print.preflight.server;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Hashtable;

/**
 * This enum registers the various output contexts for Preflight in terms of 
 * names and encoded information with the names.
 * 
 */
public enum OutputContextDefinition
{
	/**
	 * preflightok
	 */
	PreflightOK ("preflight.outputcontext.preflightok", "OK"),
	/**
	 * preflightwarning
	 */
     PreflightWarning ("preflight.outputcontext.preflightwarning", "Warning"),
     /**
 	 * preflighterror
 	 */
      PreflightError ("preflight.outputcontext.preflighterror", "Error"),
      /**
   	 * taskerror
   	 */
       TaskError ("preflight.outputcontext.taskerror", "Error");

       /**
        * PreflightError and TaskError share the type "Error" and differ only by name.
        */
       private String iName;
       private String iType;

      /**
       * Creates an output context definition.
       * @param aName
       * @param aType
       */
      OutputContextDefinition(String aName, String aType)
      {
    	  iName = aName;
    	  iType = aType;
      }

      /**
       * @return the name and type of this output context
       */
     public Hashtable<String, String> getOutputContextDefinitionInfo()
     {
    	 Hashtable<String, String> info = new Hashtable<String, String>(3);
    	 info.put("Name", iName);
    	 info.put("Type", iType);
    	 
    	 return info;
     }

     /**
      * Adds all output context definitions to the ticket
      * @param ticket
      */
     public static void forceOutputContexts(AT_TTicket ticket)
     {
    	 // Contexts are registered under the constant names, which addOutputFile also uses through
    	 // name(). The order of values() is the order stored in the ticket.
    	 OutputContextDefinition[] outputContextDefinitions = OutputContextDefinition.values();
    	 String[] names = new String[outputContextDefinitions.length];
    	 
    	 for (int i = 0; i < names.length; i++)
    	 {
    		 names[i] = outputContextDefinitions[i].toString();
    		 ticket.SetOutputContextDefinitionInfo(names[i], outputContextDefinitions[i].getOutputContextDefinitionInfo());
    	 }
    	 
    	 ticket.SetOutputContextDefinitions(names);
     }
     
  /**
   * Removes all output context definitions from the ticket
   * @param ticket
   */
  public static void clearOutputContexts(AT_TTicket ticket)
  {
      // Setting null returns the previous names, whose info entries are then cleared as well. A
      // null result means none were set.
      String[] names = ticket.SetOutputContextDefinitions(null);
      if (names == null) return;
      for (String name: names)
      {
      	ticket.SetOutputContextDefinitionInfo(name, null);
      }
  }
};
