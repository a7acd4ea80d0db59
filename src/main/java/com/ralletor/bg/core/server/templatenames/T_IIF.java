package com.ralletor.bg.core.server.templatenames;

public class T_IIF {

  //**************************************************
  //******************* names *************************
  //**************************************************
	

  public static final String sServerName = "SmartNamesServer";

  /**
   * Method identifiers for SmartNames requests. Each value must stay unique among these constants,
   * because the value, not the field name, selects the call.
   */
  public static final String sGetSmartNameUsage = "snu";
  public static final String sCancelSmartNameUsage = "csnu";
  public static final String sGetSmartNames = "getsn";
  public static final String sCreateSmartName = "cresn";
  public static final String sDeleteSmartName = "delsn";
  public static final String sImportSmartName = "impsn";
  public static final String sUpdateSmartName = "updsn";
  public static final String sUpdateSmartNameAttributes = "updsnattr";

  /**
   * Event type under which the change notifications at the end of this class are sent.
   */
  public final static String sSmartNameEventType = "SN";

  // parameter names

  public final static String sSmartNameID = "snid";
  /**
   * Parameter keys; keep them distinct from the method identifiers above.
   */
  public final static String sSmartNameScope = "snscope";
  public final static String sSmartNameDefinition = "sndef";
  public final static String sSmartNameAttributes = "snattr";

  /** fired by SmartNames when a new name has been created */
  public final static String sSmartNameCreated = "sncre";
  /** fired by SmartNames when a name has been deleted */
  public final static String sSmartNameDeleted = "sndel";
  /** fired by SmartNames when a name has been updated */
  public final static String sSmartNameUpdated = "snupd";
  /** fired by SmartNames when a name has its attributes updated */
  public final static String sSmartNameAttributesUpdated = "snattrupd";
}
