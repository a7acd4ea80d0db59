/*
 * Converts the barcode parts of a JDF LayoutElementProductionParams resource into one
 * "eg:BarcodeParam" XML string per part, for the handler's Stream entry point. CIP42EG walks each
 * LayoutElementPart, reads its single BarcodeProductionParams (IdentificationField, ExtraValues,
 * BarcodeDetails, BarcodeReproParams), and copies the values into "egBarc:" attributes.
 * TransEncDetails maps the JDF encoding detail to the target type name, and the later steps use
 * that name to decide which attributes apply. Every error goes through getJDFIHandler() with a
 * code from -300 to -303, or to standard output when no handler is set, and makes CIP42EG return
 * null.
 */
package com.ralletor.bg.pack.backstage.barcodejp;

import com.ralletor.bg.core.server.gen.jp.JP_IHandler;
import com.dorviza.jdf.core.JDF_IHandler;

import java.util.Vector;

import org.cip4.jdflib.core.JDFElement;
import org.cip4.jdflib.core.JDFParser;
import org.cip4.jdflib.core.KElement;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.datatypes.JDFAttributeMap;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.pool.JDFResourcePool;
import org.cip4.jdflib.resource.JDFResource;
import org.cip4.jdflib.resource.process.JDFIdentificationField;

/**
 * This class is to realize JDF to Pluto/EG Barcode Transform<BR/>
 * Error codes:<BR/>
 * JDFBarcodeProductionParams '-301'<BR/>
 * JDFIdentificationField '-302'<BR/>
 * encoding type is not barcode '-303'<BR/>
 * encoding other detail value type '-300'<BR/>
 */
