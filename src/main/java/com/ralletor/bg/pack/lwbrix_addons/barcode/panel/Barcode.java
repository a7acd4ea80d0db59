/*
 * Holds a barcode's settings as strings and converts them to and from the XML string value of a
 * job parameter. JobParam2Barcode parses that XML into an options dictionary, matches the type
 * option against the known type names and copies each option into a setter. Barcode2JobParam
 * reverses this, building a dictionary from the non-null fields and writing the generated XML into
 * the wrapper the barcode already holds. Two static caches are filled on first use: the shared job
 * parameter definition used to name new parameters, and the name template filled from the
 * configuration server.
 */
package com.ralletor.bg.pack.lwbrix_addons.barcode.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.jp.JP_TSys;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Hashtable;

public class Barcode
{	
    /**
     * Used as the type when the XML has no type option; Barcode2JobParam leaves the type option
     * out when the type equals this value.
     */
    public static final String sGeneralType = Loc.translate("bc.general");
    /**
     * Shared by all instances and loaded by GetBarcodeSysDef the first time the no-argument
     * constructor runs.
     */
    public static JP_TSys sBarcodeSysDef;
    /**
     * Cached by GetTName and kept even if filling it failed.
     */
    private static T_TName sTName;
    private String iType;
    private String iSymbolType;
    private String iCode;
    private String iCode2;
    private String iResolution;
    private String iBarWidthReduction;
    private String iDeviceCompensation;
    private String iNarrow;
    private String iMagnification;
    private String iRatio;
    private String iErrorCorrection;
    private String iXML;
    
    /**
     * Barcode2JobParam writes the new XML into this wrapper and returns it, so converting changes
     * the object that getJobParam returns.
     */
    private J_TJobParamWrapper iJobParam;
    
    /**
     * Keeps the given wrapper itself, so a parsed barcode carries the source parameter's identity
     * fields.
     */
    public Barcode(J_TJobParamWrapper p)
    {
    	super();
    	iJobParam = p;
    }
    
    /**
     * Starts a new parameter named after the shared barcode definition, loading that definition
     * first if it is still unset.
     */
    public Barcode()
    {
    	super();
    	iJobParam = new J_TJobParamWrapper();
    	if(sBarcodeSysDef == null)
    	{
			GetBarcodeSysDef();
    	}
    	iJobParam.setName(sBarcodeSysDef.getName());
		iJobParam.setType(sBarcodeSysDef.getType());
		iJobParam.setTaskName(sBarcodeSysDef.getTask());
    }
    
    public void setJID(String jid)
    {
    	iJobParam.setJID(jid);
    }
    
    public void setCreated(Date aDate)
    {
    	iJobParam.setCreated(aDate);
    }
    
    public String getType()
	{
		return iType;
	}
	public void setType(String type)
	{
		iType = type;
	}
	public String getSymbolType()
	{
		return iSymbolType;
	}
	public void setSymbolType(String symbolType)
	{
		iSymbolType = symbolType;
	}
	public String getCode()
	{
		return iCode;
	}
	public void setCode(String code)
	{
		iCode = code;
	}
	
	/**
	 * Stored in iCode2 and mapped to the composite code option.
	 */
	public String getCompositeCode()
	{
		return iCode2;
	}
	public void setCompositeCode(String code2)
	{
		iCode2 = code2;
	}
	/**
	 * Mapped to the sExpppi option.
	 */
	public String getResolution()
	{
		return iResolution;
	}
	public void setResolution(String Resolution)
	{
		iResolution = Resolution;
	}
	public String getBarWidthReduction()
	{
		return iBarWidthReduction;
	}
	public void setBarWidthReduction(String BarWidthReduction)
	{
		iBarWidthReduction = BarWidthReduction;
	}
	public String getDeviceCompensation()
	{
		return iDeviceCompensation;
	}
	public void setDeviceCompensation(String DeviceCompensation)
	{
		iDeviceCompensation = DeviceCompensation;
	}
	public String getNarrow()
	{
		return iNarrow;
	}
	public void setNarrow(String Narrow)
	{
		iNarrow = Narrow;
	}
	public String getMagnification()
	{
		return iMagnification;
	}
	public void setMagnification(String Magnification)
	{
		iMagnification = Magnification;
	}
	public String getRatio()
	{
		return iRatio;
	}
	public void setRatio(String Ratio)
	{
		iRatio = Ratio;
	}
	public String getErrorCorrection()
	{
		return iErrorCorrection;
	}

