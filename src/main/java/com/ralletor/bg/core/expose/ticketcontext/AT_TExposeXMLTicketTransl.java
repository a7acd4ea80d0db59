/*
 * Converts expose-ticket options between a Hashtable of named option values and an XML document
 * that the base class holds and edits. LoadOptionsDict writes the options as attributes under
 * eg:FlexRipParam and its child elements. GetOptionsDict reads them back, using that attribute
 * layout when eg:FlexRipParam exists and otherwise an older layout of plain element values such as
 * SCALE/SCALEV or INKSELECTION/INKLIST. GetXML and GetXML2 serialize the held document as UTF-8
 * bytes. The static trap-distortion flag, reset by every constructor, decides whether horizontal
 * distortion travels as one DistortionH value or as a DistortionHTop/DistortionHDown pair; main
 * shows the order of calls for reading a ticket and writing it back.
 */
package com.ralletor.bg.core.expose.ticketcontext;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_IXMLTicketTransl;

import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
  * Translates expose tickets between their XML form and option hashtables.
  * @see AT_IXMLTicketTransl
  */
public class AT_TExposeXMLTicketTransl extends AT_IXMLTicketTransl {

	/**
	 * Turns an XML attribute string into the Java type the option table uses: "true"/"false"
	 * become Boolean, "1.5" with "Double" becomes Double 1.5, "3" with "Integer" becomes Integer
	 * 3. Any other type name returns the string itself. Boolean.valueOf gives false for any text
	 * but "true" in any case, while bad numbers throw NumberFormatException to the caller.
	 */
	private Object ConvertToType(String value, String type) {
		Object obj = value;

		if (type.equals("Boolean")) {
			obj = Boolean.valueOf(value);
		} else if (type.equals("Double")) {
			obj = Double.valueOf(value);
		} else if (type.equals("Integer")) {
			obj = Integer.valueOf(value);
		}

		return obj;
	}

	/**
	 * Configuration-server key whose Boolean value switches on trap distortion, i.e. separate top
	 * and down horizontal distortion.
	 */
	private static final String sCFSKeyETD = "/Resources/Tasks/RipComponent/EnableTrapDistortion";
	/**
	 * Static, so it is shared by every instance and the most recent constructor call decides it
	 * for all of them; both the load and both read paths branch on it.
	 */
	private static Boolean		enabledTrapDistortion = false;

	/**
	  * Constructor of the class; reads the trap distortion setting from the configuration server.
	  *
	  * @param all: passed on to the base class
	  */
	public AT_TExposeXMLTicketTransl(boolean all) {
		super(all);
		// Reset before contacting the server, so any failure below leaves trap distortion off
		// rather than keeping the value from an earlier instance.
		enabledTrapDistortion = false;

		boolean dont_show_err = false;
		CFS_TProxy cfs = null;

		try {
			// The server host comes from the bg.server system property and defaults to localhost
			// when it is not set.
			String hostname = System.getProperty("bg.server");
			if (hostname == null) hostname = "localhost";
			cfs = new CFS_TProxy(hostname);
			// once connected, failures reading the key are not reported
			dont_show_err = true;
			// The cast requires the stored value to be a Boolean; a ClassCastException or any
			// other failure here is caught without printing, because dont_show_err is already
			// true, and the flag stays false.
			enabledTrapDistortion = ((Boolean) cfs.Get(sCFSKeyETD)).booleanValue();

		} catch (Exception e) {
			// Only failures before the proxy was created are printed; later ones are deliberately
			// silent.
			if (!dont_show_err) {
				e.printStackTrace();
			}
		} finally {
			// Runs whether or not the read succeeded, so the connection is always cancelled once
			// the proxy exists.
			if (cfs != null) {
				cfs.CancelConnection();
			}

		}
	}

