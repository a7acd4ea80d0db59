/*
 * Converts ink settings between an options table and an InkSettings XML ticket. LoadOptionsDict
 * takes the "ALLINKS" table, which maps each ink name to its parameters. It flattens each ink into
 * a string-valued record, then writes the ColorantControl (ColorPool and DeviceNSpace) and
 * ScreeningParams/ScreenSelector elements through the inherited element writers. GetOptionsDict
 * reads the ColorantControl and ScreeningParams elements back and rebuilds an "ALLINKS" table,
 * keeping only colors listed as separations. GetXML wraps the element body in an InkSettings root
 * and encodes it as UTF-8. The callers shown run NewDocument before LoadOptionsDict and LoadXML
 * before GetOptionsDict.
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
   * The one options key that LoadOptionsDict reads and GetOptionsDict writes.
   */
  final String[] HashOptions = {"ALLINKS"};


	public AT_TInkXMLTicketTransl(boolean aDebug)
	{
    super(aDebug);
	}

  /**
   * Writes elements only when the table has an "ALLINKS" key, so a table without it leaves the
   * document unchanged. It returns true on every path that does not throw.
   */
  public boolean LoadOptionsDict(Hashtable aH)
  {
      if (aH.containsKey("ALLINKS"))
      {
          // The value must be a Hashtable keyed by ink name. Any other type, such as a placeholder
          // object, throws ClassCastException here.
          Hashtable inks = (Hashtable)aH.get("ALLINKS");
          // Holds one record per ink, in the Hashtable's enumeration order, which is not
          // specified. All later element lists are built from it.
          Vector sepsVector = new Vector();

// Set up information for sepsVector
          if ( (inks != null) && (inks.size() > 0) )
          {
              Enumeration inksKey = inks.keys();
              while (inksKey.hasMoreElements())
              {
                  String inkName = (String)inksKey.nextElement();
                  Hashtable ink = (Hashtable)inks.get(inkName); // ink values

                  // An ink with an empty parameter table gets no record, so it appears in no
                  // element at all.
                  if ( (ink != null) && (ink.size() > 0) )
                  {
                      Hashtable sepHT = new Hashtable();

                      sepHT.put("inkname", inkName); // inkName

                      if (ink.containsKey("group"))
                          sepHT.put("group", (String)ink.get("group"));
                      if (ink.containsKey("lineature"))
                          sepHT.put("lineature", ((Double)ink.get("lineature")).toString());
                      if (ink.containsKey("angle"))
                          sepHT.put("angle", ((Double)ink.get("angle")).toString());
                      if (ink.containsKey("dotshape"))
                          sepHT.put("dotshape", (String)ink.get("dotshape"));
                      if (ink.containsKey("type"))
                          sepHT.put("type", (String)ink.get("type"));
                      if (ink.containsKey("inknr"))
                          sepHT.put("inknr", ((Integer)ink.get("inknr")).toString());

                      sepsVector.addElement(sepHT);
                  }
              }
          }

// Information for ColorantControl
          Hashtable ccAttr = new Hashtable();
          // ColorantControl is written with these fixed attributes even when there are no inks.
          ccAttr.put("ID", "ref1");
          ccAttr.put("Class", "Parameter");
          ccAttr.put("Status", "Available");
          ccAttr.put("ProcessColorModel", "DeviceN");
          PutElementAttributes("InkSettings/ColorantControl", ccAttr);

// Information for ColorantControl/ColorPool
          if (sepsVector.size() > 0)
          {
              Vector vColorPoolAttr = new Vector();

              for (int nItem=0; nItem<sepsVector.size(); nItem++)
              {
                  Hashtable colorPoolAttr = new Hashtable();
                  String inkname = (String)((Hashtable)sepsVector.elementAt(nItem)).get("inkname");

                  if ( (inkname != null) && (inkname.length() > 0) )
                  {
                  // Name
                      colorPoolAttr.put("Name", inkname);
                  // Type
                      if ( ((Hashtable)sepsVector.elementAt(nItem)).containsKey("type") )
                      {
                          String type = (String)((Hashtable)sepsVector.elementAt(nItem)).get("type");
                          // Maps the ink types Varnish to Transparent and Technical to DieLine.
                          // GetOptionsDict maps them back, and any other type passes through
                          // unchanged.
                          if (type.equals("Varnish"))
                            type = "Transparent";
                          if (type.equals("Technical"))
                            type = "DieLine";
                          colorPoolAttr.put("ColorType",type);
                      }
                  // ColorBookEntry
                      if ( ((Hashtable)sepsVector.elementAt(nItem)).containsKey("group") )
                      {
                          String group = (String)((Hashtable)sepsVector.elementAt(nItem)).get("group");
                          // Drops the first eight and last two characters. For example, "PANTONE
                          // 185 C" (13 characters) becomes substring(8, 11) = "185". A name
                          // shorter than ten characters throws StringIndexOutOfBoundsException.
                          if (group.equals("PANTONE"))
                              inkname = inkname.substring(8, inkname.length()-2) ;
                          colorPoolAttr.put("ColorBookEntry", inkname);
                      }
                  // ColorBook
                      if ( ((Hashtable)sepsVector.elementAt(nItem)).containsKey("group") )
                      {
                          String group = (String)((Hashtable)sepsVector.elementAt(nItem)).get("group");
                          // GetOptionsDict turns "PANTONE C" back into "PANTONE". Other groups are
                          // written as they are.
                          if (group.equals("PANTONE"))
                              group = "PANTONE C" ;
                          colorPoolAttr.put("ColorBook", group);
                      }
                  // Attributes Done

                      vColorPoolAttr.addElement(colorPoolAttr);
                  }
              }
              // Writes one Color child per record that has a non-empty ink name.
              PutElementAttrVector("InkSettings/ColorantControl/ColorPool", "Color", vColorPoolAttr);
          }


          if (sepsVector.size() > 0)
          {
              Vector vColorantControlAttr = new Vector();

              // Orders separations by inknr. Each index from 1 to the record count scans all inks
              // for an inknr equal to it. For example, with inknr values 2, 1 and 3, the specs
              // come out as inks 1, 2, 3. With two inks numbered 1 and 5, the second is left out
              // because the index only reaches 2.
              for (int nSepIndex=1; nSepIndex<1+sepsVector.size(); nSepIndex++)
              {
                  Hashtable sepAttr = new Hashtable();
                  for (int nItem=0; nItem<sepsVector.size(); nItem++)
                  {
                      String inkName = (String)((Hashtable)sepsVector.elementAt(nItem)).get("inkname");
                      if ( (inkName != null) && (inkName.length() > 0) )
                      {
                          // Reads inknr from the original ink table, since it is still an Integer
                          // there while the records hold strings.
                          Hashtable inkValues = (Hashtable)inks.get(inkName);
                          if ( (inkValues != null) && (inkValues.size() > 0))
                          {
                              if (inkValues.containsKey("inknr"))
                              {
                                  int inkNr = ((Integer)inkValues.get("inknr")).intValue();
                                  if ( (inkNr > 0) && (nSepIndex == inkNr))
                                  {
                                      sepAttr.put("Name", inkName);
                                      vColorantControlAttr.addElement(sepAttr);
                                  }
                              }
                          }
                      }
                  }
              }

              // N counts the specs actually added, which can be fewer than the number of inks.
              PutElementAttribute("InkSettings/ColorantControl/DeviceNSpace", "N", Integer.valueOf(vColorantControlAttr.size()).toString());
              PutElementAttrVector("InkSettings/ColorantControl/DeviceNSpace", "SeparationSpec", vColorantControlAttr);
          }
          else
          {
              // With no records, DeviceNSpace gets N = "0" and no SeparationSpec children.
              PutElementAttribute("InkSettings/ColorantControl/DeviceNSpace", "N", "0");
          }

// Information for ScreeningParams
          Hashtable SPAttr = new Hashtable();
          // ScreeningParams gets fixed attributes, written whether or not any ink has screening
          // values.
          SPAttr.put("ID", "ref2");
          SPAttr.put("Class", "Parameter");
          SPAttr.put("Status", "Available");
          PutElementAttributes("InkSettings/ScreeningParams", SPAttr);

// Information for ScreeningParams/ScreenSelector
          if (sepsVector.size() > 0)
          {
              Vector vScreenParamAttr = new Vector();
              for (int nItem=0; nItem<sepsVector.size(); nItem++)
              {
                  Hashtable SPAttr3 = new Hashtable();
                  String inkname = (String)((Hashtable)sepsVector.elementAt(nItem)).get("inkname");

                  if ( (inkname != null) && (inkname.length() > 0) )
                  {
                      // Only an ink with a lineature, angle or dotshape gets selector attributes.
                      // An ink with none of them still adds an empty table at the end of this
                      // loop.
                      if ( (((Hashtable)sepsVector.elementAt(nItem)).containsKey("lineature")) ||
                           (((Hashtable)sepsVector.elementAt(nItem)).containsKey("angle")) ||
                           (((Hashtable)sepsVector.elementAt(nItem)).containsKey("dotshape")))

                      {
                        String frequency = null;
                        String angle = null;
                        String spotfunction = null;
                        // Every selector gets the same screening type and family. GetOptionsDict
                        // does not read them back.
                        String type = "AM";
                        String family = "EG";

                        if (((Hashtable)sepsVector.elementAt(nItem)).containsKey("lineature"))
                          frequency = (String)((Hashtable)sepsVector.elementAt(nItem)).get("lineature");

                        if (((Hashtable)sepsVector.elementAt(nItem)).containsKey("angle"))
                          angle = (String)((Hashtable)sepsVector.elementAt(nItem)).get("angle");

                        if (((Hashtable)sepsVector.elementAt(nItem)).containsKey("dotshape"))
                          spotfunction = (String)((Hashtable)sepsVector.elementAt(nItem)).get("dotshape");

                        SPAttr3.put("Separation",inkname);
                        SPAttr3.put("ScreeningType",type);
                        SPAttr3.put("ScreeningFamily",family);

                        if (angle != null)
                          SPAttr3.put("Angle", angle);

                        if (frequency != null)
                            SPAttr3.put("Frequency", frequency);

                        if (spotfunction != null)
                            SPAttr3.put("SpotFunction", spotfunction);
                      }
                      vScreenParamAttr.addElement(SPAttr3);
                  }
              }
              PutElementAttrVector("InkSettings/ScreeningParams", "ScreenSelector", vScreenParamAttr);
          }
      }
      return true;
  }

  /**
   * Always returns a table holding "ALLINKS", which is empty unless both colors and separations
   * are found. Each ink's inknr is its 1-based position in the separation list.
   */
  public Hashtable GetOptionsDict()
  {
      Hashtable ink_params = new Hashtable();
      Hashtable inks = new Hashtable();
      Vector separationsList = new Vector();

      // If DeviceNSpace is absent, this stays an empty Vector, and the check below then skips all
      // inks.
      if (ElementPresent("ColorantControl/DeviceNSpace"))
          separationsList = GetElementAttributesVector("ColorantControl/DeviceNSpace", "SeparationSpec");

      // Becomes 1 when any screen selector names the separation "All".
      int all_flag = 0;

      if (ElementPresent("ColorantControl/ColorPool"))
      {
          Vector colorsList = new Vector();
          Vector screenSelectorList = new Vector();

          colorsList  = GetElementAttributesVector("ColorantControl/ColorPool", "Color");

          if (ElementPresent("ScreeningParams/ScreenSelector"))
              screenSelectorList = GetElementAttributesVector("ScreeningParams", "ScreenSelector");

// Check for presence of "All" separation
          if ( (screenSelectorList != null) && (screenSelectorList.size() > 0) )
          {
              for (int scrL = 0; scrL<screenSelectorList.size(); scrL++)
              {
                  Hashtable scr = (Hashtable)screenSelectorList.elementAt(scrL);
                  if ( (scr != null) && (scr.size() > 0) )
                  {
                      if (scr.containsKey("Separation"))
                      {
                          String separation = (String)scr.get("Separation");
                          if (separation.equals("All"))
                              all_flag = 1;
                      }
                   }
               }
           }

           // Both lists must be non-empty. Otherwise no ink is rebuilt, even when the colors are
           // present.
           if ( (colorsList != null) && (colorsList.size() > 0) &&
                (separationsList != null) && (separationsList.size() > 0) )
           {
              if (all_flag == 1)
              {
              // Add "All" information
                Hashtable allElement = new Hashtable();
                // Appends a synthetic "All" entry to both lists so the loop below builds an "All"
                // ink carrying its screen values. With four separations, its inknr becomes 5.
                allElement.put("Name", "All");
                colorsList.addElement(allElement);
                separationsList.addElement(allElement);
              }


              for (int offset=0; offset<colorsList.size(); offset++)
              {
                  Hashtable inksHT = (Hashtable)colorsList.elementAt(offset);

                  if ( (inksHT != null) && (inksHT.size() > 0) )
                  {
                      if (inksHT.containsKey("Name"))
                      {
                          Hashtable inkHT = new Hashtable();
                          String inkName = (String)inksHT.get("Name");   // for example, "Black"
                          // Set when the color's name matches a separation. Colors with no match
                          // are skipped entirely.
                          int inkPresent = 0;

                          // Scan for sepsUsed
                          for (int nOffset2 = 0; nOffset2 < separationsList.size(); nOffset2++)
                          {
                              Hashtable separationHT = (Hashtable)separationsList.elementAt(nOffset2);
                              if ( (separationHT != null) && (separationHT.size() > 0) )
                              {
                                  if (inkName.equals((String)separationHT.get("Name")))
                                  {
                                      inkPresent = 1; // found ink
                                      // The position is 1-based. For separations [Cyan, Black],
                                      // Black gets inknr 2. If a name appears twice, the later
                                      // position wins.
                                      inkHT.put("inknr", nOffset2+1);
                                  }
                              }
                          }
                          if (inkPresent != 0)
                          {
                              if (inksHT.containsKey("ColorBook"))
                              {
                                  String group = (String)inksHT.get("ColorBook");
                                  // Reverses the ColorBook mapping applied by LoadOptionsDict.
                                  if (group.equals("PANTONE C"))
                                      group="PANTONE";
                                  if (group != null)
                                      inkHT.put("group", group);
                              }
                              if (inksHT.containsKey("ColorType"))
                              {
                                  String type = (String)inksHT.get("ColorType");
                                  // Reverses the type mapping applied by LoadOptionsDict.
                                  if (type.equals("Transparent"))
                                    type = "Varnish";
                                  if (type.equals("DieLine"))
                                    type = "Technical";
                                  if (type != null)
                                      inkHT.put("type",type);
                              }
                          // Now go to screenSelectorElements
                              if ( (screenSelectorList != null) && (screenSelectorList.size() > 0) )
                              {
                                  for (int offset2=0; offset2<screenSelectorList.size(); offset2++)
                                  {
                                      Hashtable table = (Hashtable)screenSelectorList.elementAt(offset2);
                                      if ( (table != null) && (table.size() > 0) )
                                      {
                                          if (table.containsKey("Separation"))
                                          {
                                              // Screen values are matched to the ink by separation
                                              // name. If several selectors match, the later one's
                                              // values overwrite the earlier ones.
                                              if ( (inkName.equals((String)table.get("Separation")))) // is ink the one?
                                              {
                                                  Double lineAture = null;
                                                  Double angle = null;
                                                  String spotFunction = null;

                                                  if (table.containsKey("Frequency")) // screen value
                                                    lineAture = Double.valueOf((String)table.get("Frequency")); // frequency = lineature
                                                  if (table.containsKey("Angle")) // screen value
                                                    angle = Double.valueOf((String)table.get("Angle")); // angle
                                                  if (table.containsKey("SpotFunction")) // screen value
                                                    spotFunction = new String((String)table.get("SpotFunction"));

                                          // add to ink

                                                  if (lineAture != null)
                                                      inkHT.put("lineature", lineAture);          // lineature

                                                  if (angle != null)
                                                      inkHT.put("angle",angle);                    // angle

                                                  if (spotFunction != null)
                                                      inkHT.put("dotshape",spotFunction);              // dotshape
                                              }
                                          }
                                      }
                                  }
                              }
                              // Keyed by color name, so a duplicate color name replaces the
                              // earlier entry.
                              inks.put(inkName,inkHT);
                          }
                      }
                  }
              }
           }
      }
      ink_params.put("ALLINKS",inks);

      return(ink_params);
  }


  // Copies all element-attributes to XML buffer.
  public byte[] GetXML()
  {
    // GetXMLBody appends the inherited element tree between the root tags.
    StringBuffer ticket = new StringBuffer(1024);
    Object o = null;

    ticket.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");

    ticket.append("\n<InkSettings>\n");
    GetXMLBody(ticket);
    ticket.append("</InkSettings>");

    try
    {
      // UTF-8 is a charset every Java platform must support. Any failure here makes the method
      // return null.
      o = ticket.toString().getBytes("UTF-8");
    }
    catch(Exception e)
    {
        e.printStackTrace();
        o = null;
    }
    if (o != null)
      return (byte[])o;
    return null;
  }

  /**
   * Ignores its argument and always returns an empty string.
   */
  private String InksFromXML(String aV)
  {
    String v = new String("");

    return v;


  }

  /**
   * Builds plain "key = value " text, with each pair followed by a space, from a string-valued
   * record like those in LoadOptionsDict. For example, {inkname=Cyan, angle=15.0} gives "inkname =
   * Cyan angle = 15.0 ".
   */
  private String InksToXML(Hashtable aV)
  {
    String v = new String("");
    // Returns an empty string when there is no record or no inkname.
    if ( (aV == null) || (aV.size() <= 0) || (aV.containsKey("inkname") == false))
      return v;

    Object o = null;
    String inkname = null;
    String group = null;
    String lineature = null;
    String angle = null;
    String dotshape = null;
    String type = null;
    String inknr = null;

    // A present value that is not a String fails the cast, and the whole result becomes an empty
    // string.
    try
    {
      if (aV.containsKey("group"))
        group = new String((String)aV.get("group"));

      if (aV.containsKey("lineature"))
        lineature = new String((String)aV.get("lineature"));

      if (aV.containsKey("angle"))
        angle = new String((String)aV.get("angle"));

      if (aV.containsKey("dotshape"))
        dotshape = new String((String)aV.get("dotshape"));

      if (aV.containsKey("type"))
        type = new String((String)aV.get("type"));

      if (aV.containsKey("inknr"))
        inknr = new String((String)aV.get("inknr"));
    }
    catch(Exception e)
    {
      return v;
    }

    inkname = (String)aV.get("inkname");
    if (inkname != null)
      v=v.concat("inkname = " + inkname).concat(" ");

    if (group != null)
      v=v.concat("group = "+group).concat(" ");

    if (lineature != null)
      v=v.concat("lineature = "+lineature).concat(" ");

    if (angle != null)
      v=v.concat("angle = "+angle).concat(" ");

    if (dotshape != null)
      v=v.concat("dotshape = "+dotshape).concat(" ");

   if (type != null)
      v=v.concat("type = "+type).concat(" ");

    if (inknr != null)
      v=v.concat("inknr = "+inknr).concat(" ");

    return v;
  }

	//only for testing
	public static void main(String[] args)
	{
			try
			{
					// Expects exactly one argument: the path of the XML file to read.
					if(args.length != 1)
					{
							System.out.println("Usage: AT_TInkXMLTicketTransl <xmlfile-in>");
							return;
					}

					FileInputStream in = new FileInputStream(args[0]);

					byte xml_fmg[] = new byte[in.available()];
					in.read(xml_fmg);
					in.close();

					//Try to read document
					AT_TInkXMLTicketTransl xml_trans_in = new AT_TInkXMLTicketTransl(false);
					// Parses the file and rebuilds the options table, which is printed as a
					// round-trip check.
					xml_trans_in.LoadXML(xml_fmg);
					Hashtable ticket = xml_trans_in.GetOptionsDict();
					System.out.println("Ticket dump=");
					System.out.println(ticket.toString());

					// A fresh translator gets a new document before the table is written, so the
					// output holds only elements produced from the table.
					AT_TInkXMLTicketTransl xml_trans_out = new AT_TInkXMLTicketTransl(false);
					xml_trans_out.NewDocument("INKPARAMS");
					xml_trans_out.LoadOptionsDict(ticket);
					byte xml_dump[] = xml_trans_out.GetXML();
					System.out.println("XML dump=");
					System.out.write(xml_dump);
					System.out.flush();
			}
			catch (Exception e)
			{
					e.printStackTrace();
			}
	}

}