	public void setErrorCorrection(String ErrorCorrection)
	{
		iErrorCorrection = ErrorCorrection;
	}

	public String getXML()
	{
		return iXML;
	}
	public void setXML(String XML)
	{
		iXML = XML;
	}
	
	public J_TJobParamWrapper getJobParam()
	{
		return iJobParam;
	}
	
	/**
	 * Equality looks only at the type, so two barcodes of the same type but different codes are
	 * equal, and two with null types are equal.
	 */
	public boolean equals(Object o)
	{
		// Perform some checks to avoid hidden errors
		if(!(o instanceof Barcode)) return false;
		Barcode other = (Barcode)o;

		if (other.getType() == null){ if (this.getType() == null) return true; else return false;}
		else if (other.getType() != null) if (!other.getType().equals(this.getType())) return false;
		
		return true;
	}
	/**
	 * Null fields appear as "null".
	 */
	public String toString()
	{
		StringBuffer b = new StringBuffer(100);
		b.append("Barcode: \n Type: ");
		b.append(iType);
		b.append("\n SymbolType: ");
		b.append(iSymbolType);
		b.append("\n Code: ");
		b.append(iCode);
		b.append("\n Code2: ");
		b.append(iCode2);
		b.append("\n Resolution: ");
		b.append(iResolution);
		b.append("\n BarWidthReduction: ");
		b.append(iBarWidthReduction);
		b.append("\n DeviceCompensation: ");
		b.append(iDeviceCompensation);
		b.append("\n Narrow: ");
		b.append(iNarrow);
		b.append("\n Magnification: ");
		b.append(iMagnification);
		b.append("\n Ratio: ");
		b.append(iRatio);
		b.append("\n XML: ");
		b.append(iXML);
		b.append("\n");
		return b.toString();
	}
	
