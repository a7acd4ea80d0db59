/*
 * Converts between plain Java and BG values and JDOM elements. ToXML writes a value into a parent
 * element the caller supplies, and FromXML reads the value back from such an element. The type is
 * recorded as an xsi:type attribute on the parent. Most types also get a child element that
 * carries the value as text. Values with no listed type go through the BG human readable streams:
 * ToHR shares one lazily built static writer chain, while FromHR builds a new reader on each call.
 */
package com.ralletor.bg.core.server.gen.xml;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt64;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;

/**                 
 * This class handles conversion from and to BG human readable types to XML.<P>
 * 
 * <b>BG -> XML</b> Methods<P>
 * Known types are marked with an xsi:type attribute naming the BG type (e.g. bgt:BG_TInt32)
 * and, except for strings and URLs, carry their value in a child element named after the type.<br>
 * BG_TURL is mapped to a sequence of HOST, PATH and PARAMS, and if applicable USER<br>
 * All other objects are written in their human readable form.<P>
 * 
 * <b>XML -> BG</b> Methods<P>
 * If no 'type' attribute is given, the text is read back as human readable form.
 */

public abstract class XML_TBGType {


  /**
   * Every constant must keep its four-character "bgt:" prefix, because substring(4) strips it to
   * name the child element, e.g. "bgt:BG_TInt32" gives the child "BG_TInt32".
   */
  private static final String       sString       = "bgt:BG_TString";
  private static final String       sBool         = "bgt:BG_TBool";
  private static final String       sURL          = "bgt:BG_TURL";
  private static final String       sTime         = "bgt:BG_TTime";
  private static final String       sUInt64       = "bgt:BG_TUInt64";
  private static final String       sUInt32       = "bgt:BG_TUInt32";
  private static final String       sUInt16       = "bgt:BG_TUInt16";
  private static final String       sUInt8        = "bgt:BG_TUInt8";
  private static final String       sInt32        = "bgt:BG_TInt32";
  private static final String       sInt16        = "bgt:BG_TInt16";
  private static final String       sInt8         = "bgt:BG_TInt8";
  private static final String       sDouble       = "bgt:BG_TDouble";
  private static final String       sFloat        = "bgt:BG_TFloat";

  /**
   * sOut1, sOut2 and sBGOut form one writer chain that every ToHR call reuses; sOut1 doubles as
   * its lock.
   */
  private static StringWriter       sOut1;
  private static PrintWriter        sOut2;
  private static BG_THumanReadableOutputStream sBGOut;
  
  
  /**
   * Namespace of the type attribute that ToXML sets and FromXML reads; its prefix is "xsi".
   */
  private static final Namespace    sNSxsi        = Namespace.getNamespace ("xsi", 
                                                                            "http://www.w3.org/2001/XMLSchema-instance");

  
  private XML_TBGType() {}


