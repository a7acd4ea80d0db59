/*
 * Keeps the shared type registry for the packing layer. It defines the byte tags written into
 * packed streams and a separate numbering for TAny element types. The static initializer fills two
 * lookup tables once: one maps Java class names to TAny codes for GetAnyTypeForClass, the other
 * maps short type names to the package or enclosing-class prefix. GetBGFullClassNameFor and
 * GetBGClassFor use that prefix to turn a type name read from a stream into a loadable class,
 * falling back to this package. RegisterBGType, SetClassLoader, SetStreamAnyDateClass and
 * SetInternKeyStringsForClass change static state seen by every caller, so a change affects all
 * later lookups.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class BG_TBGTypes
{
   public static final int  sVersion  = 1;
   public static final int  sRevision = 0;

   /**
    * Stream tags 0 to 15 cover primitives and markers; a tag byte comes before each value, e.g.
    * BG_TDataBlock checks for sType_TUInt32 (7) before its length and sType_Raw (15) before its
    * bytes.
    */
   public static final byte sType_TNull      =  0;
   public static final byte sType_TInt8      =  1;
   public static final byte sType_TInt16     =  2;
   public static final byte sType_TInt32     =  3;
   public static final byte sType_TInt64     =  4;
   public static final byte sType_TUInt8     =  5;
   public static final byte sType_TUInt16    =  6;
   public static final byte sType_TUInt32    =  7;
   public static final byte sType_TUInt64    =  8;
   public static final byte sType_TBool      =  9;
   public static final byte sType_TChar      = 10;
   public static final byte sType_TFloat     = 11;
   public static final byte sType_TDouble    = 12;
   public static final byte sType_IPackable  = 13;
   public static final byte sType_Superclass = 14;
   public static final byte sType_Raw        = 15;

   /**
    * Compound type tags start at 64, so they never collide with the primitive tags above.
    */
   public static final byte sType_TAny          = 64;
   public static final byte sType_TString       = 65;
   public static final byte sType_TFileInfo     = 66;
   public static final byte sType_TURL          = 67;
   public static final byte sType_TUserInfo     = 68;
   public static final byte sType_TDict         = 69;
   public static final byte sType_TArray        = 70;
   public static final byte sType_TList         = 71;
   public static final byte sType_TTime         = 72;
   public static final byte sType_TTree         = 73;

   /**
    * The only negative tag in this set, so it cannot be confused with any type tag.
    */
   public static final byte sType_EndOfPackable    = -1;

   // TAny
   public static final byte sAnyType_Illegal     =  0;
   public static final byte sAnyType_Null        =  1; // This type does not have a value.
   /**
    * The TAny codes are their own numbering, offset by one from the stream tags (sType_TInt8 is 1,
    * sAnyType_TInt8 is 2), so the two sets must not be mixed.
    */
   public static final byte sAnyType_TInt8       =  2;
   public static final byte sAnyType_TInt16      =  3;
   public static final byte sAnyType_TInt32      =  4;
   public static final byte sAnyType_TInt64      =  5;
   public static final byte sAnyType_TUInt8      =  6;
   public static final byte sAnyType_TUInt16     =  7;
   public static final byte sAnyType_TUInt32     =  8;
   public static final byte sAnyType_TUInt64     =  9;
   public static final byte sAnyType_TBool       = 10;
   public static final byte sAnyType_TChar       = 11;
   public static final byte sAnyType_TFloat      = 12;
   public static final byte sAnyType_TDouble     = 13;
   public static final byte sAnyType_TPointer    = 14;
   public static final byte sAnyType_TCPointer   = 15;
   public static final byte sAnyType_InterfacePtr= 16;
   public static final byte sAnyType_CInterfacePtr=17;
   public static final byte sAnyType_IPackable   = 18;

   /**
    * 123 and 125 are the character codes of '{' and '}', matching the strings below;
    * BG_TDataBlock.BG_ReadFrom compares a StreamTokenizer ttype against the 125 value because
    * ordinary characters are returned as their code.
    */
   public static final int sType_BegOfHumanReadable  = 123;
   public static final int sType_EndOfHumanReadable  = 125;

   public static final String sType_BegOfHumanReadableS = "{";
   public static final String sType_EndOfHumanReadableS = "}";


   // public stuff ...

   public static final String sPackage = "com.ralletor.bg.core.server.bgtypes.";

   // private stuff ...

   private static Hashtable sAnyTypes = new Hashtable(16);  // Mapping classnames -> BG_TAny type codes
   private static Hashtable<String,String> sPackageTypes = new Hashtable<>(10);  // Mapping type names -> package prefix
   /**
    * Class names for which GetInternKeyStringsForClass reports true; entries are stored interned,
    * and the Vector does not reject duplicates.
    */
   private static Vector<String> sInternKeyStringsForClass = new Vector<>(5);

   /**
    * Off by default, so only an exact java.util.Date matches the sAnyTypes entry and Date
    * subclasses fall through to sAnyType_Illegal.
    */
   private static boolean sStreamAnyDateClass = false;

   static
   {
   // Prefixes that, joined with a simple name, give the names returned by Class.getName, which is
   // the form GetAnyTypeForClass looks up.
   String lLang    = "java.lang.";
   String lUtil    = "java.util.";

      // Values are boxed Byte codes that GetAnyTypeForClass casts back; the unsigned types are
      // classes of this package and are keyed by their full name.
      sAnyTypes.put(sPackage + "BG_TUInt8" , new Byte(sAnyType_TUInt8));
      sAnyTypes.put(sPackage + "BG_TUInt16", new Byte(sAnyType_TUInt16));
      sAnyTypes.put(sPackage + "BG_TUInt32", new Byte(sAnyType_TUInt32));
      sAnyTypes.put(sPackage + "BG_TUInt64", new Byte(sAnyType_TUInt64));

      // Java's signed wrapper classes map to the signed TAny codes, e.g. Integer to
      // sAnyType_TInt32 (4).
      sAnyTypes.put(lLang + "Byte"     ,new Byte(sAnyType_TInt8 ));
      sAnyTypes.put(lLang + "Short"    ,new Byte(sAnyType_TInt16));
      sAnyTypes.put(lLang + "Integer"  ,new Byte(sAnyType_TInt32));
      sAnyTypes.put(lLang + "Long"     ,new Byte(sAnyType_TInt64));

      sAnyTypes.put(lLang + "Boolean"  ,new Byte(sAnyType_TBool));
      sAnyTypes.put(lLang + "Character",new Byte(sAnyType_TChar));

      sAnyTypes.put(lLang + "Float"  ,new Byte(sAnyType_TFloat) );
      sAnyTypes.put(lLang + "Double" ,new Byte(sAnyType_TDouble));

      // Lists and maps are looked up as Vector and Hashtable (see GetAnyTypeForClass)
      sAnyTypes.put(lUtil + "Hashtable", new Byte(sAnyType_IPackable));
      sAnyTypes.put(lUtil + "Vector"   , new Byte(sAnyType_IPackable));

      // String, Vector, Hashtable and Date all get the IPackable code, so that code alone does not
      // tell which concrete type was found.
      sAnyTypes.put(lLang + "String", new Byte(sAnyType_IPackable));

      sAnyTypes.put(lUtil + "Date"  , new Byte(sAnyType_IPackable));


      // Each prefix must end in "." for a package or "$" for an enclosing class, because
      // GetBGFullClassNameFor joins prefix and name directly; these direct puts skip the check
      // RegisterBGType makes.
      sPackageTypes.put("CFS_TLink"                 ,"com.ralletor.bg.core.server.configserver.");
      sPackageTypes.put("AT_TTicket"                ,"com.ralletor.bg.core.server.ticket.");
      sPackageTypes.put("AT_TInfo"                  ,"com.ralletor.bg.core.server.ticket.");
      sPackageTypes.put("AT_TPublicParameterGroup"  ,"com.ralletor.bg.core.server.ticket.");
      sPackageTypes.put("AT_TPublicParameter"       ,"com.ralletor.bg.core.server.ticket.");
      sPackageTypes.put("AT_TRestrictedValue"       ,"com.ralletor.bg.core.server.ticket.");
      sPackageTypes.put("AT_TSimpleType"            ,"com.ralletor.bg.core.server.ticket.");
      sPackageTypes.put("AT_TUnitType"              ,"com.ralletor.bg.core.server.ticket.");
      sPackageTypes.put("AT_TRPCType"               ,"com.ralletor.bg.core.server.ticket.");
      sPackageTypes.put("AT_TURLType"               ,"com.ralletor.bg.core.server.ticket.");
      sPackageTypes.put("AT_TListType"              ,"com.ralletor.bg.core.server.ticket.");
      sPackageTypes.put("AT_TCustomSettingsType"    ,"com.ralletor.bg.core.server.ticket.");
      sPackageTypes.put("AT_TInkSelectionType"      ,"com.ralletor.bg.core.server.ticket.");

      String lPopupPackage = "com.ralletor.bg.core.server.ticket.";

      sPackageTypes.put("AT_TPopupType"             ,lPopupPackage);

      sPackageTypes.put("DB_TFilter"                ,"com.ralletor.bg.core.server.gen.db.");
      sPackageTypes.put("DB_TFilterSet"             ,"com.ralletor.bg.core.server.gen.db.");
      sPackageTypes.put("DB_TOrderBy"               ,"com.ralletor.bg.core.server.gen.db.");
      sPackageTypes.put("M_TMsg"                    ,"com.ralletor.bg.core.server.gen.mail.");
      sPackageTypes.put("M_TBytesDataSource"        ,"com.ralletor.bg.core.server.gen.mail.");
      sPackageTypes.put("J_TJobWrapper"             ,"com.ralletor.bg.core.server.elm.job.");
      sPackageTypes.put("J_TOrderWrapper"           ,"com.ralletor.bg.core.server.elm.job.");
      sPackageTypes.put("J_TCatWrapper"             ,"com.ralletor.bg.core.server.elm.job.");
      sPackageTypes.put("J_TJobParamWrapper"        ,"com.ralletor.bg.core.server.elm.job.");
      sPackageTypes.put("J_TInkWrapper"             ,"com.ralletor.bg.core.server.elm.job.");
      sPackageTypes.put("J_TCustomerWrapper"        , "com.ralletor.bg.core.server.elm.job.");
      sPackageTypes.put("TD_TTodoWrapper"           ,"com.ralletor.bg.core.server.todo.todoserver.");
      sPackageTypes.put("MS_TWrapper",                 "com.ralletor.bg.core.server.elm.ms.");
      sPackageTypes.put("MS_TNameWrapper",             "com.ralletor.bg.core.server.elm.ms.");

      sPackageTypes.put("PL_TPlateSepWrapper",                 "com.ralletor.bg.core.expose.Frip2JDF.fph.");
      sPackageTypes.put("PL_TFlexoPlateWrapper",               "com.ralletor.bg.core.expose.Frip2JDF.fph.");
      sPackageTypes.put("MQ_TQEntryWrapper",                   "com.ralletor.bg.core.expose.Frip2JDF.fph.");
      sPackageTypes.put("MQ_TMQWrapper",                       "com.ralletor.bg.core.expose.Frip2JDF.fph.");
      sPackageTypes.put("MQ_TMQSizeWrapper",                   "com.ralletor.bg.core.expose.Frip2JDF.fph.");

      sPackageTypes.put( "BUC_TPoint",                 "com.dorviza.server.buc.clt.");
      sPackageTypes.put( "BUC_TAuth",                  "com.dorviza.server.buc.clt.");
      sPackageTypes.put( "BUC_TSite",                  "com.dorviza.server.buc.clt.");

      sPackageTypes.put( "SD_TJob",                  "com.dorviza.server.snd.clt.");
      sPackageTypes.put( "SD_TNestingSetting",       "com.dorviza.server.snd.clt.");
      sPackageTypes.put( "SD_TStockEntry",           "com.dorviza.server.snd.clt.");
      sPackageTypes.put( "SD_THis2Entry",            "com.dorviza.server.snd.clt.");

      sPackageTypes.put("DEV_TDevice", "com.dorviza.server.dev.clt.");
      sPackageTypes.put("DEV_ENoLic", "com.dorviza.server.dev.clt.");
      sPackageTypes.put("DEV_EHttpException", "com.dorviza.server.dev.clt.");
      // The "$" prefix makes the name a nested class: "DeviceNameExists" becomes
      // "...DEV_EException$DeviceNameExists", the binary name Class.forName needs for a nested
      // class.
      sPackageTypes.put("DeviceNameExists", "com.dorviza.server.dev.clt.DEV_EException$");

   sPackageTypes.put("TAB_TOrderWrapper",                   "com.dorviza.server.dev.tab.");
   sPackageTypes.put("TAB_TOneUpWrapper",                   "com.dorviza.server.dev.tab.");
   sPackageTypes.put("TAB_TSheetWrapper",                   "com.dorviza.server.dev.tab.");
   sPackageTypes.put("TAB_TJobWrapper",                     "com.dorviza.server.dev.tab.");

   sPackageTypes.put("DIE_TDieWrapper", "com.dorviza.server.die.clt.");
   sPackageTypes.put("DIE_TGridWrapper", "com.dorviza.server.die.clt.");
   sPackageTypes.put("DIE_EException", "com.dorviza.server.die.clt.");
   sPackageTypes.put("DieNameExists", "com.dorviza.server.die.clt.DIE_EException$");
   sPackageTypes.put("GridNameExists", "com.dorviza.server.die.clt.DIE_EException$");

   sPackageTypes.put("OMAT_TOrderMaterialWrapper", "com.dorviza.server.ordermaterial.clt.");
   sPackageTypes.put("OMAT_EException", "com.dorviza.server.ordermaterial.clt.");
   sPackageTypes.put("OrderMaterialNameExists", "com.dorviza.server.ordermaterial.clt.OMAT_EException$");

   sPackageTypes.put("PR_TWrapper", "com.dorviza.server.printrun.clt.");
   sPackageTypes.put("PR_TFrameWrapper", "com.dorviza.server.printrun.clt.");

      sPackageTypes.put("NTF_TFTPFile",              "com.ralletor.bg.core.server.notify.server.");

      sPackageTypes.put("EntityBag",                      "com.ralletor.bg.core.server.products.bs.entity.");
      // RegisterBGType appends the missing trailing "."
      RegisterBGType("ProductFilter",                     "com.ralletor.bg.core.server.products.bs.session");

      sPackageTypes.put("P_TStatus",                      "com.ralletor.bg.core.server.products.bs.entity.");
      sPackageTypes.put("DefaultInkSettings",             "com.ralletor.bg.core.server.products.bs.entity.");

      sPackageTypes.put("WF_TWFTokenWrapper",            "com.dorviza.wf.eng.");
      sPackageTypes.put("WF_TWFTokenData",               "com.dorviza.wf.eng.");

      sPackageTypes.put("BG_TStringRule", "com.dorviza.core.predicate.");
      sPackageTypes.put("BG_TDateRule", "com.dorviza.core.predicate.");
      sPackageTypes.put("BG_TChoiceRule", "com.dorviza.core.predicate.");
      sPackageTypes.put("BG_TCompoundChoiceRule", "com.dorviza.core.predicate.");
      sPackageTypes.put("BG_TURLRule", "com.dorviza.core.predicate.");
      sPackageTypes.put("BG_TMeasureRule", "com.dorviza.core.predicate.");
      sPackageTypes.put("BG_TComparisonPredicate", "com.dorviza.core.predicate.");
      sPackageTypes.put("BG_TCompoundPredicate", "com.dorviza.core.predicate.");
      sPackageTypes.put("BG_TExistsPredicate", "com.dorviza.core.predicate.");
      sPackageTypes.put("BG_TSmartNameRule", "com.dorviza.core.predicate.");

      // Reused for each group below; every key in a group is joined after its proxy class name and
      // "$".
      String lPrefixStr;

      // Exception classes nested in the proxy classes
      lPrefixStr = "com.ralletor.bg.core.server.bgmware.BGM_TProxy$";
      sPackageTypes.put("BGM_EException"                , lPrefixStr);
      sPackageTypes.put("BGM_ECannotChangeService"      , lPrefixStr);
      sPackageTypes.put("BGM_ECannotChangePassword"     , lPrefixStr);
      sPackageTypes.put("BGM_ECannotQueryService"       , lPrefixStr);
      sPackageTypes.put("BGM_EServerNotFound"           , lPrefixStr);
      sPackageTypes.put("BGM_EServerCouldNotStart"      , lPrefixStr);
      sPackageTypes.put("BGM_EShutdownInProgress"       , lPrefixStr);

      lPrefixStr = "com.ralletor.bg.core.server.configserver.CFS_TProxy$";
      sPackageTypes.put("CFS_EConfigException"           , lPrefixStr);
      sPackageTypes.put("CFS_EIllegalPath"               , lPrefixStr);
      sPackageTypes.put("CFS_EValueNotSet"               , lPrefixStr);

      lPrefixStr = "com.ralletor.bg.core.server.logonsrv.Logon_TProxy$";
      sPackageTypes.put("Logon_EException"               , lPrefixStr);
      sPackageTypes.put("BG_ECouldNotCreateUser"        , lPrefixStr);
      sPackageTypes.put("BG_ECouldNotDeleteUser"        , lPrefixStr);

      lPrefixStr = "com.ralletor.bg.core.server.fileserver.FS_TProxy$";
      sPackageTypes.put("BG_EFileInfoException"         , lPrefixStr);
      sPackageTypes.put("BG_ECouldNotGetFileInfo"       , lPrefixStr);
      sPackageTypes.put("BG_ENotADirectory"             , lPrefixStr);

      lPrefixStr = "com.dorviza.server.storeagent.client.STAG_TProxy$";
      sPackageTypes.put("STAG_EException", lPrefixStr);
      sPackageTypes.put("STAG_EDownloadFailed", lPrefixStr);
      sPackageTypes.put("STAG_EInstallFailed", lPrefixStr);
      sPackageTypes.put("STAG_ENoInternetAccess", lPrefixStr);
      sPackageTypes.put("STAG_EStoreDown", lPrefixStr);

      lPrefixStr = "com.ralletor.bg.core.server.containerserver.server.CW_TProxy$";
      sPackageTypes.put("CW_EException", lPrefixStr);
      sPackageTypes.put("CW_EAccessDeniedException", lPrefixStr);
      sPackageTypes.put("CW_EAccountDisabledException", lPrefixStr);
      sPackageTypes.put("CW_EAccountLockedOutException", lPrefixStr);
      sPackageTypes.put("CW_EAccountExpiredException", lPrefixStr);
      sPackageTypes.put("CW_ELogonFailureException", lPrefixStr);
      sPackageTypes.put("CW_EUnknownHostException", lPrefixStr);

      lPrefixStr = "com.ralletor.bg.core.server.ticket.AT_TProxy$";
      sPackageTypes.put("AT_ETicketException"            , lPrefixStr);
      sPackageTypes.put("AT_EIllegalPath"                , lPrefixStr);
      sPackageTypes.put("AT_ENoSuchTicket"               , lPrefixStr);

      sPackageTypes.put("FunctionParameterInfo"         , "com.dorviza.server.sap.service.");
      sPackageTypes.put("FunctionInfo"                  , "com.dorviza.server.sap.service.");
   }

   // private stuff ...
   private static ClassLoader iClassLoader = BG_TBGTypes.class.getClassLoader();


   // public stuff ...
   public static final void RegisterBGType(String pTypeName,String pPackage)
   {
      // Accepts a plain package, to which "." is added, or a prefix already ending in "." or "$":
      // "a.b.session" becomes "a.b.session.", while "a.b.Outer$" is kept as given. A null pPackage
      // throws NullPointerException at endsWith.
      String lPrefixStr;
      if  (pPackage.endsWith(".") || pPackage.endsWith("$"))
      {
         lPrefixStr   = pPackage;
      }
      else
      {
         lPrefixStr   = pPackage + ".";
      }

      // A later registration of the same name replaces the earlier prefix; lookups use equals, so
      // interning the key does not change which entry matches.
      sPackageTypes.put(pTypeName.intern(),lPrefixStr);
   }

   /*package*/ static final Class  GetBGClassFor(String pClassName) throws ClassNotFoundException
   {
      // Passing true to forName runs the class's static initializer on first load; the loader used
      // is whichever iClassLoader holds at call time. ClassNotFoundException is thrown if the
      // composed name cannot be found.
      return Class.forName(GetBGFullClassNameFor(pClassName), true, iClassLoader);
   }

   /*package*/ static final String GetBGFullClassNameFor(String pClassName)
   {
      // E.g. "AT_TTicket" gets its registered ticket prefix, while an unregistered "BG_TDataBlock"
      // gets sPackage. A null name makes Hashtable.get throw NullPointerException.
      String lPrefixStr = sPackageTypes.get(pClassName);
      if (lPrefixStr == null)
      {
         lPrefixStr = sPackage;  // Unregistered types live in this package
      }
      return lPrefixStr + pClassName;
   }

   public static boolean SetStreamAnyDateClass(boolean pFlag)
   {
      // Returns the previous value so a caller can restore it after a temporary change; the flag
      // is global to all threads.
      boolean result = sStreamAnyDateClass;
      sStreamAnyDateClass = pFlag;
      return result;
   }

   /*package*/ static final byte GetAnyTypeForClass(Object pObj)
   {
      String lObjClassName;
      // Null has its own code, which carries no value.
      if (pObj == null)
      {
         return BG_TBGTypes.sAnyType_Null;
      }

      // Any List or Map implementation is treated as Vector or Hashtable, so an ArrayList or
      // HashMap also gets sAnyType_IPackable through the table.
      if (pObj instanceof List)
      {
         lObjClassName = Vector.class.getName();
      }
      else if (pObj instanceof Map)
      {
         lObjClassName = Hashtable.class.getName();
      }
      else
      {
         lObjClassName = pObj.getClass().getName();
      }

      // Exact class-name match only; a subclass of a listed class is not found here and goes on to
      // the checks below.
      Byte lType = (Byte)sAnyTypes.get(lObjClassName);
      if (lType != null)
      {
         // Auto-unboxing turns the Byte back into the primitive code.
         return lType;
      }
      // Any other class that implements BG_IPackable is accepted as packable.
      if (pObj instanceof BG_IPackable)
      {
         return BG_TBGTypes.sAnyType_IPackable;
      }

      // Date subclasses are only streamable when enabled via SetStreamAnyDateClass
      if ((sStreamAnyDateClass) && (pObj instanceof Date))
      {
         return sAnyType_IPackable;
      }

      // Everything else, e.g. a plain Object or a Date subclass while the flag is off, yields
      // sAnyType_Illegal (0).
      return BG_TBGTypes.sAnyType_Illegal;
   }

   /*package*/ static final boolean GetInternKeyStringsForClass(String pClassName)
   {
      // Vector.contains compares with equals, so a name that was not interned still matches.
      return sInternKeyStringsForClass.contains(pClassName);
   }

   public static final void SetInternKeyStringsForClass(String pClassName, boolean pNewState)
   {
      // Adding the same name twice stores two entries; removeElement removes only the first, so it
      // takes two false calls to clear the name.
      if (pNewState)
      {
         sInternKeyStringsForClass.addElement(pClassName.intern());
      }
      else
      {
         sInternKeyStringsForClass.removeElement(pClassName);
      }
   }

   /**
    * Sets the class loader used by BG_TBGTypes when loading other BG classes.
    */
   public static void SetClassLoader(ClassLoader pClassLoader)
   {
      // Only later GetBGClassFor calls use the new loader; with null, Class.forName falls back to
      // the bootstrap loader, which cannot see application classes.
      iClassLoader = pClassLoader;
   }
}