public class JDFPBarcodeTransform extends JP_IHandler
{
	/**
	 * JDF and Esko barcode type detail transform<BR/>
	 * 
	 * @param jdfBarcodeDetail
	 * @return the corresponding Esko barcode type
	 */
	protected String TransEncDetails(String jdfBarcodeDetail)
	{
		// Names in this group are the same on both sides, so they are returned unchanged; a null
		// argument throws NullPointerException at the first compareTo.
		if ((jdfBarcodeDetail.compareTo("BOBST") == 0)
				|| (jdfBarcodeDetail.compareTo("Code39_Extended") == 0)
				|| (jdfBarcodeDetail.compareTo("DATAMATRIX") == 0)
				|| (jdfBarcodeDetail.compareTo("KURANDT") == 0)
				|| (jdfBarcodeDetail.compareTo("LAETUS_PHARMA") == 0)
				|| (jdfBarcodeDetail.compareTo("MSI") == 0)
				|| (jdfBarcodeDetail.compareTo("PDF417") == 0)
				|| (jdfBarcodeDetail.compareTo("PZN") == 0)
				|| (jdfBarcodeDetail.compareTo("CLF-8") == 0)
				|| (jdfBarcodeDetail.compareTo("GS1-DataMatrix") == 0)
				|| (jdfBarcodeDetail.compareTo("GS1-US-Coupon-Interim") == 0)
				|| (jdfBarcodeDetail.compareTo("MS_7") == 0)
				)
		{
			return jdfBarcodeDetail;
		}
		else if (jdfBarcodeDetail.compareTo("CODABAR") == 0)
		{
			return jdfBarcodeDetail;
		}
		else if (jdfBarcodeDetail.compareTo("CODABAR_Tradional") == 0)
		{
			// Several JDF spellings collapse onto one target name, for example "EAN" and "EAN_13"
			// both give "EAN-13", and "RSS_14" and "GS1-DataBar-Omnidirectional" both give
			// "GS1-DataBar-Omnidirectional".
			return "CODABAR";
		}
		else if (jdfBarcodeDetail.compareTo("Code128") == 0) 		 //CIP4: Code128, Pluto: CODE-128
		{
			return "CODE-128";
		}
		else if (jdfBarcodeDetail.compareTo("Code25") == 0) 		//2_OF_5 or Code25
		{
			return "2_OF_5";
		}
		else if (jdfBarcodeDetail.compareTo("Code39") == 0) 			//CIP4: Code39, Pluto: CODE-39
		{
			return "CODE-39";
		}
		else if (jdfBarcodeDetail.compareTo("EAN") == 0) 			//CIP4: EAN, Pluto: EAN-13
		{
			return "EAN-13";
		}
		else if (jdfBarcodeDetail.compareTo("EAN_13") == 0) 		//CIP4: EAN_13
		{
			return "EAN-13";
		}
		else if (jdfBarcodeDetail.compareTo("EAN_8") == 0) 		//CIP4: EAN_8
		{
			return "EAN-8";
		}
		else if (jdfBarcodeDetail.compareTo("EAN_128") == 0) 		//CIP4: EAN_128, Esko : GS1-128
		{
			return "GS1-128";
		}
		else if (jdfBarcodeDetail.compareTo("GS1-128") == 0) 		//CIP4: GS1-128, Esko : GS1-128
		{
			return "GS1-128";
		}
		else if (jdfBarcodeDetail.compareTo("RSS_Expanded") == 0)
		{
			return "GS1-DataBar-Expanded";
		}
		else if (jdfBarcodeDetail.compareTo("GS1-DataBar-Expanded") == 0)
		{
			return "GS1-DataBar-Expanded";
		}
		else if (jdfBarcodeDetail.compareTo("RSS_Expanded_Stacked") == 0)
		{
			return "GS1-DataBar-Expanded-Stacked";
		}
		else if (jdfBarcodeDetail.compareTo("GS1-DataBar-Expanded-Stacked") == 0)
		{
			return "GS1-DataBar-Expanded-Stacked";
		}
		else if (jdfBarcodeDetail.compareTo("RSS_Limited") == 0)
		{
			return "GS1-DataBar-Limited";
		}
		else if (jdfBarcodeDetail.compareTo("GS1-DataBar-Limited") == 0)
		{
			return "GS1-DataBar-Limited";
		}
		else if (jdfBarcodeDetail.compareTo("RSS_14") == 0)
		{
			return "GS1-DataBar-Omnidirectional";
		}
		else if (jdfBarcodeDetail.compareTo("GS1-DataBar-Omnidirectional") == 0)
		{
			return "GS1-DataBar-Omnidirectional";
		}
		
		else if (jdfBarcodeDetail.compareTo("RSS_14_Stacked") == 0)
		{
			return "GS1-DataBar-Stacked";
		}
		
		else if (jdfBarcodeDetail.compareTo("GS1-DataBar-Stacked") == 0)
		{
			return "GS1-DataBar-Stacked";
		}
		 
		else if (jdfBarcodeDetail.compareTo("RSS_14_Stacked_Omnidirectional") == 0)
		{
			return "GS1-DataBar-Stacked-Omnidirectional";
		}
		else if (jdfBarcodeDetail.compareTo("GS1-DataBar-Stacked-Omnidirectional") == 0)
		{
			return "GS1-DataBar-Stacked-Omnidirectional";
		}
		else if (jdfBarcodeDetail.compareTo("RSS_14_Truncated") == 0)
		{
			return "GS1-DataBar-Truncated";
		}
		else if (jdfBarcodeDetail.compareTo("GS1-DataBar-Truncated") == 0)
		{
			return "GS1-DataBar-Truncated";
		}
		
		else if (jdfBarcodeDetail.compareTo("HIBC_Code39") == 0) 	//HIBC_Code39 = HIBC-39
		{
			return "HIBC-39";
		}
		else if (jdfBarcodeDetail.compareTo("HIBC_Code128") == 0) //HIBC_Code128
		{
			return "HIBC-128";
		}
		else if (jdfBarcodeDetail.compareTo("Interleave25") == 0)
		{
			return "INT_2_of_5";
		}
		else if (jdfBarcodeDetail.compareTo("ITF_14") == 0) 		//ITF_14
		{
			return "ITF-14";
		}
		else if (jdfBarcodeDetail.compareTo("ITF_16") == 0) 		//ITF_16
		{
			return "ITF-16";
		}
		else if (jdfBarcodeDetail.compareTo("NDC_HRI") == 0) 		//NDC-HRI
		{
			return "NDC-HRI";
		}
		else if (jdfBarcodeDetail.compareTo("PARAF") == 0)
		{
			return "PARAF_ITALY";
		}
		else if (jdfBarcodeDetail.compareTo("Plessey") == 0)
		{
			return "PLESSEY";
		}
		else if (jdfBarcodeDetail.compareTo("UPC_A") == 0) 		//UPC_A=UPC-A
		{
			return "UPC-A";
		}
		else if (jdfBarcodeDetail.compareTo("UPC_E") == 0) 		//UPC_E, UPC-E
		{
			return "UPC-E";
		}
		else if (jdfBarcodeDetail.compareTo("UPC_SCS") == 0) 		//UPC_SCS, UPC-SCS
		{
			return "UPC-SCS";
		}
		else if ("QR".equals(jdfBarcodeDetail))
		{
			return jdfBarcodeDetail;
		}
		else if ("MicroQR".equals(jdfBarcodeDetail))
		{
			return jdfBarcodeDetail;
		}
		else if ("MicroPDF417".equals(jdfBarcodeDetail))
		{
			return jdfBarcodeDetail;
		}

		// Not supported type: report the error
		JDF_IHandler jhnd = (JDF_IHandler) getJDFIHandler();
		// Reached only when no branch above matched; the caller treats the null result as an error
		// that has already been reported, so it must not report the error again.
		if (jhnd == null) System.out.println("Unsupported Barcode Type:" + jdfBarcodeDetail);
		else jhnd.error("-300", "Unsupported Barcode Type:" + jdfBarcodeDetail);
		return null;

	}