  /**
   * theMother is modified in place; calling ToXML twice on the same element replaces the type
   * attribute but appends a second set of children.
   */
  public static void ToXML (Element theMother, Object theObject) throws Exception {
    Element aXMLElem;
    
    if (theObject instanceof String) {
      theMother.setAttribute (new Attribute ("type", sString, sNSxsi));
      // Strings carry no child element, so FromXML reads them back with theSource.getText().
      theMother.setText ((String) theObject);       // Shortcut
    } else if (theObject instanceof Date) {
      aXMLElem = AddTypeElem (theMother, sTime);
      aXMLElem.setText (XML_TDateParser.getIsoDate ((Date) theObject));
    } else if (theObject instanceof Boolean) {
      aXMLElem = AddTypeElem (theMother, sBool);
      aXMLElem.setText (((Boolean) theObject).toString());
    } else if (theObject instanceof Byte) {
      aXMLElem = AddTypeElem (theMother, sInt8);
      aXMLElem.setText (String.valueOf (((Byte)theObject).byteValue()));
    } else if (theObject instanceof Short) {
      aXMLElem = AddTypeElem (theMother, sInt16);
      aXMLElem.setText (String.valueOf (((Short)theObject).shortValue()));
    } else if (theObject instanceof Integer) {
      aXMLElem = AddTypeElem (theMother, sInt32);
      aXMLElem.setText (String.valueOf (((Integer)theObject).intValue()));
    } else if (theObject instanceof Long) {
      // A Long gets the same tag as an Integer, e.g. 5L is written as text "5" under BG_TInt32 and
      // read back as Integer 5.
      aXMLElem = AddTypeElem (theMother, sInt32);
      aXMLElem.setText (String.valueOf (((Long)theObject).longValue()));
    } else if (theObject instanceof Double) {
      aXMLElem = AddTypeElem (theMother, sDouble);
      aXMLElem.setText (String.valueOf (((Double)theObject).doubleValue()));
    } else if (theObject instanceof Float) {
      aXMLElem = AddTypeElem (theMother, sFloat);
      aXMLElem.setText (String.valueOf (((Float)theObject).floatValue()));
    } else if (theObject instanceof BG_TURL) {
      // A URL has no type child; HOST and PATH are always added, PARAMS and USER only when
      // non-empty, and a non-empty password is joined to the user with a colon, e.g. user "u" and
      // password "p" give USER "u:p".
      theMother.setAttribute (new Attribute ("type", sURL, sNSxsi));
      theMother.addContent (new Element ("HOST").setText (((BG_TURL) theObject).GetHost()));
      theMother.addContent (new Element ("PATH").setText (((BG_TURL) theObject).GetPath()));
      String aStr = ((BG_TURL) theObject).GetParams();
      if (aStr != null && aStr.length() > 0)
        theMother.addContent (new Element ("PARAMS").setText (aStr));
      aStr = ((BG_TURL) theObject).GetUser();
      if (aStr != null && aStr.length() > 0) {
        String aStr2 = ((BG_TURL) theObject).GetPassword();
        if (aStr2 != null && aStr2.length() > 0)
          aStr += ":" + aStr2;
        theMother.addContent (new Element ("USER").setText (aStr));
        }
    } else if (theObject instanceof BG_TUInt8) {
      aXMLElem = AddTypeElem (theMother, sUInt8);
      aXMLElem.setText (String.valueOf (((BG_TUInt8)theObject).shortValue()));
    } else if (theObject instanceof BG_TUInt16) {
      aXMLElem = AddTypeElem (theMother, sUInt16);
      aXMLElem.setText (String.valueOf (((BG_TUInt16)theObject).intValue()));
    } else if (theObject instanceof BG_TUInt32) {
      aXMLElem = AddTypeElem (theMother, sUInt32);
      aXMLElem.setText (String.valueOf (((BG_TUInt32)theObject).longValue()));
    } else if (theObject instanceof BG_TUInt64) {
      aXMLElem = AddTypeElem (theMother, sUInt64);
      aXMLElem.setText (String.valueOf (((BG_TUInt64)theObject).longValue()));
    } else           // generic type, presented in human readable form
      theMother.setText (ToHR (theObject));
    }

      

