/*
 * Translates between Java objects or short BG class names and the byte codes and class objects
 * used when streaming BG data. Static initializers run in textual order. The first fills sAnyTypes
 * with exact Java class names and their TAny codes, and the second creates the empty name maps.
 * The last registers the package of each known class, then creates the intern-key list and sets
 * the default class loader. GetAnyTypeForClass reads sAnyTypes, while GetBGClassFor goes through
 * GetBGFullClassNameFor, which reads the maps filled by RegisterBGType, and loads the result with
 * sClassLoader; all of this state is static and shared by every caller.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/************************************************************************************
**
** Defines the data-types known by BG.
** This class is used to go from a Byte-Type to a java-class
** and vice versa. It allows also to stream BG_TAny types of
** the form ("TAny" "Value").
 *
 ***********************************************************************************/

public abstract class BG_TBGTypes
{
/************************************************************************************
**
** VERSIONING
**
 *
************************************************************************************/

public static final int sVersion = 1;
public static final int sRevision = 0;

/************************************************************************************
**
** The data-types known by BG
** The first 15 are not strictly to define, but there values are taken for given
** in the handling of the data-types. (ref. BG_(In)OutputStream.java)
**
 *
************************************************************************************/

  public static final byte sType_TNull                      = 0;
  /**
   * Codes 1 to 15 are consecutive single bytes, and they differ from the TAny codes further down,
   * where the same primitive kind is one higher: TInt32 is 3 here but 4 as sAnyType_TInt32.
   */
  public static final byte sType_TInt8                      = 1;
  public static final byte sType_TInt16                     = 2;
  public static final byte sType_TInt32                     = 3;
  public static final byte sType_TInt64                     = 4;
  public static final byte sType_TUInt8                     = 5;
  public static final byte sType_TUInt16                    = 6;
  public static final byte sType_TUInt32                    = 7;
  public static final byte sType_TUInt64                    = 8;
  public static final byte sType_TBool                      = 9;
  public static final byte sType_TChar                      = 10;
  public static final byte sType_TFloat                     = 11;
  public static final byte sType_TDouble                    = 12;
  public static final byte sType_IPackable                  = 13;
  public static final byte sType_Superclass                 = 14;
  /**
   * BG_TDataBlock writes the literal 15 before its raw payload and checks for it when reading, the
   * same value as this constant, so changing the constant alone would not change that format.
   */
  public static final byte sType_Raw                        = 15;
  /**
   * Object type codes start at 64, leaving 16 to 63 unassigned among the constants shown.
   */
  public static final byte sType_TAny                       = 64;
  public static final byte sType_TString                    = 65;
  public static final byte sType_TFileInfo                  = 66;
  public static final byte sType_TURL                       = 67;

  public static final byte sType_TUserInfo                  = 68;
  public static final byte sType_TDict                      = 69;
  public static final byte sType_TArray                     = 70;
  public static final byte sType_TList                      = 71;
  public static final byte sType_TTime                      = 72;
  public static final byte sType_TTree                      = 73;
  /**
   * 255 does not fit a signed byte, so the cast is required and the stored value is -1; compare it
   * as a byte.
   */
  public static final byte sType_EndOfPackable              = (byte) 255;

/************************************************************************************
**
** TAny types.
** Only for the streaming of a TAny-class.
**
 *
************************************************************************************/
  public static final byte sAnyType_Illegal                 = 0;
  /**
   * TAny codes are a separate numbering: 0 marks an object GetAnyTypeForClass cannot classify and
   * 1 marks null, so TInt8 to TDouble each sit one above their sType counterpart.
   */
  public static final byte sAnyType_Null                    = 1;
  public static final byte sAnyType_TInt8                   = 2;
  public static final byte sAnyType_TInt16                  = 3;
  public static final byte sAnyType_TInt32                  = 4;
  public static final byte sAnyType_TInt64                  = 5;
  public static final byte sAnyType_TUInt8                  = 6;
  public static final byte sAnyType_TUInt16                 = 7;
  public static final byte sAnyType_TUInt32                 = 8;
  public static final byte sAnyType_TUInt64                 = 9;
  public static final byte sAnyType_TBool                   = 10;
  public static final byte sAnyType_TChar                   = 11;
  public static final byte sAnyType_TFloat                  = 12;
  public static final byte sAnyType_TDouble                 = 13;
  /**
   * The four pointer codes are never returned by GetAnyTypeForClass, which yields only codes
   * stored in sAnyTypes, sAnyType_IPackable, sAnyType_Null or sAnyType_Illegal.
   */
  public static final byte sAnyType_TPointer                = 14;
  public static final byte sAnyType_TCPointer               = 15;
  public static final byte sAnyType_InterfacePtr            = 16;
  public static final byte sAnyType_CInterfacePtr           = 17;
  public static final byte sAnyType_IPackable               = 18;

/************************************************************************************
**
** Delimiters of the human readable format
**
 *
************************************************************************************/

