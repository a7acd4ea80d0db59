package com.ralletor.bg.pack.tools.linkedge.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ticket.AT_IXMLTicketTransl;

import java.io.FileInputStream;
import java.util.Hashtable;

/**
*   Translates LinkEdge options to and from an XML ticket
*/
public class AT_TLinkEdgeXMLTicketTransl extends AT_IXMLTicketTransl
{
  /**
   * converts a string to an object according to the specified type
     * @param aDataStr the data in string
     * @param aDataType the type name
     * @return 
   */
  private static Object ConvertToType(String aDataStr, String aDataType)
  {
    // Only "Boolean", "Double" and "Integer" are converted; any other type name returns the string
    // unchanged. Boolean is true only for "true" in any case, and bad numeric text throws
    // NumberFormatException, which GetOptionsDict does not catch.
    Object out=null;
    if(aDataType.equals("Boolean"))
    {
      Boolean bb=new Boolean(aDataStr);
      out=bb;
    }
    else
    {
      if(aDataType.equals("Double"))
      {
        Double vv =new Double(aDataStr);
        out=vv;
      }
      else
      {
        if(aDataType.equals("Integer"))
        {
          Integer ii  =new Integer(aDataStr);
          out=ii;
        }
        else
        {
          out=aDataStr;
        }
      }
    }
    return out;
  }
  /**
   * converts a string to an object according to the specified type and adds it to Hashtable
    * @param aData the attribute table
    * @param aDataName the attribute name
    * @param aDataType the data type
    * @param aOptions the Hashtsable to append the data to
    * @param aKey  the key under which to append the data in the HashTable
    * @return 
   */
  private boolean ConvertAttributeToOption(Hashtable aData, String aDataName, String aDataType, Hashtable aOptions, String aKey )
  {
    boolean out=false;
    // A missing or empty attribute leaves aKey out of aOptions and returns false, so an absent
    // option is never replaced by a default here.
    String value= (String) aData.get(aDataName);
    if (value!=null && !value.equals(""))
    {
      Object data=ConvertToType(value, aDataType);
      aOptions.put(aKey,data);
      out=true;
    }
    return out;
  }
  
  /**
    * constructor  for AT_TLinkEdgeXMLTicketTransl
    * @param aDebug  : debug flag
    */
  public AT_TLinkEdgeXMLTicketTransl(boolean aDebug) {
    super(aDebug);
  }
  