  public static Object FromXML (Element theSource) throws Exception {
    Object result = null;
    // A null type means the element was written through ToHR or carries hand-written human
    // readable text.
    String aType = theSource.getAttributeValue ("type", sNSxsi);
    if (aType == null)           // guess ...
      result = FromHR (theSource.getText());
    else if (aType.equals (sString)) // shortcut ...
      result = theSource.getText();
    else {       // value is held in a child element named after the type
      // If the child is missing, aStr stays null: Boolean.valueOf(null) then yields false, and the
      // numeric parse calls throw NumberFormatException.
      Element aXMLElem = theSource.getChild (aType.substring(4));
      String aStr = (aXMLElem != null)  ? aXMLElem.getText() : null;
      if (aType.equals (sBool))
        result = Boolean.valueOf (aStr);
      else if (aType.equals (sURL)) {
        // URL parts are children of theSource itself, not of aXMLElem, which is null for this
        // type.
        String aHost      = theSource.getChildText ("HOST");
        String aPath      = theSource.getChildText ("PATH");
        String aParams    = theSource.getChildText ("PARAMS");
        String aUser      = theSource.getChildText ("USER");
        StringBuffer aBuf = new StringBuffer (60);
        aBuf.append ("file://");
        if (aUser != null) {
          aBuf.append (BG_TURL.ToHex (aUser));
          aBuf.append ("@");
          }
        aBuf.append (BG_TURL.ToHex (aHost));
        aBuf.append ("/");
        aBuf.append (BG_TURL.ToHex (aPath));
        if (aParams != null) {
          aBuf.append ("?");
          aBuf.append (aParams);    // no hex conversion for params
          }
        result = new BG_TURL (aBuf.toString());
      } else if (aType.equals (sTime))
        result = XML_TDateParser.parse (aStr);
      else if (aType.equals (sUInt64))
        result = new BG_TUInt64 (Long.parseLong (aStr));
      else if (aType.equals (sUInt32))
        result = new BG_TUInt32 (Long.parseLong (aStr));
      else if (aType.equals (sUInt16))
        result = new BG_TUInt16 (Integer.parseInt (aStr));
      else if (aType.equals (sUInt8))
        result = new BG_TUInt8 (Integer.parseInt (aStr));
      else if (aType.equals (sInt32)) {
        // a Long is written as Int32 as well; one beyond the int range is read back as Long
        long aLong = Long.parseLong (aStr);
        // For example 3000000000 casts to -1294967296, which differs from it, so a Long is
        // returned, while 7 survives the cast and becomes Integer 7.
        result = (aLong == (int) aLong) ? (Object) Integer.valueOf ((int) aLong) : Long.valueOf (aLong);
      } else if (aType.equals (sInt16))
        result = Short.valueOf (aStr);
      else if (aType.equals (sInt8))
        result = Byte.valueOf (aStr);
      else if (aType.equals (sDouble))
        result = Double.valueOf (aStr);
      else if (aType.equals (sFloat))
        result = Float.valueOf (aStr);
      else
        throw new Exception ("BG:use HumanReadable to specify "+aType);
      }
    return result;
    }


  /**
   * The child is added before the type attribute is set; the caller fills in the child's text
   * through the returned element.
   */
  private static Element AddTypeElem (Element theMother, String theType) {
    Element aXMLElem = new Element (theType.substring(4));
    theMother.addContent (aXMLElem);
    theMother.setAttribute (new Attribute ("type", theType, sNSxsi));
    return aXMLElem;
    }


  private static String ToHR (Object theObject) throws Exception {
    // The writer chain is built on the first call only, with SetAppendBlank(false) applied once
    // before it is first used.
    if (sBGOut == null) {
      sOut1  = new java.io.StringWriter (1024);
      sOut2  = new java.io.PrintWriter (sOut1);
      sBGOut = new BG_THumanReadableOutputStream (sOut2);
      sBGOut.SetAppendBlank(false);
      }
    String result;

    synchronized (sOut1) {
      // The buffer is cleared so that each result holds only this object, and the flush pushes
      // characters buffered in the PrintWriter into sOut1 before it is read.
      sOut1.getBuffer().setLength (0);
      sBGOut.WriteObject (theObject, false);
      sOut2.flush();
      result = sOut1.toString();
      }
    return result;
    }


  private static Object FromHR (String theSource) throws Exception {
    // A new reader is built for each call, so no state is shared; exactly one object is read from
    // the text.
    BG_THumanReadableInputStream aStream = new BG_THumanReadableInputStream (new StringReader (theSource));
    return aStream.ReadObject();
    }

  }