  public static final int sType_BegOfHumanReadable          = '{';
  public static final int sType_EndOfHumanReadable          = '}';
  /**
   * String forms of the same two delimiters, for writing text.
   */
  public static final String sType_BegOfHumanReadableS      = "{";
  public static final String sType_EndOfHumanReadableS      = "}";

/************************************************************************************
**
** TAny type codes for the java-types
**
 *
************************************************************************************/

private static HashMap<String,Byte> sAnyTypes;
static
{
  String javaLang = "java.lang.";
  String javaUtil = "java.util.";
  sAnyTypes = new HashMap<String,Byte>(16);

  // The unsigned kinds are represented by BG wrapper classes, while the signed kinds and the other
  // primitives use the boxed java.lang types.
  sAnyTypes.put("com.ralletor.bg.core.server.bgtypes.BG_TUInt8",sAnyType_TUInt8);
  sAnyTypes.put("com.ralletor.bg.core.server.bgtypes.BG_TUInt16",sAnyType_TUInt16);
  sAnyTypes.put("com.ralletor.bg.core.server.bgtypes.BG_TUInt32",sAnyType_TUInt32);
  sAnyTypes.put("com.ralletor.bg.core.server.bgtypes.BG_TUInt64",sAnyType_TUInt64);
  sAnyTypes.put(javaLang+"Byte",sAnyType_TInt8);
  sAnyTypes.put(javaLang+"Short",sAnyType_TInt16);
  sAnyTypes.put(javaLang+"Integer",sAnyType_TInt32);
  sAnyTypes.put(javaLang+"Long",sAnyType_TInt64);
  sAnyTypes.put(javaLang+"Boolean",sAnyType_TBool);
  sAnyTypes.put(javaLang+"Character",sAnyType_TChar);
  sAnyTypes.put(javaLang+"Float",sAnyType_TFloat);
  sAnyTypes.put(javaLang+"Double",sAnyType_TDouble);

  // These four stream as packable objects rather than as primitive TAny values; any List or Map
  // instance is looked up under the Vector or Hashtable name, and a char array under the String
  // name.
  sAnyTypes.put(javaUtil+"Hashtable",sAnyType_IPackable);
  sAnyTypes.put(javaUtil+"Vector",sAnyType_IPackable);
  sAnyTypes.put(javaLang+"String",sAnyType_IPackable);
  sAnyTypes.put(javaUtil+"Date",sAnyType_IPackable);
}

/************************************************************************************
**
** map the types to a specific package.
**
 *
************************************************************************************/

private static HashMap<String,String> sPackageTypes;
/**
 * sPackageTypes maps a short class name to a prefix ending in '.' or '$' that is put in front of
 * the name; sClassMappings maps a short name to a complete class name that is used as it stands,
 * so one name can stand for a differently named class.
 */
private static HashMap<String,String> sClassMappings;
static
{
  sPackageTypes = new HashMap<String,String>(30);
  sClassMappings = new HashMap<String,String>(5);
}
/**
 * Stores the prefix for aClassName, appending '.' unless it already ends with '.' or '$'. A '$'
 * prefix yields the binary name of a nested class: ("PQ_TDFSLabel", "...PQ_TDFSPatch$") resolves
 * to "...PQ_TDFSPatch$PQ_TDFSLabel". Registering the same name again replaces the earlier prefix,
 * and a null aPackage throws NullPointerException at endsWith.
 */
public static final void RegisterBGType(String aClassName,String aPackage)
{
  if ((!aPackage.endsWith(".")) && (!aPackage.endsWith("$")))
    aPackage += ".";
  sPackageTypes.put(aClassName.intern(),aPackage);
}