	/**
	  * Loads the prefeteched database keys and values into an internal XML; this internal
	  *	XML can then be retrieved from this class witch the GetXML() function.
	  *
	  * @param Hashoptions: hashtable containing key values from the database
	  */
	@Override
	public boolean LoadOptionsDict(Hashtable Hashoptions) {
		// Each option is written only when its key is present, so missing keys leave no attribute
		// behind. The casts fix the expected types: a value of another type throws
		// ClassCastException. The table keys are renamed to attribute names (MacroSet to
		// eg:MarkSet, ScreeningType to eg:ScreeningMode, DeviceName to eg:Device) and
		// GetOptionsDictJDF must apply the reverse renaming for a round trip to keep the values.
		Boolean		bvalue;
		String		svalue;

		bvalue = (Boolean) Hashoptions.get("RightReading");
		if (bvalue != null)
			PutElementAttribute("eg:FlexRipParam", "eg:RightReading", bvalue.toString());

		bvalue = (Boolean) Hashoptions.get("Positive");
		if (bvalue != null)
			PutElementAttribute("eg:FlexRipParam", "eg:Positive", bvalue.toString());

		svalue = (String) Hashoptions.get("MacroSet");
		if (svalue != null)
			PutElementAttribute("eg:FlexRipParam", "eg:MarkSet", svalue);

		svalue = (String) Hashoptions.get("DGC");
		if (svalue != null)
			PutElementAttribute("eg:FlexRipParam", "eg:DGC", svalue);

		svalue = (String) Hashoptions.get("ScrDGC");
		if (svalue != null)
			PutElementAttribute("eg:FlexRipParam", "eg:SCRDGC", svalue);

		svalue = (String) Hashoptions.get("Dotshape");
		if (svalue != null)
			PutElementAttribute("eg:FlexRipParam", "eg:DotShape", svalue);

		svalue = (String) Hashoptions.get("ScreeningType");
		if (svalue != null)
			PutElementAttribute("eg:FlexRipParam", "eg:ScreeningMode", svalue);

		svalue = (String) Hashoptions.get("MinDot");
		if (svalue != null)
			PutElementAttribute("eg:FlexRipParam", "eg:MinDot", svalue);

		svalue = (String) Hashoptions.get("MaxDot");
		if (svalue != null)
			PutElementAttribute("eg:FlexRipParam", "eg:MaxDot", svalue);

		svalue = (String) Hashoptions.get("DeviceName");
		if (svalue != null)
			PutElementAttribute("eg:FlexRipParam", "eg:Device", svalue);

		svalue = (String) Hashoptions.get("Conf");
		if (svalue != null)
			PutElementAttribute("eg:FlexRipParam", "eg:Conf", svalue);

		svalue = (String) Hashoptions.get("Resolution");
		if (svalue != null)
			PutElementAttribute("eg:FlexRipParam", "eg:Resolution", svalue);

		svalue = (String) Hashoptions.get("Speed");
		if (svalue != null)
			PutElementAttribute("eg:FlexRipParam", "eg:Speed", svalue);

		// Transformation is a nested table feeding three targets: eg:Scale, the eg:Rotate
		// attribute on eg:FlexRipParam itself, and eg:Distort.
		Hashtable Transformation = (Hashtable) Hashoptions.get("Transformation");

		if (Transformation != null) {
			Hashtable Scalechildren = new Hashtable();

			Double dvalue = (Double) Transformation.get("ScaleV");
			if (dvalue != null)
				Scalechildren.put("eg:ScaleV", dvalue.toString());

			dvalue = (Double) Transformation.get("ScaleH");
			if (dvalue != null)
				Scalechildren.put("eg:ScaleH", dvalue.toString());

			// eg:Scale is written only when at least one of ScaleV or ScaleH was given, so no
			// empty element is created.
			if (!Scalechildren.isEmpty())
				PutElementAttributes("eg:FlexRipParam/eg:Scale", Scalechildren);

			svalue = (String) Transformation.get("Rotate");
			if (svalue != null)
				PutElementAttribute("eg:FlexRipParam", "eg:Rotate", svalue);

			Hashtable Distortchildren = new Hashtable();

			bvalue = (Boolean) Transformation.get("DistFromFile");
			if (bvalue != null)
				Distortchildren.put("eg:DistFromFile", bvalue.toString());

			// DistortionV may be the String "*" or a Double; any other String or type fails the
			// Double cast with ClassCastException.
			Object obj = Transformation.get("DistortionV");
			if (obj != null) {
				if (obj.toString().equals("*")) {
					Distortchildren.put("eg:DistV", obj.toString());
				} else {
				    Distortchildren.put("eg:DistV", ((Double) obj).toString());
				}
			}

			// With trap distortion on, the top and down values are written and eg:DistH is derived
			// from them. With it off, only the single DistortionH value is used and any top/down
			// keys are ignored.
			if (enabledTrapDistortion) {

				obj = Transformation.get("DistortionHTop");
				if (obj != null) {
					if (obj.toString().equals("*")) {
						Distortchildren.put("eg:DistHTop", obj.toString());
					} else {
					    Distortchildren.put("eg:DistHTop", ((Double) obj).toString());
					}
				}

				obj = Transformation.get("DistortionHDown");
				if (obj != null) {
					if (obj.toString().equals("*")) {
						Distortchildren.put("eg:DistHDown", obj.toString());
					} else {
					    Distortchildren.put("eg:DistHDown", ((Double) obj).toString());
					}
				}
				
				// By this point any String value must be "*", since other strings already failed
				// the Double casts above, so a single "*" on either side makes eg:DistH "*" as
				// well.
				if ((Transformation.get("DistortionHTop") instanceof String) || (Transformation.get("DistortionHDown") instanceof String)) {
					// either one is read from file ("*"), so eg:DistH is too
					Distortchildren.put("eg:DistH", "*");
				} else if ((Transformation.get("DistortionHTop") != null) || (Transformation.get("DistortionHDown") != null)) {

					// eg:DistH is derived as the larger of the top and down distortions
					Double hValue = null;
					if (Transformation.get("DistortionHTop") != null) {
						hValue = (Double) Transformation.get("DistortionHTop");
						// Picks the larger of the two: top 0.2 and down 0.5 give eg:DistH "0.5";
						// with equal values top is kept; with only down 0.3 present the else
						// branch gives "0.3".
						if ((Transformation.get("DistortionHDown") != null)
								&& ((Double) Transformation.get("DistortionHDown") > (Double) Transformation.get("DistortionHTop"))) {
							hValue = (Double) Transformation.get("DistortionHDown");
						}
					} else {
						hValue = (Double) Transformation.get("DistortionHDown");
					}
					Distortchildren.put("eg:DistH", hValue.toString());
				}

			} else {

				obj = Transformation.get("DistortionH");
				if (obj != null) {
					if (obj.toString().equals("*")) {
						Distortchildren.put("eg:DistH", obj.toString());
					} else {
					    Distortchildren.put("eg:DistH", ((Double) obj).toString());
					}
				}
			}

			// Written only when at least one distortion attribute was collected.
			if (!Distortchildren.isEmpty())
				PutElementAttributes("eg:FlexRipParam/eg:Distort", Distortchildren);
		}

		Hashtable Colorchildren = new Hashtable();

		// BlackAndWhite defaults to false when the key is absent, so colour management is then
		// still processed.
		boolean BlackAndWhite = false;
		Boolean BoolBandW = (Boolean) Hashoptions.get("BlackAndWhite");

		if (BoolBandW != null) {
			Colorchildren.put("eg:Monochrome", BoolBandW.toString());
			BlackAndWhite = BoolBandW.booleanValue();
		}

		Boolean BoolComposite = (Boolean) Hashoptions.get("Composite");
		if (BoolComposite != null)
			Colorchildren.put("eg:Composite", BoolComposite.toString());

		String Strategy = "none";

		// When monochrome is true, every colour-management key is skipped, even if present in the
		// table.
		if (!BlackAndWhite) {
			String ColorManagement = (String) Hashoptions.get("ColorManagement");

			if (ColorManagement != null) {

				// Matching ignores case, so "STRATEGY" and "strategy" both become "Strategy". Any
				// other method name is written unchanged and, as Strategy then equals neither
				// branch below, no strategy or profile keys are written.
				if (ColorManagement.equalsIgnoreCase("strategy"))
					ColorManagement = "Strategy";

				if (ColorManagement.equalsIgnoreCase("profile"))
					ColorManagement = "Profile";

				Colorchildren.put("eg:CMSMethod", ColorManagement);
				Strategy = ColorManagement;
			}

			// Strategy stays "none" when ColorManagement is absent, so neither branch runs.
			if (Strategy.equals("Strategy")) {
				String ColorStrategy = (String) Hashoptions.get("ColorStrategy");

				if (ColorStrategy != null)
					Colorchildren.put("eg:Strategy", ColorStrategy);
			} else if (Strategy.equals("Profile")) {
				String SourceProfile = (String) Hashoptions.get("SourceProfile");

				if (SourceProfile != null)
					Colorchildren.put("eg:SrcProfile", SourceProfile);

				String DestinationProfile = (String) Hashoptions.get("DestinationProfile");

				if (DestinationProfile != null)
					Colorchildren.put("eg:DstProfile", DestinationProfile);

				String RenderingIntent = (String) Hashoptions.get("RenderingIntent");

				if (RenderingIntent != null)
					Colorchildren.put("eg:RenderIntent", RenderingIntent);

				Boolean KMapping = (Boolean) Hashoptions.get("KMapping");

				if (KMapping != null)
					Colorchildren.put("eg:KMap", KMapping.toString());
			}
		}

		if (!Colorchildren.isEmpty())
			PutElementAttributes("eg:FlexRipParam/eg:CMS", Colorchildren);

		// AllInks defaults to false when the flag is missing, which sends the code to the explicit
		// separation list.
		boolean AllInks = false;
		Hashtable InkHash = (Hashtable) Hashoptions.get("Inks");

		if (InkHash != null) {
			Boolean BoolAllInks = (Boolean) InkHash.get("AllInks");

			if (BoolAllInks != null) {
				PutElementAttribute("eg:FlexRipParam/eg:InkSelection", "eg:AllInks", BoolAllInks.toString());
				AllInks = BoolAllInks.booleanValue();
			}

			// When all inks are selected, only the technical-ink flag is written and any
			// InkSelection list is ignored.
			if (AllInks) {
				Boolean BoolTechInks = (Boolean) InkHash.get("TechInks");
				if (BoolTechInks != null)
					PutElementAttribute("eg:FlexRipParam/eg:InkSelection", "eg:IncludeTechnInks", BoolTechInks.toString());
			} else {
				Vector InkSelection = (Vector) InkHash.get("InkSelection");

				if (InkSelection != null) {
					Vector Separations = new Vector();

					// InkSelection holds one entry per separation: a Vector of Integer ink numbers
					// (as the EXPOSEPARAM reader makes it: [[1,2],[3]] becomes two eg:Sep entries,
					// with eg:InkID numbers 1 and 2 in the first and 3 in the second), or a table
					// whose "Inks" holds the inks' tables (Nr, Name, Shortname, Type, Frequency,
					// Angle, Dotshape, Attribute), as GetOptionsDict reads eg:Sep back.
					String[][] InkAttrs = {{"Nr", "eg:Nr"}, {"Name", "eg:Name"}, {"Shortname", "eg:ShortName"}
							, {"Type", "eg:Type"}, {"Frequency", "eg:Frequency"}, {"Angle", "eg:Angle"}
							, {"Dotshape", "eg:DotShape"}, {"Attribute", "eg:Attribute"}};
					for (int sepcounter = 0; sepcounter < InkSelection.size(); sepcounter++) {
						Vector Inks = new Vector();
						Object Sep = InkSelection.elementAt(sepcounter);
						// A separation given as a table is reduced to its "Inks" vector; one given
						// as a Vector is used directly.
						Vector SepInks = Sep instanceof Hashtable ? (Vector) ((Hashtable) Sep).get("Inks") : (Vector) Sep;

						for (int inkcounter = 0; inkcounter < SepInks.size(); inkcounter++) {
							Hashtable InkPars = new Hashtable();
							Object Ink = SepInks.elementAt(inkcounter);
							// Table inks copy each present attribute under its eg: name via
							// InkAttrs; a plain ink must be an Integer and only its number becomes
							// eg:Nr.
							if (Ink instanceof Hashtable) {
								for (int a = 0; a < InkAttrs.length; a++)
									if (((Hashtable) Ink).get(InkAttrs[a][0]) != null)
										InkPars.put(InkAttrs[a][1], ((Hashtable) Ink).get(InkAttrs[a][0]).toString());
							} else
								InkPars.put("eg:Nr", ((Integer) Ink).toString());

							// inkcounter always equals the current size of Inks, so this insert
							// simply appends in source order.
							Inks.insertElementAt(InkPars, inkcounter);
						}

						Separations.addElement(Inks);
					}

					// The collected list of separations, each a list of ink attribute tables, goes
					// to the base-class helper, which places it under eg:InkSelection with the
					// eg:Sep and eg:InkID element names.
					PutElement2DAttrVector("eg:FlexRipParam/eg:InkSelection", "eg:Sep", "eg:InkID", Separations);
				}
			}
		}

		// Returns true on every path; malformed values surface as runtime exceptions instead.
		return true;
	}

