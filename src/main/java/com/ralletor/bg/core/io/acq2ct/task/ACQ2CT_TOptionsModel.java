package com.ralletor.bg.core.io.acq2ct.task;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

/**
 * The acquire options model.
 *
 */
class ACQ2CT_TOptionsModel extends TGF_TAbstractOptionsModel
	{
	private		Hashtable		iOptions;
	private		Hashtable		iFileInfo;
	private		boolean			iIsLWImage;
	private		boolean			iIsCalibratedEPS;
	private		boolean			iCanAcquire;
	private		boolean			iIsRGB;
	private		boolean			iIsCMYK;
	private		boolean			iUseRestrictions;
	private		String			iFormat;
	private		String			iFormatVersion;

	/**
	 *	Returns a true if the input is RGB.
	 *
	 */
	public boolean IsRGB()
		{  return iIsRGB; }

	/**
	 *	Returns a true if the input is CMYK.
	 *
	 */
	public boolean IsCMYK()
		{  return iIsCMYK; }


	/**
	 *  Returns a true if openning the Color Chooser box should have restrictions based on the input file type.
	 *
	 */
	public boolean UseRestrictions()
		{ return iUseRestrictions; }

	/**
     * Checks if the options are sane or not before launching the task.
     * If not, throw an exception stating why.
	 *
     * @return true if launch is OK, exception otherwise.
	 * @exception Exception when the input cannot be acquired.
	 * @see TGF_TAbstractOptionsModel#launch
	 */
    public boolean OKToLaunch() throws Exception
		{
        System.out.println("ACQ2CT_TOptionsModel::OKToLaunch = "+iCanAcquire);

		if (iCanAcquire)
			return true;

		// LW images are reported before the progressive JPEG check. The calibrated EPS message is
		// only reachable through this branch.
		if (iIsLWImage)
			{
			if (iIsCalibratedEPS)
				throw new Exception(Loc.translate("acq2ct.message.eps.calibrated"));
			throw new Exception(Loc.translate("acq2ct.message.lw_image"));
			}

		//
		//	Use the progressive JPEG message if this is a progressive JPEG
		//
		if (iFormat.compareToIgnoreCase("JPEG") == 0 && iFormatVersion.compareToIgnoreCase("Progressive") == 0)
			throw new Exception(Loc.translate("acq2ct.message.progressivejpeg"));

		//
		//	Use the general message as a last resort.
		//
		throw new Exception(Loc.translate("acq2ct.message.cantacquire"));
	   	}

	/**
	 * Determins if we are to use a process link in our conversion
	 *
	 * @return	true if the process link option is set to "true"
	 */
	public boolean UseProcessLink()
		{
		// A null options table, a missing key or any other failure gives false. The value is
		// stored as a Boolean, whose text is "true" or "false".
		try
			{
			return iOptions.get("acq2ct.rgb2cmyk.useprocesslink").toString().equals("true");
			}
		catch (Exception e)
			{
			}
		return false;
		}

	/**
     * Constructor; registers the acq2ct localization database.
     *
	 */
	public ACQ2CT_TOptionsModel()
		{
		iFileInfo = new Hashtable(10);
		iIsLWImage = false;
		iIsCalibratedEPS = false;
		iCanAcquire = false;
		iIsRGB = false;
		iIsCMYK = false;
		iUseRestrictions = false;
		iFormat = new String();
		iFormatVersion = new String();

		Loc.addDatabase("acq2ct");

		iOptions = null;
		}

	/**
	 * Enables or disables the use of a process link
	 *
	 * @param	act	true to enable the process link
	 */
	public void UseProcessLink(boolean act)
		{
		if (act)
			setOption("acq2ct.rgb2cmyk.useprocesslink", Boolean.TRUE);
		else
			setOption("acq2ct.rgb2cmyk.useprocesslink", Boolean.FALSE);
		}

	/**
     * Reads the data in from the data model that it wraps.
     *
	 */
	public void update()
		{
		System.out.println("ACQ2CT_TOptionsModel::update");
		iOptions = getOptions();
		System.out.println(iOptions);

		iIsLWImage = false;
		iIsCalibratedEPS = false;
		// Stays true when there is not exactly one input or the query fails, so OKToLaunch then
		// passes. iIsRGB and iIsCMYK are not reset here and keep their values from the previous
		// update.
		iCanAcquire = true;

		iUseRestrictions = false;
		iFormat = new String();
		iFormatVersion = new String();

		try
			{
		 	BG_TAnyNull 		null_any = BG_TAnyNull.sInstance;
			FS_TProxy				fs = Finder.getFileServer();
			BG_TFileInfo[]			infos = getInputs();
			if (infos.length==1)
			    {
			    BG_TURL	url = infos[0].GetURL();

				iFileInfo.put("IOB.CanAcquire", null_any);
				iFileInfo.put("IOB.$ImageSubtype", null_any);
				iFileInfo.put("IOB.$ChannelEncoding", null_any);
				iFileInfo.put("IOB?EPS.Calibrated", null_any);
				iFileInfo.put("Type", null_any);
				iFileInfo.put("TypeVariant", null_any);
				// The keys above are requests with null placeholders. The field is replaced by the
				// returned table, so the next update puts its requests into that table.
				iFileInfo = fs.Query(url, iFileInfo);
System.out.println(iFileInfo);
				// Case-sensitive match, so a value such as "rgb" sets neither flag.
				iIsRGB = (iFileInfo.get("IOB.$ChannelEncoding").toString().compareTo("Rgb") == 0);
				iIsCMYK = (iFileInfo.get("IOB.$ChannelEncoding").toString().compareTo("Cmyk") == 0);
				iIsLWImage = iFileInfo.get("IOB.$ImageSubtype").toString().equals("LW");
				// Only the exact value "0" blocks acquisition. Any other value, including an empty
				// one, allows it.
				iCanAcquire = !iFileInfo.get("IOB.CanAcquire").toString().equals("0");
				iIsCalibratedEPS = iFileInfo.get("IOB?EPS.Calibrated").toString().compareToIgnoreCase("TRUE") == 0;
				iFormat = iFileInfo.get("Type").toString();
				iFormatVersion = iFileInfo.get("TypeVariant").toString();
				iUseRestrictions = true;
			    }
			}
		catch (Exception some_error)
			{
			some_error.printStackTrace();
			}
		}

	/**
     * Launches the task; this implementation only logs the call.
     *
	 * @see TGF_TAbstractOptionsModel#launch
	 */
	public void launch()
		{
		System.out.println("ACQ2CT_TOptionsModel::launch");
		}


	/**
	 * Sets an option in the current hash table of options
	 * Attention: doesn't support array options
	 *
	 */
	public Object setOption(String key, Object value)
		{
		return setOption(iOptions, key, value);
		}


	/**
	 * Sets an option in the given hash table of options
	 * Attention: doesn't support array options
	 *
	 */
	Object setOption(Hashtable map, String key, Object value)
		{
		// Before the first update iOptions is null, so options set then are dropped and null is
		// returned.
		if (map == null)
			return null;
		return map.put(key, value);
		}
		
	/**
	 * Gets an option in the current hash table of options
	 * Attention: doesn't support array options
	 *
	 */
	public Object getOption(String key)
	    {
	    
	    if (iOptions==null)
	        return null;
	    
	    return iOptions.get(key);
 	    }
 	    
	}