  /**
    * Overides the virtual method load ticket AT_IXMLTicketTransl::LoadOptionsDict
    * @param aOptions : hash table optionname -> optionvalues
    */
  public boolean LoadOptionsDict(Hashtable aOptions) {
    Hashtable attr = new Hashtable();
    
    // Options are copied only when present, mostly as their toString() form. Attribute names do
    // not always match option names: XMP becomes eg:XMLXMP and JPEGAntiAliasing becomes
    // eg:JPEGAntiAlias.
    Object paf=aOptions.get("PAF");
    if(paf!=null)
    {
      attr.put("eg:PAF",paf.toString());
    }
    
    Object xml=aOptions.get("XML");
    if(xml!=null)
    {
      attr.put("eg:XML",xml.toString());
    }
    
    Object xmp=aOptions.get("XMP");
    if(xmp!=null)
    {
      attr.put("eg:XMLXMP",xmp.toString());
    }
    
    Object includeFonts=aOptions.get("IncludeFonts");
    if(includeFonts!=null)
    {
      attr.put("eg:IncludeFonts",includeFonts.toString());
    }
    
    Object unpackInLocalDir=aOptions.get("UnpackInLocalDir");
    if(unpackInLocalDir!=null)
    {
      attr.put("eg:UnpackInLocalDir",unpackInLocalDir.toString());
    }
    
    Object usePassWord=aOptions.get("UsePassWord");
    if(usePassWord!=null)
    {
      attr.put("eg:UsePassWord",usePassWord.toString());
    }
    
    Object passWord=aOptions.get("PassWord");
    if(passWord!=null)
    {
      // Unlike the other options, PassWord is put as the object itself.
      attr.put("eg:PassWord",passWord);
    }
    
    // eg:XMLMetric is always written. It is "false" only for a BG_TUInt32 whose intValue is not 1,
    // so BG_TUInt32(0) and BG_TUInt32(2) give "false", while a Boolean false or a missing option
    // gives "true".
    Object xmlMetric=aOptions.get("XMLMetric");
    if(xmlMetric!=null)
    {
      if (xmlMetric instanceof BG_TUInt32)
      {
        BG_TUInt32 data=(BG_TUInt32) xmlMetric;
        if(data.intValue()==1)
        {
          attr.put("eg:XMLMetric",new String("true"));
        }
        else
        {
          attr.put("eg:XMLMetric",new String("false"));
        }
      }
      else
      {
        attr.put("eg:XMLMetric",new String("true"));
      }
    }
    else
    {
      attr.put("eg:XMLMetric",new String("true"));
    }
    
    Object jpeg=aOptions.get("JPEG");
    if(jpeg!=null)
    {
      attr.put("eg:JPEG",jpeg.toString());
    }
  
    // exclusive options: resolution vs number of rows/cols
    Boolean jpegresfixed=(Boolean) aOptions.get("JPEGResolutionFixed");
      
    // Resolution and rows/cols are mutually exclusive. Only the chosen pair is written, so the
    // ticket never holds both. A JPEGResolutionFixed value that is not a Boolean throws
    // ClassCastException.
    if(jpegresfixed!=null && jpegresfixed.booleanValue())
    {
      // fixed resolution
      Object jpegres=aOptions.get("JPEGResolution");
      if(jpegres!=null)
      {
        attr.put("eg:JPEGResolution",jpegres.toString());
      }
    }
    else
    {
      // num cols/rows
      Object jpegnr=aOptions.get("JPEGNumberOfRows");
      if(jpegnr!=null)
      {
        attr.put("eg:JPEGNumberOfRows",jpegnr.toString());
      }
      Object jpegnc=aOptions.get("JPEGNumberOfCols");
      if(jpegnc!=null)
      {
        attr.put("eg:JPEGNumberOfCols",jpegnc.toString());
      }
    }
  
    Object jpegcompr=aOptions.get("JPEGCompression");
    if(jpegcompr!=null)
    {
      attr.put("eg:JPEGCompression",jpegcompr.toString());
    }
    
    Object jpegantiali=aOptions.get("JPEGAntiAliasing");
    if(jpegantiali!=null)
    {
      attr.put("eg:JPEGAntiAlias",jpegantiali.toString());
    }
  
    // Putattributes
    PutElementAttributes("eg:LinkEdgeParam",attr);
  
    return true;
  }
  /**
   * Implements virutal method AT_IXMLTicketTransl::GetOptionsDict
   * @return 
   */
  public Hashtable GetOptionsDict() {
    Hashtable out = new Hashtable();
    // Types after reading back: rows, cols and anti-aliasing are Strings, resolution and
    // compression are Doubles, and XMLMetric becomes a BG_TUInt32 holding 1 or 0.
    Hashtable attr = GetElementAttributes("eg:LinkEdgeParam" );

    // PAF
    ConvertAttributeToOption(attr, "eg:PAF","Boolean",out,"PAF");
    ConvertAttributeToOption(attr, "eg:XML","Boolean",out,"XML");
    ConvertAttributeToOption(attr, "eg:XMLXMP","Boolean",out,"XMP");
    ConvertAttributeToOption(attr, "eg:JPEG","Boolean",out,"JPEG");
    ConvertAttributeToOption(attr, "eg:IncludeFonts","Boolean",out,"IncludeFonts");
    ConvertAttributeToOption(attr, "eg:UnpackInLocalDir","Boolean",out,"UnpackInLocalDir");
    ConvertAttributeToOption(attr, "eg:UsePassWord","Boolean",out,"UsePassWord");
    ConvertAttributeToOption(attr, "eg:PassWord","String",out,"PassWord");
    
    // This reverses LoadOptionsDict: "true" (any case) gives BG_TUInt32(1), and any other
    // non-empty text gives BG_TUInt32(0).
    String xmlmetric=(String) attr.get("eg:XMLMetric");
    if((xmlmetric!=null) && !xmlmetric.equals(""))
    {
      Boolean data = new Boolean(xmlmetric);
      if(data.booleanValue())
      {
        out.put("XMLMetric",new BG_TUInt32(1L));
      }
      else
      {
        out.put("XMLMetric",new BG_TUInt32(0L));
      }
    }
    
    ConvertAttributeToOption(attr, "eg:JPEGNumberOfRows","String",out,"JPEGNumberOfRows");
    ConvertAttributeToOption(attr, "eg:JPEGNumberOfCols","String",out,"JPEGNumberOfCols");
    if(ConvertAttributeToOption(attr, "eg:JPEGResolution","Double",out,"JPEGResolution"))
    {
      // a resolution is only written when it is fixed
      out.put("JPEGResolutionFixed",Boolean.TRUE);
    }
    ConvertAttributeToOption(attr, "eg:JPEGCompression","Double",out,"JPEGCompression");
    ConvertAttributeToOption(attr, "eg:JPEGAntiAlias","String",out,"JPEGAntiAliasing");
    return(out);
  }
  /**
    * returns the XML body as UTF-8 bytes, or null on failure
   * @return 
   */
  public byte[] GetXML()
  {
    byte[] out = null;
    StringBuffer buffer = new StringBuffer(1024);
    Object stylesheet = null;
    
    GetXMLBody(buffer);
    try{
      // On an encoding exception the trace is printed and null is returned, so callers must check
      // for null.
      out = buffer.toString().getBytes("UTF-8");
    }
    catch(Exception ex){
        ex.printStackTrace();
    }
    return out;
  }
  

  /**
    * Unit test debug
   * @param args
   */
  public static void main(String[] args) {
    if (args.length != 1) {
      System.out.println("Usage: AT_TLinkEdgeXMLTicketTransl <xmlfile-in>");
    }
    else {
      try {
        FileInputStream fileinput = new FileInputStream(args[0]);
        byte[] input = new byte[fileinput.available()];
        fileinput.read(input);
        fileinput.close();
  
        // read xml ticket
        AT_TLinkEdgeXMLTicketTransl transl = new AT_TLinkEdgeXMLTicketTransl(false);
  
        transl.LoadXML(input);
        Hashtable ticket = transl.GetOptionsDict();
        System.out.println("Ticket dump=");
        System.out.println(ticket.toString());
        // write back
        transl = new AT_TLinkEdgeXMLTicketTransl(false);
        // A fresh translator with a new document is used, so the written XML comes only from the
        // dumped dictionary and shows the round trip.
        transl.NewDocument("LINKEDGEPARAM");
        transl.LoadOptionsDict(ticket);
        byte[] output = transl.GetXML();
  
        System.out.println("XML dump=");
        System.out.write(output);
        System.out.flush();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
}
