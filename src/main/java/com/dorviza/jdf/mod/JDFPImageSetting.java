package com.dorviza.jdf.mod;

import com.dorviza.jdf.core.JDFPProcess;
import com.dorviza.jdf.core.JDF_TMiscFactory;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.cip4.jdflib.core.JDFNodeInfo;
import org.cip4.jdflib.core.JDFResourceLink;
import org.cip4.jdflib.core.KElement;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.resource.JDFResource;
import org.cip4.jdflib.util.JDFDate;

/**
 * An ImageSetting process: exposes a plate from a bitmap. Holds the plate and job values the
 * expose task sets (plate media, bitmap, separation, screening, resolution, customer, due
 * date, priority) and writes them into the node with UpdateProcess:
 * <ul>
 * <li>NodeInfo: JobPriority, End (due date)</li>
 * <li>CustomerInfo: CustomerID, Company/OrganizationName</li>
 * <li>input RunList: LayoutElement/FileSpec URL (the bitmap), eg:FileSize</li>
 * <li>input Media: MediaType, Brand, Thickness, ReliefThickness, PlateTechnology, Dimension
 *     (points), eg:Manufacturer</li>
 * <li>input ImageSetterParams: Resolution, CenterAcross, eg:Offset, eg:Conf</li>
 * <li>input ColorantControl: ColorPool/Color (separation, book, sRGB, CMYK) and
 *     eg:Screening/eg:Screen (one per screen)</li>
 * <li>output ExposedMedia: eg:IdOnPlate</li>
 * </ul>
 */
public class JDFPImageSetting extends JDFPProcess
{
	/** Name space of the extensions. */
	public static final String sEGURI = "http://www.esko-graphics.com/EGSchema1_0";
	/** JobPriority by priority level. */
	private static final String[] sPriorityNames = {"lowest", "low", "normal", "high", "highest", "urgent"};
	private static final int[] sPriorityValues = {0, 25, 50, 75, 90, 100};

	private String iPriority;
	private Date iDueDate;
	private String iCustID;
	private String iCustName;
	private String iPlateTechnology;
	private String iReliefThickness;
	private String iMediaType;
	private String iThickness;
	private String iManufacturer;
	private String iBrand;
	private String iDimHeightMM;
	private String iDimWidthMM;
	private String iEGConf;
	private String iPlateURL;
	private Hashtable iPlatePartition;
	private double[] iPlateRGB;
	private double[] iPlateCMYK;
	private Vector iPlateScreen;
	private double iHRes = -1;
	private double iVRes = -1;
	private double[] iOffs;
	private String iCenter;
	private boolean iCenterSet;
	private String iPlateFileSize;
	private String iIdOnPlate;

	/**
	 * @param aNode the ImageSetting node
	 * @param aEnv the environment that made the process
	 */
	public JDFPImageSetting(JDFNode aNode, JDF_TMiscFactory aEnv)
	{
		super(aNode, aEnv);
	}

	public void SetPriority(String aPriority)
	{
		iPriority = aPriority;
	}

	public void SetDueDate(Date aDueDate)
	{
		iDueDate = aDueDate;
	}

	/**
	 * @return the due date set, else the End of the NodeInfo, else null
	 */
	public Date GetDueDate()
	{
		if (iDueDate != null)
			return iDueDate;
		JDFNodeInfo vInfo = iNode.getNodeInfo();
		JDFDate vEnd = vInfo != null ? vInfo.getEnd() : null;
		return vEnd != null ? vEnd.getTime() : null;
	}

	public void SetCustID(String aCustID)
	{
		iCustID = aCustID;
	}

	public void SetCustName(String aCustName)
	{
		iCustName = aCustName;
	}

	public void SetPlateTechnology(String aValue)
	{
		iPlateTechnology = aValue;
	}

	public void SetReliefThickness(String aValue)
	{
		iReliefThickness = aValue;
	}

	public void SetMediaType(String aValue)
	{
		iMediaType = aValue;
	}

	public void SetThickness(String aValue)
	{
		iThickness = aValue;
	}

	public void SetManufacturer(String aValue)
	{
		iManufacturer = aValue;
	}

	public void SetBrand(String aValue)
	{
		iBrand = aValue;
	}

	/**
	 * @param aHeight plate height in mm
	 * @param aWidth plate width (circumference) in mm
	 */
	public void SetDimensionMM(String aHeight, String aWidth)
	{
		iDimHeightMM = aHeight;
		iDimWidthMM = aWidth;
	}

	/**
	 * @param aConf configuration of the device (RIP) that made the bitmap, may be null
	 */
	public void SetEGConf(String aConf)
	{
		iEGConf = aConf;
	}