	/**
	 * Takes the first definition returned, so at least one barcode definition must exist.
	 */
	static void GetBarcodeSysDef()
	{
		JP_TSys [] djpd = JP_TSys.GetJobParamDefs(JP_TSys.sJPDBCs);
		sBarcodeSysDef = djpd[0];
	}
	
	
	/**
	 * Returns null when the value is not a String, which includes a null value, or when parsing
	 * fails.
	 */
	public static Barcode JobParam2Barcode(J_TJobParamWrapper src)
	{
		Barcode				result = null;
		Object				iObject = null;
		
		iObject = src.getValue();
		if(!(iObject instanceof String)) return result;
		
		String s = (String) iObject;
		if(s == null) return result;
		
		try
		{
			result = new Barcode(src);
			AT_TBarCodeXMLTicketTransl trans = new AT_TBarCodeXMLTicketTransl(false);
			// The XML is loaded as UTF-8 bytes, the same encoding Barcode2JobParam uses to decode
			// it.
			trans.LoadXML(s.getBytes("UTF-8"));
			Hashtable hashOpts = trans.GetOptionsDict();
			
			// populate the preset
			String sNewType = (String) hashOpts.get(BarCode_IOptionNames.sType);
			
			if (sNewType != null) 
			{
			    // Hyphens and spaces both become underscores, then the result is compared
			    // case-insensitively with each known name that has only its hyphens replaced; for
			    // example "x-y z" becomes "x_y_z" and matches a known "X-Y_Z". If nothing matches,
			    // the type stays null.
			    String sConv1 = sNewType.replace('-', '_');
			    String sConv2 = sConv1.replace(' ', '_');
			    for (int i = 0; i < BarCode_TTypes.sTypes.length; i++) 
			    {
			        String sUpperAndReplaced = BarCode_TTypes.sTypes[i].replace('-', '_');
			        if (sConv2.equalsIgnoreCase(sUpperAndReplaced)) 
			        {
			            result.setType(BarCode_TTypes.sTypes[i]);
			            break;
			        }
			    }
			}
			else
			{
				result.setType(sGeneralType);
			}
			// Options absent from the XML leave the matching field null.
			result.setSymbolType((String) hashOpts.get(BarCode_IOptionNames.sSymbolType));
			result.setCode((String) hashOpts.get(BarCode_IOptionNames.sCode));
			result.setCompositeCode((String) hashOpts.get(BarCode_IOptionNames.sCompositeCode));
			result.setResolution((String) hashOpts.get(BarCode_IOptionNames.sExpppi));
			result.setBarWidthReduction((String) hashOpts.get(BarCode_IOptionNames.sBwr));
			result.setDeviceCompensation((String) hashOpts.get(BarCode_IOptionNames.sDevBwr));
			result.setMagnification((String) hashOpts.get(BarCode_IOptionNames.sMagn));
			result.setNarrow((String) hashOpts.get(BarCode_IOptionNames.sNarrow));
			result.setRatio((String) hashOpts.get(BarCode_IOptionNames.sRatio));
			result.setErrorCorrection((String) hashOpts.get(BarCode_IOptionNames.sErrorCorrection));
			result.setXML((String) hashOpts.get(BarCode_IOptionNames.sXML));
		}
		catch(Throwable t)
		{
			t.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
	/**
	 * A barcode from its XML (the value of a barcode job parameter), or null as JobParam2Barcode.
	 */
	public static Barcode Xml2Barcode(String xml)
	{
		// The wrapper is new, so the barcode has no JID, name or task from an existing parameter.
		J_TJobParamWrapper param = new J_TJobParamWrapper();
		param.setValue(xml);
		return JobParam2Barcode(param);
	}

	/**
	 * The type must be non-null because it is compared with equals before anything else.
	 */
	static J_TJobParamWrapper Barcode2JobParam(Barcode src) throws UnsupportedEncodingException
	{
		Hashtable hashOptions = new Hashtable(4);
		
		// populate the presets
		if (!src.getType().equals(sGeneralType)) 
		{
			hashOptions.put(BarCode_IOptionNames.sType, src.getType());
		}
		// Each null field is skipped because Hashtable rejects null values.
		if(src.getSymbolType() != null)hashOptions.put(BarCode_IOptionNames.sSymbolType, src.getSymbolType());
		if(src.getCode() != null)hashOptions.put(BarCode_IOptionNames.sCode, src.getCode());
		if(src.getCompositeCode() != null)hashOptions.put(BarCode_IOptionNames.sCompositeCode, src.getCompositeCode());
		if(src.getResolution() != null)hashOptions.put(BarCode_IOptionNames.sExpppi, src.getResolution());
		if(src.getBarWidthReduction() != null)hashOptions.put(BarCode_IOptionNames.sBwr, src.getBarWidthReduction());
		if(src.getDeviceCompensation() != null)hashOptions.put(BarCode_IOptionNames.sDevBwr, src.getDeviceCompensation());
		if(src.getMagnification() != null)hashOptions.put(BarCode_IOptionNames.sMagn, src.getMagnification());
		if(src.getNarrow() != null)hashOptions.put(BarCode_IOptionNames.sNarrow, src.getNarrow());
		if(src.getRatio() != null)hashOptions.put(BarCode_IOptionNames.sRatio, src.getRatio());
		if(src.getErrorCorrection() != null)hashOptions.put(BarCode_IOptionNames.sErrorCorrection, src.getErrorCorrection());
		if(src.getXML() != null)hashOptions.put(BarCode_IOptionNames.sXML, src.getXML());
		
		 
		AT_TBarCodeXMLTicketTransl trans = new AT_TBarCodeXMLTicketTransl(false);
		// The root element is named BARCODEPARAM.
		trans.NewDocument("BARCODEPARAM"); 
		// A failed load is only printed; the XML is still generated and stored.
		if (!trans.LoadOptionsDict(hashOptions)) { System.out.println("loadoptionsDict failed"); }
		byte[] newConfig = trans.GetXML();
		
		J_TJobParamWrapper newPanel = src.getJobParam();
		// The bytes are decoded as UTF-8 to match how JobParam2Barcode encodes them.
		newPanel.setValue(new String(newConfig, 0, newConfig.length, "UTF-8"));
		return newPanel;
	}
	
	/**
	 * Builds the name template once and returns the same instance on every later call.
	 */
	public static T_TName GetTName()
	{
		if(sTName == null)
		{
			// The template is cached before it is filled, so if filling throws, the empty or
			// partly filled template stays cached and filling is never retried.
			sTName = new T_TName();
		    try
			{
				CFS_TProxy cfs_proy = Finder.getConfigServer();
				String sRoot = cfs_proy.GetServerTreeName();
				// The server tree name is lowercased before it is used as the root for filling the
				// template.
				sRoot = sRoot.toLowerCase();

				T_TCFS.FillTempl(sTName, cfs_proy, sRoot, null, null, null);
				cfs_proy = null;
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
			
		}
		
		return sTName;
	}
}
