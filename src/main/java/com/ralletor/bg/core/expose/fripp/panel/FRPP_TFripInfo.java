package com.ralletor.bg.core.expose.fripp.panel;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDefaultFripInfo;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class describing the FlexRipP information.<p>
 * It extracts comp, mediatypes, res etc.
 * from the config server.
 */
public class FRPP_TFripInfo extends TGC_TDefaultFripInfo
{
	private static final String sSep                        = "/";
	private static final String sCompression        = "Compression";
	private static final String sMergeParameters    = "MergeParameters";
	private static final String sMergeAlgorithm     = "Algorithm";
	private static final String sFileToFileMergeAlgorithm   = "com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm";
	private static final String sMerge              = "Merge";
	private static final String sOutdir             = "Outdir";
	private static final String sPlatemakingdgc             = "Platemakingdgc";
	private static final String sSettings           = "Settings";
	private static final String sConfig             = "Config";
	private static final String sRes                = "Res";
	private static final String sEncoding           = "Encoding";
	private static final String sPDFVersion                 = "PDFVersions";
	private static final String sIdentification     = "Identification";
	private static final String sVSize              = "VSize";
	private static final String sHSize              = "HSize";
	private static final String sFastRip            = "Rip"+sSep+"Config"+sSep+"FastRip";
	private static final String sKernelVersion      = "KernelVersion";

	private Hashtable iCompDict;
	private Hashtable iConfDict;
	private Hashtable iSettingDict;
	private Hashtable iSuperResDict;
	private Hashtable iEncodingDict;
	private Hashtable iPDFVersionDict;
	private boolean iMerge = false;

	/**
	 * Constructor
	 */
	public FRPP_TFripInfo(String device, CFS_TProxy configserver) throws TGC_EFripInfoException
	{
		super(device, configserver);

		System.out.println("FripInfo:"+device);

		// check
		String key = new StringBuffer(80).append("Devices/Instances/")
		.append(iDevice)
		.append(sSep)
		.append(sFastRip)
		.toString();
		String identiication;
		try
		{
			// The Identification item is required before any subtree is read. A null result is
			// reported as a missing item.
			identiication = (String) ((BG_TTree)configserver.Get(key)).GetDataOfChild(sIdentification, 47);
			if (identiication == null)
				throw new TGC_EFripInfoException(key+sSep+sIdentification, "Could not find item");
		} catch(BG_EException anException)
		{
			anException.printStackTrace();
			// A dispatcher that is not running is reported with its node name and info port, taken
			// from the exception's data. Every other config server failure becomes a
			// TGC_EFripInfoException for this key.
			if (anException.GetSubClassName().equals("CFS_EDispatcherNotRunning") )
			{
				Hashtable content =(Hashtable)anException.GetData();
				String dispatcherNodeName = (String)content.get("RipNodeName");
				String infoPortNumber = (String)content.get("InfoPortNumber");
				throw new TGC_EDispatcherNotRunning(key, dispatcherNodeName, infoPortNumber);
			}
			throw new TGC_EFripInfoException(key, anException.toString());
		} catch(TGC_EFripInfoException anException)
		{
			anException.printStackTrace();
			throw anException;
		} catch(Exception anException)
		{
			anException.printStackTrace();
			throw new TGC_EFripInfoException(key, anException.toString());
		}

		// get subtrees
		BG_TTree compTree = getTree(configserver, sCompression);
		BG_TTree settingTree = getTree(configserver, sSettings);
		BG_TTree configTree = getTree(configserver, sConfig);
		BG_TTree encodingTree = getTree(configserver, sEncoding);
		BG_TTree pdfVersionTree = new BG_TTree(); // empty tree normally

		// Only identifications starting with "FlexRipP_PDF" read the PDFVersions subtree. For all
		// others the tree stays empty and the PDF version dictionary stays empty.
		if (identiication.startsWith("FlexRipP_PDF"))
		{
			pdfVersionTree = getTree(configserver, sPDFVersion);
		}

		// fill dictionaries
		iSettingDict = new Hashtable(5);
		fillSettingDict(settingTree);

		iConfDict = new Hashtable(5);
		fillConfigDict(configTree);

		iCompDict = new Hashtable(5);
		fillCompDict(compTree);

		// Must run after fillSettingDict, because the super-resolution dictionary is built only
		// from iSettingDict's contents.
		iSuperResDict = new Hashtable(10);
		fillSuperResDict();

		iEncodingDict = new Hashtable(5);
		fillEncodingDict(encodingTree);

		iPDFVersionDict = new Hashtable(5);
		if (identiication.startsWith("FlexRipP_PDF"))
		{
			fillPDFVersionDict(pdfVersionTree);
		}

		// get merging
		iMerge = getMerge();
	}