	/**
	 * @param aURL URL of the bitmap to expose
	 */
	public void SetPlateURL(String aURL)
	{
		iPlateURL = aURL;
	}

	/**
	 * @param aPartition "Separation", "ColorBook", "ColorBookEntry" of the plate
	 */
	public void SetPlatePartition(Hashtable aPartition)
	{
		iPlatePartition = aPartition;
	}

	public void SetPlateRGB(double[] aRGB)
	{
		iPlateRGB = aRGB;
	}

	public void SetPlateCMYK(double[] aCMYK)
	{
		iPlateCMYK = aCMYK;
	}

	/**
	 * @param aScreens one Hashtable per screen ("Type", "Family", "Spot", "Angle", "Frequency",
	 *        "DotSize")
	 */
	public void SetPlateScreen(Vector aScreens)
	{
		iPlateScreen = aScreens;
	}

	/**
	 * @param aHRes horizontal resolution (dpi)
	 * @param aVRes vertical resolution (dpi)
	 */
	public void SetRess(double aHRes, double aVRes)
	{
		iHRes = aHRes;
		iVRes = aVRes;
	}

	public void SetOffs(double aX, double aY)
	{
		iOffs = new double[] {aX, aY};
	}

	/**
	 * @param aCenter CenterAcross of the image setter ("None", "FeedDirection", "MediaWidth",
	 *        "Both"); null for none
	 */
	public void SetCenter(String aCenter)
	{
		iCenter = aCenter;
		iCenterSet = true;
	}

	/**
	 * @param aSize size of the bitmap, "width height"
	 */
	public void SetPlateFileSize(String aSize)
	{
		iPlateFileSize = aSize;
	}

	public void SetIdOnPlate(String aId)
	{
		iIdOnPlate = aId;
	}

	/**
	 * @return the id on plate set, else the one of the output ExposedMedia, else null
	 */
	public String GetIdOnPlate()
	{
		if (iIdOnPlate != null)
			return iIdOnPlate;
		JDFResource vExp = iNode.getResource("ExposedMedia", JDFResourceLink.EnumUsage.Output, 0);
		String vId = vExp != null ? vExp.getAttribute("IdOnPlate", sEGURI, null) : null;
		return (vId != null && vId.length() > 0) ? vId : null;
	}

	public void InitProcess()
	{
		super.InitProcess();
		iDueDate = null;
		iIdOnPlate = null;
		iIdOnPlate = GetIdOnPlate();
	}

