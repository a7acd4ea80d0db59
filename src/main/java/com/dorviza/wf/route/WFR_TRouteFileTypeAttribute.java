/*
 * Supplies the file-type names that this attribute's enum rules choose from, and creates those
 * rules with the "filetype." localization prefix and "PDF" as the starting value. The names come
 * from the file server proxy when one was given, otherwise from a built-in sorted list. They are
 * computed on an instance's first getEnums call. A static list is shared by all instances: it
 * holds the built-in names, or the list from any proxy that reported more than ten types, so later
 * instances without a proxy reuse it.
 */
package com.dorviza.wf.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;

import java.util.ArrayList;
import java.util.Collections;

public class WFR_TRouteFileTypeAttribute extends WFR_TRouteAttribute
{
	private ArrayList<String> iFileTypes;
	private static ArrayList<String> sDefaultFileTypes;

	private FS_TProxy iFSProxy;
	
	public WFR_TRouteFileTypeAttribute(FS_TProxy inFSProxy)
	{
		iFSProxy=inFSProxy;
		// initAfterConstruction adds the error output, a first rule from getNewRule and the
		// trailing unmatched rule.
		initAfterConstruction();
	}
	
	public String getID()	{
		return "BS_TFileTypeRouter"; 
	}
	
	public String getName(){
		return Loc.translate("route.att.filetype");
	}
	
	protected ArrayList<String> getEnums() {
		if (iFileTypes == null)
		{
			// calcFileTypes never returns null, so the proxy is queried at most once per instance.
			// The same list object, possibly the shared static one, is returned each time.
			iFileTypes = calcFileTypes(iFSProxy);
		}
		return iFileTypes != null ? iFileTypes : sDefaultFileTypes;
	}
	
	public WFR_TRouteRule getNewRule(){
		return new WFR_TRouteEnumRule(this, "filetype.", "PDF");
	}


	private static ArrayList<String> calcFileTypes(FS_TProxy inFSProxy)
	{
		ArrayList<String> file_types = null;
		try
		{
			// The built-in list is built only when the static list has not yet been set by an
			// earlier call or by a proxy result.
			if (inFSProxy == null) {
				// built-in default list, used when no file server proxy is available
				if (sDefaultFileTypes == null) {
					sDefaultFileTypes = new ArrayList<String>(100);
					sDefaultFileTypes.add("GRC");
					sDefaultFileTypes.add("GRS");
					sDefaultFileTypes.add("GRI");
					sDefaultFileTypes.add("GRQ");
					sDefaultFileTypes.add("GRA");
					sDefaultFileTypes.add("GRR");
					sDefaultFileTypes.add("GRT");
					sDefaultFileTypes.add("GRM");
					sDefaultFileTypes.add("GRT");
					sDefaultFileTypes.add("GRO");
					sDefaultFileTypes.add("GRZ");
					sDefaultFileTypes.add("IMP");
					sDefaultFileTypes.add("PS");
					sDefaultFileTypes.add("EPS");
					sDefaultFileTypes.add("PDF");
					sDefaultFileTypes.add("DCS");
					sDefaultFileTypes.add("BG_LC");
					sDefaultFileTypes.add("BG_CT");
					sDefaultFileTypes.add("BG_LP");
					sDefaultFileTypes.add("BG_JS");
					sDefaultFileTypes.add("TIFF_IT");
					sDefaultFileTypes.add("TIFF");
					sDefaultFileTypes.add("JFIF");
					sDefaultFileTypes.add("JPEG");
					sDefaultFileTypes.add("PSD");
					sDefaultFileTypes.add("CTD");
					sDefaultFileTypes.add("CDI_bitmap");
					sDefaultFileTypes.add("CDI_crystal");
					sDefaultFileTypes.add("GRV");
					sDefaultFileTypes.add("TXT");
					sDefaultFileTypes.add("ZIP");
					sDefaultFileTypes.add("AI");
					sDefaultFileTypes.add("AICS");
					sDefaultFileTypes.add("PICT");
					sDefaultFileTypes.add("PLA");
					sDefaultFileTypes.add("BG_PLA");
					sDefaultFileTypes.add("STA");
					sDefaultFileTypes.add("PAF");
					sDefaultFileTypes.add("TCP");
					sDefaultFileTypes.add("XML");
					sDefaultFileTypes.add("MLF");
					sDefaultFileTypes.add("BMP");
					sDefaultFileTypes.add("GIF");
					sDefaultFileTypes.add("CTI");
					sDefaultFileTypes.add("SIG");
					sDefaultFileTypes.add("ASS");
					sDefaultFileTypes.add("CSV");
					sDefaultFileTypes.add("PAG");
					sDefaultFileTypes.add("BG_RLD");
					sDefaultFileTypes.add("LEN");
					sDefaultFileTypes.add("LENX");
					sDefaultFileTypes.add("ARD");
					sDefaultFileTypes.add("CF2");
					sDefaultFileTypes.add("EPF");
					sDefaultFileTypes.add("MFG");
					sDefaultFileTypes.add("JDF");
					sDefaultFileTypes.add("PDFN");
					sDefaultFileTypes.add("PDFSC");
					sDefaultFileTypes.add("PDFPLA");
					sDefaultFileTypes.add("PDFSTA");
					sDefaultFileTypes.add("PAFSC");
					sDefaultFileTypes.add("WRL");
					sDefaultFileTypes.add("RTL");
					sDefaultFileTypes.add("MJM");
					sDefaultFileTypes.add("PPF");
					sDefaultFileTypes.add("PPML");
					sDefaultFileTypes.add("ArtP");
					// sort them
					Collections.sort(sDefaultFileTypes);
				}
				file_types = sDefaultFileTypes;
			} else {
				BG_TList ftypes = inFSProxy.SupportedFileTypes();
				file_types = new ArrayList<String>(1 + ftypes.size());
				for(int i=0; i<ftypes.size(); i++) {
					file_types.add((String)ftypes.elementAt(i));
				}
				Collections.sort(file_types);
				// Only lists of more than ten names replace the static list: a server reporting 40
				// types is cached, one reporting 5 is not.
				if (file_types.size() > 10)	{
					// cache for un-connected use
					sDefaultFileTypes = file_types;
				}
			}
		}
		catch (Throwable t) {
			// On any failure, such as a proxy error or a non-String entry, the names gathered so
			// far are kept and "PDF" is appended; with nothing gathered the result is just
			// ["PDF"].
			if (file_types == null) {	
				file_types = new ArrayList<String>(1);				
			}
			file_types.add("PDF");
			t.printStackTrace();
		}
		return file_types;
	}
}
