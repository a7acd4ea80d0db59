/*
 * Converts ink settings in both directions between a nested options dictionary and an InkSettings
 * XML ticket, using the element helpers inherited from AT_IXMLTicketTransl. LoadOptionsDict takes
 * the "ALLINKS" table, which maps each ink name to an attribute table, and flattens it into
 * string-valued records. From those records it writes ColorantControl, with its ColorPool and
 * DeviceNSpace, and ScreeningParams, with one ScreenSelector per ink. GetOptionsDict reads the
 * same elements back, keeps only colours that also appear as a SeparationSpec, and takes each ink
 * number from that separation's position. GetXML wraps the inherited body in an InkSettings root,
 * and main round-trips a file through both directions.
 */
package com.ralletor.bg.core.server.ui.jpink;

import com.ralletor.bg.core.server.ticket.AT_IXMLTicketTransl;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AT_TInkXMLTicketTransl extends AT_IXMLTicketTransl
{
	/**
	 * Lists the single option key, ALLINKS, that this translator exchanges with callers.
	 */
	final String HashOptions[]=
	{
		"ALLINKS"
	};

	public AT_TInkXMLTicketTransl	(boolean isOutputTicket)
	{
		super(isOutputTicket);
	}

	/**
	 * Option values must be typed as the casts below expect: lineature and angle as Double, inknr
	 * as Integer, and the rest as String, or a ClassCastException escapes. Without an ALLINKS key
	 * nothing is written, and the method returns true on every path that doesn't throw.
	 */
	public boolean LoadOptionsDict(Hashtable Options)
	{
		if(Options.containsKey("ALLINKS"))
		{
			Hashtable hInks=(Hashtable)Options.get("ALLINKS");

			// 1. Convert into vector of Hashtables (vResInks)
			Vector vResInks=new Vector();
			// A null or empty ink table leaves vResInks empty, so only the ColorantControl and
			// ScreeningParams headers and a DeviceNSpace with N="0" are written.
			if(hInks!=null && hInks.size()>0)
			{
				Enumeration inkKeys=hInks.keys();
				while(inkKeys.hasMoreElements())
				{
					String inkName=(String)inkKeys.nextElement();

					Hashtable inkAttr=(Hashtable)hInks.get(inkName);
					// An ink whose attribute table is null or empty is dropped completely and
					// appears in no output element.
					if(inkAttr!=null && inkAttr.size()>0)
					{
						// Numbers become strings through toString, so a Double lineature of 150 is
						// stored as "150.0" and an Integer inknr of 2 as "2".
						Hashtable hResInk=new Hashtable();
						hResInk.put("inkname",inkName);
						if(inkAttr.containsKey("group"))
							hResInk.put("group",(String)inkAttr.get("group"));
						if(inkAttr.containsKey("lineature"))
							hResInk.put("lineature",((Double)inkAttr.get("lineature")).toString());
						if(inkAttr.containsKey("angle"))
							hResInk.put("angle",((Double)inkAttr.get("angle")).toString());
						if(inkAttr.containsKey("dotshape"))
							hResInk.put("dotshape",(String)inkAttr.get("dotshape"));
						if(inkAttr.containsKey("type"))
							hResInk.put("type",(String)inkAttr.get("type"));
						if(inkAttr.containsKey("inknr"))
							hResInk.put("inknr",((Integer)inkAttr.get("inknr")).toString());

						vResInks.addElement(hResInk);
					}
				}
			}

			// 2. Create ColorantControl

			// 2.1 ColorantControl

			Hashtable ColorControl=new Hashtable();
			ColorControl.put("ID","ref1");
			ColorControl.put("Class","Parameter");
			ColorControl.put("Status","Available");
			ColorControl.put("ProcessColorModel","DeviceN");
			
			PutElementAttributes("InkSettings/ColorantControl",ColorControl);

			// 2.2 ColorPool

			if(vResInks.size()>0)
			{
				Vector vColorPool=new Vector();

				for(int nColor=0;nColor<vResInks.size();nColor++)
				{
					Hashtable hColor=new Hashtable();
					String inkname=(String)((Hashtable)vResInks.elementAt(nColor)).get("inkname");
					if(inkname==null || inkname.length()<=0) continue;
					hColor.put("Name",inkname);

					if(((Hashtable)vResInks.elementAt(nColor)).containsKey("type"))
					{
						String inktype=(String)((Hashtable)vResInks.elementAt(nColor)).get("type");
						// Option type names map to ColorType names, Varnish to Transparent and
						// Technical to DieLine, and any other type passes through unchanged.
						// GetOptionsDict applies the reverse mapping.
						if(inktype.equals("Varnish")) inktype="Transparent";
						if(inktype.equals("Technical")) inktype="DieLine";
						hColor.put("ColorType",inktype);
					}

					if(((Hashtable)vResInks.elementAt(nColor)).containsKey("group"))
					{
						// For the PANTONE group, the first eight characters and the last two are
						// cut off. For example, "PANTONE 185 C" (length 13) gives substring(8,11)
						// = "185". Names shorter than ten characters throw
						// StringIndexOutOfBoundsException.
						if(((String)((Hashtable)vResInks.elementAt(nColor)).get("group")).equals("PANTONE"))
							inkname=inkname.substring(8,inkname.length()-2);
						hColor.put("ColorBookEntry",inkname);
					}
					
					if(((Hashtable)vResInks.elementAt(nColor)).containsKey("group"))
					{
						String colorbook=(String)((Hashtable)vResInks.elementAt(nColor)).get("group");
						// The group PANTONE is written as the colour book "PANTONE C" and mapped
						// back to PANTONE when read.
						if(colorbook.equals("PANTONE")) colorbook="PANTONE C";
						hColor.put("ColorBook",colorbook);
					}

					vColorPool.addElement(hColor);
				}

				PutElementAttrVector("InkSettings/ColorantControl/ColorPool","Color",vColorPool);
			}

			// 2.3 DeviceNSpace

			if(vResInks.size()>0)
			{
				Vector vDeviceN=new Vector();

				// The outer loop counts ink numbers 1..n and the inner loop looks for inks
				// carrying that number, so separations come out in ascending inknr order rather
				// than hashtable order. For example, inks numbered 2, 1 and 5 give specs for 1 and
				// then 2, with N=2. Inks without a positive inknr, or with one above the ink
				// count, are left out.
				for(int nInk=1;nInk<(1+vResInks.size());nInk++)
				{
					Hashtable hSepSpec=new Hashtable();
					
					for(int nN=0;nN<vResInks.size();nN++)
					{
						String inkname=(String)((Hashtable)vResInks.elementAt(nN)).get("inkname");
						if(inkname==null || inkname.length()<=0) continue;

						// inknr is read from the original hInks table because there it is still an
						// Integer, while in vResInks it has already become a String.
						Hashtable hInk=(Hashtable)hInks.get(inkname);
				
						if(hInk!=null && hInk.size()>0 && hInk.containsKey("inknr"))
						{
							int nInkNumber=((Integer)hInk.get("inknr")).intValue();
							
							if(nInkNumber>0 && nInk==nInkNumber)
							{
								hSepSpec.put("Name",inkname);
								vDeviceN.addElement(hSepSpec);
							}
						}
					}
				}

				// N is the number of SeparationSpec entries actually added, which can be smaller
				// than the ink count.
				PutElementAttribute("InkSettings/ColorantControl/DeviceNSpace","N",new Integer(vDeviceN.size()).toString());
				PutElementAttrVector("InkSettings/ColorantControl/DeviceNSpace","SeparationSpec",vDeviceN);
			}
			else
				PutElementAttribute("InkSettings/ColorantControl/DeviceNSpace","N","0");

			// 3. Create ScreeningParams

			// 3.1 ScreeningParams

			Hashtable Screening=new Hashtable();
			Screening.put("ID","ref2");
			Screening.put("Class","Parameter");
			Screening.put("Status","Available");

			PutElementAttributes("InkSettings/ScreeningParams",Screening);

			if(vResInks.size()>0)
			{
				Vector vInkControl=new Vector();
				for(int nInkCtrl=0;nInkCtrl<vResInks.size();nInkCtrl++)
				{
					// An ink with none of lineature, angle or dotshape still adds this table,
					// empty, to vInkControl.
					Hashtable hScreenSelector=new Hashtable();
					String inkname=(String)((Hashtable)vResInks.elementAt(nInkCtrl)).get("inkname");
					if(inkname==null || inkname.length()<=0) continue;
	
					if(((Hashtable)vResInks.elementAt(nInkCtrl)).containsKey("lineature") ||
					   ((Hashtable)vResInks.elementAt(nInkCtrl)).containsKey("angle") ||
					   ((Hashtable)vResInks.elementAt(nInkCtrl)).containsKey("dotshape"))
					{
						String inklineature=null;
						String inkangle=null;
						String inkdotshape=null;
						// Every ink written here gets the same fixed screening type and family.
						// Only angle, frequency and spot function vary per ink.
						String ScreeningType="AM";
						String ScreeningFamily="EG";

						if(((Hashtable)vResInks.elementAt(nInkCtrl)).containsKey("lineature"))
							inklineature=(String)((Hashtable)vResInks.elementAt(nInkCtrl)).get("lineature"); 
						if(((Hashtable)vResInks.elementAt(nInkCtrl)).containsKey("angle"))
							inkangle=(String)((Hashtable)vResInks.elementAt(nInkCtrl)).get("angle");
						if(((Hashtable)vResInks.elementAt(nInkCtrl)).containsKey("dotshape"))
							inkdotshape=(String)((Hashtable)vResInks.elementAt(nInkCtrl)).get("dotshape");

						hScreenSelector.put("Separation",inkname);
						hScreenSelector.put("ScreeningType",ScreeningType);
						hScreenSelector.put("ScreeningFamily",ScreeningFamily);

						if(inkangle!=null)
							hScreenSelector.put("Angle",inkangle);
						if(inklineature!=null)
							hScreenSelector.put("Frequency",inklineature);
						if(inkdotshape!=null)
							hScreenSelector.put("SpotFunction",inkdotshape);
					}

					vInkControl.addElement(hScreenSelector);
				}

				PutElementAttrVector("InkSettings/ScreeningParams","ScreenSelector",vInkControl);
			}

		}

		return true;
	}

	/**
	 * Always returns a table with a single ALLINKS entry. That entry is empty when the ticket has
	 * no ColorPool, no colours or no separations.
	 */
	public Hashtable GetOptionsDict()
	{
		Hashtable hAllInks=new Hashtable();

		// Get seperations
		Vector vSepSpec=new Vector();
		if(ElementPresent("ColorantControl/DeviceNSpace"))
		{
			vSepSpec=GetElementAttributesVector("ColorantControl/DeviceNSpace","SeparationSpec");
		}

		if(ElementPresent("ColorantControl/ColorPool"))
		{
			boolean bAllScreening=false;
			Vector vScreenSelector=new Vector();
			Vector vColorPool=GetElementAttributesVector("ColorantControl/ColorPool","Color");
			if(ElementPresent("ScreeningParams/ScreenSelector"))
				vScreenSelector=GetElementAttributesVector("ScreeningParams","ScreenSelector");

			if(vScreenSelector!=null && vScreenSelector.size()>0)
			{
				for(int i=0;i<vScreenSelector.size();i++)
				{
					Hashtable hScreenSelector=(Hashtable)vScreenSelector.elementAt(i);
					// A selector whose Separation is "All" applies to every ink, so its presence
					// is noted before any colour is processed.
					if(hScreenSelector!=null && hScreenSelector.size()>0 && hScreenSelector.containsKey("Separation") && ((String)hScreenSelector.get("Separation")).equals("All"))
					{
						bAllScreening=true;
					}
				}
			}

			if(vColorPool!=null && vColorPool.size()>0 && vSepSpec!=null && vSepSpec.size()>0)
			{
				// A synthetic colour and separation named "All" let the "All" screening come back
				// as an ink. Being appended last, it receives the highest inknr.
				if(bAllScreening==true)
				{
					// Fabricate colorant named "All" if used in screening
					Hashtable hAllColorName=new Hashtable();
					hAllColorName.put("Name","All");
					vColorPool.addElement(hAllColorName);
					vSepSpec.addElement(hAllColorName);
				}

				for(int nColor=0;nColor<vColorPool.size();nColor++)
				{
					Hashtable hColor=(Hashtable)vColorPool.elementAt(nColor);
					if(hColor==null || hColor.size()<=0 || !hColor.containsKey("Name")) continue;

					Hashtable hInk=new Hashtable();

					// check if Name is also present in SeperationSpec
					String ColorName=(String)hColor.get("Name");
					boolean bFound=false;
					// inknr is the 1-based position in SeparationSpec, so the second spec gives 2.
					// The loop has no break, so if a name repeats, its last position wins.
					for(int nSep=0;nSep<vSepSpec.size();nSep++)
					{
						Hashtable hSep=(Hashtable)vSepSpec.elementAt(nSep);
						if(hSep==null || hSep.size()<=0) continue;
						if(ColorName.equals((String)hSep.get("Name")))
						{
							bFound=true;
							hInk.put("inknr",new Integer(nSep+1));
						}
					}

					// Colours that aren't listed in DeviceNSpace are left out of the result.
					if(bFound==false) continue;

					if(hColor.containsKey("ColorBook"))
					{
						String colorbook=(String)hColor.get("ColorBook");
						if(colorbook.equals("PANTONE C")) colorbook="PANTONE";
						if(colorbook!=null) hInk.put("group",colorbook);
					}
					if(hColor.containsKey("ColorType"))
					{
						String inktype=(String)hColor.get("ColorType");
						if(inktype.equals("Transparent")) inktype="Varnish";
						if(inktype.equals("DieLine")) inktype="Technical";
						if(inktype!=null) hInk.put("type",inktype);
					}

					if(vScreenSelector!=null && vScreenSelector.size()>0)
					{
						for(int nScreenSelector=0;nScreenSelector<vScreenSelector.size();nScreenSelector++)
						{
							Hashtable hScreenSelector=(Hashtable)vScreenSelector.elementAt(nScreenSelector);
							if(hScreenSelector!=null && hScreenSelector.size()>0 && hScreenSelector.containsKey("Separation") && ColorName.equals((String)hScreenSelector.get("Separation")))
							{
								Double dLineature=null;
								Double dAngle=null;
								String sDotShape=null;
										
								if(hScreenSelector.containsKey("Frequency"))
									dLineature=new Double((String)hScreenSelector.get("Frequency"));
								if(hScreenSelector.containsKey("Angle"))
									dAngle=new Double((String)hScreenSelector.get("Angle"));
								if(hScreenSelector.containsKey("SpotFunction"))
									sDotShape=new String((String)hScreenSelector.get("SpotFunction"));
							
								if(dLineature!=null)
									hInk.put("lineature",dLineature);
										
								if(dAngle!=null)
									hInk.put("angle",dAngle);
								
								if(sDotShape!=null)
									hInk.put("dotshape",sDotShape);
							}
						}
					}
					// An ink with no book, type or screening still appears, with only its inknr.
					hAllInks.put(ColorName,hInk);
				}
			}
		}

		Hashtable hOptions=new Hashtable();
		hOptions.put("ALLINKS",hAllInks);

		return hOptions;		
	}

	/**
	 * GetXMLBody appends the document content between the declaration and the closing root tag.
	 * Null is returned only if UTF-8 encoding throws.
	 */
	public byte[] GetXML()
	{
		StringBuffer buffer=new StringBuffer(1024);
		String s=null;
		
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		buffer.append("\n<InkSettings>\n");

		GetXMLBody(buffer);	
		buffer.append("</InkSettings>");

		try
		{
			return buffer.toString().getBytes("UTF-8");
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}

		return null;
	}

	private String InksFromXML(String inksxml)
	{
		String result=new String("");

		return result;	
	}
	
	/**
	 * Builds space-separated "key = value" pairs in a fixed order, each followed by a space. For
	 * example, {inkname:"Cyan", angle:"15.0"} gives "inkname = Cyan angle = 15.0 ". It returns ""
	 * when inkname is missing or when any present attribute other than inkname is not a String,
	 * since the ClassCastException is caught.
	 */
	private String InksToXML(Hashtable hink)
	{
		String result=new String("");

		if(hink==null || hink.size()<=0 || !hink.containsKey("inkname")) return result;

		// get attributes
		Object attrobj=null;
		String inkname=null;
		String group=null;
		String lineature=null;
		String angle=null;
		String dotshape=null;
		String type=null;
		String inknr=null;

		try
		{
			if(hink.containsKey("group"))
				group=new String((String)hink.get("group"));
			if(hink.containsKey("lineature"))
				lineature=new String((String)hink.get("lineature"));
			if(hink.containsKey("angle"))
				angle=new String((String)hink.get("angle"));
			if(hink.containsKey("dotshape"))
				dotshape=new String((String)hink.get("dotshape"));
			if(hink.containsKey("type"))
				type=new String((String)hink.get("type"));
			if(hink.containsKey("inknr"))
				inknr=new String((String)hink.get("inknr"));
		}
		catch(Exception exobj)
		{
			return result;
		}

		inkname=(String)hink.get("inkname");

		// concatenate attributes to tag
		if(inkname!=null) result=result.concat("inkname = "+inkname).concat(" ");
		
		if(group!=null) result=result.concat("group = "+group).concat(" ");
		
		if(lineature!=null) result=result.concat("lineature = "+lineature).concat(" ");
		
		if(angle!=null) result=result.concat("angle = "+angle).concat(" ");
		
		if(dotshape!=null) result=result.concat("dotshape = "+dotshape).concat(" ");
		
		if(type!=null) result=result.concat("type = "+type).concat(" ");
		
		if(inknr!=null) result=result.concat("inknr = "+inknr).concat(" ");
	
		return result;
	}

	/**
	 * Expects exactly one argument, an XML file path, and prints the parsed dictionary followed by
	 * the XML regenerated from it.
	 */
	public static void main(String[] args)
	{
		if(args.length==1)
		{
			try
			{
				FileInputStream fis=new FileInputStream(args[0]);

				byte[] xml=new byte[fis.available()];

				fis.read(xml);
				fis.close();

				// Loading XML and getting options
				AT_TInkXMLTicketTransl up=new AT_TInkXMLTicketTransl(false);
				// The first instance parses the ticket and turns it into an options dictionary.
				up.LoadXML(xml);
				Hashtable hDump=up.GetOptionsDict();
				System.out.println("Ticket dump=");
				System.out.println(hDump.toString());

				// Loading options and getting XML
				AT_TInkXMLTicketTransl down=new AT_TInkXMLTicketTransl(false);
				// The second instance starts a new document before LoadOptionsDict writes elements
				// into it.
				down.NewDocument("INKPARAMS");
				down.LoadOptionsDict(hDump);
				byte[] xmlo=down.GetXML();
				System.out.println("XML dump=");
				System.out.write(xmlo);
				System.out.flush();
			}
			catch(Exception eobj)
			{
				eobj.printStackTrace();
				return;
			}
		}
		else
		{
			System.out.println("Usage: AT_TInkXMLTicketTransl <xmlfile-in>");
		}
	}
}
