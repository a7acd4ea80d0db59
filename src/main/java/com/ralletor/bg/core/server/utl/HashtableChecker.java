/*
 * Validates a Hashtable against per-type lists of required keys. Each supported type name maps to
 * the keys whose values must be of that type. Reset installs sixteen names with empty lists, and
 * SetExpected swaps in a new list. Check runs CheckType for every type in a fixed order; CheckType
 * throws on the first missing key or wrongly typed value and otherwise returns true. The Class
 * objects are resolved once, in the static initializer.
 */
package com.ralletor.bg.core.server.utl;

import java.util.Hashtable;

public class HashtableChecker {

  /**
   * These are resolved in the static block. If any Class.forName there fails, that field and all
   * the ones after it stay null.
   */
  private static Class sByteClass;
  private static Class sCharClass;
  private static Class sShortClass;
  private static Class sIntegerClass;
  private static Class sLongClass;
  private static Class sFloatClass;
  private static Class sDoubleClass;
  private static Class sBooleanClass;
  private static Class sStringClass;
  private static Class sVectorClass;
  private static Class sHashtableClass;
  private static Class sDateClass;

  private static Class sBG_TUInt8Class;
  private static Class sBG_TUInt16Class;
  private static Class sBG_TUInt32Class;
  private static Class sBG_TUserInfoClass;

  /**
   * Maps a type name to the String[] of keys required for it. Its key set is the only list of
   * names SetExpected accepts.
   */
  private  Hashtable iSupportedTypes;

  public HashtableChecker() {
    Reset();
  }

  /**
   * Returns the type's previous key list. A null argument is stored as an empty list, so that type
   * then checks nothing.
   */
  public String [] SetExpected(String aTypeA,String [] aExpVectA)
    throws Exception {
    if (! iSupportedTypes.containsKey(aTypeA))
      throw new Exception("Unsupported Type");

    String[] lVect = (String[]) (iSupportedTypes.get(aTypeA));
    String[] lExpVectL;
    if (aExpVectA == null) {
      lExpVectL = new String[0];
    } else {
      lExpVectL = aExpVectA;
    }

    iSupportedTypes.put(aTypeA,lExpVectL);

    return lVect;

  }

  /**
   * Replacing the table drops every list set by SetExpected.
   */
  public void Reset() {
    iSupportedTypes = new Hashtable(20);
    iSupportedTypes.put("Byte",new String[0]);
    iSupportedTypes.put("Character",new String[0]);
    iSupportedTypes.put("Short",new String[0]);
    iSupportedTypes.put("Integer",new String[0]);
    iSupportedTypes.put("Long",new String[0]);
    iSupportedTypes.put("Float",new String[0]);
    iSupportedTypes.put("Double",new String[0]);
    iSupportedTypes.put("Boolean",new String[0]);
    iSupportedTypes.put("String",new String[0]);
    iSupportedTypes.put("Vector",new String[0]);
    iSupportedTypes.put("Hashtable",new String[0]);
    iSupportedTypes.put("Date",new String[0]);

    iSupportedTypes.put("BG_TUInt8",new String[0]);
    iSupportedTypes.put("BG_TUInt16",new String[0]);
    iSupportedTypes.put("BG_TUInt32",new String[0]);
    iSupportedTypes.put("BG_TUserInfo",new String[0]);
  }

  /**
   * Returns true or throws, and the message names the first failing key. For example, if Integer
   * expects "id" and the table maps "id" to "5", it throws "id T, expected a java.lang.Integer".
   */
  public boolean Check(Hashtable aHashtableA)
    throws Exception {

    if (aHashtableA == null)
      throw new Exception("null argument");

    CheckType(aHashtableA,sByteClass,(String[]) iSupportedTypes.get("Byte"));
    CheckType(aHashtableA,sCharClass,(String[]) iSupportedTypes.get("Character"));

    CheckType(aHashtableA,sShortClass,(String[]) iSupportedTypes.get("Short"));
    CheckType(aHashtableA,sIntegerClass,(String[]) iSupportedTypes.get("Integer"));
    CheckType(aHashtableA,sLongClass,(String[]) iSupportedTypes.get("Long"));
    CheckType(aHashtableA,sFloatClass,(String[]) iSupportedTypes.get("Float"));
    CheckType(aHashtableA,sDoubleClass,(String[]) iSupportedTypes.get("Double"));
    CheckType(aHashtableA,sBooleanClass,(String[]) iSupportedTypes.get("Boolean"));
    CheckType(aHashtableA,sStringClass,(String[]) iSupportedTypes.get("String"));

    CheckType(aHashtableA,sVectorClass,(String[]) iSupportedTypes.get("Vector"));
    CheckType(aHashtableA,sHashtableClass,(String[]) iSupportedTypes.get("Hashtable"));
    CheckType(aHashtableA,sDateClass,(String[]) iSupportedTypes.get("Date"));

    CheckType(aHashtableA,sBG_TUInt8Class,(String[]) iSupportedTypes.get("BG_TUInt8"));
    CheckType(aHashtableA,sBG_TUInt16Class,(String[]) iSupportedTypes.get("BG_TUInt16"));
    CheckType(aHashtableA,sBG_TUInt32Class,(String[]) iSupportedTypes.get("BG_TUInt32"));
    CheckType(aHashtableA,sBG_TUserInfoClass,(String[]) iSupportedTypes.get("BG_TUserInfo"));
    // Integer keys are checked again here, with the class looked up at call time rather than taken
    // from the static field.
    CheckType(aHashtableA,Class.forName("java.lang.Integer"),(String[]) iSupportedTypes.get("Integer"));
    return true;
  }

  private final boolean CheckType(Hashtable aHashtableA, Class aTypeA, String[] aExpVectA)
    throws Exception {
    // A type that has no list in the table is skipped.
    if( aExpVectA==null ) return true;

    for (int i=0; i < aExpVectA.length; i++) {
      Object lVal = null;
      lVal = aHashtableA.get(aExpVectA[i]);
      // A Hashtable stores no null values, so null here means the key is absent.
      if (lVal ==null) {
        throw new Exception(aExpVectA[i]+" expected.");
      }
      // isInstance accepts subclasses as well.
      if (! aTypeA.isInstance(lVal))
        throw new Exception(aExpVectA[i]+" T, expected a "+aTypeA.getName());
    }

    return true;
  }

  static {
    try {
      String sLang ="java.lang.";
      String sUtil ="java.util.";

      sByteClass    = Class.forName(sLang+"Byte");
      sCharClass    = Class.forName(sLang+"Character");
      sShortClass        = Class.forName(sLang+"Short");
      sIntegerClass      = Class.forName(sLang+"Integer");
      sLongClass         = Class.forName(sLang+"Long");
      sFloatClass        = Class.forName(sLang+"Float");
      sDoubleClass  = Class.forName(sLang+"Double");
      sBooleanClass = Class.forName(sLang+"Boolean");
      sStringClass       = Class.forName(sLang+"String");
      sVectorClass       = Class.forName(sUtil+"Vector");
      sHashtableClass    = Class.forName(sUtil+"Hashtable");
      sDateClass         = Class.forName(sUtil+"Date");

      String sBg ="com.ralletor.bg.core.server.bgtypes.";
      sBG_TUInt8Class    = Class.forName(sBg+"BG_TUInt8");
      sBG_TUInt16Class   = Class.forName(sBg+"BG_TUInt16");
      sBG_TUInt32Class   = Class.forName(sBg+"BG_TUInt32");
      sBG_TUserInfoClass = Class.forName(sBg+"BG_TUserInfo");
    } catch (Exception anException) {
      anException.printStackTrace();
    }
  }

}
