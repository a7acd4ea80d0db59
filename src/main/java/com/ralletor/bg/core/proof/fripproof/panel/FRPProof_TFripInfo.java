/*
 * Reads proof device settings from the config server into in-memory tables that the proof panels
 * query. The constructor fills three stores in order. iConfDict maps each configuration under the
 * Config tree to a Hashtable of its items. UI_items maps each child of the UI_Items tree to its
 * subtree. iChameleonDict records under "Merge" whether merging applies. getConfigurations and
 * getUIItemsForConfig reread the server, while getInfoForConfig, getOutdir and getMerging only
 * read the cached tables, so they see whatever the last fill left.
 */
package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDefaultFripInfo;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides the proof configurations, UI items and merge information read
 * from the config server.
 */
public class FRPProof_TFripInfo extends TGC_TDefaultFripInfo {

	/**
	 * Joins config tree names into paths, e.g. "Config" + "/" + a configuration name.
	 */
	private final static String sSep = "/";

	private final static String sConfig = "Config";

	private final static String sUIitems = "UI_Items";

	private final static String sMerge = "Merge";

	private final static String sPROOFClass = "Class";

	private final static String sMergeParameters = "MergeParameters";

	private final static String sMergeAlgorithm = "Algorithm";

	/**
	 * When the proofer device's merge algorithm equals this class name, fillChameleonDict stores
	 * Merge as false.
	 */
	private final static String sFileToFileMergeAlgorithm = "com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm";

	private final static String sOutputType = "OutputType";

	private final static String sOutputTo = "Output to";

	private final static String sOutdir = "Outdir";

	private final static String sProoferName = "ProoferName";

	private final static String sProoferProfile = "ProoferProfile";

	private final static String sPaperSize = "Paper Format";

	private final static String sResolution = "Resolution";

	private final static String sCompression = "Compression";

	private final static String sPPD = "PPD Filespec";

	private final static String sFTP_ServerName = "FTP_ServerName";

	private final static String sFTP_Path = "FTP Path";

	private final static String sPaperHeight = "PaperHeight";

	private final static String sPaperWidth = "PaperWidth";

	private final static String sNRInks = "NRInks";

	private final static String sDriverNrCopies = "Driver Nr Copies";

	private final static String sDriverScaleValue = "Driver Scale Value";

	private final static String sDriverGreyScale = "Driver Greyscale";

	private final static String sProoferType = "ProoferType";
    
    private final static String sSplitSeparations = "Split Separations";
    
    private final static String sPaperTray = "Paper Tray Selection";
    
    private final static String sCenterPage = "Centre Page";

    private final static String sDuplex = "Duplex";
    
    private final static String sDuplexMode = "Duplex Mode";

    private final static String sTiffPreview = "Tiff Preview";

	/**
	 * Maps configuration name to its item Hashtable. A fill that fails part way keeps the
	 * configurations that were added before the failure.
	 */
	private Hashtable iConfDict = null;
    
    /**
     * Holds only the "Merge" Boolean, and only after fillChameleonDict finishes its second step
     * without error; otherwise it stays empty.
     */
    private Hashtable iChameleonDict;

	private CFS_TProxy configProxy;