	/**
	 * To get <eg:BarcodeParam> XML string<BR/>
	 * 
	 * @param JDFBarcode JDFResource of "LayoutElementProductionParams" 
	 * @return String[] k: <eg:BarcodeParam>....</eg:BarcodeParam> XML strings
	 */
	public String[] CIP42EG(JDFResource JDFBarcode)
	{
		//Vector for output "BarcodeParam" XML string elements
		Vector<String> vEGXML = new Vector<String>();
		// The temporary output resources are created in the same pool as the input resource and
		// removed again after serialization.
		JDFResourcePool JPool = JDFBarcode.getResourcePool();

		// Each LayoutElementPart yields one output string, and the strings keep the order of the
		// parts.
		VElement vBarcodes = JDFBarcode.getChildElementVector("LayoutElementPart", null, null, true, 0, false);
		for (int k = 0; k < vBarcodes.size(); k++)
		{
			// Registering the namespace before appendResource lets the "eg:" prefixed resource
			// name resolve; this is repeated on every pass.
			JPool.addNameSpace("eg", "http://www.esko-graphics.com/EGschema1_0");
			JDFResource JRes = JPool.appendResource("eg:BarcodeProductionParam", JDFResource.EnumResourceClass.Parameter, "");
			JRes.setAttribute("Status", "Available");
			JRes.addNameSpace("egBarc", "http://ns.esko-graphics.com/barcode/1.0");
			KElement xBarcodeParam = JRes.appendElement("eg:BarcodeParam");
			VElement vBarcodeParams = ((JDFElement) vBarcodes.elementAt(k)).getChildElementVector("BarcodeProductionParams", null, null, true, 0, false);
			// Anything other than exactly one BarcodeProductionParams child, including none,
			// aborts the whole call with -301, so strings already built for earlier parts are
			// discarded.
			if ( (vBarcodeParams == null) || (vBarcodeParams.size() != 1))
			{ // There should be only one
				JDF_IHandler jhnd = (JDF_IHandler) getJDFIHandler();
				if (jhnd == null) System.out.print("Can not handle more than 1 BarcodeProductionParams");
				else jhnd.error("-301", "Can not handle more than 1 BarcodeProductionParams");
				return null;
			}
			JDFElement xBarcodeProductionParams = (JDFElement) vBarcodeParams.elementAt(0);
			// Only the first IdentificationField is read.
			JDFIdentificationField xIFld = (JDFIdentificationField) xBarcodeProductionParams.getElement_JDFElement("IdentificationField", "", 0);
			if (xIFld == null)
			{
				//if there's not found IdentificationField then report an Error
				JDF_IHandler jhnd = (JDF_IHandler) getJDFIHandler();
				if (jhnd == null) System.out.print("No IdentificationField found.");
				else jhnd.error("-302", "No IdentificationField found.");
				return null;
			}
			// The Encoding must equal one of these three strings exactly, with this case; any
			// other value, including an empty one, fails with -303.
			if (xIFld.getAttribute("Encoding").compareTo("Barcode") != 0
					&& xIFld.getAttribute("Encoding").compareTo("BarCode1D") != 0
					&& xIFld.getAttribute("Encoding").compareTo("BarCode2D") != 0) 
			{
				JDF_IHandler jhnd = (JDF_IHandler) getJDFIHandler();
				if (jhnd == null)System.out.print("IdentificationField is not barcode.");
				else jhnd.error("-303", "IdentificationField is not barcode.");
				return null;
			}
			// May be null; the magnification, module width and compensation steps below are
			// skipped in that case.
			JDFElement xBarcodeReproParams = (JDFElement) xBarcodeProductionParams.getElement_JDFElement("BarcodeReproParams", "", 0);

			// The mapped type name controls every later branch, so the comparisons below use the
			// target names such as "EAN-13", not the JDF names.
			String sBarcodeType = TransEncDetails(xIFld.getEncodingDetails());
			if (sBarcodeType == null) return null; //The barcode type is not supported, exit
			xBarcodeParam.setAttribute("egBarc:Type", sBarcodeType);
		
			String sDataStr = xIFld.getValue();
			// Set first with the plain value; the supplemental branch below may overwrite it with
			// a longer value.
			xBarcodeParam.setAttribute("egBarc:Code", sDataStr); //Get job data

			//Additional Code Data and Composite Code Data if needed
			VElement vExtraValues = xIFld.getChildElementVector("ExtraValues", null, null, true, 0, false);
			// Only the first ExtraValues element is considered, and it is used only when its Usage
			// matches the barcode family below.
			if ( (vExtraValues != null) && (vExtraValues.size() != 0) )
			{
				JDFElement xExtraValue = (JDFElement) vExtraValues.elementAt(0); //Get first ExtraValue
				String sExUsage = xExtraValue.getAttribute("Usage");
				String sExData = xExtraValue.getAttribute("Value");
				// For EAN and UPC types a "Supplemental" value is appended to the main code, for
				// example Value "123456789012" plus ExtraValue "34" gives Code "12345678901234".
				if ((sBarcodeType.compareTo("EAN-13") == 0) || (sBarcodeType.compareTo("EAN-8") == 0)
						|| (sBarcodeType.compareTo("UPC-A") == 0) || (sBarcodeType.compareTo("UPC-E") == 0))
				{
					if (sExUsage.compareTo("Supplemental") == 0) //if Additional Code Data does exist
					{
						if (sExData != null)
						{
							sDataStr += sExData;
							xBarcodeParam.setAttribute("egBarc:Code", sDataStr);
						}
					}
				}
				else if (
						(sBarcodeType.compareTo("GS1-DataBar-Omnidirectional") == 0)
						|| (sBarcodeType.compareTo("GS1-128") == 0)
						|| (sBarcodeType.compareTo("GS1-DataBar-Expanded") == 0)
						|| (sBarcodeType.compareTo("GS1-DataBar-Expanded-Stacked") == 0)
						|| (sBarcodeType.compareTo("GS1-DataBar-Limited") == 0)
						|| (sBarcodeType.compareTo("GS1-DataBar-Limited") == 0)
						|| (sBarcodeType.compareTo("GS1-DataBar-Stacked") == 0)
						|| (sBarcodeType.compareTo("GS1-DataBar-Stacked-Omnidirectional") == 0)
						|| (sBarcodeType.compareTo("GS1-DataBar-Truncated") == 0)
						)
				{
					// For GS1 types a "CompositeCode" extra value goes into a separate Code2
					// attribute instead of being concatenated.
					if (	(sExUsage.compareTo("CompositeCode") == 0)
							&&(sExData != null))
					{
						xBarcodeParam.setAttribute("egBarc:Code2", sExData);
					}
				}
			}
			VElement vBarcodeDetails = xIFld.getChildElementVector("BarcodeDetails", null, null, true, 0, false);
			if ( (vBarcodeDetails != null) && (vBarcodeDetails.size() != 0) )
			{
				//Get Matrix barcode version
				JDFElement vBJDD = (JDFElement) vBarcodeDetails.elementAt(0);
				String sVerStr = vBJDD.getAttribute("BarcodeVersion");

				if ((sBarcodeType.compareTo("DATAMATRIX") == 0) || (sBarcodeType.compareTo("GS1-DataMatrix") == 0))
				{
					// A version such as "abcXYZ" gives SymbolType "XYZ"; a version of three
					// characters or fewer sets no SymbolType.
					if ((sVerStr != null) && (sVerStr.length() > 3)) //symbol type is the version text after its first 3 characters
					{
						String sDACol = sVerStr.substring(3);
						xBarcodeParam.setAttribute("egBarc:SymbolType", sDACol);
					}
				}

			}

			if (xBarcodeReproParams != null)
			{
				String sMagno = xBarcodeReproParams.getAttribute("Magnification");
				String sRatio = xBarcodeReproParams.getAttribute("Ratio");
				double dN = 0.0;
				if ( (sMagno != null) && (sMagno.length() != 0) ) //Magnification + Ratio (CIP4), Magnification(Esko)
				{ //if Magnification does exist
					// For these types the Magnification string is copied as is, and no Narrow or
					// Ratio attribute is derived from it.
					if ( (sBarcodeType.compareTo("EAN-13") == 0) || (sBarcodeType.compareTo("EAN-8") == 0)
							|| (sBarcodeType.compareTo("GS1-128") == 0) || (sBarcodeType.compareTo("HIBC-128") == 0)
							|| (sBarcodeType.compareTo("HIBC-39") == 0) || (sBarcodeType.compareTo("ITF-14") == 0)
							|| (sBarcodeType.compareTo("ITF-16") == 0) || (sBarcodeType.compareTo("NDC-HRI") == 0)
							|| (sBarcodeType.compareTo("UPC-A") == 0) || (sBarcodeType.compareTo("UPC-E") == 0)
							|| (sBarcodeType.compareTo("UPC-SCS") == 0) || (sBarcodeType.compareTo("MS_7") == 0))
					{ //Magnification is passed on only for these types
						xBarcodeParam.setAttribute("egBarc:Magnification", sMagno);
					}
					else
					{
						// For the remaining types Narrow is the magnification times a per-type
						// factor, for example Magnification "2" with CODE-128 gives 2 × 0.1905 =
						// 0.381; a type with no factor below keeps the unscaled magnification. A
						// non-numeric string throws NumberFormatException.
						dN = Double.parseDouble(sMagno); //example "1" would be "0.254" for 2_OF_5
						if (sBarcodeType.compareTo("2_OF_5") == 0)
						{
							dN *= 0.254;
						}
						else if (sBarcodeType.compareTo("CODABAR") == 0)
						{
							dN *= 0.1651;
						}
						else if (sBarcodeType.compareTo("CODE-128") == 0)
						{
							dN *= 0.1905;
						}
						else if (sBarcodeType.compareTo("CODE-39") == 0)
						{
							dN *= 0.190694;
						}
						else if (sBarcodeType.compareTo("INT_2_of_5") == 0) // INT_2_of_5 as same as CODE-128
						{
							dN *= 0.1905;
						}
						else if (sBarcodeType.compareTo("MSI") == 0)
						{
							dN *= 0.265;
						}
						else if (sBarcodeType.compareTo("PLESSEY") == 0)
						{
							dN *= 0.305105;
						}
						else if (sBarcodeType.compareTo("PARAF_ITALY") == 0)
						{
							dN *= 0.25;
						}
						else if (sBarcodeType.compareTo("GS1-DataBar-Expanded") == 0)
						{
							dN *= 0.2;
						}
						else if (sBarcodeType.compareTo("GS1-DataBar-Expanded-Stacked") == 0)
						{
							dN *= 0.2;
						}
						else if (sBarcodeType.compareTo("GS1-DataBar-Limited") == 0)
						{
							dN *= 0.2;
						}
						else if (sBarcodeType.compareTo("GS1-DataBar-Stacked") == 0)
						{
							dN *= 0.2;
						}
						else if (sBarcodeType.compareTo("GS1-DataBar-Omnidirectional") == 0)
						{
							dN *= 0.2;
						}
						else if (sBarcodeType.compareTo("GS1-DataBar-Stacked-Omnidirectional") == 0)
						{
							dN *= 0.2;
						}
						else if (sBarcodeType.compareTo("GS1-DataBar-Truncated") == 0)
						{
							dN *= 0.2;
						}
						else if (sBarcodeType.compareTo("CLF-8") == 0)
						{
							dN *= 0.5;
						}
						// A magnification of "0" produces no Narrow attribute at all.
						if (dN != 0.0) //Narrow Bar Width "0.254" is required but not "1"
						{
							xBarcodeParam.setAttribute("egBarc:Narrow", Double.toString(dN));
						}
						// Ratio is copied only on this scaled-magnification path, never for the
						// pass-through types above.
						if ( (sRatio != null) && (sRatio.length() != 0) )
						{ //if Ratio does exist
							xBarcodeParam.setAttribute("egBarc:Ratio", sRatio);
						}
					}
				}
				// The variable is reused for ModuleWidth; this runs after the magnification step,
				// so for matrix types it overwrites any Narrow set there.
				sMagno = xBarcodeReproParams.getAttribute("ModuleWidth");
				if ( (sMagno != null) && (sMagno.length() != 0) )
				{ //if ModuleWidth does exist
					if ( (sBarcodeType.compareTo("DATAMATRIX") == 0)
							|| (sBarcodeType.compareTo("GS1-DataMatrix") == 0)
							|| (sBarcodeType.compareTo("QR") == 0) || (sBarcodeType.compareTo("MicroQR") == 0)
							|| (sBarcodeType.compareTo("PDF417") == 0) || (sBarcodeType.compareTo("MicroPDF417") == 0))
					{ //ModuleWidth fit the following item only
						// For example ModuleWidth "250" gives Narrow "0.25".
						dN = Double.parseDouble(sMagno) / 1000; //ModuleWidth is scaled down by 1000 for EG
						xBarcodeParam.setAttribute("egBarc:Narrow", Double.toString(dN));
					}
				}
			}
			if (xBarcodeReproParams != null)
			{
				//BarcodeCompParams, if Process="Printing" and Value>1 then egBarc:BarWidthReduction= Value/1000
				//BarcodeCompParams, if Process="Platemaking" and Value>1 then egBarc:DeviceCompensation= Value/1000
				VElement vBCPrms = xBarcodeReproParams.getChildElementVector_JDFElement("BarcodeCompParams", "", new JDFAttributeMap(), true, 0, true);
				// Each BarcodeCompParams entry is checked against both processes; when several
				// entries share a process, the last one wins because the attribute is overwritten.
				if (vBCPrms != null)
				{
					for (int a = 0; a < vBCPrms.size(); a++)
					{
						JDFElement xBarcodeCompParam = (JDFElement) vBCPrms.elementAt(a);
						String strCompProcess = xBarcodeCompParam.getAttribute("CompensationProcess");
						String strCompValue = xBarcodeCompParam.getAttribute("CompensationValue");
						double number;
						if ((strCompProcess != null) && (strCompValue != null) && (!strCompValue.isEmpty()) && (strCompProcess.compareTo("Printing") == 0) ) 
						{
							number = Double.parseDouble(strCompValue);
							// Values above 1 are divided by 1000, for example "25" becomes
							// "0.025", while "0.5" or "1" are passed through unchanged as the
							// original string.
							if( number > 1.0){
								strCompValue = String.valueOf(number * 0.001);
							}
							xBarcodeParam.setAttribute("egBarc:BarWidthReduction", strCompValue);
						}
						if ((strCompProcess != null) && (strCompValue != null) && (!strCompValue.isEmpty()) && (strCompProcess.compareTo("Platemaking") == 0) )
						{
							number = Double.parseDouble(strCompValue);
							if( number > 1.0){
								strCompValue = String.valueOf(number * 0.001);
							}
							xBarcodeParam.setAttribute("egBarc:DeviceCompensation", strCompValue);
						}
					}
				}
			}
			// Only the built resource is serialized, and it is then detached so the input pool is
			// left as it was before this pass.
			vEGXML.addElement(JRes.toXML());
			JPool.removeChild(JRes);
		}
		String[] sRslt = null;
		// With no LayoutElementPart children the result is null rather than an empty array.
		if (vEGXML.size() != 0)
		{
			sRslt = new String[vEGXML.size()]; //build return String array
			for (int b=0; b<vEGXML.size(); b++)
			{
				sRslt[b] = vEGXML.elementAt(b);
			}
		}
		return sRslt;
	}

