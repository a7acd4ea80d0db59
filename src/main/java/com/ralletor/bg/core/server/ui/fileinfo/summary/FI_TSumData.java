/*
 * Gathers summary properties for a set of file URLs by asking a data provider to fill the same
 * request table for each URL, and caches the result tables in a shared vector. getInfo fills the
 * vector under its lock on first use, and XMPEnabled triggers that same fill before reporting
 * whether any result carried a true XMPInfo. Icons, XML saving and the name query return fixed
 * empty answers.
 */
package com.ralletor.bg.core.server.ui.fileinfo.summary;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IData;
import com.ralletor.bg.core.server.ui.fileinfo.FI_IDataProvider;
import com.ralletor.bg.core.server.ui.fileinfo.FI_TDataProviderAdapter;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;

/**
 * Get the Summary Info
 *
 * iInfos
 *      The info array of type Hashtable
 *      The array has at most <size of iURLs> Hashtable elements
 */
public class FI_TSumData extends FI_IData {
	
	public static int F_RSP = 0x0200;
			
	private BG_TURL[] iURLs;
	private Vector iInfos;
	private boolean iXMPEnabled = false;
	
	//Constructor
	public FI_TSumData(BG_TURL[] aURLs,
			FI_IDataProvider aProvider) {
		
		iURLs = aURLs ;
		// aURLs must be non-null, since its length is read here.
		iInfos = new Vector(1+iURLs.length);
		// Every query made by GetInfo goes through this adapter.
		iDataProvider = new FI_TDataProviderAdapter(aProvider);
	}
	
	//Get an Icon
	public Icon getIcon(int aIconType) {
		return null;
	}

	public int getIconCount() {
		return 0;
	}

	public String getIconLabel(int aIconType) {
		return null;
	}

	//Get the info
	public Object getInfo() {
		synchronized (iInfos) {
			// The vector stays empty if there are no URLs or every query failed, so later calls
			// query again.
			if (iInfos.isEmpty()){
				GetInfo();
			}
		}
		// This is the live shared vector, not a copy.
		return iInfos;
	}

	//Get the type
	public String getType() {
		return "Summary";
	}

	public boolean SaveAsXML(){
		return false;
	}
	
	
	public String getMacName() {
		return "";
	}
	
	//Get the info and fill the internal info array
	private void GetInfo() {

		synchronized (iInfos) {

			// Each key mapped to the null marker names a property to request, and this one table
			// is passed for every URL.
			Hashtable props = new Hashtable();
			
			props.put("XMPInfo", BG_TAnyNull.sInstance);

			props.put("Type", BG_TAnyNull.sInstance);
			props.put("TypeVariant", BG_TAnyNull.sInstance);
			props.put("Info", BG_TAnyNull.sInstance);

			props.put("VSize", BG_TAnyNull.sInstance);
			props.put("HSize", BG_TAnyNull.sInstance);
			props.put("HScale", BG_TAnyNull.sInstance);
			props.put("VScale", BG_TAnyNull.sInstance);

			props.put("LeftMargin", BG_TAnyNull.sInstance);
			props.put("RightMargin", BG_TAnyNull.sInstance);

			props.put("TopMargin", BG_TAnyNull.sInstance);
			props.put("BottomMargin", BG_TAnyNull.sInstance);

			props.put("Inks", BG_TAnyNull.sInstance);
			props.put("DependenciesEx", BG_TAnyNull.sInstance);
			props.put("CADFiles", BG_TAnyNull.sInstance);

			props.put("Pages", BG_TAnyNull.sInstance);
			props.put("Fonts", BG_TAnyNull.sInstance);
			props.put("BarCodes", BG_TAnyNull.sInstance);
			props.put("Layers", BG_TAnyNull.sInstance);

			props.put("Job", BG_TAnyNull.sInstance);
			props.put("NrPages", BG_TAnyNull.sInstance);

			props.put("IOB.VResolution", BG_TAnyNull.sInstance);
			props.put("IOB.HResolution", BG_TAnyNull.sInstance);
			props.put("IOB.#MeasurementUnits", BG_TAnyNull.sInstance);
			props.put("IOB.#ImageSubtype", BG_TAnyNull.sInstance);
			props.put("IOB.#ChannelEncoding", BG_TAnyNull.sInstance);

			props.put("IOB?GRX.Flags", BG_TAnyNull.sInstance);

			props.put("ScreenSetsEx", BG_TAnyNull.sInstance);

			props.put("ProcessingSteps", BG_TAnyNull.sInstance);

			// Init status
			iXMPEnabled = false;
			// Get information
			for (int i = 0; i < iURLs.length; i++) {
				// Get information and add URL information
				try {
					// A URL whose query throws adds no table, so the vector holds at most
					// iURLs.length tables.
					Hashtable sumToAdd = iDataProvider.queryFile(
							iURLs[i].ToURI(), props);
					// The URL is stored in each result so callers can tell which file it
					// describes. It replaces any "URL" value the provider returned.
					sumToAdd.put("URL", iURLs[i]);

					// Adding found info to Information vector
					iInfos.add(sumToAdd);
					
					// Set XMP status
					if ((!iXMPEnabled) && (sumToAdd.containsKey("XMPInfo"))) {

						Object found = sumToAdd.get("XMPInfo");

						// Only a Boolean true sets the flag. Once it is set, later results are not
						// checked.
						if ((found instanceof Boolean)
								&& ((Boolean) found).booleanValue()) {
							iXMPEnabled = true;
						}
					}
				} catch (Throwable t) {
					// The throwable is caught inside the loop, so one failing file does not stop
					// the rest.
					t.printStackTrace();
				}
			}
		}
	}
	
	public boolean XMPEnabled(){
		// This fills the vector first, so the flag reflects the finished queries.
		this.getInfo();
		return iXMPEnabled;
	}
}