	/**
	  * Getting the actual file from imageticket and jobticket
	  *
	  * @return hashtable containing all parsed items
	  */
	@Override
	public Hashtable GetOptionsDict() {
		// The presence of eg:FlexRipParam decides the layout: tickets written by LoadOptionsDict
		// take the attribute path, others are read as plain element values.
		if (ElementPresent("eg:FlexRipParam"))
			return GetOptionsDictJDF();

		return GetOptionsDictXML();
	}

	/**
	  * Gets the actual file from the jdf file
	  *
	  * @return hashtable containing all parsed items
	  */
	protected Hashtable GetOptionsDictJDF() {
		// Attributes arrive as strings; flags, scales, distortions, ink numbers, frequencies and
		// angles are converted with ConvertToType, and the remaining values stay strings,
		// mirroring what LoadOptionsDict accepts.
		Hashtable Hashoptions = new Hashtable();
		String svalue, dvalue;
		Object obj;

		Hashtable FlexRipParam = GetElementAttributes("eg:FlexRipParam");

		if (FlexRipParam != null) {
			svalue = (String) FlexRipParam.get("eg:RightReading");
			if (svalue != null)
				Hashoptions.put("RightReading", ConvertToType(svalue, "Boolean"));

			svalue = (String) FlexRipParam.get("eg:Positive");
			if (svalue != null)
				Hashoptions.put("Positive", ConvertToType(svalue, "Boolean"));

			svalue = (String) FlexRipParam.get("eg:MarkSet");
			if (svalue != null)
				Hashoptions.put("MacroSet", svalue);

			svalue = (String) FlexRipParam.get("eg:DGC");
			if (svalue != null)
				Hashoptions.put("DGC", svalue);

			svalue = (String) FlexRipParam.get("eg:SCRDGC");
			if (svalue != null)
				Hashoptions.put("ScrDGC", svalue);

			svalue = (String) FlexRipParam.get("eg:DotShape");
			if (svalue != null)
				Hashoptions.put("Dotshape", svalue);

			svalue = (String) FlexRipParam.get("eg:ScreeningMode");
			if (svalue != null)
				Hashoptions.put("ScreeningType", svalue);

			svalue = (String) FlexRipParam.get("eg:MinDot");
			if (svalue != null)
				Hashoptions.put("MinDot", svalue);

			svalue = (String) FlexRipParam.get("eg:MaxDot");
			if (svalue != null)
				Hashoptions.put("MaxDot", svalue);

			svalue = (String) FlexRipParam.get("eg:Device");
			if (svalue != null)
				Hashoptions.put("DeviceName", svalue);

			svalue = (String) FlexRipParam.get("eg:Conf");
			if (svalue != null)
				Hashoptions.put("Conf", svalue);

			svalue = (String) FlexRipParam.get("eg:Resolution");
			if (svalue != null)
				Hashoptions.put("Resolution", svalue);

			svalue = (String) FlexRipParam.get("eg:Speed");
			if (svalue != null)
				Hashoptions.put("Speed", svalue);
		}

		// TransHash gathers scale, rotation and distortion, and is added as "Transformation" only
		// if something was found.
		Hashtable TransHash = new Hashtable();
		Hashtable Transformation = GetElementAttributes("eg:FlexRipParam/eg:Scale");

		if (Transformation != null) {
			svalue = (String) Transformation.get("eg:ScaleV");
			if (svalue != null)
				TransHash.put("ScaleV", ConvertToType(svalue, "Double"));

			svalue = (String) Transformation.get("eg:ScaleH");
			if (svalue != null)
				TransHash.put("ScaleH", ConvertToType(svalue, "Double"));
		}

		if (FlexRipParam != null) {
			svalue = (String) FlexRipParam.get("eg:Rotate");
			if (svalue != null)
				TransHash.put("Rotate", svalue);// value must be retrieved as string
		}

		Transformation = GetElementAttributes("eg:FlexRipParam/eg:Distort");

		if (Transformation != null) {
			svalue = (String) Transformation.get("eg:DistFromFile");
			if (svalue != null)
				TransHash.put("DistFromFile", ConvertToType(svalue, "Boolean"));

			dvalue = (String) Transformation.get("eg:DistV");
			if (dvalue != null) {
				if (dvalue.equals("*")) {
					TransHash.put("DistortionV", dvalue);// value must be retrieved as string
				} else {
					TransHash.put("DistortionV", ConvertToType(dvalue, "Double"));
				}
			}

			// With trap distortion on, each of top and down falls back to eg:DistH when its own
			// attribute is missing. A ticket carrying only eg:DistH="0.4" therefore yields both
			// DistortionHTop and DistortionHDown as 0.4, while a ticket written with trap
			// distortion on reads its explicit top/down values back, not the derived maximum.
			if (enabledTrapDistortion) {
			    svalue = (String) Transformation.get("eg:DistHTop");
				if (svalue != null) {
					if (svalue.equals("*")) {
						TransHash.put("DistortionHTop", svalue);// value must be retrieved as string
					} else {
						TransHash.put("DistortionHTop", ConvertToType(svalue, "Double"));
					}
				} else {
					// fall back to the single horizontal distortion
					svalue = (String) Transformation.get("eg:DistH");
					if (svalue != null) {
						if (svalue.equals("*")) {
							TransHash.put("DistortionHTop", svalue);
						} else {
							TransHash.put("DistortionHTop", ConvertToType(svalue, "Double"));
						}
					}
				}

				svalue = (String) Transformation.get("eg:DistHDown");
				if (svalue != null) {
					if (svalue.equals("*")) {
						TransHash.put("DistortionHDown", svalue);// value must be retrieved as string
					} else {
						TransHash.put("DistortionHDown", ConvertToType(svalue, "Double"));
					}
				} else {
					// fall back to the single horizontal distortion
					svalue = (String) Transformation.get("eg:DistH");
					if (svalue != null) {
						if (svalue.equals("*")) {
							TransHash.put("DistortionHDown", svalue);
						} else {
							TransHash.put("DistortionHDown", ConvertToType(svalue, "Double"));
						}
					}
				}
			} else {
			    svalue = (String) Transformation.get("eg:DistH");
				if (svalue != null) {
					if (svalue.equals("*")) {
						TransHash.put("DistortionH", svalue);// value must be retrieved as string
					} else {
						TransHash.put("DistortionH", ConvertToType(svalue, "Double"));
					}
				}
			}
		}

		if (!TransHash.isEmpty())
			Hashoptions.put("Transformation", TransHash);

		Hashtable FindHash = GetElementAttributes("eg:FlexRipParam/eg:CMS");

		if (FindHash != null) {
			svalue = (String) FindHash.get("eg:Monochrome");
			if (svalue != null)
				Hashoptions.put("BlackAndWhite", ConvertToType(svalue, "Boolean"));

			svalue = (String) FindHash.get("eg:Composite");
			if (svalue != null)
				Hashoptions.put("Composite", ConvertToType(svalue, "Boolean"));

			svalue = (String) FindHash.get("eg:CMSMethod");
			if (svalue != null)
				Hashoptions.put("ColorManagement", svalue);

			svalue = (String) FindHash.get("eg:Strategy");
			if (svalue != null)
				Hashoptions.put("ColorStrategy", svalue);

			svalue = (String) FindHash.get("eg:SrcProfile");
			if (svalue != null)
				Hashoptions.put("SourceProfile", svalue);

			svalue = (String) FindHash.get("eg:DstProfile");
			if (svalue != null)
				Hashoptions.put("DestinationProfile", svalue);

			svalue = (String) FindHash.get("eg:RenderIntent");
			if (svalue != null)
				Hashoptions.put("RenderingIntent", svalue); // value must be retrieved as string

			svalue = (String) FindHash.get("eg:KMap");
			if (svalue != null)
				Hashoptions.put("KMapping", svalue);

			if (svalue != null)
				Hashoptions.put("KMapping", ConvertToType(svalue, "Boolean"));
		}

		Hashtable InkHash = new Hashtable();
		Hashtable InkSelection = GetElementAttributes("eg:FlexRipParam/eg:InkSelection");

		if (InkSelection != null) {
			svalue = (String) InkSelection.get("eg:AllInks");
			if (svalue != null)
				InkHash.put("AllInks", ConvertToType(svalue, "Boolean"));

			svalue = (String) InkSelection.get("eg:IncludeTechnInks");
			if (svalue != null)
				InkHash.put("TechInks", ConvertToType(svalue, "Boolean"));
		}

		// Inks holds one vector of ink attribute tables per eg:Sep, and Separations holds one
		// attribute table per eg:Sep. They are read by the same index below, so both must list the
		// separations in the same order, or elementAt throws.
		Vector Inks = GetElement2DAttrVector("eg:FlexRipParam/eg:InkSelection", "eg:Sep", "eg:InkID");
		Vector Separations = GetElementAttributesVector("eg:FlexRipParam/eg:InkSelection", "eg:Sep");

		if (Inks != null) {
			Vector SepInks = new Vector();

			for (int iSep = 0; iSep < Inks.size(); iSep++) {
				Vector InkList = (Vector) Inks.elementAt(iSep);
				Hashtable Separation = new Hashtable();
				Vector NewInkList = new Vector();

				for (int iInkList = 0; iInkList < InkList.size(); iInkList++) {
					Hashtable Inkpar = new Hashtable();
					Hashtable oldInkpar = (Hashtable)InkList.elementAt(iInkList);
				    // Null ink entries are skipped rather than added as empty tables.
				    if (oldInkpar != null) {
				        svalue = (String) oldInkpar.get("eg:Nr");
				        if (svalue != null)
				            Inkpar.put("Nr", ConvertToType(svalue, "Integer"));

				        svalue = (String) oldInkpar.get("eg:Name");
				        if (svalue != null)
				            Inkpar.put("Name", svalue);

				        svalue = (String) oldInkpar.get("eg:ShortName");
				        if (svalue != null)
				            Inkpar.put("Shortname", svalue);

				        svalue = (String) oldInkpar.get("eg:Type");
				        if (svalue != null)
				            Inkpar.put("Type", svalue);

				        svalue = (String) oldInkpar.get("eg:Frequency");
				        if (svalue != null)
				            Inkpar.put("Frequency", ConvertToType(svalue, "Double"));

				        svalue = (String) oldInkpar.get("eg:Angle");
				        if (svalue != null)
				            Inkpar.put("Angle", ConvertToType(svalue, "Double"));

				        svalue = (String) oldInkpar.get("eg:DotShape");
				        if (svalue != null)
				            Inkpar.put("Dotshape", svalue);

				        svalue = (String) oldInkpar.get("eg:Attribute");
				        if (svalue != null)
				            Inkpar.put("Attribute", svalue);

				        NewInkList.addElement(Inkpar);
				    }
				}
				Separation.put("Inks", NewInkList);

				// Separation-level angle, frequency and dot shape are added to the same table as
				// "Inks", using the same key names LoadOptionsDict recognizes for table
				// separations.
				Hashtable SepPars = (Hashtable) Separations.elementAt(iSep);
				obj = SepPars.get("eg:Angle");
				if (obj != null) {
					Separation.put("Angle", ConvertToType((String) obj, "Double"));
				}

				obj = SepPars.get("eg:Frequency");
				if (obj != null) {
					Separation.put("Frequency", ConvertToType((String) obj, "Double"));
				}

				obj = SepPars.get("eg:DotShape");
				if (obj != null) {
					Separation.put("Dotshape", obj);
				}

				if (Separation.size() != 0)
					SepInks.addElement(Separation);
			}

			if (SepInks.size() != 0)
				InkHash.put("InkSelection", SepInks);
		}

		if (!InkHash.isEmpty())
			Hashoptions.put("Inks", InkHash);

		return Hashoptions;
	}