  /**
   * Loads and initializes the class named by GetBGFullClassNameFor through sClassLoader, so a
   * class registered under a wrong package only surfaces here, as ClassNotFoundException, not at
   * registration.
   */
  static final Class GetBGClassFor(String aClassName) throws ClassNotFoundException
{
  return Class.forName(GetBGFullClassNameFor(aClassName), true, sClassLoader);
}

  /**
   * Given the <code>aName</code> of a BG Class, return the full name of the class
   * (including the package).
   */
  static final String GetBGFullClassNameFor(String aName)
{
  // Lookup order is the package map, then the alias map, then the default sPackage; for example,
  // the unregistered "BG_TDataBlock" becomes sPackage followed by "BG_TDataBlock".
  String pckg = sPackageTypes.get(aName);
  if (pckg==null)
  {
    pckg = sClassMappings.get(aName);
    // An alias is already a full class name, so aName is not appended: "M_TMailMsg" returns the
    // M_TMsg class name unchanged.
    if (pckg!=null)
      return pckg;
    else
      pckg = sPackage;
  }
  return pckg+aName;
}

/************************************************************************************
**
** switch to stream TDate directly in an Any-class
** (or the java.util.Date). Default = NO!
**
 *
************************************************************************************/

private static boolean sStreamAnyDateClass = false;

/**
 * Returns the previous setting so a caller can restore it. It only matters for Date subclasses,
 * because an object whose class is exactly java.util.Date already maps to sAnyType_IPackable
 * through sAnyTypes.
 */
public static boolean SetStreamAnyDateClass(boolean aSet)
{
  boolean old = sStreamAnyDateClass;
  sStreamAnyDateClass = aSet;
  return old;
}

/************************************************************************************
**
** Determines the TAny type code for the given object.
**
 *
************************************************************************************/

public static final String sPackage = "com.ralletor.bg.core.server.bgtypes.";