	/**
	 * Returns possible compressions as a
	 * string.
	 * @throws TGC_EFripInfoException if something went wrong
	 * @return hashtable with compressions.
	 */
	public Hashtable getCompressions() throws TGC_EFripInfoException
	{
		return iCompDict;
	}

	/**
	 * Returns boolean indicating possibility for merging
	 */
	public boolean getMerging() throws TGC_EFripInfoException
	{
		return iMerge;
	}

	/**
	 * Returns possible resolutions as doubles.
	 * @return hashtable with resolutions as keys.
	 */
	public Hashtable getResolutions()
	{
		return iSuperResDict;
	}

	/**
	 * Returns possible encodings as a
	 * string.
	 * @throws TGC_EFripInfoException if something went wrong
	 * @return hashtable with encodings.
	 */
	public Hashtable getEncodings() throws TGC_EFripInfoException
	{
		return iEncodingDict;
	}

	/**
	 * Returns possible pdf version number as a
	 * string.
	 *
	 * @throws TGC_EFripInfoException if something went wrong
	 * @return hashtable with pdf version numbers.
	 */
	public Hashtable getPDFVersions() throws TGC_EFripInfoException
	{
		return iPDFVersionDict;
	}

	/**
	 * Fill the SettingDict. Structure is Hashtable with
	 * on top:
	 * mediatype key, Hashtable value.
	 * This second hashtable contains
	 * resolution key, Hashtable value.
	 * The innermost hashtable contains
	 * setting name key ("Res"), Double value.
	 */
	private void fillSettingDict(BG_TTree tree) throws TGC_EFripInfoException
	{
		// get media
		String [] media = tree.GetChildrenList();

		// go over media
		//settings
		String [] settings = {sRes};
		Double [] setval   = new Double[4];
		for(int i=0; i<media.length; ++i)
		{
			BG_TTree mediatree = tree.GetChild(media[i], 47);
			String [] resolutions = mediatree.GetChildrenList();

			Hashtable resDict = new Hashtable(resolutions.length);
			for(int j = 0; j<resolutions.length; ++j)
			{
				// The innermost table holds only "Res", because settings has a single entry.
				Hashtable setDict = new Hashtable();
				for (int k = 0; k < settings.length; k++)
				{
					// take setting value
					setval[k] = (Double) mediatree.GetDataOfChild(resolutions[j]+sSep+settings[k], 47);
					// Every media type/resolution pair must have a Res value, otherwise
					// construction fails with that path.
					if (setval[k] == null)
						throw new TGC_EFripInfoException(media[i]+sSep+resolutions[j]+sSep+settings[k], "Could not find item");
					// fill dict if not null
					setDict.put(settings[k], setval[k]);
				}
				resDict.put(resolutions[j], setDict);
			}
			iSettingDict.put(media[i], resDict);
		}
	}

	/**
	 * Method for filling the config dict, contains
	 * entries for vsize, hsize, Outdir.
	 *
	 * < configname, hashtable
	 * 		< keyname, Key-specific info
	 * 		:
	 *      :
	 * >
	 *
	 */
	private void fillConfigDict(BG_TTree tree) throws TGC_EFripInfoException
	{
		// get base key
		StringBuffer sbuf = new StringBuffer(100);
		sbuf.append(BaseKey(null));

		// add config
		StringBuffer tbuf = new StringBuffer(sbuf.length()+20);
		tbuf.append(sbuf.toString()).append(sConfig).append(sSep);

		// get configs
		String [] configs = tree.GetChildrenList();

		int [] settings  = new int[2];
		double [] setval = new double[2];
		String [] mnes   = {sVSize, sHSize};

		// go over configs
		for(int i=0; i<configs.length; ++i)
		{
			// special ones which do not work
			if ((i>0) && (configs[i].equals("field")))
				continue;

			// create key
			String skey = configs[i]+sSep;

			// go over values
			for(int j=0; j<settings.length; ++j)
			{
				// get value
				Double val = (Double) tree.GetDataOfChild(skey+mnes[j], 47);
				if (val == null)
					throw new TGC_EFripInfoException(tbuf.toString()+skey+mnes[j], "could not find item");
				else
					setval[j] = val.doubleValue();
			}
			// Outdir is required. Platemakingdgc below is optional and is stored only when
			// present.
			String outdir = (String) tree.GetDataOfChild(skey+sOutdir, 47);
			if (outdir == null)
				throw new TGC_EFripInfoException(tbuf.toString()+skey+sOutdir, "could not find item");

			// put it into dictionary
			Hashtable configentry = new Hashtable(3);

			// put vector of Double and String
			Vector vector = new Vector(2);
			vector.addElement(new Double(setval[0]));
			vector.addElement("mil");
			configentry.put("vsize", vector);

			vector = new Vector(2);
			vector.addElement(new Double(setval[1]));
			vector.addElement("mil");
			configentry.put("hsize", vector);

			configentry.put(sOutdir, outdir);

			String platemakingdgc = (String) tree.GetDataOfChild(skey+sPlatemakingdgc, 47);

			// optional entry, no exception when missing
			if (platemakingdgc != null)
				configentry.put(sPlatemakingdgc, platemakingdgc);

			iConfDict.put(configs[i], configentry);

		}
	}