	/**
	  * Parses the imageticket file
	  *
	  * @return hashtable containing all parsed items
	  */
	protected Hashtable GetOptionsDictXML() {
		// Reads the older layout where every option is an element's text. The numbers are parsed
		// straight with Double.valueOf, so a non-numeric value, including "*", throws
		// NumberFormatException to the caller.
		Hashtable Hashoptions = new Hashtable();
		String intval;

		Hashtable Transformation = new Hashtable();

		intval = GetElementValue("SCALE/SCALEV");
		if (intval != null)
			Transformation.put("ScaleV", Double.valueOf(intval).doubleValue());

		intval = GetElementValue("SCALE/SCALEH");
		if (intval != null)
			Transformation.put("ScaleH", Double.valueOf(intval).doubleValue());

		intval = GetElementValue("ROTATE");
		if (intval != null)
			Transformation.put("Rotate", intval);

		intval = GetElementValue("DISTORT/DISTFROMFILE");
		// When DISTFROMFILE is true, the distortion values are not read at all, since they are
		// taken from the file.
		boolean DistFromFile = false;
		boolean DistFromFilePresent = false;

		if (intval != null) {
			DistFromFilePresent = true;
			Transformation.put("DistFromFile", Boolean.valueOf(intval));
			DistFromFile = ((Boolean) Transformation.get("DistFromFile")).booleanValue();
		}

		if (!DistFromFile) {
			intval = GetElementValue("DISTORT/DISTV");
			if (intval != null) {
				// A DISTV value without an explicit DISTFROMFILE adds DistFromFile false, so
				// readers of the table see the flag whenever a vertical distortion exists.
				if (!DistFromFilePresent)
					Transformation.put("DistFromFile", Boolean.FALSE);

				Transformation.put("DistortionV", Double.valueOf(intval).doubleValue());
			}

			// Same fallback as the attribute path: a lone DISTH fills both DistortionHTop and
			// DistortionHDown.
			if (enabledTrapDistortion) {
				intval = GetElementValue("DISTORT/DISTHTOP");
				if (intval != null) {
					Transformation.put("DistortionHTop", Double.valueOf(intval).doubleValue());
				} else {
					// fall back to the single horizontal distortion
					intval = GetElementValue("DISTORT/DISTH");
					if (intval != null) {
						Transformation.put("DistortionHTop", Double.valueOf(intval).doubleValue());
					}
				}

				intval = GetElementValue("DISTORT/DISTHDOWN");
				if (intval != null) {
					Transformation.put("DistortionHDown", Double.valueOf(intval).doubleValue());
				} else {
					// fall back to the single horizontal distortion
					intval = GetElementValue("DISTORT/DISTH");
					if (intval != null) {
						Transformation.put("DistortionHDown", Double.valueOf(intval).doubleValue());
					}
				}
			} else {
			    intval = GetElementValue("DISTORT/DISTH");
				if (intval != null)
					Transformation.put("DistortionH", Double.valueOf(intval).doubleValue());
					
			}
		}

		if (!Transformation.isEmpty())
			Hashoptions.put("Transformation", Transformation);

		intval = GetElementValue("RIGHTREADING");
		if (intval != null)
			Hashoptions.put("RightReading", Boolean.valueOf(intval));

		intval = GetElementValue("POSITIVE");
		if (intval != null)
			Hashoptions.put("Positive", Boolean.valueOf(intval));

		intval = GetElementValue("MACROSET");
		if (intval != null)
			Hashoptions.put("MacroSet", intval);

		intval = GetElementValue("DGC");
		if (intval != null)
			Hashoptions.put("DGC", intval);

		intval = GetElementValue("SCRDGC");
		if (intval != null)
			Hashoptions.put("ScrDGC", intval);

		intval = GetElementValue("DOTSHAPE");
		if (intval != null)
			Hashoptions.put("Dotshape", intval);

		intval = GetElementValue("DEVICE");
		if (intval != null)
			Hashoptions.put("DeviceName", intval);

		intval = GetElementValue("CONF");
		if (intval != null)
			Hashoptions.put("Conf", intval);

		intval = GetElementValue("RESOLUTION");
		if (intval != null)
			Hashoptions.put("Resolution", intval);

		intval = GetElementValue("SPEED");
		if (intval != null)
			Hashoptions.put("Speed", intval);

		boolean AllInks = false;
		boolean AllInksPresent = false;
		Hashtable InkSelection = null;

		intval = GetElementValue("INKSELECTION/ALLINKS");
		if (intval != null) {
			AllInksPresent = true;
			InkSelection = new Hashtable();
			InkSelection.put("AllInks", Boolean.valueOf(intval));
			AllInks = ((Boolean) InkSelection.get("AllInks")).booleanValue();

			// With all inks selected, TechInks defaults to false when INCLUDETECHNINKS is missing.
			if (AllInks) {
				intval = GetElementValue("INKSELECTION/INCLUDETECHNINKS");
				if (intval != null)
					InkSelection.put("TechInks", Boolean.valueOf(intval));
				else
					InkSelection.put("TechInks", Boolean.FALSE);
			}
		}

		// Runs both when ALLINKS is false and when it is absent, reading the ink list as one
		// vector of ink-number strings per SEP.
		if (!AllInks) {
			Vector Seps = GetElement2DVector("INKSELECTION/INKLIST", "SEP", "INK");

			Vector InkSelVector = new Vector();

			if (Seps != null) {
				if (InkSelection == null)
					InkSelection = new Hashtable();

				// A list without an ALLINKS element gets AllInks false added, so the flag is
				// always present next to the list.
				if (!AllInksPresent)
					InkSelection.put("AllInks", Boolean.FALSE);

				for (int isep = 0; isep < Seps.size(); isep++) {
					Vector Inks = new Vector();
					InkSelVector.addElement(Inks);

					for (int iink = 0; iink < ((Vector) Seps.elementAt(isep)).size(); iink++) {
						// Ink numbers are parsed to Integer, so two SEP elements with INK "4" and
						// INK "5","6" give [[4],[5,6]]; a non-integer throws
						// NumberFormatException.
						Inks.addElement(Integer.parseInt((String) ((Vector) Seps.elementAt(isep)).elementAt(iink)));
					}
				}

				InkSelection.put("InkSelection", InkSelVector);
			}
		}

		if (InkSelection != null)
			Hashoptions.put("Inks", InkSelection);

		intval = GetElementValue("CMS/MONOCHROME");
		boolean Monochrome = false;
		boolean MonochromePresent = false;

		if (intval != null) {
			MonochromePresent = true;
			Hashoptions.put("BlackAndWhite", Boolean.valueOf(intval));
			Monochrome = ((Boolean) Hashoptions.get("BlackAndWhite")).booleanValue();
		}

		String ColorManagement = "";

		// CMSMETHOD is read only when monochrome is off, and then adds BlackAndWhite false if
		// MONOCHROME was absent.
		if (!Monochrome) {
			intval = GetElementValue("CMS/CMSMETHOD");

			if (intval != null) {
				if (!MonochromePresent)
					Hashoptions.put("BlackAndWhite", Boolean.FALSE);

				Hashoptions.put("ColorManagement", intval);
				ColorManagement = intval;
			}
		}

		// Here the comparison is case-sensitive: only lowercase "profile" or "strategy" pulls in
		// the related values, so "Profile" is stored as the method but no profile keys are read.
		if (ColorManagement.equals("profile")) {
			intval = GetElementValue("CMS/SRCPROFILE");
			if (intval != null)
				Hashoptions.put("SourceProfile", intval);

			intval = GetElementValue("CMS/DSTPROFILE");
			if (intval != null)
				Hashoptions.put("DestinationProfile", intval);

			intval = GetElementValue("CMS/RENDERINTENT");
			if (intval != null)
				Hashoptions.put("RenderingIntent", intval); // value must be retrieved as string

			intval = GetElementValue("CMS/KMAP");
			if (intval != null)
				Hashoptions.put("KMapping", Boolean.valueOf(intval));
		}

		if (ColorManagement.equals("strategy")) {
			intval = GetElementValue("CMS/STRATEGY"); // value must be retrieved as string
			if (intval != null)
				Hashoptions.put("ColorStrategy", intval);
		}

		// These job and output fields are read only in this layout; LoadOptionsDict writes none of
		// them, so they are not carried into a newly written ticket.
		intval = GetElementValue("TEMPINPUTFILES");
		if (intval != null)
			Hashoptions.put("DeleteInputFileWhenMovedToHistory", Boolean.valueOf(intval));

		intval = GetElementValue("MAINJOBNAME");
		if (intval != null)
			Hashoptions.put("MainJobName", intval);

		intval = GetElementValue("OUTPUTPATH");
		if (intval != null)
			Hashoptions.put("OutputPath", intval);

		intval = GetElementValue("FILENAME");
		if (intval != null)
			Hashoptions.put("FileName", intval);

		return Hashoptions;
	}

