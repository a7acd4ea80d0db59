/*
 * Translates exposure options between an option dictionary of nested Hashtables and Vectors and an
 * XML ticket, using the element and attribute helpers of the inherited ticket translator.
 * LoadOptionsDict writes the dictionary into eg:FlexRipParam attributes, and GetOptionsDict reads
 * a ticket back into a dictionary of the same shape. Reading uses the eg:FlexRipParam layout when
 * that element is present, and otherwise an older layout of uppercase elements. A static
 * trap-distortion flag, set from the config server by every constructor, chooses whether
 * horizontal distortion is kept as one value or split into top and bottom values. GetXML and
 * GetXML2 then serialize the document built so far as UTF-8 bytes.
 */
package com.ralletor.bg.core.expose.ticketcontext;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_IXMLTicketTransl;

import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Vector;

public class AT_TExposeXMLTicketTransl extends AT_IXMLTicketTransl {
  /**
   * Config server key the constructor reads; the value found there is cast to Boolean and becomes
   * enabledTrapDistortion.
   */
  private static final String sCFSKeyETD="/Resources/Tasks/RipComponent/EnableTrapDistortion";
  /**
   * Static, so one value is shared by all instances: each constructor first resets it to false and
   * then overwrites it, and the instance built last decides the trap-distortion handling for every
   * translator.
   */
  private static Boolean enabledTrapDistortion;


/**
 * Turns an attribute string into a typed value for the dictionary. "Boolean" yields true only for
 * "true" in any case, so "yes" becomes false. "Double" and "Integer" throw NumberFormatException
 * on text that is not a number. Any other type name returns the string unchanged.
 */
private Object ConvertToType(String value, String type)
{
	Object result;
	
	if (type.equals("Boolean"))
	{
		result=Boolean.valueOf(value);
	}
	else if (type.equals("Double"))
	{
		result=Double.valueOf(value);
	}
	else if (type.equals("Integer"))
	{
		result=Integer.valueOf(value);
	}
	else
	{
		result=value;
	}
 	
	return result;
}


// --------------------------  constructor  ------------------------------

/** Reads the trap distortion setting from the config server;
*   exceptions raised before the connection exists are not printed
*/
public AT_TExposeXMLTicketTransl(boolean isJDF) {
    super(isJDF);
    // Reset before the lookup, so the flag stays false when the config server cannot be reached or
    // returns no usable value.
    enabledTrapDistortion=false;

    CFS_TProxy cfs=null;
    // Stays true until the proxy has been built, so a failure while connecting is dropped silently
    // and only failures after a connection exists are printed.
    boolean suppressExceptionOutput=true;
    try
    {
        // Host comes from the bg.server system property and falls back to localhost when the
        // property is not set.
        String h=System.getProperty("bg.server");
        if(h==null)
        {
            h="localhost";
        }
        cfs=new CFS_TProxy(h);
        // From here on a failure is printed: a value that is not a Boolean gives
        // ClassCastException, and a missing value gives NullPointerException on unboxing. In both
        // cases the flag keeps its false default.
        suppressExceptionOutput=false;
        enabledTrapDistortion=((Boolean)cfs.Get(sCFSKeyETD)).booleanValue();
    }
    catch (Exception ex)
    {
        if(suppressExceptionOutput==false)
        {
            ex.printStackTrace();
        }
    }
    finally
    {
        // The connection is cancelled whether the read succeeded or failed, but only if the proxy
        // was actually built.
        if(cfs!=null)
        {
            cfs.CancelConnection();
        }
    }

}


/**
 * Copies each option found in the dictionary into ticket attributes, and skips any key that is
 * absent. A value of the wrong type raises ClassCastException partway through, which leaves the
 * document partly written. The method returns true whenever it finishes.
 */
public boolean LoadOptionsDict(Hashtable h)
{

	  Boolean boolval;
	  String          StrVal;
	  Double dblval;
	  Hashtable       tmphash;
	  Vector innerVect;
	  Vector outerVect;
	  Object  ObjToChk;


	  // Top-level options become attributes of eg:FlexRipParam. Some keys are renamed on the way;
	  // MacroSet, for example, becomes eg:MarkSet, and GetOptionsDictJDF maps the names back.
	  boolval=(Boolean)(h.get("RightReading"));
	  if (boolval != null)
	  {
	    PutElementAttribute("eg:FlexRipParam","eg:RightReading", boolval.toString());
	  }

	  boolval=(Boolean)(h.get("Positive"));
	  if (boolval != null)
	  {
	    PutElementAttribute("eg:FlexRipParam","eg:Positive", boolval.toString());
	  }

	  StrVal=(String)(h.get("MacroSet"));
	  if (StrVal != null)
	  {
	    PutElementAttribute("eg:FlexRipParam","eg:MarkSet", StrVal);
	  }

	  StrVal=(String)(h.get("DGC"));
	  if (StrVal != null)
	  {
	    PutElementAttribute("eg:FlexRipParam","eg:DGC", StrVal);
	  }

	  StrVal=(String)(h.get("ScrDGC"));
	  if (StrVal != null)
	  {
	    PutElementAttribute("eg:FlexRipParam","eg:SCRDGC", StrVal);
	  }

	  StrVal=(String)(h.get("Dotshape"));
	  if (StrVal != null)
	  {
	    PutElementAttribute("eg:FlexRipParam","eg:DotShape", StrVal);
	  }

	  StrVal=(String)(h.get("ScreeningType"));
	  if (StrVal != null)
	  {
	    PutElementAttribute("eg:FlexRipParam","eg:ScreeningMode", StrVal);
	  }

	  StrVal=(String)(h.get("MinDot"));
	  if (StrVal != null)
	  {
	    PutElementAttribute("eg:FlexRipParam","eg:MinDot", StrVal);
	  }

	  StrVal=(String)(h.get("MaxDot"));
	  if (StrVal != null)
	  {
	    PutElementAttribute("eg:FlexRipParam","eg:MaxDot", StrVal);
	  }

	  StrVal=(String)(h.get("DeviceName"));
	  if (StrVal != null)
	  {
	    PutElementAttribute("eg:FlexRipParam","eg:Device", StrVal);
	  }

	  StrVal=(String)(h.get("Conf"));
	  if (StrVal != null)
	  {
	    PutElementAttribute("eg:FlexRipParam","eg:Conf", StrVal);
	  }

	  StrVal=(String)(h.get("Resolution"));
	  if (StrVal != null)
	  {
	    PutElementAttribute("eg:FlexRipParam","eg:Resolution", StrVal);
	  }

	  StrVal=(String)(h.get("Speed"));
	  if (StrVal != null)
	  {
	    PutElementAttribute("eg:FlexRipParam","eg:Speed", StrVal);
	  }

	  // Transformation is a nested Hashtable whose entries are split over three places: eg:Scale,
	  // the Rotate attribute on eg:FlexRipParam, and eg:Distort.
	  tmphash=(Hashtable)(h.get("Transformation"));
	  if (tmphash != null)
	  {
	    Hashtable attrs=new Hashtable();
	    dblval=(Double)(tmphash.get("ScaleV"));
	    if (dblval != null)
	    {
	      attrs.put("eg:ScaleV", dblval.toString());
	    }

	    dblval=(Double)(tmphash.get("ScaleH"));
	    if (dblval != null)
	    {
	      attrs.put("eg:ScaleH", dblval.toString());
	    }

	    // eg:Scale is created only when at least one scale factor exists, so a transformation with
	    // only Rotate does not produce an empty element.
	    if (!attrs.isEmpty())
	    {
	      PutElementAttributes("eg:FlexRipParam/eg:Scale", attrs);
	    }

	    StrVal=(String)(tmphash.get("Rotate"));
	    if (StrVal != null)
	    {
	        PutElementAttribute("eg:FlexRipParam","eg:Rotate", StrVal);
	    }

	    // A fresh attribute table gathers everything that belongs to eg:Distort.
	    attrs=new Hashtable();
	    boolval=(Boolean)(tmphash.get("DistFromFile"));
	    if (boolval != null)
	    {
	      attrs.put("eg:DistFromFile", boolval.toString());
	    }

	    //  if DistortionV is set to * (read distortion value(s) from file) don't write
	    //  the real value(s) into the jdf
	    ObjToChk=tmphash.get("DistortionV");
	    // A distortion value is either the Double to apply or the String "*". Any other String
	    // fails the Double cast.
	    if (ObjToChk != null)
	    {
	      if (ObjToChk.toString().equals("*"))
	      {
	        attrs.put("eg:DistV", ObjToChk.toString());
	      }
	      else
	      {
	        attrs.put("eg:DistV", ((Double)ObjToChk).toString());
	      }
	    }
          // With trap distortion the horizontal value is split into top and bottom values, and a
          // combined eg:DistH is also written. Without it, only the single DistortionH key is
          // used.
          if (enabledTrapDistortion)
          {
            //  if DistortionHTop is set to * (read distortion value(s) from file) don't write
            //  the real value(s) into the jdf
            ObjToChk=tmphash.get("DistortionHTop");
            if (ObjToChk != null)
            {
                if (ObjToChk.toString().equals("*"))
                {
                    attrs.put("eg:DistHTop", ObjToChk.toString());
                }
                else
                {
                    attrs.put("eg:DistHTop", ((Double)ObjToChk).toString());
                }
            }

            //  if DistortionHDown is set to * (read distortion value(s) from file) don't write
            //  the real value(s) into the jdf
            ObjToChk=tmphash.get("DistortionHDown");
            if (ObjToChk != null)
            {
                if (ObjToChk.toString().equals("*"))
                {
                    attrs.put("eg:DistHDown", ObjToChk.toString());
                }
                else
                {
                    attrs.put("eg:DistHDown", ((Double)ObjToChk).toString());
                }
            }

            //  write the bigger of Top- and Bottom distortion to JDF as eg:DistH, or * if either is read from file
            if (tmphash.get("DistortionHTop") instanceof String || tmphash.get("DistortionHDown") instanceof String)
            {
                // If either side is read from file (held as a String), the combined value cannot
                // be computed, so "*" is written instead.
                attrs.put("eg:DistH", "*");
            }
            else if ((Object)(tmphash.get("DistortionHTop")) != null || (Object)(tmphash.get("DistortionHDown")) != null)
            {
                // DistH becomes the larger of the two defined sides, or the one side that is
                // defined. For example, Top 1.2 and Down 1.5 give eg:DistH="1.5", and Top 0.98
                // alone gives "0.98".
                Double DistH = null;
                // Is the TOP-Distortion defined? YES -> initialize the variable with it. NO -> keep the NULL
                if ((Object)(tmphash.get("DistortionHTop")) != null)
                {
                    DistH=(Double)(tmphash.get("DistortionHTop"));

                    // Is the Down-Distortion defined? YES -> check if the down-value is higher than the above taken (from Top)
                    if ((Object)(tmphash.get("DistortionHDown")) != null)
                    {
                        // A Down value equal to Top keeps Top. Only a strictly greater Down value
                        // replaces it.
                        if (((Double)(tmphash.get("DistortionHDown"))).doubleValue() > DistH.doubleValue())
                            // if Yes, take the down-value instead of TOP
                            DistH = (Double)(tmphash.get("DistortionHDown"));
                    }
                }
                else
                {
                    // the Top-value was not defined, therefore the dist-h value has to be the down-value
                    DistH = (Double)(tmphash.get("DistortionHDown"));
                }

                attrs.put("eg:DistH", ((Double)DistH).toString());
            }

          }//if enabled
          else
          {
            //just write the value and don't care about trap distortion
              ObjToChk=tmphash.get("DistortionH");
              // The same "*" or Double rule as for DistortionV applies to the single horizontal
              // value.
              if (ObjToChk != null)
              {
            	  if (ObjToChk.toString().equals("*"))
            	  {
            		  attrs.put("eg:DistH", ObjToChk.toString());
                  }
                  else
                  {
                	  attrs.put("eg:DistH", ((Double)ObjToChk).toString());
                  }
              }
          }

	    // eg:Distort is written only if at least one distortion attribute was collected.
	    if (!attrs.isEmpty())
	    {
	      PutElementAttributes("eg:FlexRipParam/eg:Distort", attrs);
	    }

	  }

	  // All colour-management attributes are collected here and written to eg:CMS in one call at
	  // the end.
	  Hashtable cmshash=new Hashtable();
	  boolean       isblackandwhite=false;
	  // Stays "none" when ColorManagement is absent, so neither the strategy branch nor the
	  // profile branch below is taken.
	  String                strColMgmt="none";
	  boolval=(Boolean)(h.get("BlackAndWhite"));
	  if (boolval != null)
	  {
	    cmshash.put("eg:Monochrome", boolval.toString());
	    // A black-and-white job skips the whole colour-management section; only Monochrome and
	    // Composite are written for it.
	    isblackandwhite=boolval.booleanValue();
	  }

	  boolval=(Boolean)(h.get("Composite"));
	  if (boolval != null)
	  {
	    cmshash.put("eg:Composite", boolval.toString());
	  }

	  if (!isblackandwhite)
	  {
	    StrVal=(String)(h.get("ColorManagement"));
	    if (StrVal != null)
	    {
	      // The method name is matched in any case and normalized, so "PROFILE" is stored as
	      // "Profile". Other names are written as they are and select no sub-options.
	      if (StrVal.equalsIgnoreCase("strategy"))
	      {
	        StrVal="Strategy";
	      }
	      if (StrVal.equalsIgnoreCase("profile"))
	      {
	        StrVal="Profile";
	      }
	      cmshash.put("eg:CMSMethod", StrVal);
	      strColMgmt=StrVal;
	    }

	    // Only the sub-options of the chosen method are written: ColorStrategy for Strategy; the
	    // profiles, rendering intent and KMapping for Profile.
	    if (strColMgmt.equals("Strategy"))
	    {
	      StrVal=(String)(h.get("ColorStrategy"));
	      if (StrVal != null)
	      {
	        cmshash.put("eg:Strategy", StrVal);
	      }
	    }
	    else
	    {
	      if (strColMgmt.equals("Profile"))
	      {
	        StrVal=(String)(h.get("SourceProfile"));
	        if (StrVal != null)
	        {
	          cmshash.put("eg:SrcProfile", StrVal);
	        }

	        StrVal=(String)(h.get("DestinationProfile"));
	        if (StrVal != null)
	        {
	          cmshash.put("eg:DstProfile", StrVal);
	        }

	        StrVal=(String)(h.get("RenderingIntent"));
	        if (StrVal != null)
	        {
	          cmshash.put("eg:RenderIntent", StrVal);
	        }

	        boolval=(Boolean)(h.get("KMapping"));
	        if (boolval != null)
	        {
	          cmshash.put("eg:KMap", boolval.toString());
	        }
	      }
	    }
	  }

	  // eg:CMS is created only when some attribute was collected.
	  if (!cmshash.isEmpty())
	  {
	    PutElementAttributes("eg:FlexRipParam/eg:CMS", cmshash);
	  }

	  // If AllInks is missing it counts as false, and the explicit separation list is used.
	  boolean isallinks=false;
	  Hashtable inkhash=(Hashtable)(h.get("Inks"));
	  if (inkhash != null)
	  {
	    boolval=(Boolean)(inkhash.get("AllInks"));
	    if (boolval != null)
	    {
	      PutElementAttribute("eg:FlexRipParam/eg:InkSelection", "eg:AllInks", boolval.toString());
	      isallinks=boolval.booleanValue();
	    }

	    // With all inks selected, only the technical-inks flag is written and any InkSelection
	    // list is ignored.
	    if (isallinks)
	    {
	      boolval=(Boolean)(inkhash.get("TechInks"));
	      if (boolval != null)
	      {
	        PutElementAttribute("eg:FlexRipParam/eg:InkSelection", "eg:IncludeTechnInks", boolval.toString());
	      }
	    }
	    else
	    {
	      // InkSelection is a Vector of separations, and each separation is a Vector of Integer
	      // ink numbers.
	      outerVect=(Vector)(inkhash.get("InkSelection"));
	      if (outerVect != null)
	      {
	        Vector outvect=new Vector();
	        // Each ink number is wrapped in a one-entry attribute table. For example, [[1,2],[3]]
	        // becomes [[{eg:Nr="1"},{eg:Nr="2"}],[{eg:Nr="3"}]].
	        for (int x=0; x < outerVect.size(); x++)
	        {
	          Vector innerv=new Vector();
	          innerVect=(Vector)(outerVect.elementAt(x));
	          for (int y=0; y < innerVect.size(); y++)
	          {
	            Hashtable hashtmp2=new Hashtable();
	            hashtmp2.put("eg:Nr", ((Integer)(innerVect.elementAt(y))).toString());
	            innerv.insertElementAt(hashtmp2, y);
	          }

	          outvect.addElement(innerv);
	        }

	        // Each inner Vector becomes one eg:Sep element under eg:InkSelection, with one
	        // eg:InkID child per attribute table.
	        PutElement2DAttrVector("eg:FlexRipParam/eg:InkSelection", "eg:Sep", "eg:InkID", outvect);
	      }

	    }

	  }

	  return true;
}

/**
 * The presence of eg:FlexRipParam picks the reader: a ticket written by LoadOptionsDict has that
 * element, and an older ticket of uppercase elements does not.
 */
public Hashtable GetOptionsDict()
{
    Hashtable opdict=null;
    
    if (ElementPresent("eg:FlexRipParam"))
    {
	     opdict=GetOptionsDictJDF();
    }
    else
    {
    	opdict=GetOptionsDictXML();    	
    }

    return opdict;

}

/**
 * Reverses LoadOptionsDict. It reads eg:FlexRipParam and its child elements, maps the attribute
 * names back to dictionary keys, and converts booleans, numbers and ink numbers to typed values.
 * Values that are not converted stay Strings, so MinDot, Resolution and similar keys come back as
 * text.
 */
protected Hashtable GetOptionsDictJDF() 
{

  Hashtable opdict=new Hashtable();
  Hashtable frphash=null;
  String    attrval=null;

  // <eg:FlexRipParam eg:RightReading="" eg:Positive="" eg:MarkSet="" eg:DGC="" eg:SCRDGC="" eg:DotShape="" eg:ScreeningMode="" eg:MinDot="" eg:MaxDot=""
	//		  eg:Device="" eg:Conf="" eg:Resolution="" eg:Speed="" eg:Rotate="">
	//		  <eg:Distort eg:DistFromFile="" eg:DistV="" eg:DistH=""/>
	//		  <eg:Scale eg:ScaleV="" eg:ScaleH=""/>
	//		  <eg:CMS eg:Monochrome="" eg:Composite="" eg:CMSMethod="" eg:Strategy="" eg:RenderIntent="" eg:SrcProfile="" eg:DstProfile="" eg:KMap="">
	//		  <eg:InkSelection eg:AllInks=""  eg:IncludeTechnInks="">
  // </eg:FlexRipParam>

  // check for ALL global ticket parameters

  frphash=GetElementAttributes("eg:FlexRipParam");
  // The top-level attributes are read only when eg:FlexRipParam has attributes. The child elements
  // below are looked up by their own paths.
  if (frphash != null)
  {
	  // Geometry
	  attrval=(String)(frphash.get("eg:RightReading"));
	  if (attrval != null)
	  {
		  opdict.put("RightReading", ConvertToType(attrval,"Boolean"));
	  }

    attrval=(String)(frphash.get("eg:Positive"));
    if (attrval != null)
    {
      opdict.put("Positive", ConvertToType(attrval, "Boolean"));
    }

    attrval=(String)(frphash.get("eg:MarkSet"));
    if (attrval != null)
    {
        opdict.put("MacroSet", attrval);
    }

    attrval=(String)(frphash.get("eg:DGC"));
    if (attrval != null)
    {
        opdict.put("DGC", attrval);
    }

    attrval=(String)(frphash.get("eg:SCRDGC"));
    if (attrval != null)
    {
        opdict.put("ScrDGC", attrval);
    }

    attrval=(String)(frphash.get("eg:DotShape"));
    if (attrval != null)
    {
        opdict.put("Dotshape", attrval);
    }

    attrval=(String)(frphash.get("eg:ScreeningMode"));
    if (attrval != null)
    {
      opdict.put("ScreeningType", attrval);
    }

    attrval=(String)(frphash.get("eg:MinDot"));
    if (attrval != null)
    {
      opdict.put("MinDot", attrval);
    }

    attrval=(String)(frphash.get("eg:MaxDot"));
    if (attrval != null)
    {
      opdict.put("MaxDot", attrval);
    }

    attrval=(String)(frphash.get("eg:Device"));
    if (attrval != null)
    {
        opdict.put("DeviceName", attrval);
    }

    attrval=(String)(frphash.get("eg:Conf"));
    if (attrval != null)
    {
        opdict.put("Conf", attrval);
    }

    attrval=(String)(frphash.get("eg:Resolution"));
    if (attrval != null)
    {
        opdict.put("Resolution", attrval);
    }

    attrval=(String)(frphash.get("eg:Speed"));
    if (attrval != null)
    {
        opdict.put("Speed", attrval);
    }
  }

    //
    // Transformation
    //
    Hashtable tmphash=new Hashtable();
    // Transformation values from eg:Scale, eg:FlexRipParam and eg:Distort are merged into tmphash,
    // which is added to the result only if it ends up non-empty.
    Hashtable innerhash=null;
    innerhash=GetElementAttributes("eg:FlexRipParam/eg:Scale");
    if (innerhash != null)
    {
      attrval=(String)(innerhash.get("eg:ScaleV"));
      if (attrval != null)
      {
          tmphash.put("ScaleV", ConvertToType(attrval,"Double"));
      }

      attrval=(String)(innerhash.get("eg:ScaleH"));
      if (attrval != null)
      {
          tmphash.put("ScaleH", ConvertToType(attrval,"Double"));
      }

    }

    // Rotate sits on eg:FlexRipParam itself, so it needs the top-level attributes read earlier.
    if (frphash != null)
    {
      attrval=(String)(frphash.get("eg:Rotate"));
      if (attrval != null)
      {
        tmphash.put("Rotate", attrval);
      }

    }

    innerhash=GetElementAttributes("eg:FlexRipParam/eg:Distort");
    if (innerhash != null)
    {
        attrval=(String)(innerhash.get("eg:DistFromFile"));
        if (attrval != null)
        {
            tmphash.put("DistFromFile", ConvertToType(attrval, "Boolean"));
        }

      // check, if distortion value is set to *
      // "read distortion value(s) from file"
      attrval=(String)(innerhash.get("eg:DistV"));
      // "*" is kept as the String "*" so that a round trip through LoadOptionsDict writes it back
      // unchanged. Anything else is parsed as a Double.
      if (attrval != null)
      {
        if (attrval.equals("*"))
        {
          tmphash.put("DistortionV", attrval);
        }
        else
        {
          tmphash.put("DistortionV", ConvertToType(attrval,"Double"));
        }
      }

      
      // With trap distortion on, top and bottom values are both filled. A side missing from the
      // ticket falls back to eg:DistH, so a ticket holding only eg:DistH="0.98" yields
      // DistortionHTop 0.98 and DistortionHDown 0.98.
      if (enabledTrapDistortion)
      {
        // check, if the jdf containts any distortion at all
        attrval=(String)(innerhash.get("eg:DistHTop"));
        if (attrval != null)
        {
            // if set to *: read distortion value(s) from file
            if (attrval.equals("*"))
            {
              tmphash.put("DistortionHTop", attrval);
            }
            else
            {
              tmphash.put("DistortionHTop", ConvertToType(attrval, "Double"));
            }
          }
        else
        {
            // This fallback lets a ticket written without trap distortion still provide a top
            // value.
            attrval=(String)(innerhash.get("eg:DistH"));
            if (attrval != null)
            {
                // if set to *: read distortion value(s) from file
                if (attrval.equals("*"))
                {
                    tmphash.put("DistortionHTop", attrval);
                }
                else
                {
                    tmphash.put("DistortionHTop", ConvertToType(attrval, "Double"));
                }
            }
        }

        attrval=(String)(innerhash.get("eg:DistHDown"));
        if (attrval != null)
        {
          // if set to *: read distortion value(s) from file
          if (attrval.equals("*"))
          {
            tmphash.put("DistortionHDown", attrval);
          }
          else
          {
            tmphash.put("DistortionHDown", ConvertToType(attrval, "Double"));
          }
        }
        else
        {
          // This is the same fallback for the bottom value; it reads eg:DistH again because
          // attrval now holds the DistHDown lookup.
          attrval=(String)(innerhash.get("eg:DistH"));
          if (attrval != null)
          {
            // if set to *: read distortion value(s) from file
            if (attrval.equals("*"))
            {
              tmphash.put("DistortionHDown", attrval);
            }
            else
            {
              tmphash.put("DistortionHDown", ConvertToType(attrval, "Double"));
            }
          }
        }
      }//  if enabledTrapDistortion
      else
      {
          //just write the value and don't care about trap distortion
          attrval=(String)(innerhash.get("eg:DistH"));
          // Without trap distortion, any eg:DistHTop or eg:DistHDown attribute is ignored and only
          // eg:DistH is read.
          if (attrval != null)
          {
              // if set to *: read distortion value(s) from file
              if (attrval.equals("*"))
              {
                  tmphash.put("DistortionH", attrval);
              }
              else
              {
                  tmphash.put("DistortionH", ConvertToType(attrval, "Double"));
              }
          }
      }

    }

    // An empty Transformation entry is left out, so the caller can test for the key's presence.
    if (!tmphash.isEmpty())
    {
      opdict.put("Transformation", tmphash);
    }

    //
    // CMS
    //
    innerhash=GetElementAttributes("eg:FlexRipParam/eg:CMS");
    if (innerhash != null)
    {
        attrval=(String)(innerhash.get("eg:Monochrome"));
        if (attrval != null)
        {
            opdict.put("BlackAndWhite", ConvertToType(attrval,"Boolean"));
        }

        attrval=(String)(innerhash.get("eg:Composite"));
        if (attrval != null)
        {
            opdict.put("Composite", ConvertToType(attrval,"Boolean"));
        }

        attrval=(String)(innerhash.get("eg:CMSMethod"));
        if (attrval != null)
        {
            opdict.put("ColorManagement", attrval);
        }

        attrval=(String)(innerhash.get("eg:Strategy"));
        if (attrval != null)
        {
            opdict.put("ColorStrategy", attrval);
        }

        attrval=(String)(innerhash.get("eg:SrcProfile"));
        if (attrval != null)
        {
            opdict.put("SourceProfile", attrval);
        }

        attrval=(String)(innerhash.get("eg:DstProfile"));
        if (attrval != null)
        {
            opdict.put("DestinationProfile", attrval);
        }

        attrval=(String)(innerhash.get("eg:RenderIntent"));
        if (attrval != null)
        {
            opdict.put("RenderingIntent", attrval);
        }

        // The first put stores the raw string; the check below then replaces it with the Boolean,
        // so the dictionary ends up holding a Boolean for KMapping.
        attrval=(String)(innerhash.get("eg:KMap"));
        if (attrval != null)
        {
            opdict.put("KMapping", attrval);
        }

        if (attrval != null)
        {
            opdict.put("KMapping", ConvertToType(attrval, "Boolean"));
        }

    }

    //
    // Inks
    //
    Hashtable inkshash=new Hashtable();
    // Inks collects the flags from eg:InkSelection and the separation list, and it is added only
    // if non-empty.
    innerhash=GetElementAttributes("eg:FlexRipParam/eg:InkSelection");
    if (innerhash != null)
    {
    	attrval=(String)(innerhash.get("eg:AllInks"));
        if (attrval != null)
        {
            inkshash.put("AllInks", ConvertToType(attrval,"Boolean"));
        }

        attrval=(String)(innerhash.get("eg:IncludeTechnInks"));
        if (attrval != null)
        {
            inkshash.put("TechInks", ConvertToType(attrval,"Boolean"));
        }

    }


    // multiple separations with rip param
    Vector sepSel = this.GetElement2DAttrVector("eg:FlexRipParam/eg:InkSelection", "eg:Sep", "eg:InkID");
    // sepSel holds one Vector of eg:InkID attribute tables per eg:Sep, and sepInfo holds the
    // attributes of each eg:Sep. They are indexed together, so both must list the separations in
    // the same order.
    Vector sepInfo = this.GetElementAttributesVector("eg:FlexRipParam/eg:InkSelection", "eg:Sep");
 
    if(sepSel != null)
    {
        Vector iVector = new Vector();

        // Each separation becomes a Hashtable whose Inks entry is a Vector of per-ink Hashtables.
        // This is richer than the Vector of Integers that LoadOptionsDict writes.
        for(int i=0; i<sepSel.size(); i++)
        {
            Vector tempv = (Vector)sepSel.elementAt(i);
            Hashtable sephash=new Hashtable();
            Vector ivtemp = new Vector();
            for(int j=0; j<tempv.size(); j++)
            {
               Hashtable ttmphash=new Hashtable();
               Hashtable iHash = (Hashtable)tempv.elementAt(j);
               // Null entries in a separation are skipped, so a separation's ink list can be
               // shorter than its eg:InkID count.
               if(iHash != null)
               {
                   attrval=(String)(iHash.get("eg:Nr"));
                   if (attrval != null)
                   {
                       // eg:Nr is the attribute LoadOptionsDict writes for each ink. The other ink
                       // attributes are read only if the ticket already has them.
                       ttmphash.put("Nr", ConvertToType(attrval, "Integer"));
                   }
                    attrval=(String)(iHash.get("eg:Name"));
                    if (attrval != null)
                    {
                        ttmphash.put("Name", attrval);
                    }

                    attrval=(String)(iHash.get("eg:ShortName"));
                    if (attrval != null)
                    {
                        ttmphash.put("Shortname", attrval);
                    }

                    attrval=(String)(iHash.get("eg:Type"));
                    if (attrval != null)
                    {
                        ttmphash.put("Type", attrval);
                    }

                    attrval=(String)(iHash.get("eg:Frequency"));
                    if (attrval != null)
                    {
                        ttmphash.put("Frequency",ConvertToType(attrval,"Double"));
                    }

                    attrval=(String)(iHash.get("eg:Angle"));
                    if (attrval != null)
                    {
                        ttmphash.put("Angle",ConvertToType(attrval,"Double"));
                    }

                    attrval=(String)(iHash.get("eg:DotShape"));
                    if (attrval != null)
                    {
                        ttmphash.put("Dotshape", attrval);
                    }

                    attrval=(String)(iHash.get("eg:Attribute"));
                    if (attrval != null)
                    {
                        ttmphash.put("Attribute", attrval);
                    }

                    ivtemp.addElement(ttmphash);
               }

            }

            sephash.put("Inks", ivtemp);
            // Separation-level Angle, Frequency and DotShape come from the matching eg:Sep
            // attributes. Angle and Frequency are parsed as Doubles, and DotShape stays a String.
            Hashtable tmpHash = (Hashtable)sepInfo.elementAt(i);
            Object temp = tmpHash.get("eg:Angle");
            if(temp != null)
                sephash.put("Angle",ConvertToType((String) temp, "Double"));
            temp = tmpHash.get("eg:Frequency");
            if(temp != null)
                 sephash.put("Frequency",ConvertToType((String)temp, "Double"));
            temp = tmpHash.get("eg:DotShape");
            if(temp != null)
                  sephash.put("Dotshape", temp);

            // Because Inks is always put first, sephash is never empty, and every separation is
            // added.
            if (sephash.size() != 0)
               iVector.addElement(sephash);
         }

         // InkSelection is added only when at least one separation was found.
         if (iVector.size() != 0)
           inkshash.put("InkSelection", iVector);
    }

    if (!inkshash.isEmpty())
    {
      opdict.put("Inks", inkshash);
    }
  return opdict;

}

/**
 * Reads the older ticket layout of uppercase elements, using GetElementValue paths. Numbers are
 * parsed directly and throw NumberFormatException on bad text; "*" is not accepted here. Booleans
 * follow new Boolean(String): true only for "true" in any case.
 */
protected Hashtable GetOptionsDictXML()
{
    Hashtable opdict=new Hashtable();
    Hashtable scalehash=new Hashtable();
    String  tmpstr;

  // Scale fields
	tmpstr=GetElementValue("SCALE/SCALEV");
  // Scale, rotation and distortion all go into one Transformation table, as in the JDF layout.
  if (tmpstr != null)

  {


    double scV=Double.valueOf(tmpstr).doubleValue();
    scalehash.put("ScaleV", new Double(scV));
  }

	tmpstr=GetElementValue("SCALE/SCALEH");
  if (tmpstr != null)
  {
    double scH=Double.valueOf(tmpstr).doubleValue();
    scalehash.put("ScaleH", new Double(scH));
  }

	tmpstr=GetElementValue("ROTATE");
  if (tmpstr != null)
  {
    scalehash.put("Rotate", tmpstr);
  }

	tmpstr=GetElementValue("DISTORT/DISTFROMFILE");
	boolean distfromfile=false;
	boolean distootype=false;
  // optional
    if (tmpstr != null)
    {
    	// distootype records that DISTFROMFILE was present at all, whatever its value.
    	distootype=true;
    	scalehash.put("DistFromFile", new Boolean(tmpstr));
      distfromfile=((Boolean)scalehash.get("DistFromFile")).booleanValue();
    }

  // When distortion is read from file, every numeric distortion element is ignored.
  if (!distfromfile)
  {
  	tmpstr=GetElementValue("DISTORT/DISTV");
      if (tmpstr != null)
      {
        // DistFromFile false is added only when DISTV is present and DISTFROMFILE was absent, so a
        // dictionary that carries a vertical distortion always says whether it comes from a file.
        if (!distootype)
        {
          // distortion "read from file" isn't set: add it as false
            scalehash.put("DistFromFile", new Boolean(false));
        }
    	double distV=Double.valueOf(tmpstr).doubleValue();
    	scalehash.put("DistortionV", new Double(distV));
      }
      // With trap distortion on, DISTHTOP and DISTHDOWN fall back one by one to DISTH, as in the
      // JDF reader. For example, only DISTH=1.01 gives both sides 1.01.
      if (enabledTrapDistortion)
      {
        tmpstr=GetElementValue("DISTORT/DISTHTOP");
        if (tmpstr != null)
        {
            double distHTop=Double.valueOf(tmpstr).doubleValue();
            scalehash.put("DistortionHTop", new Double(distHTop));
        }
        else
        {
            tmpstr=GetElementValue("DISTORT/DISTH");
            if (tmpstr != null)
            {
                double distHTop=Double.valueOf(tmpstr).doubleValue();
                scalehash.put("DistortionHTop", new Double(distHTop));
            }
        }
        tmpstr=GetElementValue("DISTORT/DISTHDOWN");
        if (tmpstr != null)
        {
          double distHDown=Double.valueOf(tmpstr).doubleValue();
          scalehash.put("DistortionHDown", new Double(distHDown));
        }
        else
        {
          tmpstr=GetElementValue("DISTORT/DISTH");
          if (tmpstr != null)
          {
            double distHDown=Double.valueOf(tmpstr).doubleValue();
            scalehash.put("DistortionHDown", new Double(distHDown));
          }
        }
      }//if enabled
      else
      {
          //just write a distortion value not care about trapping distortion
          tmpstr=GetElementValue("DISTORT/DISTH");
          // Without trap distortion only DISTH is read, under the single key DistortionH.
          if (tmpstr != null)
          {
              double distH=Double.valueOf(tmpstr).doubleValue();
              scalehash.put("DistortionH", new Double(distH));
          }
      }
    } //  if (!distfromfile)

    // Transformation is added only if some scale, rotation or distortion value was found.
    if (!scalehash.isEmpty())
    {
        opdict.put("Transformation", scalehash);
    }

    // geometry fields
  	tmpstr=GetElementValue("RIGHTREADING");
    if (tmpstr != null)
    {
    	// The geometry and device fields map one to one to dictionary keys. Only RIGHTREADING and
    	// POSITIVE are typed as Booleans.
    	opdict.put("RightReading", new Boolean(tmpstr));
    }

  	tmpstr=GetElementValue("POSITIVE");
    if (tmpstr != null)
    {
    	opdict.put("Positive", new Boolean(tmpstr));
    }

  	tmpstr=GetElementValue("MACROSET");
    if (tmpstr != null)
    {
    	opdict.put("MacroSet", tmpstr);
    }

  	tmpstr=GetElementValue("DGC");
    if (tmpstr != null)
    {
    	opdict.put("DGC", tmpstr);
    }

  	tmpstr=GetElementValue("SCRDGC");
    if (tmpstr != null)
    {
    	opdict.put("ScrDGC", tmpstr);
    }

  	tmpstr=GetElementValue("DOTSHAPE");
    if (tmpstr != null)
    {
    	opdict.put("Dotshape", tmpstr);
    }

  	tmpstr=GetElementValue("DEVICE");
    if (tmpstr != null)
    {
    	opdict.put("DeviceName", tmpstr);
    }

  	tmpstr=GetElementValue("CONF");
    if (tmpstr != null)
    {
    	opdict.put("Conf", tmpstr);
    }

  	tmpstr=GetElementValue("RESOLUTION");
    if (tmpstr != null)
    {
    	opdict.put("Resolution", tmpstr);
    }

  	tmpstr=GetElementValue("SPEED");
    if (tmpstr != null)
    {
    	opdict.put("Speed", tmpstr);
    }

    boolean isallinks=false;
    boolean hasinktag=false;
    String   TmpStrVal;
    Integer  intval;
    Vector   vect=null;
    Vector   tmpvec=null;
    Hashtable tmphash=null;
	// tmphash holds the Inks table and stays null unless ALLINKS or an ink list is present, so
	// Inks is added only when the ticket has ink data.
	tmpstr=GetElementValue("INKSELECTION/ALLINKS");
	if (tmpstr != null)
	{
		hasinktag=true;
		tmphash=new Hashtable();
    	tmphash.put("AllInks", new Boolean(tmpstr));
    	isallinks=((Boolean)tmphash.get("AllInks")).booleanValue();

    	// With all inks selected, TechInks is always set, and it defaults to false when
    	// INCLUDETECHNINKS is missing.
    	if (isallinks)
    	{
    		tmpstr=GetElementValue("INKSELECTION/INCLUDETECHNINKS");
    		if (tmpstr != null)
    		{
    			tmphash.put("TechInks", new Boolean(tmpstr));
    		}
    		else
    		{
    			tmphash.put("TechInks", new Boolean(false));
    		}

    	}

	}

  // The explicit list is read when ALLINKS is missing or false.
  if (!isallinks)
  {
    // Each SEP under INKLIST gives one inner Vector of INK element texts.
    vect=GetElement2DVector("INKSELECTION/INKLIST", "SEP", "INK");
    Vector outerVect=new Vector();
    if (vect != null)
    {
      if (tmphash == null)
      {
      	tmphash=new Hashtable();
      }

      // A list without an ALLINKS tag gets AllInks false, matching the fact that a list was used.
      if (!hasinktag)
      {
      	tmphash.put("AllInks", new Boolean(false));
      }

      for (int x=0; x < vect.size(); x++)
      {
      	tmpvec=new Vector();
      	outerVect.addElement(tmpvec);
        for (int y=0; y < ((Vector)(vect.elementAt(x))).size(); y++)
        {
      	  TmpStrVal=(String)(((Vector)(vect.elementAt(x))).elementAt(y));
          // Ink numbers must be integers; Integer.parseInt throws NumberFormatException on other
          // text. For example, [["1","2"],["3"]] becomes [[1,2],[3]].
          intval=new Integer(Integer.parseInt(TmpStrVal));
          tmpvec.addElement(intval);
        }

      }

    	tmphash.put("InkSelection", outerVect);

    }

  }

    if (tmphash != null)
    {
      opdict.put("Inks", tmphash);
    }


  boolean isblackwhite=false;
	// When CMS/MONOCHROME is true, the colour-management method and its sub-options below are not
	// read.
	tmpstr=GetElementValue("CMS/MONOCHROME");
  if (tmpstr != null)
  {
    isblackwhite=true;
  	opdict.put("BlackAndWhite", new Boolean(tmpstr));
    isblackwhite=((Boolean)opdict.get("BlackAndWhite")).booleanValue();
  }

  String  strmgmt="";
  // A colour-management method also implies colour output, so BlackAndWhite is then set to false
  // explicitly.
  if (!isblackwhite)
  {
  	tmpstr=GetElementValue("CMS/CMSMETHOD");
    if (tmpstr != null)
    {
      if (!isblackwhite)
      {
        opdict.put("BlackAndWhite", new Boolean(false));
      }
    	opdict.put("ColorManagement", tmpstr);
    	strmgmt=tmpstr;
    }

	}

  // The method must match exactly in lower case: "Profile" or "Strategy" is stored as
  // ColorManagement, but its sub-options are not read.
  if (strmgmt.equals("profile"))
  {
  	tmpstr=GetElementValue("CMS/SRCPROFILE");
    if (tmpstr != null)
    {
    	opdict.put("SourceProfile", tmpstr);
    }

  	tmpstr=GetElementValue("CMS/DSTPROFILE");
    if (tmpstr != null)
    {
    	opdict.put("DestinationProfile", tmpstr);
    }

  	tmpstr=GetElementValue("CMS/RENDERINTENT");
    if (tmpstr != null)
    {
    	opdict.put("RenderingIntent", tmpstr);
    }

  	tmpstr=GetElementValue("CMS/KMAP");
    if (tmpstr != null)
    {
    	opdict.put("KMapping", new Boolean(tmpstr));
    }

	}

  if (strmgmt.equals("strategy"))
  {
  	tmpstr=GetElementValue("CMS/STRATEGY");
    if (tmpstr != null)
    {
    	opdict.put("ColorStrategy", tmpstr);
    }

	}

  // TEMPINPUTFILES and the job, path and file name fields exist only in this layout; the JDF
  // reader and LoadOptionsDict do not handle them.
  tmpstr=GetElementValue("TEMPINPUTFILES");
  if (tmpstr != null)
  {
    opdict.put("DeleteInputFileWhenMovedToHistory", new Boolean(tmpstr));
  }

  // possible aux file fields
  tmpstr=GetElementValue("MAINJOBNAME");
  if (tmpstr != null)
  {
    opdict.put("MainJobName", tmpstr);
  }

  tmpstr=GetElementValue("OUTPUTPATH");
  if (tmpstr != null)
  {
    opdict.put("OutputPath", tmpstr);
  }

  tmpstr=GetElementValue("FILENAME");
  if (tmpstr != null)
  {
    opdict.put("FileName", tmpstr);
  }


	return opdict;

}

/**
 * Wraps the body in an XML declaration and a JDFEXP root element that declares the eg namespace.
 * GetXMLBody appends the current document between the two. Returns null if encoding fails.
 */
public byte[] GetXML()
{
	StringBuffer sbuffer;

	sbuffer=new StringBuffer(1024);
  String        xhead=null;

  // The declaration says UTF-8, and the bytes are produced with the same encoding below, so both
  // must be changed together.
  xhead="<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
	sbuffer.append(xhead);
  xhead="<JDFEXP xmlns:eg=\"http://www.esko-graphics.com/EGschema1_0\">";
  sbuffer.append("\n");
  sbuffer.append(xhead);
  sbuffer.append("\n");
  GetXMLBody(sbuffer);
  xhead="</JDFEXP>";
  sbuffer.append(xhead);

	byte[] ticketData=null;
	try
	 {
		ticketData=(sbuffer.toString()).getBytes("UTF-8");
	 }
	 catch (Exception ex)
	 {
		ex.printStackTrace();
	 }

	return ticketData;
}

/**
 * Same encoding as GetXML, but with only the body: no XML declaration and no JDFEXP wrapper.
 */
public byte[] GetXML2() 
{
	
	StringBuffer sbuffer;

	sbuffer=new StringBuffer(1024);
	GetXMLBody(sbuffer);

	byte[] ticketData=null;
	try
	 {
		ticketData=(sbuffer.toString()).getBytes("UTF-8");
	 }
	 catch (Exception ex)
	 {
		ex.printStackTrace();
	 }

	return ticketData;
}