	/**
	 * Method for filling the compression dict,
	 * which is key=compression, value=string
	 * giving the compression's name.
	 */
	private void fillCompDict(BG_TTree tree)
	{
		// get modules within compression
		String [] compressions = tree.GetChildrenList();
		for(int i = 0; i<compressions.length; ++i)
		{
			// get data from tree
			String compression = (String) tree.GetDataOfChild(compressions[i], 47);
			// check it we got data
			if (compression == null)
				throw new IllegalArgumentException("Compression not found");
			// put into dict
			iCompDict.put(compressions[i], compression);
		}
	}

	/**
	 * Method for filling the encoding dict,
	 * which is key=encoding, value=string
	 * giving the encoding's name.
	 */
	private void fillEncodingDict(BG_TTree tree)
	{
		// get modules within encoding
		String [] encodings = tree.GetChildrenList();
		for(int i = 0; i<encodings.length; ++i)
		{
			// get data from tree
			String encoding = (String) tree.GetDataOfChild(encodings[i], 47);
			// check it we got data
			if (encoding == null)
				throw new IllegalArgumentException("Encoding not found");
			// put into dict
			iEncodingDict.put(encodings[i], encoding);
		}
	}

	/**
	 * Method for filling the PDFVersion dict,
	 * which is key=PDFVersion, value=string
	 * giving the PDFVersion's name.
	 */
	private void fillPDFVersionDict(BG_TTree tree)
	{
		// get modules within pdf versions
		String [] pdfversions = tree.GetChildrenList();
		for(int i = 0; i<pdfversions.length; ++i)
		{
			// get data from tree
			String pdfversion = (String) tree.GetDataOfChild(pdfversions[i], 47);
			// check it we got data
			if (pdfversion == null)
				throw new IllegalArgumentException("Encoding not found");
			// put into dict
			iPDFVersionDict.put(pdfversions[i], pdfversion);
		}
	}

	/**
	 * Method for making the superResolution Dict.
	 */
	private void fillSuperResDict()
	{
		// get res for each setting
		Enumeration enm = iSettingDict.elements();
		while(enm.hasMoreElements())
		{
			Hashtable res = (Hashtable) enm.nextElement();
			Enumeration unum = res.elements();
			while(unum.hasMoreElements())
			{
				Hashtable value = (Hashtable) unum.nextElement();
				Double superres = (Double) value.get("Res");
				// Resolutions from every media type fold into one key set, so duplicates collapse.
				// For example, two media types that both offer 2400.0 give the single key 2400.0.
				// The value is always "ppi". The key is never null because fillSettingDict throws
				// on a missing "Res".
				iSuperResDict.put(superres, "ppi");
			}
		}
	}

	/**
	 * Returns the names of the possible configurations.
	 */
	public java.util.Vector getConfigurations() throws TGC_EFripInfoException
	{
		// check that the kernel version is present
		CFS_TProxy tmpserver = Finder.getConfigServer();
		String key = new StringBuffer(80).append("Devices/Instances/")
		.append(iDevice)
		.append(sSep)
		.append(sFastRip)
		.toString();
		String kernelversion = null;
		try
		{
			// KernelVersion is checked again on every call, so this can throw even though the
			// configurations were loaded at construction.
			kernelversion = (String) ((BG_TTree)tmpserver.Get(key)).GetDataOfChild(sKernelVersion, 47);
			if (kernelversion == null)
				throw new TGC_EFripInfoException(key+sSep+sKernelVersion, "Could not find item");
		} catch(BG_EException anException)
		{
			anException.printStackTrace();
			if (anException.GetSubClassName().equals("CFS_EDispatcherNotRunning") )
			{
				Hashtable content =(Hashtable)anException.GetData();
				String dispatcherNodeName = (String)content.get("RipNodeName");
				String infoPortNumber = (String)content.get("InfoPortNumber");
				throw new TGC_EDispatcherNotRunning(key, dispatcherNodeName, infoPortNumber);
			}
			throw new TGC_EFripInfoException(key, anException.toString());
		} catch(TGC_EFripInfoException anException)
		{
			anException.printStackTrace();
			throw anException;
		} catch(Exception anException)
		{
			anException.printStackTrace();
			throw new TGC_EFripInfoException(key, anException.toString());
		}

		Vector vector = new Vector(iConfDict.size());
		// Names come in Hashtable enumeration order, not the order of the config server's
		// children.
		Enumeration enmss = iConfDict.keys();
		while(enmss.hasMoreElements())
			vector.addElement(enmss.nextElement());
		return vector;
	}

