/*
 * Resolves storage locations for jobs, products and data zones, and turns location templates into
 * BG_TURL values. The private GetLocation tries four sources in order: the customer's own
 * location, regex rules stored as misc settings, the stored default container, path and file name,
 * and finally a system default built from the server's default container. Settings are read and
 * written as serialized objects through the provider given to SetSrvProvider, which must be set
 * before any method that uses it. ResolveLocation fills a T_TName from the job, its customer and
 * an optional file URL, resolves the template, and reports failures to a caller's list and to the
 * error observer. The nested provider classes either delegate to a job proxy or let a subclass
 * supply the lookup and setting methods directly.
 */
package com.dorviza.server.utl;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.templatenames.T_EIncompatibleTypeException;
import com.ralletor.bg.core.server.templatenames.T_ENoSuchKeyException;
import com.ralletor.bg.core.server.templatenames.T_TName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SN_TLocationResolver
{
	/**
	 * Misc-setting prefix for job location keys; it is also the log tag for job results and the
	 * prefix of the HasDataConfigured flag.
	 */
	public static final String sPrefix = "SJL";
	public static final String sKeyDefaultJLContainer = "DefaultJobLocationContainer";
	public static final String sKeyDefaultJLPath = "DefaultJobLocationPath";
	public static final String sKeyAutoJL = "AutoJobLocation";

	/**
	 * Misc-setting prefix shared by product locations and data zones; the two differ only in
	 * whether a file name is appended.
	 */
	public static final String sPrdPrefix = "SPL";
	public static final String sKeyDefaultPLContainer = "DefaultProductLocationContainer";
	public static final String sKeyDefaultPLPath = "DefaultProductLocationPath";
	public static final String sKeyDefaultPLFileName = "DefaultProductLocationFileName";
	public static final String sKeyAutoPL = "AutoProductLocation";

	/**
	 * Template written into settings by SetDataContainer and appended by the system default when a
	 * file name is wanted.
	 */
	public static final String sSystemDefaultFile = "< file/>.<fileext/>";								// current default product file name
	/**
	 * A stored default file name equal to this, ignoring case, is replaced by sSystemDefaultFile
	 * in GetDefaultLocation.
	 */
	public static final String sOldSystemDefaultFile = "< file/><filetype/>";						// old default with separated filetype

	/**
	 * Supplies settings, customers, the template object and the container proxy; most methods
	 * dereference it without a null check.
	 */
	private SN_AbstractLocationResolver iSrvProvider;
	private Logger iLogger = LoggerFactory.getLogger(SN_TLocationResolver.class);
	private Observer iErrorObs;						// notified when a location template could not be fully resolved

	public SN_TLocationResolver()
	{
	}

	public void SetSrvProvider(SN_AbstractLocationResolver theSrvProvider)
	{
		iSrvProvider = theSrvProvider;
	}

	public void SetErrorObserver(Observer theObserver)
	{
		iErrorObs = theObserver;
	}

	/**
	 * Job location with no file: product keys are not used and no file name is ever appended.
	 */
	public String GetLocation(J_TJobWrapper theJob) throws Exception
	{
		return GetLocation(theJob, null, false, false);
	}

	/**
	 * Product location including a file name; theURL feeds the file variables used by the rules.
	 */
	public String GetProductLocation(J_TJobWrapper theJob, BG_TURL theURL) throws Exception
	{
		return GetLocation(theJob, theURL, true, true);
	}

	/**
	 * Reads the same product settings as GetProductLocation but stops at the folder, so no file
	 * name is appended.
	 */
	public String GetDataZone(J_TJobWrapper theJob, BG_TURL theFile) throws Exception
	{
		return GetLocation(theJob, theFile, true, false);
	}

	//JobLocation: [SJL] DefaultJobLocationContainer + DefaultJobLocationPath + regel die een string geeft
	//ProductLocation:  [SPL] DefaultProductLocationContainer + DefaultProductLocationPath + regel die een string geeft
	//DataZone: [SPL] DefaultProductLocationContainer + DefaultProductLocationPath + regel die een string geeft (dus geen bestandsnaam)
	//Deze functie is er voor GetLocation, GetProductLocation en GetDataZone
	private String GetLocation(J_TJobWrapper theJob, BG_TURL theFile, boolean pIsProduct, boolean pIncludeFileName) throws Exception
	{
		// Each source returns null when it has nothing to offer, so the first non-null result wins
		// and later sources are not consulted.
		String result = null;
		String customer = null;
		if (theJob != null)
		{
			customer = theJob.getCustomer();
		}
		J_TCustomerWrapper customerW = null;
		// A customer is looked up only when the provider has job methods; a failed lookup is
		// ignored and leaves customerW null, so rules and defaults still run without customer
		// data.
		if (customer != null && iSrvProvider.hasJobMethods())
		{
			try
			{
				customerW = iSrvProvider.GetCustomer(customer);
			}
			catch (Exception e)
			{
				// ignore
			}
		}

		// Example: a customer with no product location, no matching rule and a stored default
		// container and path yields the default location.
		result = GetCustomerLocation(customerW, pIsProduct);
		if (result == null)
		{
			result = GetRuleBasedLocation(theJob, customerW, theFile, pIsProduct, pIncludeFileName);
		}
		if (result == null)
		{
			result = GetDefaultLocation(pIsProduct, pIncludeFileName);
		}
		if (result == null)
		{
			result = GetSystemDefault(pIsProduct, pIncludeFileName);
		}
		return result;
	}

	/**
	 * Returns the customer's stored location as is, with no template resolving; null when there is
	 * no customer or it has no location of the requested kind.
	 */
	private String GetCustomerLocation(J_TCustomerWrapper pCustomer, boolean pIsProduct)
	{
		String result = null;
		if (pCustomer != null)
		{
			if (pIsProduct)
			{
				result = pCustomer.getPrdLocation();
			}
			else
			{
				result = pCustomer.getJobLocation();
			}
		}
		if (result != null)
		{
			iLogger.debug("{} via CustomerLocation: {}", pIsProduct? sPrdPrefix:sPrefix, result);
		}
		return result;
	}

	//Use the rules in the MiscSettings (SPL, AutoProductLocation)
	private String GetRuleBasedLocation(J_TJobWrapper pJob, J_TCustomerWrapper pCustomer, BG_TURL pFile, boolean pIsProduct, boolean pIncludeFileName) throws Exception
	{
		String result = null;
		String matchingRuleRegex = null;
		if (iSrvProvider.hasJobMethods())
		{
			List<Hashtable<String, Object>> rules = null;
			// Rules are stored under AutoProductLocation or AutoJobLocation as a serialized Vector
			// of Hashtables; an empty or missing setting means no rules apply.
			byte[] rulesData = iSrvProvider.RetrieveMiscSetting(pIsProduct ? sPrdPrefix : sPrefix, pIsProduct ? sKeyAutoPL : sKeyAutoJL);
			if (rulesData != null && rulesData.length > 0)
			{
				rules = (Vector<Hashtable<String, Object>>) Bytes2Object(rulesData);
			}
			if (rules != null && rules.size() > 0)
			{
				// The template is filled from the job, customer and file so a rule's source field
				// can refer to any of their variables.
				T_TName tName = iSrvProvider.GetTName();
				if (pJob != null)
				{
					pJob.FillTemplate(tName);
				}
				if (pCustomer != null)
				{
					pCustomer.FillTemplate(tName);
				}
				if (pFile != null)
				{
					FillTemplateFromURL(tName, pFile);
				}

				Iterator<Hashtable<String, Object>> ruleIt = rules.iterator();
				// Rules are tested in stored order and the first match wins, so reordering the
				// rules can change the result.
				while (result == null && ruleIt.hasNext())
				{
					Hashtable<String, Object> ruleEntry = ruleIt.next();
					// Product rules name their field under "sourcefield", job rules under
					// "jobfield".
					String srcField = (String) ruleEntry.get(pIsProduct ? "sourcefield" : "jobfield");
					String regex = (String) ruleEntry.get("regex");
					String path = (String) ruleEntry.get("path");
					BG_TURL container = (BG_TURL) ruleEntry.get("container");
					String filename = pIsProduct && pIncludeFileName ? (String) ruleEntry.get("filename") : null;
					String fieldVal = tName.Resolve(srcField);
					// A field that does not fully resolve is skipped rather than matched, so
					// unresolved template text never selects a rule.
					if (fieldVal != null && tName.WasFullyResolved(fieldVal, srcField))
					{
						Pattern pattern = Pattern.compile(regex);
						Matcher matcher = pattern.matcher(fieldVal);
						// matches() needs the whole value to match: regex "AC.*" accepts "ACME"
						// but regex "AC" does not.
						if (matcher.matches())
						{
							// Builds container text + "/" + path, plus "/" + filename for products
							// with a file name; the path and file name are returned as stored, not
							// resolved here.
							StringBuilder location = new StringBuilder(container.toString2());
							location.append("/");
							location.append(path);
							if (pIsProduct && pIncludeFileName && filename != null)
							{
								location.append("/");
								location.append(filename);
							}
							result = location.toString();
							// Kept only so the debug log can show which rule produced the
							// location.
							matchingRuleRegex = regex;
						}
					}
				}
			}
		}
		if (result != null)
		{
			iLogger.debug("{} via Rules: {}", pIsProduct? sPrdPrefix:sPrefix, result);
			if (matchingRuleRegex != null)
			{
				iLogger.debug("matching rule: {}", matchingRuleRegex);
			}
		}
		return result;
	}

	/**
	 * Builds the location from the stored default container, path and, for products with a file
	 * name, the default file name.
	 */
	private String GetDefaultLocation(boolean pIsProduct, boolean pIncludeFileName) throws Exception
	{
		String result = null;
		if (iSrvProvider.hasJobMethods())
		{
			byte[] containerData = iSrvProvider.RetrieveMiscSetting(pIsProduct? sPrdPrefix:sPrefix, pIsProduct? sKeyDefaultPLContainer : sKeyDefaultJLContainer);
			byte[] pathData = iSrvProvider.RetrieveMiscSetting(pIsProduct? sPrdPrefix:sPrefix, pIsProduct? sKeyDefaultPLPath : sKeyDefaultJLPath);
			byte[] fileNameData = pIsProduct && pIncludeFileName ? iSrvProvider.RetrieveMiscSetting(sPrdPrefix, sKeyDefaultPLFileName):null;
			// All required settings must be present; when a file name is needed but missing, this
			// source yields null and the system default is used.
			if (containerData != null && pathData != null && (!(pIsProduct && pIncludeFileName)/*file is needed otherwise*/ || fileNameData != null))
			{
				BG_TURL containerURL = (BG_TURL) Bytes2Object(containerData);
				String path = (String) Bytes2Object(pathData);
				if (containerURL != null)
				{
					StringBuilder location = new StringBuilder(containerURL.toString2());
					// A path that deserializes to null leaves just the container text as the
					// result, with no file name.
					if (path != null)
					{
						location.append("/");
						location.append(path);
						if (pIsProduct && pIncludeFileName)
						{
							String filename = (String) Bytes2Object(fileNameData);
							if (filename != null)
							{
								// Maps the old default file name with a separate type onto the
								// current name with an extension.
								if (filename.equalsIgnoreCase(sOldSystemDefaultFile))
								{
									filename = sSystemDefaultFile;
								}
								location.append("/");
								location.append(filename);
							}
						}
					}
					result = location.toString();
				}
			}
		}
		if (result != null)
		{
			iLogger.debug("{} via Defaultlocation: {}", pIsProduct? sPrdPrefix:sPrefix, result);
		}
		return result;
	}

	public BG_TURL GetVDPImagesRoot() throws Exception
	{
		BG_TURL result = null;
		BG_TURL dataContainer = GetDataContainer(false);
		// The images folder is a "VDP_Images" child of the job data container, or its
		// default-container fallback.
		if(dataContainer != null) result = dataContainer.Child("VDP_Images");
		return result;
	}

	/**
	 * Creates the images folder and any missing parents on the local file system when it does not
	 * exist yet.
	 */
	public void EnsureVDPImagesRootExists() throws Exception
	{
		BG_TURL vdpImgRoot = GetVDPImagesRoot();
		if(vdpImgRoot != null)
		{
			File folder = new File(vdpImgRoot.LocalName());
			if(!folder.exists())
			{
				folder.mkdirs();
			}
		}
	}

	/**
	 * Returns a container only when the job and product containers are equal; if neither is
	 * stored, both fall back to the same default container and that one is returned.
	 */
	public BG_TURL GetWFKDataContainer() throws Exception
	{
		BG_TURL url1 = GetDataContainer(false);
		if(url1 == null) return null;
		BG_TURL url2 = GetDataContainer(true);
		if(url2 == null) return null;
		return url1.equals(url2) ? url1 : null;
	}

	/**
	 * Stores one container for both jobs and products, seeds missing path and file name settings,
	 * then ensures the images folder exists.
	 */
	public void SetWFKDataContainer(BG_TURL pContainer) throws Exception
	{
		SetDataContainer(false, pContainer);
		SetDataContainer(true, pContainer);
		EnsureVDPImagesRootExists();
	}

	public boolean HasWFKDataContainerConfigured() throws Exception
	{
		if(iSrvProvider.hasJobMethods())
		{
			// The flag lives under the job prefix; only a stored Boolean true counts as
			// configured.
			byte[] data = iSrvProvider.RetrieveMiscSetting(sPrefix, "HasDataConfigured");
			if(data != null)
			{
				Object result = Bytes2Object(data);
				return Boolean.TRUE.equals(result);
			}
		}
		return false;
	}

	public void SetHasWFKDataContainerConfigured() throws Exception
	{
		if(iSrvProvider.hasJobMethods())
		{
			byte[] data = Object2Bytes(true);
			iSrvProvider.StoreMiscSetting(sPrefix, "HasDataConfigured", data);
		}
	}

	/**
	 * Falls back to the server's default container when the setting is missing or deserializes to
	 * null.
	 */
	private BG_TURL GetDataContainer(boolean pIsProduct) throws Exception
	{
		BG_TURL result = null;
		if (iSrvProvider.hasJobMethods())
		{
			byte[] data = iSrvProvider.RetrieveMiscSetting(pIsProduct? sPrdPrefix:sPrefix, pIsProduct? sKeyDefaultPLContainer : sKeyDefaultJLContainer);
			if (data != null)
			{
				result = (BG_TURL) Bytes2Object(data);
			}
			if (result == null)
			{
				result = getDefaultContainer();
			}
		}
		return result;
	}

	private void SetDataContainer(boolean pIsProduct, BG_TURL pContainer) throws Exception
	{
		if (iSrvProvider.hasJobMethods())
		{
			byte[] data = Object2Bytes(pContainer);
			// Existing path and file name settings are kept; they are filled with the system
			// values only when missing or empty, so a custom path survives a container change.
			if (data != null)
			{
				iSrvProvider.StoreMiscSetting(pIsProduct? sPrdPrefix:sPrefix, pIsProduct? sKeyDefaultPLContainer : sKeyDefaultJLContainer, data);
			}
			byte[] pathData = iSrvProvider.RetrieveMiscSetting(pIsProduct? sPrdPrefix:sPrefix, pIsProduct? sKeyDefaultPLPath : sKeyDefaultJLPath);
			if (pathData == null || Bytes2Object(pathData) == null)
			{
				// Example: for jobs the seeded path is "/Jobs/<job/>", which is resolved later as
				// a template.
				byte[] sysPathData = Object2Bytes(GetSystemFolder(pIsProduct));
				iSrvProvider.StoreMiscSetting(pIsProduct? sPrdPrefix:sPrefix, pIsProduct? sKeyDefaultPLPath : sKeyDefaultJLPath, sysPathData);
			}
			if (pIsProduct)
			{
				byte[] fileNameData = iSrvProvider.RetrieveMiscSetting(sPrdPrefix, sKeyDefaultPLFileName);
				if (fileNameData == null || Bytes2Object(fileNameData) == null)
				{
					byte[] sysFileNameData = Object2Bytes(sSystemDefaultFile);
					iSrvProvider.StoreMiscSetting(sPrdPrefix, sKeyDefaultPLFileName, sysFileNameData);
				}
			}
		}
	}

	/**
	 * System default job location, built from the default container without product folder or file
	 * name.
	 */
	public String GetSystemDefault()
	{
		return GetSystemDefault(false, false);
	}

	private String GetSystemFolder(boolean pIsProduct)
	{
		// Template folders appended directly to the container text; the product folder uses
		// customer id and product name variables.
		return pIsProduct ? "/Products/<bstpr:productcusid/>/<bstpr:productname/>" : "/Jobs/<job/>";
	}
	/**
	 * Any exception is printed and the result stays null, so the last fallback of GetLocation can
	 * return null.
	 */
	private String GetSystemDefault(boolean pIsProduct, boolean pIncludeFileName)
	{
		String result = null;
		try
		{
			BG_TURL url = getDefaultContainer();
			if (url != null)
			{
				StringBuilder location = new StringBuilder(url.toString2());
				location.append(GetSystemFolder(pIsProduct));
				if(pIsProduct && pIncludeFileName)
				{
					location.append("/");
					location.append(sSystemDefaultFile);
				}
				result = location.toString();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (result != null)
		{
			iLogger.debug("{} via SystemDefault: {}", pIsProduct? sPrdPrefix:sPrefix, result);
		}
		return result;
	}

	private BG_TURL getDefaultContainer() throws Exception
	{
		return getDefaultContainer(iSrvProvider.GetContainerProxy());
	}

	/**
	 * Prefers the proxy's default container; otherwise takes the first entry enumerated from the
	 * job containers, which is arbitrary when there are several because Hashtable order is
	 * unspecified.
	 */
	public static BG_TURL getDefaultContainer(CW_TProxy pContainerProxy) throws Exception
	{
		BG_TURL result = null;
		Hashtable<String, Object> container = null;
		Hashtable<String, Object> defaultContainer = pContainerProxy.GetDefaultContainer();
		if (defaultContainer != null)
		{
			container = defaultContainer;
		}
		else
		{
			Hashtable<String, Hashtable<String, Object>> allContainers = pContainerProxy.GetJobContainers();
			if (allContainers != null && allContainers.size() >= 1)
			{
				Enumeration<String> enu = allContainers.keys();
				while (enu.hasMoreElements())
				{
					container = allContainers.get(enu.nextElement());
					break;
				}
			}
		}
		if (container != null)
		{
			// The container's "URL" entry is the result; null when there is no container or it has
			// no such entry.
			result = (BG_TURL) container.get("URL");
		}

		return result;
	}

	// Used to create and resolve a variable location, e.g. "/somefolder/<job/>/somesubfolder".
	// The variables are always resolved with the job and its customer.
	// If you want to resolve other variable sources, you can further adjust the value returned by "ResolveLocation", according to your needs.
	public BG_TURL ResolveLocation(String pTemplate, J_TJobWrapper pJob)
	{
		// Job-only resolve, with no file variables and no error list.
		return ResolveLocation(pTemplate, pJob, null, false, null);
	}

	// Optionally resolve variables from a file, as one example.
	public BG_TURL ResolveLocation(String pTemplate, J_TJobWrapper pJob, BG_TURL pTurlOptionalForTName)
	{
		return ResolveLocation(pTemplate, pJob, pTurlOptionalForTName, false, null);

	}

	public BG_TURL ResolveLocation(String pTemplate, J_TJobWrapper pJob, BG_TURL pTurlOptionalForTName, List<String> pResolvedErrors)
	{
		return ResolveLocation(pTemplate, pJob, pTurlOptionalForTName, false, pResolvedErrors);

	}

	public BG_TURL ResolveProductLocation(String pTemplate, J_TJobWrapper pJob, BG_TURL pTurlOptionalForTName)
	{
		return ResolveLocation(pTemplate, pJob, pTurlOptionalForTName, true, null);
	}

	/**
	 * Returns null when the template cannot be fully resolved or no provider is set and the
	 * template needs resolving.
	 */
	private BG_TURL ResolveLocation(String pTemplate, J_TJobWrapper pJob, BG_TURL pTurlOptionalForTName, boolean pIsProduct, List<String> pResolvedErrors)
	{
		String result = null;
		BG_TURL turlResult = null;
		// A template without variables skips the provider entirely; backslashes are still turned
		// into '/'.
		if(T_TName.IsFullyResolved(pTemplate))
		{
			// No resolving necessary
			turlResult = T_TName.AsURL2(pTemplate.replace('\\','/'));
		}
		else if (iSrvProvider != null)
		{
			T_TName tName = iSrvProvider.GetTName();
			// pJob must be non-null here, since it is dereferenced while filling the template.
			FillTemplateFromJob(tName, pJob);
			// Keeps job values usable in file names: a job value "A/B:C" becomes "A_B_C" before
			// resolving.
			replaceInvalidWindowsFileNameChars(tName, "job", "_");
			if (pTurlOptionalForTName != null)
			{
				FillTemplateFromURL(tName, pTurlOptionalForTName);
			}
			// Product values are sanitized only for product templates.
			if(pIsProduct)
				replaceInvalidWindowsFileNameChars(tName, "product", "_");
			String resolved = tName.Resolve(pTemplate);
			if (tName.WasFullyResolved(resolved, pTemplate))
			{
				result = resolved.replace('\\','/'); // prefer '/' as separator
				// Remove any whitespace before '/'
				result = result.replaceAll("\\s+\\/", "/").trim();
				turlResult = T_TName.AsURL2(result);
			}
			else
			{
				if (pResolvedErrors != null) // clients can use this to find out why the resolve failed
				{
					// The partly resolved text is added so callers can see which variables
					// remained.
					pResolvedErrors.add(resolved);
				}

				if (iErrorObs != null)
				{
					// The observer receives null as the observable and a message holding the
					// template and its partial result.
					iErrorObs.update(null, "SN_TLocationResolver:" + "Problem resolving:" + pTemplate + " Result:" + resolved);
				}
			}
		}
		return turlResult;
	}

	private void FillTemplateFromJob(T_TName pTName, J_TJobWrapper pJob)
	{
		pJob.FillTemplate(pTName);
		String custstr = pJob.getCustomer();
		if (custstr != null)
		{
			try
			{
				// Customer values are added only when job methods exist; a failed lookup is
				// printed and the template keeps only job values.
				if(iSrvProvider.hasJobMethods())
				{
					J_TCustomerWrapper customer = iSrvProvider.GetCustomer(custstr);
					if (customer != null)
					{
						customer.FillTemplate(pTName);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets only variables the template defines: file gets the URL's file part, filespec the whole
	 * URL, filelocation and fileurl its parent, falling back to the URL itself when Parent throws.
	 */
	private void FillTemplateFromURL(T_TName pTName, BG_TURL pTURL)
	{
		try
		{
			if (pTName.IsDefined("file"))
			{
				String filename = pTURL.FilePart();
				if (filename != null)
				{
					pTName.SetValue("file", filename);
				}
			}
			if (pTName.IsDefined("filespec"))
			{
				pTName.SetValue("filespec", pTURL);
			}
			if (pTName.IsDefined("filelocation"))
			{
				try
				{
					pTName.SetValue("filelocation", pTURL.Parent());
				}
				catch (Exception e)
				{
					pTName.SetValue("filelocation", pTURL);
				}
			}
			if (pTName.IsDefined("fileurl"))
			{
				try
				{
					pTName.SetValue("fileurl", pTURL.Parent());
				}
				catch (Exception e)
				{
					pTName.SetValue("fileurl", pTURL);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// Windows reserved file name characters \ / : * ? " < > |
	// Replaces them in all string values of the given category, except file:// URLs
	static void replaceInvalidWindowsFileNameChars(T_TName pTName, String oCategory, String pReplace_Char)
	{
		String[] keys = pTName.GetAllKeys();
		if(keys != null && keys.length > 0)
		{
			Pattern regPattern = Pattern.compile("[\\\\/:\"*?<>|]");
			for (String key : keys)
			{
				try
				{
					if (oCategory.equals(pTName.GetCategory(key)))
					{
						Object value = pTName.GetValue(key);
						if (value instanceof String)
						{
							String strVal = (String) value;
							if (!strVal.startsWith("file://"))
							{
								strVal = regPattern.matcher(strVal).replaceAll(pReplace_Char);
								// Writes back only when a character was replaced, leaving
								// unchanged values untouched.
								if (!value.equals(strVal))
								{
									pTName.SetValue(key, strVal);
								}
							}
						}
					}
				} catch (T_ENoSuchKeyException e) {
					// swallow
				} catch (T_EIncompatibleTypeException e) {
					// swallow
				}
			}
		}
	}

	/**
	 * Null or empty data yields null without opening a stream, which is how missing and empty
	 * settings are treated alike.
	 */
	private Object Bytes2Object(byte[] pData) throws Exception
	{
		Object result = null;
		if (pData != null && pData.length > 0)
		{
			BG_THumanReadableInputStream his = new BG_THumanReadableInputStream(new ByteArrayInputStream(pData));
			result = his.ReadObject();
		}
		return result;
	}

	/**
	 * Writes the object with the human-readable stream that Bytes2Object reads, so stored settings
	 * round-trip.
	 */
	private byte[] Object2Bytes(Object pObject) throws java.io.IOException
	{
		byte result[] = null;
		ByteArrayOutputStream baos = null;
		baos = new ByteArrayOutputStream();
		BG_THumanReadableOutputStream hosr = new BG_THumanReadableOutputStream(baos);
		hosr.WriteObject(pObject);
		result = baos.toByteArray();
		return result;
	}
	//--------------------------------------------------------------------------------
	private abstract static class SN_AbstractLocationResolver
	{
		//--- these could be overridden ---
		public CFS_TProxy GetCFSProxy() { return null; }
		public CW_TProxy GetContainerProxy() { return null; }
		public T_TName GetTName() {	return null; }

		/**
		 * Overriding this to return a proxy is what enables the job methods in
		 * SN_ILocationResolverSrvProvider.
		 */
		public J_TProxy GetJobProxy() { return null; }            // -->hasJobMethods

		// true when the job methods below may be used
		protected abstract boolean hasJobMethods();

		//--- override this (in order to simulate GetJob/GetCustomer/(Retrieve|Store)MiscSetting) ---
		public abstract J_TJobWrapper GetJob(String pName) throws Exception;
		public abstract J_TCustomerWrapper GetCustomer(String pName) throws Exception;
		public abstract byte[] RetrieveMiscSetting(String pPrefix, String pKey) throws Exception;
		public abstract void StoreMiscSetting(String pPrefix, String pKey, byte pValue[]) throws Exception;
	}
	//--------------------------------------------------------------------------------
	public static class SN_ILocationResolverSrvProvider extends SN_AbstractLocationResolver
	{
		//--- do NOT override those --
		protected final boolean hasJobMethods()
		{
			// Job methods exist exactly when a job proxy is supplied, and the resolver checks this
			// before calling any of the delegating methods below.
			return GetJobProxy() != null;
		}

		//--- wrapper to have a common API ---
		public J_TJobWrapper GetJob(String pName) throws Exception { return GetJobProxy().GetJob(pName); }
		/**
		 * Each of these delegates to the job proxy, which is called again for every request.
		 */
		public J_TCustomerWrapper GetCustomer(String pName) throws Exception { return GetJobProxy().GetCustomer(pName); }
		public byte[] RetrieveMiscSetting(String pPrefix, String pKey) throws Exception { return GetJobProxy().RetrieveMiscSetting(pPrefix, pKey); }
		public void StoreMiscSetting(String pPrefix, String pKey, byte[] pValue) throws Exception { GetJobProxy().StoreMiscSetting(pPrefix, pKey, pValue); }
	}
	//--------------------------------------------------------------------------------
	public static abstract class SN_ILocationResolverMethProvider extends SN_AbstractLocationResolver
	{
		//--- do NOT override those --
		public final J_TProxy GetJobProxy() { return null; }
		/**
		 * Job methods are always enabled, so the resolver calls the subclass's GetCustomer and
		 * RetrieveMiscSetting directly; the default StoreMiscSetting drops writes unless a
		 * subclass overrides it.
		 */
		protected final boolean hasJobMethods()
		{
			return true;
		}

		// does nothing by default
		public void StoreMiscSetting(String pPrefix, String pKey, byte pValue[]) throws Exception {}
	}
	//--------------------------------------------------------------------------------
}