	/**
	 * Round-trip check: parses a ticket file, prints the dictionary read from it, then writes that
	 * dictionary into a new document and prints the resulting XML.
	 */
	public static void main (String[] args)
	{

	  // Exactly one argument, the input ticket path, is accepted; otherwise usage is printed and
	  // nothing is read.
	  if (args.length != 1)
	  {
	    System.out.println("Usage: ExpodeXMLTicketTransl <xmlfile-in>");
	    return;
	  }

	  byte[]          fileData;
	  FileInputStream fInStream;
	  try
	  {
	    fInStream=new FileInputStream(args[0]);

	    // The buffer is sized from available() and filled by a single read call.
	    fileData=new byte[fInStream.available()];
	    fInStream.read(fileData);
	    fInStream.close();

	    byte[]                   outFData=null;
	    AT_TExposeXMLTicketTransl ticketObj;
	    // Passing false to the constructor selects the same mode for both translators. Each
	    // construction also refreshes the shared trap-distortion flag from the config server.
	    ticketObj=new AT_TExposeXMLTicketTransl(false);

	    ticketObj.LoadXML(fileData);
	    Hashtable expHash=ticketObj.GetOptionsDict();

	    System.out.println("Ticket dump=");
	    System.out.println(expHash.toString());

	    AT_TExposeXMLTicketTransl out2Ticket;
	    out2Ticket=new AT_TExposeXMLTicketTransl(false);
	    // EXPOSEPARAM is the root of the new document, and LoadOptionsDict fills the
	    // eg:FlexRipParam attributes below it.
	    out2Ticket.NewDocument("EXPOSEPARAM");
	    out2Ticket.LoadOptionsDict(expHash);
	    outFData=out2Ticket.GetXML();
	    System.out.println("XML dump=");
	    System.out.write(outFData);
	    System.out.flush();
	  }
	  catch (Exception ex)
	  {
	    ex.printStackTrace();
	  }

	}


};