	@Override
	public String[] Stream(Object jObj)
	{
		// Casts the handler input to a JDFResource; any other object type throws
		// ClassCastException.
		return CIP42EG((JDFResource) jObj);
	}

	/**
	 * Test entry: converts the barcodes of a JDF file and prints the result.<BR/>
	 *
	 * @param args [XML file path]<BR/>
	 * [XML file path]--(String) the file path for JDF test<BR/>
	 */
	public static void main(String[] args)
	{
		// Only the first command-line argument is used as the JDF file path.
		String[] vTestList = { args[0] };

		for (int a = 0; a < vTestList.length; a++)
		{
			JDFParser p = new JDFParser();

			//Get "ProcessGroup[Category="ContentCreation"]" JDFNode
			Vector<?> vProd = p.parseFile(vTestList[a]).getJDFRoot().getvJDFNode(null, null, false);
			JDFNode jNode = null;
			// Picks the first node whose Type is "ProcessGroup" and whose Category is
			// "ContentCreation"; if none is found the program exits with status -1.
			for (int b = 0; b < vProd.size(); b++)
			{
				JDFNode jN = (JDFNode) vProd.elementAt(b);
				if ( (jN.getType().equals("ProcessGroup")) && (jN.getCategory().equals("ContentCreation")) )
				{
					jNode = jN;
					break;
				}
			}
			if (jNode == null)
			{
				System.exit(-1);
			}
			System.out.println(jNode.toXML());

			//dump out LayoutElementProductionParams @ProcessGroup
			VElement vRL = jNode.getResourceLinkPool().getLinkedResources("LayoutElementProductionParams", new JDFAttributeMap(), new JDFAttributeMap(), true);
			if (vRL.size() == 0)
			{
				System.out.println("No barcode found");
			}
			// Only the first linked LayoutElementProductionParams resource is converted and
			// printed.
			JDFResource jBarcode = (JDFResource) vRL.elementAt(0);
			System.out.println("CIP4=");
			System.out.println(jBarcode.toXML());
			{
				// call conversion
				JDFPBarcodeTransform jConv = new JDFPBarcodeTransform();
				// Each returned string is printed with its index, in the order of the resource's
				// LayoutElementPart children.
				String[] sOut = jConv.CIP42EG(jBarcode);
				System.out.println("EGstr");
				for (int c = 0; c < sOut.length; c++)
				{
					System.out.println("  barcode " + c + "=");
					System.out.println(sOut[c]);
				}
			}
		}
	}

}
