/*
 * Lists the output contexts a publish ticket can carry. Each one pairs a name string with a
 * severity of OK, Warning or Error, and returns that pair as a two-entry Name/Type table.
 */
package com.ralletor.bg.print.publish.utils;

import java.util.Hashtable;

public enum PUB_TOutputContextDefinition
{
  Annotations("publish.outputcontext.Annotations", "OK"),
  Approved("publish.outputcontext.Approved", "OK"),
  ApprovedWithComments("publish.outputcontext.ApprovedWithComments", "Warning"),
  Rejected("publish.outputcontext.Rejected", "Error"),
  Stopped("publish.outputcontext.Stopped", "Error"),
  Error("publish.outputcontext.Error", "Error");

  private String iName;
  private String iType;


  private PUB_TOutputContextDefinition(String pName, String pType)
  {
    iName = pName;
    iType = pType;

  }

  public Hashtable<String, String> getOutputContextDefinitionInfo()
  {
    // A new table is built on every call, so a caller can change it without affecting the enum
    // constant.
    Hashtable<String, String> lHT = new Hashtable<String, String>(3);
    lHT.put("Name", iName);
    lHT.put("Type", iType);
    return lHT;
  }
}
