package com.ralletor.bg.pack.lwbrix_addons.barcode.panel;

import com.ralletor.bg.core.server.ticket.AT_IXMLTicketTransl;

import java.io.FileInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;

public class AT_TBarCodeXMLTicketTransl extends AT_IXMLTicketTransl
{
	//Constructor
	public AT_TBarCodeXMLTicketTransl(boolean bSupportsPath)
	{	
		super(bSupportsPath);
	}

	/*	used to translate Hashtable Options (FROM) GUI
	 *  to Xml Barcode Options Structure (TO). 
	 *  HashOptions[]= variable name (value) for GUI,
	 *  XMLOptions[]= XML name (value).  
	 *   	
	 */
	final String HashOptions[] = 
	{	
		BarCode_IOptionNames.sType,                    
		BarCode_IOptionNames.sSymbolType,  
		BarCode_IOptionNames.sCode,                    
		BarCode_IOptionNames.sCompositeCode, 
		BarCode_IOptionNames.sExpppi,           
		BarCode_IOptionNames.sBwr,                     
		BarCode_IOptionNames.sDevBwr,            
		BarCode_IOptionNames.sMagn,            
		BarCode_IOptionNames.sNarrow,          
		BarCode_IOptionNames.sRatio,                   
		BarCode_IOptionNames.sErrorCorrection,
		BarCode_IOptionNames.sXML
	};

	/**
	 * XMLOptions must stay index-aligned with HashOptions: entry i here is the XML name of GUI
	 * option i in both directions. Adding, removing or reordering an entry in only one array
	 * silently swaps options.
	 */
	final String XMLOptions[] = 
	{
		BarCode_IXMLNames.sType,                     // "Type"   
		BarCode_IXMLNames.sSymbolType,                     // "SymbolType"      
		BarCode_IXMLNames.sCode,                     // "Code"                
		BarCode_IXMLNames.sCompositeCode,                     // "Code2"            
		BarCode_IXMLNames.sExpppi,                     // "Resolution"     
		BarCode_IXMLNames.sBwr,                     // "BarWidthReduction"            
		BarCode_IXMLNames.sDevBwr,                     // "DeviceCompensation"     
		BarCode_IXMLNames.sMagn,                     // "Magnification"            
		BarCode_IXMLNames.sNarrow,                   // "Narrow"           
		BarCode_IXMLNames.sRatio,                    // "Ratio"                 
		BarCode_IXMLNames.sErrorCorrection,              // "ErrorCorrection"     
		BarCode_IXMLNames.sXML,                 // "AsXML"
	};
 
	/******************************************************************************
	 * LoadOptionsDict : builds a new eg:BarcodeParam document whose egBarc:
	 * attributes hold the given GUI options.
	 * 
	 * @param Options: GUI option values keyed by option name
	 * @return : always true
	 *******************************************************************************/
	public boolean LoadOptionsDict(Hashtable<String,Object> Options)
	{	
		int i;
		String sValue;
		// map each present GUI option to its prefixed XML attribute name
		Hashtable<String, String> hashTable = new Hashtable<String, String>();
		for (i=0 ; i < HashOptions.length ; i++)
		{
			sValue=(String)Options.get(HashOptions[i]);
			// Options missing from the table are skipped, so no attribute is written for them. A
			// value that is present but not a String makes the cast throw ClassCastException.
			if (null!=sValue){hashTable.put("egBarc:"+XMLOptions[i],sValue);}	
		}
    	System.out.println("-> "+hashTable);  
		//Dom : Create root element "eg:BarcodeParam" with its own namespace
    	iDoc = iBuild.newDocument();
		Element rootElement = iDoc.createElementNS("http://www.esko-graphics.com/EGschema1_0","eg:BarcodeParam");// create rootElement eg:BarcodeParam
    	iDoc.appendChild(rootElement);       // append rootElement in Document root  
    	for (Map.Entry<String, String> entry : hashTable.entrySet()) // store each option as a barcode namespace attribute
    	{		
			// Attributes are added in Hashtable iteration order, not in the order of the option
			// arrays.
			rootElement.setAttributeNS("http://ns.esko-graphics.com/barcode/1.0", entry.getKey(), entry.getValue());
    	}
    	return true;
	}
	