	/**
	  * Creates an XML file in UTF-8, wrapping the body in a JDFEXP root element.
	  *
	  * @return XML file in UTF-8 encoding or null on failure
	  */
	@Override
	public byte[] GetXML() {
		// The base class writes the body into the buffer between the declaration, the root element
		// and the closing tag added here.
		StringBuffer buf = new StringBuffer(1024);

		byte[] xml=null;

		//UTF-8 declaration
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		buf.append("\n");

		//JDFEXP namespace declaration
		buf.append("<JDFEXP xmlns:eg=\"http://www.esko-graphics.com/EGschema1_0\">");
		buf.append("\n");

		GetXMLBody(buf);

		//Closing tag
		buf.append("</JDFEXP>");

		try {
			// getBytes("UTF-8") declares a checked encoding exception; on any failure the trace is
			// printed and null returned, so callers must test for null. The encoding matches the
			// declaration written above.
			xml = buf.toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return xml;
	}

	/**
	  * Creates the XML body in UTF-8, without declaration or root element.
	  *
	  * @return XML body in UTF-8 encoding or null on failure
	  */
	public byte[] GetXML2() {
		// Same serialization as GetXML but without declaration or JDFEXP root, giving a fragment
		// meant to be placed inside another document.
		StringBuffer buf = new StringBuffer(1024);

		byte[] xml=null;

		GetXMLBody(buf);

		try {
			xml = buf.toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return xml;
	}

	/**
	 * Reads a ticket file, prints the parsed option table, then writes the table into a fresh
	 * EXPOSEPARAM document and prints that XML, exercising both directions in turn.
	 */
	public static void main(String[] args) {
		if (args.length != 1) {
			System.out.println("Usage: ExpodeXMLTicketTransl <xmlfile-in>");
			return;
		}

		try {
			FileInputStream xmlfile = new FileInputStream(args[0]);
			// The buffer is sized by available() and filled with a single read call.
			byte[] xmldoc = new byte[xmlfile.available()];
			xmlfile.read(xmldoc);
			xmlfile.close();

			// Each constructor call contacts the configuration server and resets the shared
			// trap-distortion flag.
			AT_TExposeXMLTicketTransl transl = new AT_TExposeXMLTicketTransl(false);
			transl.LoadXML(xmldoc);
			Hashtable hashoptions = transl.GetOptionsDict();

			System.out.println("Ticket dump=");
			System.out.println(hashoptions.toString());

			// A new instance and a new document are created before LoadOptionsDict, so the options
			// are written into an empty EXPOSEPARAM document and not into the one just parsed.
			transl = new AT_TExposeXMLTicketTransl(false);
			transl.NewDocument("EXPOSEPARAM");

			transl.LoadOptionsDict(hashoptions);
			byte[] xml = transl.GetXML();
            System.out.println("XML dump=");
			// Writes the raw UTF-8 bytes; a null result from GetXML would throw here and land in
			// the catch below.
			System.out.write(xml);
			System.out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