  /**
   * Despite its parameter name, takes an object instance and returns a TAny code. An ArrayList is
   * looked up as Vector and gives sAnyType_IPackable, and an Integer gives sAnyType_TInt32 (4).
   * Null gives sAnyType_Null, and an object of an unlisted class that is neither BG_IPackable nor
   * an enabled Date gives sAnyType_Illegal.
   */
  static final byte GetAnyTypeForClass(Object aClass)
{
  if (aClass==null)
    return sAnyType_Null;

  String name;
  // List is tested before Map, so an object implementing both is treated as a Vector.
  if (aClass instanceof List)
    name = Vector.class.getName();
  else if (aClass instanceof Map)
    name = Hashtable.class.getName();
  else if (aClass instanceof char[])
     name = String.class.getName();
  else
    name = aClass.getClass().getName();
  // The sAnyTypes lookup comes first, so a listed class keeps its listed code even if it also
  // implements BG_IPackable.
  Byte b = sAnyTypes.get(name);
  if (b!=null)
    return b.byteValue();
  else
  {
    // Any BG_IPackable implementation not listed in sAnyTypes streams as a packable object.
    if (aClass instanceof BG_IPackable)
      return sAnyType_IPackable;
    // other Date subclasses only when switched on
    if (sStreamAnyDateClass && aClass instanceof Date)
      return sAnyType_IPackable;

    return sAnyType_Illegal;
  }
}

private static List<String> sInternKeyStringsForClass;

/**
 * Plain membership test on class names; the list is created in the last static initializer.
 */
static final boolean GetInternKeyStringsForClass(String aClass)
{
  return sInternKeyStringsForClass.contains(aClass);
}

/**
 * Adding does not check for duplicates, and List.remove drops only the first match, so after two
 * adds and one remove the class still tests true. Names are compared with equals, so interning
 * affects only storage.
 */
public static final void SetInternKeyStringsForClass(String aClass,boolean aSet)
{
  if (aSet)
    sInternKeyStringsForClass.add(aClass.intern());
  else
    sInternKeyStringsForClass.remove(aClass);
}

/**
 * Replaces the loader used by later GetBGClassFor calls; the default is the loader of BG_TBGTypes,
 * set at the end of static initialization. A null loader makes Class.forName use the bootstrap
 * loader.
 */
public static void SetClassLoader(ClassLoader cl) {
  sClassLoader = cl;
}

private static ClassLoader sClassLoader;


/************************************************************************************
**
** Register the packages of the known BG classes
**
 *
************************************************************************************/
static {
  // This block runs after the one that creates sPackageTypes and sClassMappings because static
  // initializers execute in textual order; placed earlier, these calls would throw
  // NullPointerException.
  BG_TBGTypes.RegisterBGType("CFS_TLink", "com.ralletor.bg.core.server.configserver.");

  BG_TBGTypes.RegisterBGType("AT_TTicket","com.ralletor.bg.core.server.ticket.");
  BG_TBGTypes.RegisterBGType("AT_TInfo","com.ralletor.bg.core.server.ticket.");
  BG_TBGTypes.RegisterBGType("AT_TPublicParameterGroup","com.ralletor.bg.core.server.ticket.");
  BG_TBGTypes.RegisterBGType("AT_TPublicParameter","com.ralletor.bg.core.server.ticket.");
  BG_TBGTypes.RegisterBGType("AT_TRestrictedValue","com.ralletor.bg.core.server.ticket.");
  BG_TBGTypes.RegisterBGType("AT_TSimpleType","com.ralletor.bg.core.server.ticket.");
  BG_TBGTypes.RegisterBGType("AT_TUnitType","com.ralletor.bg.core.server.ticket.");
  BG_TBGTypes.RegisterBGType("AT_TRPCType","com.ralletor.bg.core.server.ticket.");
  BG_TBGTypes.RegisterBGType("AT_TURLType","com.ralletor.bg.core.server.ticket.");
  BG_TBGTypes.RegisterBGType("AT_TListType","com.ralletor.bg.core.server.ticket.");
  BG_TBGTypes.RegisterBGType("AT_TCustomSettingsType","com.ralletor.bg.core.server.ticket.");
  BG_TBGTypes.RegisterBGType("AT_TInkSelectionType","com.ralletor.bg.core.server.ticket.");
  BG_TBGTypes.RegisterBGType("AT_TPopupType","com.ralletor.bg.core.server.ticket.");



    // Add packages for application specific BG class
    BG_TBGTypes.RegisterBGType("DB_TFilter", "com.ralletor.bg.core.server.gen.db.");
    BG_TBGTypes.RegisterBGType("DB_TFilterSet","com.ralletor.bg.core.server.gen.db.");
    BG_TBGTypes.RegisterBGType("DB_TOrderBy", "com.ralletor.bg.core.server.gen.db.");

    BG_TBGTypes.RegisterBGType("M_TBytesDataSource", "com.ralletor.bg.core.server.gen.mail.");
    BG_TBGTypes.RegisterBGType("M_TMsg", "com.ralletor.bg.core.server.gen.mail.");
    // Written straight into sClassMappings rather than through RegisterBGType because the value is
    // a full class name, so M_TMailMsg resolves to M_TMsg.
    BG_TBGTypes.sClassMappings.put("M_TMailMsg", "com.ralletor.bg.core.server.gen.mail." + "M_TMsg");

    BG_TBGTypes.RegisterBGType("J_TJobWrapper", "com.ralletor.bg.core.server.elm.job.");
    BG_TBGTypes.RegisterBGType("J_TOrderWrapper", "com.ralletor.bg.core.server.elm.job.");
    BG_TBGTypes.RegisterBGType("J_TCatWrapper", "com.ralletor.bg.core.server.elm.job.");
    BG_TBGTypes.RegisterBGType("J_TJobParamWrapper", "com.ralletor.bg.core.server.elm.job.");
    BG_TBGTypes.RegisterBGType("J_TInkWrapper", "com.ralletor.bg.core.server.elm.job.");
    BG_TBGTypes.RegisterBGType("J_TCustomerWrapper", "com.ralletor.bg.core.server.elm.job.");
    BG_TBGTypes.RegisterBGType("J_TLocationWrapper", "com.ralletor.bg.core.server.elm.job.");

    BG_TBGTypes.RegisterBGType("TD_TTodoWrapper", "com.ralletor.bg.core.server.todo.todoserver.");
    BG_TBGTypes.RegisterBGType("TD_TTodoParameterWrapper", "com.ralletor.bg.core.server.todo.todoserver.");

    BG_TBGTypes.RegisterBGType("MS_TWrapper", "com.ralletor.bg.core.server.elm.ms.");
    BG_TBGTypes.RegisterBGType("MS_TNameWrapper", "com.ralletor.bg.core.server.elm.ms.");

    BG_TBGTypes.RegisterBGType("PL_TPlateSepWrapper", "com.ralletor.bg.core.expose.Frip2JDF.fph.");
    BG_TBGTypes.RegisterBGType("PL_TFlexoPlateWrapper", "com.ralletor.bg.core.expose.Frip2JDF.fph.");
    BG_TBGTypes.RegisterBGType("MQ_TQEntryWrapper", "com.ralletor.bg.core.expose.Frip2JDF.fph.");
    BG_TBGTypes.RegisterBGType("MQ_TMQWrapper", "com.ralletor.bg.core.expose.Frip2JDF.fph.");
    BG_TBGTypes.RegisterBGType("MQ_TMQSizeWrapper", "com.ralletor.bg.core.expose.Frip2JDF.fph.");
    BG_TBGTypes.RegisterBGType("PQ_TQEntryWrapper", "com.ralletor.bg.core.expose.Frip2JDF.fph.");

    BG_TBGTypes.RegisterBGType("PQ_TDFSPatchProposals", "com.ralletor.bg.core.expose.Frip2JDF.fph.");
    BG_TBGTypes.RegisterBGType("PQ_TDFSPatchProposal", "com.ralletor.bg.core.expose.Frip2JDF.fph.");

    BG_TBGTypes.RegisterBGType("PQ_TDFSPatch", "com.ralletor.bg.core.expose.Frip2JDF.fph.");
    // These prefixes end in '$', so no '.' is appended and the names resolve to nested classes of
    // PQ_TDFSPatch.
    BG_TBGTypes.RegisterBGType("PQ_TDFSPosBounds", "com.ralletor.bg.core.expose.Frip2JDF.fph.PQ_TDFSPatch$");
    BG_TBGTypes.RegisterBGType("PQ_TDFSLabel", "com.ralletor.bg.core.expose.Frip2JDF.fph.PQ_TDFSPatch$");
    BG_TBGTypes.RegisterBGType("PQ_TDFSRegisterMark", "com.ralletor.bg.core.expose.Frip2JDF.fph.PQ_TDFSPatch$");

    BG_TBGTypes.RegisterBGType("BUC_TPoint", "com.dorviza.server.buc.clt.");
    BG_TBGTypes.RegisterBGType("BUC_TAuth", "com.dorviza.server.buc.clt.");
    BG_TBGTypes.RegisterBGType("BUC_TSite", "com.dorviza.server.buc.clt.");
    BG_TBGTypes.RegisterBGType("BUC_TAppAuth", "com.dorviza.server.buc.clt.");

    BG_TBGTypes.RegisterBGType("SD_TJob", "com.dorviza.server.snd.clt.");
    BG_TBGTypes.RegisterBGType("SD_TNestingSetting", "com.dorviza.server.snd.clt.");
    BG_TBGTypes.RegisterBGType("SD_TStockEntry", "com.dorviza.server.snd.clt.");
    BG_TBGTypes.RegisterBGType("SD_THis2Entry", "com.dorviza.server.snd.clt.");
    // The '$' prefix makes this name resolve to a class nested inside SD_EException.
    BG_TBGTypes.RegisterBGType("QueueBusyException", "com.dorviza.server.snd.clt.SD_EException$");

    BG_TBGTypes.RegisterBGType("DEV_TDevice", "com.dorviza.server.dev.clt.");
    BG_TBGTypes.RegisterBGType("DEV_ENoLic", "com.dorviza.server.dev.clt.");
    BG_TBGTypes.RegisterBGType("DEV_EHttpException", "com.dorviza.server.dev.clt.");
    BG_TBGTypes.RegisterBGType("DeviceNameExists", "com.dorviza.server.dev.clt.DEV_EException$");
    BG_TBGTypes.RegisterBGType("DestinationOutsideAgentContainerException", "com.dorviza.server.dev.clt.DEV_EException$");

    BG_TBGTypes.RegisterBGType("CM_TSite", "com.dorviza.server.cloud.map.clt.");

    BG_TBGTypes.RegisterBGType("TAB_TOrderWrapper", "com.dorviza.server.dev.tab.");
    BG_TBGTypes.RegisterBGType("TAB_TOneUpWrapper", "com.dorviza.server.dev.tab.");
    BG_TBGTypes.RegisterBGType("TAB_TSheetWrapper", "com.dorviza.server.dev.tab.");
    BG_TBGTypes.RegisterBGType("TAB_TJobWrapper", "com.dorviza.server.dev.tab.");

    BG_TBGTypes.RegisterBGType("DIE_TDieWrapper", "com.dorviza.server.die.clt.");
    BG_TBGTypes.RegisterBGType("DIE_TGridWrapper", "com.dorviza.server.die.clt.");
    BG_TBGTypes.RegisterBGType("DIE_EException", "com.dorviza.server.die.clt.");
    BG_TBGTypes.RegisterBGType("DieNameExists", "com.dorviza.server.die.clt.DIE_EException$");
    BG_TBGTypes.RegisterBGType("GridNameExists", "com.dorviza.server.die.clt.DIE_EException$");


    BG_TBGTypes.RegisterBGType("OMAT_TOrderMaterialWrapper", "com.dorviza.server.ordermaterial.clt.");
    BG_TBGTypes.RegisterBGType("OMAT_EException", "com.dorviza.server.ordermaterial.clt.");
    BG_TBGTypes.RegisterBGType("OrderMaterialNameExists", "com.dorviza.server.ordermaterial.clt.OMAT_EException$");

    BG_TBGTypes.RegisterBGType("PR_TWrapper", "com.dorviza.server.printrun.clt.");
    BG_TBGTypes.RegisterBGType("PR_TFrameWrapper", "com.dorviza.server.printrun.clt.");

    BG_TBGTypes.RegisterBGType("NTF_TFTPFile", "com.ralletor.bg.core.server.notify.server.");


    BG_TBGTypes.RegisterBGType("EntityBag", "com.ralletor.bg.core.server.products.bs.entity.");
    // This prefix lacks the trailing '.', which RegisterBGType adds, giving the same result as
    // writing it out.
    BG_TBGTypes.RegisterBGType("ProductFilter", "com.ralletor.bg.core.server.products.bs.session");
    BG_TBGTypes.RegisterBGType("P_TStatus", "com.ralletor.bg.core.server.products.bs.entity.");
    BG_TBGTypes.RegisterBGType("DefaultInkSettings", "com.ralletor.bg.core.server.products.bs.entity.");

    BG_TBGTypes.RegisterBGType("WF_TWFTokenWrapper", "com.dorviza.wf.eng.");
    BG_TBGTypes.RegisterBGType("WF_TWFTokenData", "com.dorviza.wf.eng.");

    BG_TBGTypes.RegisterBGType("A_TUser", "com.dorviza.server.auth.clt.");
    BG_TBGTypes.RegisterBGType("A_TGroup", "com.dorviza.server.auth.clt.");
    BG_TBGTypes.RegisterBGType("A_TRole", "com.dorviza.server.auth.clt.");
    BG_TBGTypes.RegisterBGType("A_TUToken", "com.dorviza.server.auth.clt.");
    BG_TBGTypes.RegisterBGType("A_TCredential", "com.dorviza.server.auth.clt.");

    BG_TBGTypes.RegisterBGType("HIS_TEventLogEntry",
      "com.ralletor.bg.core.server.his.server.");

    BG_TBGTypes.RegisterBGType("BG_TStringRule", "com.dorviza.core.predicate.");
    BG_TBGTypes.RegisterBGType("BG_TDateRule", "com.dorviza.core.predicate.");
    BG_TBGTypes.RegisterBGType("BG_TChoiceRule", "com.dorviza.core.predicate.");
    BG_TBGTypes.RegisterBGType("BG_TCompoundChoiceRule", "com.dorviza.core.predicate.");
    BG_TBGTypes.RegisterBGType("BG_TURLRule", "com.dorviza.core.predicate.");
    BG_TBGTypes.RegisterBGType("BG_TMeasureRule", "com.dorviza.core.predicate.");

    BG_TBGTypes.RegisterBGType("BG_TComparisonPredicate", "com.dorviza.core.predicate.");
    BG_TBGTypes.RegisterBGType("BG_TCompoundPredicate", "com.dorviza.core.predicate.");
    BG_TBGTypes.RegisterBGType("BG_TExistsPredicate", "com.dorviza.core.predicate.");
    BG_TBGTypes.RegisterBGType("BG_TSmartNameRule", "com.dorviza.core.predicate.");

    // Exceptions registered with a '$' prefix resolve as nested classes of the named proxy class,
    // while BGM_ENoLicException below is resolved as a top-level class of the package.
    BG_TBGTypes.RegisterBGType("BGM_EException","com.ralletor.bg.core.server.bgmware.BGM_TProxy$");
    BG_TBGTypes.RegisterBGType("BGM_ECannotChangeService","com.ralletor.bg.core.server.bgmware.BGM_TProxy$");
    BG_TBGTypes.RegisterBGType("BGM_EServiceDoesNotExist","com.ralletor.bg.core.server.bgmware.BGM_TProxy$");
    BG_TBGTypes.RegisterBGType("BGM_ECannotChangePassword","com.ralletor.bg.core.server.bgmware.BGM_TProxy$");
    BG_TBGTypes.RegisterBGType("BGM_ECannotQueryService","com.ralletor.bg.core.server.bgmware.BGM_TProxy$");
    BG_TBGTypes.RegisterBGType("BGM_EServerNotFound","com.ralletor.bg.core.server.bgmware.BGM_TProxy$");
    BG_TBGTypes.RegisterBGType("BGM_EServerCouldNotStart","com.ralletor.bg.core.server.bgmware.BGM_TProxy$");
    BG_TBGTypes.RegisterBGType("BGM_EShutdownInProgress","com.ralletor.bg.core.server.bgmware.BGM_TProxy$");
    BG_TBGTypes.RegisterBGType("BGM_ENoLicException","com.ralletor.bg.core.server.bgmware.");


    BG_TBGTypes.RegisterBGType("Log_ELoggingDisabledException", "com.ralletor.bg.core.server.log.");
  
    BG_TBGTypes.RegisterBGType("CFS_EConfigException", "com.ralletor.bg.core.server.configserver.CFS_TProxy$");
    BG_TBGTypes.RegisterBGType("CFS_EIllegalPath", "com.ralletor.bg.core.server.configserver.CFS_TProxy$");
    BG_TBGTypes.RegisterBGType("CFS_EValueNotSet", "com.ralletor.bg.core.server.configserver.CFS_TProxy$");


    BG_TBGTypes.RegisterBGType("Logon_EException", "com.ralletor.bg.core.server.logonsrv.Logon_TProxy$");
    BG_TBGTypes.RegisterBGType("BG_ECouldNotCreateUser", "com.ralletor.bg.core.server.logonsrv.Logon_TProxy$");
    BG_TBGTypes.RegisterBGType("BG_ECouldNotDeleteUser", "com.ralletor.bg.core.server.logonsrv.Logon_TProxy$");

    BG_TBGTypes.RegisterBGType("BG_EFileInfoException", "com.ralletor.bg.core.server.fileserver.FS_TProxy$");
    BG_TBGTypes.RegisterBGType("BG_ECouldNotGetFileInfo", "com.ralletor.bg.core.server.fileserver.FS_TProxy$");
    BG_TBGTypes.RegisterBGType("BG_ENotADirectory", "com.ralletor.bg.core.server.fileserver.FS_TProxy$");

    BG_TBGTypes.RegisterBGType("STAG_EException", "com.dorviza.server.storeagent.client.STAG_TProxy$");
    BG_TBGTypes.RegisterBGType("STAG_EDownloadFailed", "com.dorviza.server.storeagent.client.STAG_TProxy$");
    BG_TBGTypes.RegisterBGType("STAG_EInstallFailed", "com.dorviza.server.storeagent.client.STAG_TProxy$");
    BG_TBGTypes.RegisterBGType("STAG_ENoInternetAccess", "com.dorviza.server.storeagent.client.STAG_TProxy$");
    BG_TBGTypes.RegisterBGType("STAG_EStoreDown", "com.dorviza.server.storeagent.client.STAG_TProxy$");

    BG_TBGTypes.RegisterBGType("CW_EException", "com.ralletor.bg.core.server.containerserver.server.CW_TProxy$");
    BG_TBGTypes.RegisterBGType("CW_EAccessDeniedException", "com.ralletor.bg.core.server.containerserver.server.CW_TProxy$");
    BG_TBGTypes.RegisterBGType("CW_EAccountDisabledException", "com.ralletor.bg.core.server.containerserver.server.CW_TProxy$");
    BG_TBGTypes.RegisterBGType("CW_EAccountLockedOutException", "com.ralletor.bg.core.server.containerserver.server.CW_TProxy$");
    BG_TBGTypes.RegisterBGType("CW_EAccountExpiredException", "com.ralletor.bg.core.server.containerserver.server.CW_TProxy$");
    BG_TBGTypes.RegisterBGType("CW_ELogonFailureException", "com.ralletor.bg.core.server.containerserver.server.CW_TProxy$");
    BG_TBGTypes.RegisterBGType("CW_EUnknownHostException", "com.ralletor.bg.core.server.containerserver.server.CW_TProxy$");

    BG_TBGTypes.RegisterBGType("AT_ETicketException", "com.ralletor.bg.core.server.ticket.AT_TProxy$");
    BG_TBGTypes.RegisterBGType("AT_EIllegalPath", "com.ralletor.bg.core.server.ticket.AT_TProxy$");
    BG_TBGTypes.RegisterBGType("AT_ENoSuchTicket", "com.ralletor.bg.core.server.ticket.AT_TProxy$");

    BG_TBGTypes.RegisterBGType("FunctionParameterInfo", "com.dorviza.server.sap.service.");
    BG_TBGTypes.RegisterBGType("FunctionInfo", "com.dorviza.server.sap.service.");

    // Also given without a trailing '.', which RegisterBGType supplies.
    BG_TBGTypes.RegisterBGType("WC_THttpTask", "com.dorviza.server.webservices.client.gen");


    // Created only here, at the end of static initialization; nothing in the earlier initializers
    // touches it.
    BG_TBGTypes.sInternKeyStringsForClass = new ArrayList<String>(5);

    // Default loader for GetBGClassFor until SetClassLoader replaces it.
    sClassLoader= BG_TBGTypes.class.getClassLoader();


}
}