	/**
	 * Returns the output directory of a configuration,
	 * an empty string if none is set.
	 */
	public String getOutdir(String theConfiguration) throws TGC_EFripInfoException
	{
		if (theConfiguration == null)
			throw new IllegalArgumentException("Configuration is null");
		Hashtable configentry = (Hashtable) iConfDict.get(theConfiguration);
		// An unknown configuration throws here, while getPlatemakingdgc returns "" for the same
		// case.
		if (configentry == null)
			throw new IllegalArgumentException("Configuration "+theConfiguration+" not supported");
		Object outdir = configentry.get(sOutdir);
		if (outdir == null)
			return new String("");
		return (String) outdir;
	}

	/**
	 * Returns the platemakingdgc of a configuration,
	 * an empty string if none is known.
	 */
	public String getPlatemakingdgc(String theConfiguration) throws TGC_EFripInfoException
	{
		if (theConfiguration == null)
			throw new IllegalArgumentException("Configuration is null");
		Hashtable configentry = (Hashtable) iConfDict.get(theConfiguration);
		if (configentry == null)
			return new String("");
		Object platemakingdgc = configentry.get(sPlatemakingdgc);
		if (platemakingdgc == null)
			return new String("");
		return (String) platemakingdgc;
	}

	/**
	 * Returns the mediasizes belonging to a configuration
	 * as a double[] with vsize and hsize.
	 */
	public double[] getMediaSizes(String theConfiguration, double aVerticalMagnitude, double aHorizontalMagnitude, String [] theUnits) throws TGC_EFripInfoException
	{
		if (theConfiguration == null)
			throw new IllegalArgumentException("Configuration is null");

		double [] sizes = new double[2];
		// An empty configuration name yields sizes {0.0, 0.0} without a lookup.
		if (theConfiguration.equals(""))
		{
			sizes[0] = 0.0;
			sizes[1] = 0.0;
			return sizes;
		}
		// outdir / configentry
		Hashtable configentry = (Hashtable) iConfDict.get(theConfiguration);
		if (configentry == null)
			throw new IllegalArgumentException("Configuration "+theConfiguration+" not supported");

		// fetch sizes and units from hashtable

		// vertical
		Vector vector      = (Vector) configentry.get("vsize");
		Double vertical    = (Double) vector.elementAt(0);
		String verticalu   = (String) vector.elementAt(1);

		// horizontal
		vector               = (Vector) configentry.get("hsize");
		Double horizontal = (Double) vector.elementAt(0);
		String horizontalu = (String) vector.elementAt(1);

		// convert to mediasizes
		sizes[0] = UTL_TUnits.convertUnitValue(vertical, verticalu, theUnits[0]) / aVerticalMagnitude;
		sizes[1] = UTL_TUnits.convertUnitValue(horizontal, horizontalu, theUnits[1]) / aHorizontalMagnitude;

		return sizes;
	}

	/**
	 * Reads the merge algorithm; merging is possible
	 * unless it is the file to file merge algorithm.
	 */
	private boolean getMerge() throws TGC_EFripInfoException
	{
		String key = new StringBuffer(80).append("Devices/Instances/")
		.append(iDevice)
		.append(sSep)
		.append(sMergeParameters)
		.toString();

		CFS_TProxy server = Finder.getConfigServer();
		String mergeAlgo;
		try
		{
			// Reads through Finder's config server, not the proxy passed to the constructor.
			mergeAlgo = (String) ((BG_TTree)server.Get(key)).GetDataOfChild(sMergeAlgorithm, 47);
			if (mergeAlgo == null)
				throw new TGC_EFripInfoException(key+sSep+sMergeAlgorithm, "Could not find item");
		} catch(BG_EException anException)
		{
			anException.printStackTrace();
			if (anException.GetSubClassName().equals("CFS_EDispatcherNotRunning") )
			{
				Hashtable content =(Hashtable)anException.GetData();
				String dispatcherNodeName = (String)content.get("RipNodeName");
				String infoPortNumber = (String)content.get("InfoPortNumber");
				throw new TGC_EDispatcherNotRunning(key, dispatcherNodeName, infoPortNumber);
			}
			throw new TGC_EFripInfoException(key, anException.toString());
		} catch(TGC_EFripInfoException anException)
		{
			anException.printStackTrace();
			throw anException;
		} catch(Exception anException)
		{
			anException.printStackTrace();
			throw new TGC_EFripInfoException(key, anException.toString());
		}

		// The match is exact. Any other algorithm name, including a different spelling of the same
		// class, enables merging.
		if (mergeAlgo.equals(sFileToFileMergeAlgorithm))
			return false;
		else
			return true;
	}
}