	/**
	 * Maps UI item name to its subtree. It is replaced by a new table before each fill, so names
	 * from an earlier read do not remain.
	 */
	private Hashtable UI_items;
	/**
	 * creates the information object
	 * 
	 * @param device
	 *            the device identifier
	 * @param configProxy
	 *            the config server proxy to be used
	 */
	public FRPProof_TFripInfo(String device , CFS_TProxy configProxy) throws TGC_EFripInfoException {
		super(device , configProxy);
		try{
			iConfDict = new Hashtable(10);
			iChameleonDict = new Hashtable();
			this.configProxy = configProxy;
			// If this read throws, the outer catch discards the error, so the UI items and the
			// merge information are never loaded and UI_items stays null.
			BG_TTree configTree = getTree(configProxy, sConfig);

			// A failure here only shows a warning; iConfDict keeps the configurations read before
			// the failure.
			try {
                fillConfDict(configTree);
			} catch (Exception ex1) {
				Msg.warning((Component) null,"There are no configurations available!");
			}

			try {
				// UI_items is assigned only after this read succeeds, so a failed read leaves it
				// null.
				BG_TTree uiItemsTree = getTree(configProxy, sUIitems);
				UI_items = new Hashtable();
				fillUIitems(uiItemsTree);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// Runs even when the two earlier steps failed; its exceptions, including
			// TGC_EDispatcherNotRunning, are discarded by the outer catch.
			fillChameleonDict();
		}catch(Exception e){
			// initialisation errors are ignored
		}
	}

	/**
	 * Get configurations that can be supported.
     * 
     * @return the vector of the available configurations.
     * @throws TGC_EFripInfoException for any problems.
	 */
	public Vector getConfigurations() throws TGC_EFripInfoException {

		// The tree is read before the clear, so if this read throws, the method exits and the
		// cached configurations are left as they were.
		BG_TTree tree = getTree(configProxy, sConfig);
		
		try{
			iConfDict.clear();
			fillConfDict(tree);
		}catch(Exception ex){
			// an incomplete configuration list is returned
		}
		
		// Names come out in Hashtable key order, not in the order of the config tree.
		Vector vect = new Vector(iConfDict.size());
		Enumeration e = iConfDict.keys();
		while (e.hasMoreElements()) {
			vect.addElement(e.nextElement());
		}
		return vect;
	}

	/**
	 * Rereads the UI items and the named configuration through the config server found by Finder,
	 * not through the stored proxy. It returns the UI subtree keyed by that configuration's
	 * OutputType, or the "Default" subtree when no subtree matches. Any exception while reading is
	 * printed and null is returned; null is also returned when neither key exists.
	 */
	public BG_TTree getUIItemsForConfig(String n) throws TGC_EFripInfoException {
		try{
			CFS_TProxy configproxy = Finder.getConfigServer();
			BG_TTree uiTree = getTree(configproxy, sUIitems);
			// Replaces the shared UI_items table, so this call also refreshes what the constructor
			// loaded.
			UI_items = new Hashtable();
			fillUIitems(uiTree);
			BG_TTree m = getTree(configproxy, sConfig + FRPProof_TFripInfo.sSep
					+ n);
			String outputType = m.GetDataOfChild(FRPProof_TFripInfo.sOutputType,
					47).toString();
			// Example: OutputType "X" with no "X" entry in UI_items falls back to the "Default"
			// entry.
			BG_TTree items = (BG_TTree) this.UI_items.get(outputType);
			if (items == null) {
				items = (BG_TTree) this.UI_items.get("Default");
			}
			return items;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the information stored for the given configuration.
	 * 
	 * @param configuration -
	 *            the identifier of the configuration.
	 * @return the information hashtable, or null if the configuration is unknown.
	 * @exception TGC_EFripInfoException
	 *                if anything goes wrong
	 */
	public Hashtable getInfoForConfig(String configuration)
			throws TGC_EFripInfoException {
		// Returns the cached table itself, so a caller's changes to it change iConfDict until the
		// next refill.
		return (Hashtable) iConfDict.get(configuration);
	}

	public String getOutdir(String configuration)
			throws TGC_EFripInfoException {
		if (configuration == null) {
			throw new IllegalArgumentException("Configuration is null");
		}
		// get the info Hashtable of this config
		Hashtable conf = (Hashtable) iConfDict.get(configuration);
		if (conf == null) {
			throw new IllegalArgumentException("Configuration " + configuration
					+ " not supported");
		}
		// Returns null when the configuration had no Outdir child, because fillConfDict stores
		// only the items found in the tree.
		return (String) conf.get(sOutdir);
	}

	public double[] getMediaSizes(String mediainfo, double a, double b,
			String[] mediaNames) throws TGC_EFripInfoException {
		// fixed values, independent of the arguments
		double d[] = new double[2];
		d[0] = 300.0;
		d[1] = 300.0;
		return d;
	}

	public Hashtable getChameleonDict() {
		return iChameleonDict;
	}

	public boolean getMerging() {
		// Throws NullPointerException when fillChameleonDict never stored "Merge", for example
		// when the config server could not be read. The literal "Merge" matches sMerge, the key
		// used to store the value.
		return ((Boolean) iChameleonDict.get("Merge")).booleanValue();
	}

	/**
	 * The caller must set UI_items to a table first; each child is stored under its own name.
	 */
	private void fillUIitems(BG_TTree sduiTree) throws TGC_EFripInfoException {
		String uiItem[] = sduiTree.GetChildrenList();
		for (int i = 0; i < uiItem.length; i++) {
			BG_TTree m = sduiTree.GetChild(uiItem[i], 47);
			UI_items.put(uiItem[i], m);
		}
	}

    /**
     * Gets all the configurations inside the Config in RIPserver and puts them
     * in a hashtable. If some item is missing, an TGC_EFripInfoException is
     * rised telling so.
     * 
     * @param configTree
     *            the tree that contains all configurations
     * @throws TGC_EFripInfoException
     *             if some item is missing.
     */
	private void fillConfDict(BG_TTree configTree)
    		throws TGC_EFripInfoException {
		// create a StringBuffer so we can display some useful error messages
		StringBuffer baseKey = new StringBuffer(100);
		// The key prefix built here is used only in exception messages, as prefix + "Config/" +
		// configuration + "/" + item, to name the missing item.
		baseKey.append(BaseKey(null));

		// StringBuffer key that is used for each parameter and error messages
		StringBuffer key = new StringBuffer(baseKey.length() + 20);
		key.append(baseKey.toString()).append(sConfig).append(sSep);
		String configArray[] = configTree.GetChildrenList();
		// An empty Config tree is treated as an error, so callers get an exception instead of an
		// empty iConfDict.
		if (configArray.length == 0) {
			throw new TGC_EFripInfoException("",
					"There are no configurations defined.");
		}
		// A configuration's table goes into iConfDict only after all of its items are read. A
		// configuration with a failing item is therefore left out, and so is every configuration
		// after it.
		for (int i = 0; i < configArray.length; i++) {
			Hashtable d = new Hashtable(10);
			String configKey = configArray[i] + sSep;
			BG_TTree configElement = configTree
					.GetChild(configArray[i]);
			String items[] = configElement.GetChildrenList();
			for (int j = 0; j < items.length; j++) {
				String lItem = items[j];
				// These items throw when their data is null: OutputType, Output to, Outdir,
				// ProoferProfile, Resolution, FTP_ServerName, PaperHeight, PaperWidth and NRInks.
				// The other items store a default or are skipped, and an item that is not a child
				// of the configuration is never stored.
				if (lItem.equals(sOutputType)) {
					String item = (String) configElement
							.GetDataOfChild(sOutputType, 47);
					if (item == null) {
						throw new TGC_EFripInfoException(key.toString()
								+ configKey + sOutputType,
								"could not find item");
					}

					d.put(sOutputType, item);
				} else if (lItem.equals(sOutputTo)) {
					String item = (String) configElement
							.GetDataOfChild(sOutputTo, 47);
					if (item == null) {
						throw new TGC_EFripInfoException(key.toString()
								+ configKey + sOutputTo, "could not find item");
					}
					d.put(sOutputTo, item);
				} else if (lItem.equals(sOutdir)) {
					String item;
					item = (String) configElement.GetDataOfChild(sOutdir, 47);
					if (item == null) {
						throw new TGC_EFripInfoException(key.toString()
								+ configKey + sOutdir, "could not find item");
					}
					d.put(sOutdir, item);
				} else if (lItem.equals(sProoferProfile)) {
					String item;
					item = (String) configElement.GetDataOfChild(
							sProoferProfile, 47);
					if (item == null) {
						throw new TGC_EFripInfoException(key.toString()
								+ configKey + sProoferProfile,
								"could not find item");
					}
					d.put(sProoferProfile, item);
				} else if (lItem.equals(sResolution)) {
					Double item;
					// Resolution must be stored as a Double. Any other type throws
					// ClassCastException, which leaves the loop in the same way as a missing item.
					item = (Double) configElement.GetDataOfChild(sResolution, 47);
					if (item == null) {
						throw new TGC_EFripInfoException(key.toString()
								+ configKey + sResolution,
								"could not find item");
					}
					d.put(sResolution, item);
				} else if (lItem.equals(sFTP_ServerName)) {
					String item;
					item = (String) configElement.GetDataOfChild(
							sFTP_ServerName, 47);
					if (item == null) {
						throw new TGC_EFripInfoException(key.toString()
								+ configKey + sFTP_ServerName,
								"could not find item");
					}
					d.put(sFTP_ServerName, item);
				} else if (lItem.equals(sFTP_Path)) {
					// Missing FTP path data stores an empty string instead of failing.
					String item;
					item = (String) configElement.GetDataOfChild(sFTP_Path, 47);
					if (item == null) {
						d.put(sFTP_Path, "");
					} else {
						d.put(sFTP_Path, item);
					}
				} else if (lItem.equals(sPaperHeight)) {
					// The paper dimensions are kept as BG_TUInt32 objects without conversion.
					BG_TUInt32 item;
					item = (BG_TUInt32) configElement.GetDataOfChild(
							sPaperHeight, 47);
					if (item == null) {
						throw new TGC_EFripInfoException(key.toString()
								+ configKey + sPaperHeight,
								"could not find item");
					}
					d.put(sPaperHeight, item);
				} else if (lItem.equals(sPaperWidth)) {
					BG_TUInt32 item;
					item = (BG_TUInt32) configElement.GetDataOfChild(
							sPaperWidth, 47);
					if (item == null) {
						throw new TGC_EFripInfoException(key.toString()
								+ configKey + sPaperWidth,
								"could not find item");
					}
					d.put(sPaperWidth, item);
				} else if (lItem.equals(sPaperSize)) {
					String item;
					// Missing paper format data stores an empty string instead of failing.
					item = (String) configElement.GetDataOfChild(sPaperSize, 47);
					// a missing paper format is allowed
					if (item == null) {
						d.put(sPaperSize, "");
					}else{
						d.put(sPaperSize, item);
					}
				} else if (lItem.equals(sPPD)) {
					String item;
					// Missing PPD data stores an empty string instead of failing.
					item = (String) configElement.GetDataOfChild(sPPD, 47);
					if (item == null) {
						d.put(sPPD, "");
					}else{
						d.put(sPPD,item);
					}
				} else if (lItem.equals(sCompression)) {
					String item;
					item = (String) configElement.GetDataOfChild(sCompression,
							47);
					// Missing compression data stores the literal "<None>".
					if (item == null) {
						d.put(sCompression, "<None>");
					}else{
						d.put(sCompression, item);
					}
				} else if (lItem.equals(sProoferName)) {
					String item;
					item = (String) configElement
							.GetDataOfChild(sProoferName, 47);
					// Missing proofer name data stores "None".
					if (item == null) {
						d.put(sProoferName, "None");
					}else{
						d.put(sProoferName, item);
					}
				} else if (lItem.equals(sNRInks)) {
					Integer item;
					// NRInks must be an Integer; null data throws.
					item = (Integer) configElement.GetDataOfChild(sNRInks, 47);
					if (item == null) {
						item = Integer.valueOf(4);
						throw new TGC_EFripInfoException(key.toString()
								+ configKey + sNRInks, "could not find item");
					} else {
						d.put(sNRInks, item);
					}
					
				} else if ( lItem.equals (sProoferType)) {
					String item;
					item = (String) configElement.GetDataOfChild(sProoferType, 47);
					// ProoferType and the six items after it are stored only when their data is
					// present, and no default is put.
					if ( item != null ) {
						d.put (sProoferType, item );
					}
                    } else if (lItem.equals(sSplitSeparations)) {
                        String item;
                        item = (String) configElement.GetDataOfChild(sSplitSeparations, 47);
                        if (item != null) {
                            d.put(sSplitSeparations, item);
                        }    
                    } else if (lItem.equals(sPaperTray)) {
                        String item;
                        item = (String) configElement.GetDataOfChild(sPaperTray, 47);
                        if (item != null) {
                            d.put(sPaperTray, item);
                        }
                    } else if (lItem.equals(sCenterPage)) {
                        String item;
                        item = (String) configElement.GetDataOfChild(sCenterPage, 47);
                        if (item != null) {
                            d.put(sCenterPage, item);
                        }
                    } else if (lItem.equals(sDuplex)) {
                        String item;
                        item = (String) configElement.GetDataOfChild(sDuplex, 47);
                        if (item != null) {
                            d.put(sDuplex, item);
                        }
                    } else if (lItem.equals(sDuplexMode)) {
                        String item;
                        item = (String) configElement.GetDataOfChild(sDuplexMode, 47);
                        if (item != null) {
                            d.put(sDuplexMode, item);
                        }
                    } else if (lItem.equals(sTiffPreview)) {
                        String item;
                        item = (String) configElement.GetDataOfChild(sTiffPreview, 47);
                        if (item != null) {
                            d.put(sTiffPreview, item);
                        }                        
                    } else if (lItem.equals(sDriverNrCopies)) {
                      try {
                      	String item = null;
                        // The driver values are read through toString and parsed as integers. Null
                        // data or text that is not an integer stores -1 instead. Example: "3"
                        // stores 3, and "2.5" throws NumberFormatException and stores -1.
                        item = configElement.GetDataOfChild(sDriverNrCopies, 47).toString();
                        if (item == null) {
                            d.put(sDriverNrCopies,new Integer(-1));
                        } else {
                            d.put(sDriverNrCopies, Integer.valueOf(item));
                        }
                      } catch (Exception e) {
				  			d.put(sDriverNrCopies, new Integer (-1));   
                      }
                    } else if (lItem.equals(sDriverScaleValue)) {
                      try {
                      	String item = null;
                        item = configElement.GetDataOfChild(sDriverScaleValue, 47).toString();
                        if (item == null) {
                            d.put(sDriverScaleValue, new Integer(-1));
                        } else {
                            d.put(sDriverScaleValue, Integer.valueOf(item));
                        }
                      } catch (Exception e) {
				  			d.put(sDriverScaleValue, new Integer (-1));   
                      }                      
                      
                      
                    } else if (lItem.equals(sDriverGreyScale)) {
                      try {
                      	String item = null;
                        item = configElement.GetDataOfChild(sDriverGreyScale, 47).toString();
        				if (item == null) {
                            d.put(sDriverGreyScale, new Integer(-1));
                        } else {
                          	d.put(sDriverGreyScale, Integer.valueOf(item));
                        }
                      } catch (Exception e) {
				  			d.put(sDriverGreyScale, new Integer (-1));
                      }
                    } else {
                    	// any other item is stored as its string value
                    	d.put(lItem, configElement.GetDataOfChild(lItem, 47).toString());
                    } 
			}
			iConfDict.put(configArray[i], d);
		}
	}

    /**
     * Reads some data from RIPserver configuration tree and adds that info to
     * 'iChameleonDict' hashtable.
     * 
     * @throws TGC_EFripInfoException if important data is missing.
     */
    private void fillChameleonDict() throws TGC_EFripInfoException {

        // this function fills the iChameleonDict with data read from Configserver.

        String mergestring = sMerge;
        StringBuffer chameleonPath = new StringBuffer(80);
        // Builds the device's instance path, "Devices/Instances/" + iDevice. The same buffer is
        // extended below, so the order of the steps matters.
        chameleonPath.append("Devices/Instances/").append(this.iDevice);
        String cdPath = chameleonPath.toString();

        // cs proxy to configserver is needed
        CFS_TProxy configServer = Finder.getConfigServer();
        // This first step only checks the data: it requires a PROOF Class on the device and an
        // Algorithm under its MergeParameters, and either missing value fails the whole method.
        // The values read are not kept.
        try {

            // from chameleon device root level we need to get PROOF class
            BG_TTree mergeTree = (BG_TTree) configServer.Get(cdPath);
            String mergeClass = (String) mergeTree.GetDataOfChild(sPROOFClass, 47);
            if (mergeClass == null) {
                throw new TGC_EFripInfoException(cdPath + sSep + sPROOFClass, "Could not find item");
            }

            // PROOF MergeParameters -> we need algorithm
            cdPath = chameleonPath.append(sSep).append(sMergeParameters).toString();
            // cdPath now ends in "/MergeParameters", so errors from here on report that path.
            mergeTree =  (BG_TTree) configServer.Get(cdPath);
            String mergeAlgorithm = (String) mergeTree.GetDataOfChild(sMergeAlgorithm, 47);
            if (mergeAlgorithm == null) {
                throw new TGC_EFripInfoException(cdPath + sSep + sMergeAlgorithm, "Could not find item");
            }

        } catch (BG_EException e) {
            e.printStackTrace();
            // A dispatcher-not-running error is rethrown as TGC_EDispatcherNotRunning with the
            // node name and port taken from the exception data. Any other config server error
            // becomes a TGC_EFripInfoException with the current path.
            if (e.GetSubClassName().equals("CFS_EDispatcherNotRunning")) {
                Hashtable data = (Hashtable) e.GetData();
                String rypn = (String) data.get("RipNodeName");
                String port = (String) data.get("InfoPortNumber");
                throw new TGC_EDispatcherNotRunning(cdPath, rypn, port);
            } else {
                throw new TGC_EFripInfoException(cdPath, e.toString());
            }
        } catch (TGC_EFripInfoException e) {
            e.printStackTrace();
            // Rethrown unchanged so that the generic handler below does not wrap it again.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new TGC_EFripInfoException(cdPath, e.toString());
        }

        // This second step decides merging from the device named by ProoferDevice. A missing or
        // unreadable name counts as "none" and means no merge; otherwise merging is on unless that
        // device's algorithm equals sFileToFileMergeAlgorithm. Failures here are only printed and
        // leave "Merge" unset.
        try {

            String pathToCD = "Devices/Instances/" + iDevice;
            BG_TTree mt = (BG_TTree) configServer.Get(pathToCD);
            String proofer = null;
            try {
                proofer = mt.GetDataOfChild("ProoferDevice", 47).toString();
            } catch (Exception e) {
                proofer = new String("none");
            }
            if ( proofer == null ) {
            	proofer = new String("none");
            }

            String fullPathToAlgorithm;
            // The comparison ignores case, so "None" and "NONE" also turn merging off.
            if (proofer.toLowerCase().equals("none")) {
                iChameleonDict.put(mergestring, new Boolean(false));
            } else {
                StringBuffer sb = new StringBuffer(256);
                // Example: proofer "P1" gives the path
                // "Devices/Instances/P1/MergeParameters/Algorithm".
                sb.append("Devices/Instances/").append(proofer).append(sSep).append(sMergeParameters).append(sSep).append(sMergeAlgorithm);

                fullPathToAlgorithm = sb.toString();
                Object trans = configServer.Get(fullPathToAlgorithm);
                String mergeTranslated = trans.toString();

                if (mergeTranslated.equals(sFileToFileMergeAlgorithm)) {
                    iChameleonDict.put(mergestring, new Boolean(false));
                } else {
                    iChameleonDict.put(mergestring, new Boolean(true));
                }
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }

	}
}