	public void UpdateProcess() throws Exception
	{
		super.UpdateProcess();
		iNode.addNameSpace("eg", sEGURI);

		JDFNodeInfo vInfo = iNode.getCreateNodeInfo();
		if (iPriority != null)
			vInfo.setJobPriority(Priority2Int(iPriority));
		if (iDueDate != null)
			vInfo.setEnd(new JDFDate(iDueDate.getTime()));

		if (IsSet(iCustID) || IsSet(iCustName))
		{
			org.cip4.jdflib.core.JDFCustomerInfo vCust = iNode.getCreateCustomerInfo();
			if (IsSet(iCustID))
				vCust.setCustomerID(iCustID);
			if (IsSet(iCustName))
				vCust.getCreateCompany().setOrganizationName(iCustName);
		}

		if (iPlateURL != null || iPlateFileSize != null)
		{
			JDFResource vRunList = GetCreateResource("RunList", JDFResourceLink.EnumUsage.Input);
			if (iPlateURL != null)
				vRunList.getCreateElement("LayoutElement").getCreateElement("FileSpec").setAttribute("URL", iPlateURL);
			if (iPlateFileSize != null)
				vRunList.setAttribute("eg:FileSize", iPlateFileSize, sEGURI);
		}

		JDFResource vMedia = GetCreateResource("Media", JDFResourceLink.EnumUsage.Input);
		SetAttr(vMedia, "MediaType", iMediaType);
		SetAttr(vMedia, "Brand", iBrand);
		SetAttr(vMedia, "PlateTechnology", iPlateTechnology);
		SetAttr(vMedia, "Thickness", Number(iThickness));
		SetAttr(vMedia, "ReliefThickness", Number(iReliefThickness));
		if (IsSet(iManufacturer))
			vMedia.setAttribute("eg:Manufacturer", iManufacturer, sEGURI);
		if (IsSet(iDimHeightMM) && IsSet(iDimWidthMM))
			vMedia.setAttribute("Dimension", MM2Pt(iDimWidthMM) + " " + MM2Pt(iDimHeightMM));

		JDFResource vParams = GetCreateResource("ImageSetterParams", JDFResourceLink.EnumUsage.Input);
		if (iHRes > 0 && iVRes > 0)
			vParams.setAttribute("Resolution", Num(iHRes) + " " + Num(iVRes));
		if (iCenterSet)
		{
			if (iCenter != null)
				vParams.setAttribute("CenterAcross", iCenter);
			else
				vParams.removeAttribute("CenterAcross");
		}
		if (iOffs != null)
			vParams.setAttribute("eg:Offset", Num(iOffs[0]) + " " + Num(iOffs[1]), sEGURI);
		if (iEGConf != null)
			vParams.setAttribute("eg:Conf", iEGConf, sEGURI);

		if (iPlatePartition != null || iPlateRGB != null || iPlateCMYK != null || iPlateScreen != null)
		{
			JDFResource vCC = GetCreateResource("ColorantControl", JDFResourceLink.EnumUsage.Input);
			KElement vColor = vCC.getCreateElement("ColorPool").getCreateElement("Color");
			if (iPlatePartition != null)
			{
				SetAttr(vColor, "Name", (String) iPlatePartition.get("Separation"));
				SetAttr(vColor, "ColorBook", (String) iPlatePartition.get("ColorBook"));
				SetAttr(vColor, "ColorBookEntry", (String) iPlatePartition.get("ColorBookEntry"));
			}
			if (iPlateRGB != null && iPlateRGB.length >= 3)
				vColor.setAttribute("sRGB", Num(iPlateRGB[0]) + " " + Num(iPlateRGB[1]) + " " + Num(iPlateRGB[2]));
			if (iPlateCMYK != null && iPlateCMYK.length >= 4)
				vColor.setAttribute("CMYK", Num(iPlateCMYK[0]) + " " + Num(iPlateCMYK[1]) + " " + Num(iPlateCMYK[2]) + " " + Num(iPlateCMYK[3]));
			if (iPlateScreen != null)
			{
				KElement vOld = vCC.getElement("eg:Screening", sEGURI, 0);
				if (vOld != null)
					vOld.deleteNode();
				KElement vScreening = vCC.appendElement("eg:Screening", sEGURI);
				for (int i = 0; i < iPlateScreen.size(); i++)
				{
					Hashtable vScreen = (Hashtable) iPlateScreen.elementAt(i);
					KElement vEl = vScreening.appendElement("eg:Screen", sEGURI);
					for (Enumeration vKeys = vScreen.keys(); vKeys.hasMoreElements(); )
					{
						Object vKey = vKeys.nextElement();
						Object vValue = vScreen.get(vKey);
						if (vValue != null)
							vEl.setAttribute(vKey.toString(), vValue instanceof Double ? Num(((Double) vValue).doubleValue()) : vValue.toString());
					}
				}
			}
		}

		if (iIdOnPlate != null)
		{
			JDFResource vExp = GetCreateResource("ExposedMedia", JDFResourceLink.EnumUsage.Output);
			vExp.setAttribute("eg:IdOnPlate", iIdOnPlate, sEGURI);
		}
	}

	/**
	 * @return JobPriority of a priority level: a number 0..100 as is, else by name (normal=50)
	 */
	static int Priority2Int(String aPriority)
	{
		String vPrio = aPriority.trim().toLowerCase(Locale.ENGLISH);
		try
		{
			return Math.max(0, Math.min(100, Integer.parseInt(vPrio)));
		}
		catch (NumberFormatException e)
		{
			for (int i = 0; i < sPriorityNames.length; i++)
				if (sPriorityNames[i].equals(vPrio))
					return sPriorityValues[i];
			return 50;
		}
	}

	private static void SetAttr(KElement aEl, String aName, String aValue)
	{
		if (IsSet(aValue))
			aEl.setAttribute(aName, aValue);
	}

	/** @return the number at the start of a value such as "1.14 mm", or the value as is */
	private static String Number(String aValue)
	{
		if (aValue == null)
			return null;
		String vVal = aValue.trim().replace(',', '.');
		int vEnd = 0;
		while (vEnd < vVal.length() && "0123456789.-+eE".indexOf(vVal.charAt(vEnd)) >= 0)
			vEnd++;
		return vEnd > 0 ? vVal.substring(0, vEnd) : vVal;
	}

	private static String MM2Pt(String aMM)
	{
		return Num(Double.parseDouble(Number(aMM)) * 72.0 / 25.4);
	}

	private static String Num(double aValue)
	{
		if (aValue == Math.rint(aValue) && Math.abs(aValue) < 1e15)
			return Long.toString((long) aValue);
		return Double.toString(aValue);
	}
}