	/******************************************************************************
	 * GetOptionsDict : reads the barcode options from the loaded document, first
	 * as element values, then as attributes of eg:BarcodeParam.
	 * 
	 * @return : GUI option values keyed by option name
	 *******************************************************************************/
	public Hashtable<String, Object> GetOptionsDict()
	{ 
		Hashtable<String, Object> Options = new Hashtable<String, Object>();
		// element values, with or without the egBarc: prefix
		for (int i= 0; i < XMLOptions.length; i++) 
		{
			// The unprefixed name is tried first; the egBarc: form is only looked up when the
			// unprefixed one is absent.
			String ticketResult = GetElementValue(XMLOptions[i]);
			if(null==ticketResult)
			{
				ticketResult = GetElementValue("egBarc:" + XMLOptions[i]); 
			}
			if (ticketResult!=null) 
			{
				ticketResult = SmartNamesFromXML(StringEscapeUtils.unescapeXml(ticketResult)); 
				Options.put(HashOptions[i], ticketResult);
			}
		}
		// attributes of the eg:BarcodeParam node, with or without the egBarc: prefix
		Hashtable<String,String> hattribute = GetElementAttributes("eg:BarcodeParam");
		if(hattribute!=null)
		{
			for (int i= 0; i < XMLOptions.length; i++) 
			{
				String ticketResult=null;
				// As with elements, an unprefixed attribute wins over a prefixed one.
				if (hattribute.containsKey(XMLOptions[i]))
				{
					ticketResult= hattribute.get(XMLOptions[i]);
				}
				else if(hattribute.containsKey("egBarc:" + XMLOptions[i]))
				{
					ticketResult= hattribute.get("egBarc:" + XMLOptions[i]);
				}
				if (XMLOptions[i].equals("Type")&& ticketResult!=null)
				{	
					// migrate obsolete type names to their current names
					for (int j=0; j < BarCode_TTypes.sObsoleteTypes.length; j++) 
					{
						if (ticketResult.equals(BarCode_TTypes.sObsoleteTypes[j]))
						{	
							ticketResult=BarCode_TTypes.sReplaceTypes[j];
						}
					}
				}
				if (ticketResult!=null)
				{
					// Values are unescaped first, so an escaped bracket mark still becomes an
					// element.
					ticketResult = SmartNamesFromXML(StringEscapeUtils.unescapeXml(ticketResult));
					Options.put(HashOptions[i], ticketResult);
				} 
			}
		}
		System.out.println("getoptondict ->"+Options);
		return  Options;
	}
	
	public byte[] GetXML ()
	{
		StringWriter XMLBuffer = new StringWriter(300); //XML writer
		try 
		{
			//create transformer for XML serializing
			Transformer serializer = TransformerFactory.newInstance().newTransformer();
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			serializer.transform(new DOMSource(iDoc), new StreamResult(XMLBuffer)); 
			System.out.println("GetXML: ->" + XMLBuffer.toString().getBytes("UTF-8"));
			// Returns the indented document as UTF-8 bytes, or null if serializing fails.
			return XMLBuffer.toString().getBytes("UTF-8");
		} 
		catch (TransformerException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	// Replaces every [name] template mark with an empty <name/> element.
	private String SmartNamesFromXML(String template_XML)
	{
		String Buffer = new String("");
		int endMark= -1, cur=0, startMark=template_XML.indexOf("[",0);
		while (startMark >= 0)
		{
			endMark = template_XML.indexOf("]",startMark);
			if (endMark == -1)
			{
				System.out.println("There is no end mark found for the template!");
				break;
			}
			//copy from previous position to start mark to the buffer
			if (cur < startMark)
			{
				Buffer = Buffer.concat(template_XML.substring(cur,startMark));
			}
			String mark_Name = template_XML.substring(startMark + 1, endMark);
			Buffer = Buffer.concat("<").concat(mark_Name).concat("/>"); 
			// The next search starts after the ']', so text between marks is copied exactly once.
			cur = endMark + 1; //from [ ] to position beyond ]
			startMark = template_XML.indexOf("[",cur);
		}
		// Text after the last mark is copied here. With no marks at all, the whole input is
		// returned unchanged.
		if (cur < template_XML.length())
		{
			Buffer = Buffer.concat(template_XML.substring(cur,template_XML.length()));
		}
		return Buffer;
	}
	
	public static void main(String[] args)
	{
		if (args.length != 1)
		{
			System.out.println("Usage: AT_TBarCodeXMLTicketTransl <xmlfile-in>");
		}
		else
		{
			try 
			{
				FileInputStream fin = new FileInputStream(args[0]);
				byte[] btXML = new byte[fin.available()];
				fin.read(btXML);
				fin.close();
				// first the loaded XML file becomes an Options hashtable
				AT_TBarCodeXMLTicketTransl xmlBG = new AT_TBarCodeXMLTicketTransl(false); 
				xmlBG.LoadXML(btXML);
				Hashtable<String, Object> hte = xmlBG.GetOptionsDict();
				System.out.println("Ticket dump=");
				System.out.println(hte.toString());
				// then the Options are written back as XML
				AT_TBarCodeXMLTicketTransl xmlBC = new AT_TBarCodeXMLTicketTransl(false); 
				xmlBC.NewDocument("eg:BarcodeParam");
			    xmlBC.LoadOptionsDict(hte);
				btXML = xmlBC.GetXML();
				System.out.println("XML dump=");
				System.out.write(btXML);
				System.out.flush();
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}	
}
