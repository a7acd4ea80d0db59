/*
 * Translates expose parameters into the option tables of the merge and marks tasks of a sequence
 * ticket, and reads those tables back as expose parameters. SetTicket has to come first: it finds
 * the merge and marks parameter tables among the sub-tickets and fills in defaults, and SetParam
 * and GetParam then work on those tables. SetParam converts names and values as it writes, and
 * GetParam maps names through a translation table and reverses the conversions. Some settings
 * depend on call order: a configuration given before the device name is held back until the device
 * name arrives. Ink selection asks the file server for the inks of every input and the color
 * server for short ink names, and configuration lookups go to the configuration server; every
 * proxy is closed once its lookup is done.
 */
package com.ralletor.bg.core.expose.ticketcontext;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.UTL_TTicketContext;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Translates expose parameters to the options of the merge and marks tasks
 * of a sequence ticket.
 */
public class FRPGen_ExposeToFlexrip_TTicketContext implements AT_ITicketContext
{
    /**
     * Ticket given to SetTicket. Its device name, JID and input URLs are read or written by
     * SetParam, GetParam and GetConfig.
     */
    private AT_TTicket iTicket = null;
    /**
     * Parameter table of the top-level ticket. BlackAndWhite and IsInputShortTerm are written here
     * as well as to the merge table, and GetParam searches it last.
     */
    private Hashtable iOptions = null;
    /**
     * Parameter table of the sub-ticket whose task name is "merge". Most SetParam branches write
     * here, and GetParam reads it first; if it is null, SetParam refuses every name except AsXML
     * and MacroSet.
     */
    private Hashtable iMergeOptions = null;
    /**
     * Parameter table of the "batchbrix.marks" sub-ticket. Only the GMF entry, fed by MacroSet, is
     * written here.
     */
    private Hashtable iMarksOptions = null;
    /**
     * Maps expose names to stored option names. It is built on the first getOptionTranslation call
     * rather than in a constructor.
     */
    private Hashtable iOptionTrans = null;
    /**
     * Configuration name held when Conf arrives before DeviceName. The DeviceName branch replays
     * it through SetParam and then it is cleared.
     */
    private String iConf = null;
    /**
     * Device name from the most recent DeviceName call. Applying a configuration clears it, so a
     * later Conf is held again until the next DeviceName.
     */
    private String iDeviceName = null;
    /**
     * Last Highlights value given. A ScreeningType of HighlineXM or DynaCellXM writes it to the
     * merge table, or "1" while it is still empty.
     */
    private String iHighlights = "";
    /**
     * Last Shadows value given, used by the ScreeningType branch in the same way as the highlights
     * value, with "1" while it is empty.
     */
    private String iShadows = "";
    /**
     * Returned, boxed as a Double, by GetParam("Version").
     */
    private static final double sVersion = 2.03;

    // Register default values for options that are not yet present.
    private void registerOptions()
    {
        // Each default goes in through setDefaultOption, so values already present in the ticket
        // are kept. If no merge or marks sub-ticket was found, that table is null and its
        // registrations do nothing.
        registerOption("HScale", 1.0, iMergeOptions);
        registerOption("VScale", 1.0, iMergeOptions);
        // Rotate defaults to the string "0", not to a number.
        registerOption("Rotate", new String("0"), iMergeOptions);
        registerOption("DistFromFile", Boolean.FALSE, iMergeOptions);
        registerOption("HDistortion", 1.0, iMergeOptions);
        registerOption("HTopDistortion", 1.0, iMergeOptions);
        registerOption("HDownDistortion", 1.0, iMergeOptions);
        registerOption("VDistortion", 1.0, iMergeOptions);

        registerOption("Left", Boolean.FALSE, iMergeOptions);
        registerOption("Reverse", Boolean.FALSE, iMergeOptions);
        // GMF is the only default registered in the marks table. It is the stored form of the
        // MacroSet parameter.
        registerOption("GMF", "", iMarksOptions);
        registerOption("DGC", "", iMergeOptions);
        registerOption("ScrDGC", "", iMergeOptions);
        registerOption("ScrDGCType", new String("scrdgc"), iMergeOptions);
        registerOption("Dotshape", "", iMergeOptions);
        registerOption("InkSelection", "", iMergeOptions);
        registerOption("Conf", "", iMergeOptions);
        // Device sizes start at zero and are only replaced when a configuration is applied with
        // both VSize and HSize present.
        registerOption("DeviceVSize", new BG_TUInt32(0), iMergeOptions);
        registerOption("DeviceHSize", new BG_TUInt32(0), iMergeOptions);
        registerOption("FileName", "", iMergeOptions);
        registerOption("IsInputShortTerm", Boolean.FALSE, iMergeOptions);
        // Mono is kept as an Integer and Composite as a BG_TUInt32. GetParam accepts either type
        // when it turns them back into booleans.
        registerOption("Mono", 0, iMergeOptions);
        registerOption("Composite", new BG_TUInt32(0), iMergeOptions);
        registerOption("DynaCell_GRO", Boolean.FALSE, iMergeOptions);
        registerOption("CTResampling", new String("not"), iMergeOptions);
        registerOption("MainJobName", "", iMergeOptions);
        // Clears any configuration and device name held from an earlier ticket, so a Conf after
        // SetTicket waits for a new DeviceName.
        iConf = null;
        iDeviceName = null;
    }

    /**
     * Null names are dropped here. A null value or table is dropped by setDefaultOption.
     */
    private void registerOption(String name, Object defaultValue, Hashtable values)
    {
        if (name == null) {
            return;
        }
        setDefaultOption(name, defaultValue, values);
    }

    /**
     Translate option name of BProcess to existing option name.
     If option name is not in translation list, nothing is changed
     <BR>
     @param aOption name of BProcess option
     @return existing option name if in translation, else unchanged name
     */

    public String getOptionTranslation(String aOption)
    {
        // The table is built only once. Later calls reuse it.
        if (iOptionTrans == null) {
            // first use of list
            setOptionTranslations();
        }
        // Names without an entry pass through unchanged. For example "ScaleV" becomes "VScale",
        // while "Rotate" stays "Rotate".
        if (iOptionTrans.containsKey(aOption)) {
            return (String) iOptionTrans.get(aOption);
        } else {
            return aOption;
        }
    }


    /**
     Set translation list of option names.
     <BR>
     <PRE><B>SIDE EFFECT:</B>
     - Translation list filled
     </PRE>
     */

    private void setOptionTranslations()
    {
        // Only GetParam uses this table; SetParam maps names in its own branches. "BlackAndWhite"
        // maps to itself, so it is looked up under the same key.
        iOptionTrans = new Hashtable();
        iOptionTrans.put("ScaleV", "VScale");
        iOptionTrans.put("ScaleH", "HScale");
        iOptionTrans.put("DistortionH", "HDistortion");
        iOptionTrans.put("DistortionHTop", "HTopDistortion");
        iOptionTrans.put("DistortionHDown", "HDownDistortion");
        iOptionTrans.put("DistortionV", "VDistortion");
        iOptionTrans.put("Inks", "InkSelection");
        // RightReading and Positive map to Left and Reverse, which hold the inverted value.
        // GetParam inverts the result again for these two names.
        iOptionTrans.put("RightReading", "Left");
        iOptionTrans.put("Positive", "Reverse");
        iOptionTrans.put("MacroSet", "GMF");
        iOptionTrans.put("DeleteInputFileWhenMovedToHistory", "IsInputShortTerm");
        iOptionTrans.put("BlackAndWhite", "BlackAndWhite");
        iOptionTrans.put("ScaleToFit", "Fit");
        iOptionTrans.put("NrOfCopies", "NrCopies");
        iOptionTrans.put("AntiAlias", "AntiAliasing");
        iOptionTrans.put("Resolution", "ActualResolution");
    }


    /**
     Sets option in default option hashtable. Nothing is done if option
     already exists.
     <BR>
     @param aOption option name
     @param aValue option value
     @param values option hashtable
     @return old value of option
     */

    private Object setDefaultOption(String aOption, Object aValue, Hashtable values)
    {
        // Any null argument makes this a no-op returning null. That is how registrations against a
        // missing task table are skipped.
        if (aOption == null || aValue == null || values == null) {
            return null;
        }
        // An existing entry is left as it is and its value returned. Otherwise put stores the
        // default and returns the previous value, which is null here.
        if (values.containsKey(aOption)) {
            return values.get(aOption);
        } else {
            return values.put(aOption, aValue);
        }
    }


    /**
     * Return task name for which translation is needed.
     *
     * @return name of task why this ticket is restricted for
     */
    public String TaskName()
    {
        // Returns the empty string whatever ticket is set.
        return "";
    }


    /**
     * Sets ticket for which translation is needed.
     * The options of the merge and marks tasks are looked up in the
     * sequence tickets.
     *
     * @param aTicket ticket to be set
     */
    public void SetTicket(AT_TTicket aTicket)
    {
        // The ticket is stored before it is checked, so a null or non-sequence ticket still
        // replaces the previous one. In those cases the option tables keep their old contents and
        // no defaults are registered.
        iTicket = aTicket;
        if (iTicket == null) {
            System.out.println("An error occurred while loading ticket");
            return;
        }
        if (!iTicket.IsSequence()) {
            System.out.println("An error occurred while loading ticket - no sequence ticket");
            return;
        }
        // Top-level parameters are kept for BlackAndWhite, IsInputShortTerm and the last step of
        // GetParam's lookup.
        iOptions = iTicket.Parameters();
        // Looks at the direct sub-tickets and, for a sub-ticket that is itself a sequence, at its
        // children, so only two levels are searched. When several sub-tickets carry the same task
        // name, the last one visited wins.
        Vector vSubTicketVector = aTicket.SequenceTickets();
        AT_TTicket vSubTicket = null;
        for (int i = 0; i < vSubTicketVector.size(); i++) {
            vSubTicket = (AT_TTicket) vSubTicketVector.elementAt(i);
            if (vSubTicket.IsSequence()) {
                Vector vSubSubTicketVector = vSubTicket.SequenceTickets();
                AT_TTicket vSubSubTicket = null;
                for (int j = 0; j < vSubSubTicketVector.size(); j++) {
                    vSubSubTicket = (AT_TTicket) vSubSubTicketVector.elementAt(j);

                    // Task names must match exactly, including case.
                    if (vSubSubTicket.TaskName().compareTo("batchbrix.marks") == 0) {
                        iMarksOptions = vSubSubTicket.Parameters();
                    }


                    if (vSubSubTicket.TaskName().compareTo("merge") == 0) {
                        iMergeOptions = vSubSubTicket.Parameters();
                    }
                }
            } else {
                if (vSubTicket.TaskName().compareTo("batchbrix.marks") == 0) {
                    iMarksOptions = vSubTicket.Parameters();
                }


                if (vSubTicket.TaskName().compareTo("merge") == 0) {
                    iMergeOptions = vSubTicket.Parameters();
                }
            }
        }
        // Defaults are registered only after the loop, once both tables have been located.
        registerOptions();
    }


    /**
     Overrides the option name and value in ticket.
     <BR>
     @param aName option name
     @param aValue option value
     @return hashtable of parameter(s) set in ticket
     */
    @SuppressWarnings("unchecked")
    public Hashtable SetParam(String aName, Object aValue)
    {
        // The XML form is turned by the translator into an options table, and every entry is
        // applied through a recursive SetParam call. The entries come from Hashtable enumeration,
        // not document order, so Conf may be applied before DeviceName; this is why Conf can be
        // held back.
        if (aName.equals("AsXML")) {
            AT_TExposeXMLTicketTransl vTranslator = new AT_TExposeXMLTicketTransl(false);
            if (aValue instanceof Element) {
                // A DOM element is loaded directly. Any other value must be a String, which is
                // encoded as UTF-8 first.
                vTranslator.NewDocument((Element) aValue);
            } else {
                byte[] xml;
                try {
                    xml = ((String) aValue).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform supports, so this branch only wraps
                    // the checked exception.
                    throw new RuntimeException(e);
                }
                vTranslator.LoadXML(xml);
            }
            Hashtable vHashtable = vTranslator.GetOptionsDict();

            Enumeration aKeys;
            String vKey;
            Object vValue;

            Hashtable vSetParams = new Hashtable(20);
            {
                aKeys = vHashtable.keys();

                while (aKeys.hasMoreElements()) {
                    vKey = (String) aKeys.nextElement();
                    vValue = vHashtable.get(vKey);
                    // The recursive result is ignored, so the returned table lists every entry
                    // that was passed, including a Conf that was only held back.
                    SetParam(vKey, vValue);
                    vSetParams.put(vKey, vValue);
                }
            }
            return vSetParams;
        } else if (iMarksOptions != null && aName.equals("MacroSet")) {
            if (((String) aValue).compareTo("[None]") == 0) { // == [None]
                aValue = "";
            }

            UTL_TTicketContext.ReplaceParam(iMarksOptions,
                                            "GMF",
                                            true,
                                            aValue);

            Hashtable vSetParams = new Hashtable(1);
            {
                vSetParams.put(aName, aValue);
            }
            return vSetParams;
        } else if (iMergeOptions == null) {
            System.out.println("An error occurred - merge parameters dict is not valid");
            return null;
        } else {
            if (aName.equals("Creator")) {
                // Creator is stored under its own name, unconverted.
                iMergeOptions.put("Creator", aValue);
            } else if (aName.equals("ScaleH")) { // *************** transformations
                // ScaleH and ScaleV are stored under HScale and VScale, the names
                // getOptionTranslation maps back from.
                UTL_TTicketContext.ReplaceParam(iMergeOptions,
                                                "HScale",
                                                true,
                                                aValue);
            } else if (aName.equals("ScaleV")) {
                UTL_TTicketContext.ReplaceParam(iMergeOptions,
                                                "VScale",
                                                true,
                                                aValue);
            } else if (aName.equals("Transformation")) {
                // The value must be a table. Each distortion defaults to 1.0, "*" also means 1.0,
                // and any other value must be a Double, clamped to [0.9, 1.1]. For example 1.25
                // becomes 1.1 and 0.8 becomes 0.9.
                Hashtable aTransformation = (Hashtable) aValue;
                Double 	distortionH = 1.0,
                        distortionHTop = 1.0,
                        distortionHDown = 1.0,
                        distortionV = 1.0;

                Boolean distFromFile = Boolean.FALSE;

                // toString is used for the "*" test because the entry may be either a String or a
                // Double.
                if (aTransformation.containsKey("DistortionH")) {
                    if (aTransformation.get("DistortionH").toString().equals("*")) {
                        distortionH = 1.0;
                    } else {
                        distortionH = (Double) aTransformation.get("DistortionH");
                    }
                    // Clamp horizontal distortion to [0.9, 1.1]
                    if (distortionH < 0.9) {
                        distortionH = 0.9;
                    }
                    if (distortionH > 1.1) {
                        distortionH = 1.1;
                    }
                }

                if (aTransformation.containsKey("DistortionHTop")) {
                    if (aTransformation.get("DistortionHTop").toString().equals("*")) {
                        distortionHTop = 1.0;
                    } else {
                        distortionHTop = (Double) aTransformation.get("DistortionHTop");
                    }
                    // Clamp horizontal distortion to [0.9, 1.1]
                    if (distortionHTop < 0.9) {
                        distortionHTop = 0.9;
                    }
                    if (distortionHTop > 1.1) {
                        distortionHTop = 1.1;
                    }
                }

                if (aTransformation.containsKey("DistortionHDown")) {
                    if (aTransformation.get("DistortionHDown").toString().equals("*")) {
                        distortionHDown = 1.0;
                    } else {
                        distortionHDown = (Double) aTransformation.get("DistortionHDown");
                    }
                    // Clamp horizontal distortion to [0.9, 1.1]
                    if (distortionHDown < 0.9) {
                        distortionHDown = 0.9;
                    }
                    if (distortionHDown > 1.1) {
                        distortionHDown = 1.1;
                    }
                }

                if (aTransformation.containsKey("DistortionV")) {
                    if (aTransformation.get("DistortionV").toString().equals("*")) {
                        distortionV = 1.0;
                    } else {
                        distortionV = (Double) aTransformation.get("DistortionV");
                    }
                    // Clamp vertical distortion to [0.9, 1.1]
                    if (distortionV < 0.9) {
                        distortionV = 0.9;
                    }
                    if (distortionV > 1.1) {
                        distortionV = 1.1;
                    }
                }

                // Scales inside the transformation take the same recursive path as standalone
                // ScaleH and ScaleV parameters.
                if (aTransformation.containsKey("ScaleV")) {
                    SetParam("ScaleV",
                             aTransformation.get("ScaleV"));
                }
                if (aTransformation.containsKey("ScaleH")) {
                    SetParam("ScaleH",
                             aTransformation.get("ScaleH"));
                }
                // The four distortion entries are written only when DistFromFile is present. True
                // stores "*" in all four; false stores the clamped values worked out above.
                // Without DistFromFile the computed distortions are not stored.
                if (aTransformation.containsKey("DistFromFile")) {
                    distFromFile = (Boolean) aTransformation.get("DistFromFile");
                    UTL_TTicketContext.ReplaceParam(iMergeOptions,
                                                    "DistFromFile",
                                                    true,
                                                    distFromFile);
                    if (distFromFile.booleanValue()) {
                        iMergeOptions.put("VDistortion", new String("*"));
                        iMergeOptions.put("HDistortion", new String("*"));
                        iMergeOptions.put("HTopDistortion", new String("*"));
                        iMergeOptions.put("HDownDistortion", new String("*"));
                    } else {
                        iMergeOptions.put("VDistortion", distortionV);
                        iMergeOptions.put("HDistortion", distortionH);
                        iMergeOptions.put("HTopDistortion", distortionHTop);
                        iMergeOptions.put("HDownDistortion", distortionHDown);
                    }
                }
            } else if (aName.equals("RightReading")) {
                // Left holds the inverse: RightReading true stores Left false, and false stores
                // Left true.
                if (((Boolean) aValue).booleanValue()) {
                    iMergeOptions.put("Left", Boolean.FALSE);
                } else {
                    iMergeOptions.put("Left", Boolean.TRUE);
                }
            } else if (aName.equals("Positive")) {
                // Reverse holds the inverse of Positive, in the same way Left holds the inverse of
                // RightReading.
                if (((Boolean) aValue).booleanValue()) {
                    iMergeOptions.put("Reverse", Boolean.FALSE);
                } else {
                    iMergeOptions.put("Reverse", Boolean.TRUE);
                }
            } else if (aName.equals("Resolution")) {
                // Resolution is stored under ActualResolution, the name the translation table maps
                // it to.
                UTL_TTicketContext.ReplaceParam(iMergeOptions,
                                                "ActualResolution",
                                                true,
                                                aValue);
            } else if (aName.equals("DeviceName")) {
                // The device name is stored both in this context and on the ticket. GetConfig
                // reads it back from the ticket, which is why a held Conf can only be applied
                // after this point.
                iDeviceName = (String) aValue;
                iTicket.SetDeviceName(iDeviceName);
                // Apply a configuration that was set before the device name
                if (iConf != null) {
                    // Get VSize and Hsize
                    SetParam("Conf", iConf);
                }
            } else if (aName.equals("JID")) {
                // JID goes straight to the ticket and is not stored in any option table.
                iTicket.SetJID((String) aValue);
            } else if (aName.equals("Conf")) {
                // Without a device name the configuration name is only remembered, and null is
                // returned in place of the usual result table. With one, the configuration tree is
                // fetched and its sizes and destination profile are copied into the merge options.
                String aConf = (String) aValue;
                // When the device name is not set, we cannot determine the VSize
                // and HSize yet. Just save the configuration name for later use.
                if (iDeviceName == null) {
                    iConf = aConf;
                    return null;
                }
                // Reset configuration name and device name
                iConf = null;
                // Clearing both means a later Conf waits for a fresh DeviceName call before it is
                // applied.
                iDeviceName = null;
                // Get parameters of configuration and set them
                BG_TTree 	vConfig = GetConfig((String) aValue);
                Object 	hSize = null, vSize = null;
                vSize = vConfig.GetDataOfChild("VSize", 47);
                hSize = vConfig.GetDataOfChild("HSize", 47);
                // The sizes are updated only when VSize and HSize are both present.
                if (vSize != null && hSize != null) {
                    double vHSize, vVSize;
                    // The type of VSize decides how both sizes are read: Double when VSize is a
                    // Double, Integer otherwise.
                    if (vSize.getClass() == Double.class) {
                        vVSize = ((Double) vSize).doubleValue(); // in case we have Vsize and Hsize as doubles
                        vHSize = ((Double) hSize).doubleValue();
                    } else {
                        vVSize = ((Integer) vSize).doubleValue(); // in case we have Vsize and Hsize as integers
                        vHSize = ((Integer) hSize).doubleValue();
                    }
                    // The product is truncated, not rounded. For example a VSize of 12.34 gives
                    // 12.34 × 254 = 3134.36, stored as 3134.
                    BG_TUInt32 DeviceVSize = new BG_TUInt32((long) (vVSize * (254d))); // convert to pixels
                    BG_TUInt32 DeviceHSize = new BG_TUInt32((long) (vHSize * (254d))); // convert to pixels
                    iMergeOptions.put("DeviceVSize", DeviceVSize);
                    iMergeOptions.put("DeviceHSize", DeviceHSize);
                    // The destination profile is replaced only when the merge table already holds
                    // that key. A configuration without the entry stores the empty string.
                    if (iMergeOptions.containsKey("DestinationProfile")) {
                        // Get Destination profile name and add DestinationProfile mergeoption
                        String destinationProfile = (String) vConfig.GetDataOfChild("DestinationProfile", 47);
                        if (destinationProfile == null) {
                            destinationProfile = "";
                        }
                        iMergeOptions.put("DestinationProfile", destinationProfile);
                    }
                }
                // The configuration name itself is stored even when the sizes were missing from
                // the tree.
                UTL_TTicketContext.ReplaceParam(iMergeOptions,
                                                aName,
                                                true,
                                                aValue);
            } // ink layout translation
            else if (aName.equals("Inks")) {
                // Builds the list of inks that can be selected. Each input URL is queried on the
                // file server named by the bg.server system property, and each returned ink table
                // is tagged with InkNr, its zero-based position in that file.
                Vector vInputs = iTicket.Inputs();
                Vector allInks = new Vector();
                Vector ilmInks = new Vector();
                Hashtable EnumerateRequest = new Hashtable(2);
                EnumerateRequest.put("Inks", BG_TAnyNull.sInstance);
                FS_TProxy proxy = null;
                try {
                    String server = System.getProperty("bg.server");
                    proxy = new FS_TProxy(server);
                    for (int i = 0; i < vInputs.size(); i++) {
                        BG_TURL url = (BG_TURL) vInputs.elementAt(i);
                        Hashtable answer = new Hashtable();
                        try {
                            answer = proxy.Query(url, EnumerateRequest);
                        } catch (Exception e) {
                            throw new RuntimeException("Failed to retrieve ink info for " + url, e);
                        }
                        Vector fileInks = (Vector) answer.get("Inks");
                        // The InkNr entry is put into the ink table taken from the server's reply,
                        // so the same object carries it when it is added to the combined list.
                        for (int j = 0; j < fileInks.size(); j++) {
                            ((Hashtable) fileInks.elementAt(j)).put("InkNr", new BG_TUInt32(j));
                            allInks.addElement(fileInks.elementAt(j));
                        }
                    }
                    // keep only the inks that occur in every input
                    if (vInputs.size() == 1) {
                        for (int i = 0; i < allInks.size(); i++) {
                            ilmInks.addElement(allInks.elementAt(i));
                        }
                    } else {
                        // allInks gathers the inks of every input; an ink shared by all inputs
                        // is added to ilmInks only once.
                        for (int i = 0; i < allInks.size(); i++) {
                            // This flag means "include this ink". It turns false if some input
                            // lacks the ink, or if an equal ink was already kept.
                            boolean aUInt32Include = true;
                            for (int j = 0; j < vInputs.size(); j++) {
                                BG_TURL url = (BG_TURL) vInputs.elementAt(j);
                                Hashtable answer = new Hashtable();
                                try {
                                    // Each input is queried again for every candidate ink, and
                                    // InkNr is set again so that the comparison sees the same
                                    // numbering.
                                    answer = proxy.Query(url, EnumerateRequest);
                                } catch (Exception e) {
                                    throw new RuntimeException("Failed to retrieve ink info for " + url, e);
                                }
                                Vector fileInks = (Vector) answer.get("Inks");
                                boolean found = false;
                                for (int k = 0; k < fileInks.size(); k++) {
                                    ((Hashtable) fileInks.elementAt(k)).put("InkNr", new BG_TUInt32(k));
                                }
                                for (int k = 0; !found && k < fileInks.size(); k++) {
                                    // CompareHashtables also compares InkNr. For example, with
                                    // inputs [Cyan, Magenta] and [Cyan, Black], only Cyan
                                    // (position 0 in both) is kept, and an ink at different
                                    // positions in two files does not match.
                                    if (CompareHashtables((Hashtable) allInks.elementAt(i), (Hashtable) fileInks.elementAt(k))) {
                                        found = true;
                                    }
                                }
                                if (!found) {
                                    aUInt32Include = false;
                                }
                            }
                            // Skips an ink equal to one already kept, so an ink shared by all
                            // inputs is listed only once.
                            for (int k = 0; aUInt32Include && k < ilmInks.size(); k++) {
                                if (CompareHashtables((Hashtable) ilmInks.elementAt(k), (Hashtable) allInks.elementAt(i))) {
                                    aUInt32Include = false;
                                }
                            }
                            if (aUInt32Include) {
                                ilmInks.addElement(allInks.elementAt(i));
                            }
                        }
                    }
                    Boolean temp;
                    // AllInks must be present in the Inks table; otherwise a RuntimeException
                    // follows. A missing TechInks hides technical inks.
                    temp = ((Boolean) ((Hashtable) aValue).get("AllInks"));
                    if (temp.booleanValue()) {
                        temp = (Boolean) ((Hashtable) aValue).get("TechInks");
                        iMergeOptions.put("AllInks", Boolean.TRUE);
                        iMergeOptions.put("AllInksSelected", Boolean.TRUE);
                        iMergeOptions.put("InkSelection", new String("*"));
                        if (temp != null && temp.booleanValue()) {
                            iMergeOptions.put("HideTechs", Boolean.FALSE);
                        } else {
                            iMergeOptions.put("HideTechs", Boolean.TRUE);
                        }
                    } else {
                        try {
                            // InkSelection comes in one of two forms. It is either a list of
                            // combination tables, each with optional Angle, Frequency and Dotshape
                            // overrides and an Inks list, or a list of lists of Integer ink
                            // numbers.
                            Vector BPINTInks = (Vector) ((Hashtable) aValue).get("InkSelection");
                            Vector sign = new Vector();
                            Vector ink0 = new Vector();
                            // Without an InkSelection entry, no ink options are changed. An empty
                            // selection vector gives an empty selection.
                            if (BPINTInks != null) {
                                // is selected ink combination with or without techs
                                if (!BPINTInks.isEmpty() && !(BPINTInks.elementAt(0) instanceof Vector)) {
                                    // sign gets one list per combination, filled with the matching
                                    // tables from ilmInks. ink0 collects copies carrying the
                                    // combination's overrides.
                                    for (int i = 0; i < BPINTInks.size(); i++) {
                                        Hashtable inkcombo = (Hashtable) BPINTInks.elementAt(i);
                                        Double CAngle = null, CFrequency = null;
                                        String CDotshape = "";
                                        Object pvCAngle = null, pvCFrequency = null, pvCDotshape = null;
                                        // Zero angle, zero frequency and an empty dot shape each
                                        // mean that the combination overrides nothing.
                                        CAngle = new Double(0.0);
                                        CFrequency = new Double(0.0);
                                        pvCAngle = inkcombo.get("Angle");
                                        if (pvCAngle != null) {
                                            CAngle = (Double) pvCAngle;
                                        }
                                        pvCFrequency = inkcombo.get("Frequency");
                                        if (pvCFrequency != null) {
                                            CFrequency = (Double) pvCFrequency;
                                        }
                                        pvCDotshape = inkcombo.get("Dotshape");
                                        if (pvCDotshape != null) {
                                            CDotshape = (String) pvCDotshape;
                                        }
                                        // array holding the absolute numbers
                                        Vector InkNr = (Vector) inkcombo.get("Inks");
                                        // The list for combination i is created even if nothing
                                        // matches. Empty lists are removed after the loop.
                                        sign.insertElementAt(new Vector(), i);
                                        for (int j = 0; j < InkNr.size(); j++) {
                                            // info from INT
                                            Hashtable inkcomboink = (Hashtable) InkNr.elementAt(j);
                                            Integer nr = (Integer) inkcomboink.get("Nr");
                                            if (nr == null) {
                                                // A missing Nr becomes -1. This can never equal the
                                                // one-based positions compared below, so the ink
                                                // must then match on its other attributes.
                                                nr = -1;
                                            }
                                            String vCName = (String) inkcomboink.get("Shortname");
                                            if (vCName == null) {
                                                vCName = "";
                                            }
                                            String vCignamedallcolors = (String) inkcomboink.get("Name");
                                            if (vCignamedallcolors == null) {
                                                vCignamedallcolors = "";
                                            }
                                            String vCType = (String) inkcomboink.get("Type");
                                            if (vCType == null) {
                                                vCType = "";
                                            }
                                            String vCColor = "";
                                            String vCignamedcolors = "";
                                            // The type Pantone is renamed pms1000c before it is
                                            // compared with the type of a file ink.
                                            if (vCType.compareToIgnoreCase("Pantone") == 0) {
                                                vCType = "pms1000c";
                                            }
                                            // A short name is used as given. Otherwise a Designer
                                            // ink keeps its long name, and any other type has its
                                            // long name turned into a short one by the color
                                            // server. When both names are empty, the name stays
                                            // empty.
                                            if (vCName.compareToIgnoreCase("") != 0) {
                                                vCignamedcolors = vCName;
                                            } else {
                                                if (vCignamedallcolors.compareToIgnoreCase("") != 0) {
                                                    if (vCType.compareToIgnoreCase("Designer") == 0) {
                                                        vCignamedcolors = vCignamedallcolors;
                                                    } else {
                                                        CMS_TProxy cmsProxy = null;
                                                        try {
                                                            cmsProxy = new CMS_TProxy(server);
                                                            vCignamedcolors = cmsProxy.LongInkNameToShortInkName(vCignamedallcolors, vCType);
                                                        } catch (Exception e) {
                                                            throw new RuntimeException("Failed to retrieve short inkname " + vCignamedallcolors, e);
                                                        } finally {
                                                            if (cmsProxy != null) {
                                                                // The color server connection is closed whether or
                                                                // not the lookup succeeded. A failed lookup aborts
                                                                // the whole selection.
                                                                cmsProxy.CancelConnection();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // info from ICFG
                                            Double CcyanFrequency = new Double(0.0);
                                            // The ink's frequency is compared with the LPI entry
                                            // of a file ink. Missing frequency and angle default
                                            // to 0.0.
                                            if (inkcomboink.get("Frequency") != null) {
                                                CcyanFrequency = (Double) inkcomboink.get("Frequency");
                                            }
                                            Double Cyangle = (Double) inkcomboink.get("Angle");
                                            if (Cyangle == null) {
                                                Cyangle = new Double(0.0);
                                            }
                                            String Cyshape = (String) inkcomboink.get("Dotshape");
                                            if (Cyshape == null) {
                                                Cyshape = "";
                                            }
                                            String Cattribute = (String) inkcomboink.get("Attribute");
                                            if (Cattribute == null) {
                                                Cattribute = "";
                                            }
                                            // The attribute names of the selection are renamed to
                                            // the file's terms: Normal to Transparent, Varnish to
                                            // Background, and Technical to Knife.
                                            if (Cattribute.compareToIgnoreCase("Normal") == 0) {
                                                Cattribute = "Transparent";
                                            }
                                            if (Cattribute.compareToIgnoreCase("Varnish") == 0) {
                                                Cattribute = "Background";
                                            }
                                            if (Cattribute.compareToIgnoreCase("Technical") == 0) {
                                                Cattribute = "Knife";
                                            }
                                            if (vCType.compareToIgnoreCase("Pantone") == 0) {
                                                vCType = "pms1000c";
                                            }
                                            // all info of one ink. compare ink info to all full ink info
                                            for (int k = 0; k < ilmInks.size(); k++) {
                                                Hashtable vInks = (Hashtable) ilmInks.elementAt(k);
                                                String vName = "";
                                                String vignamedallcolors = "";
                                                String vType = (String) vInks.get("Type");
                                                String vColor = (String) vInks.get("Color");
                                                BG_TUInt32 nrin = new BG_TUInt32(k + 1);
                                                // InkNr is reset to the zero-based position in
                                                // ilmInks. The selected tables therefore carry that
                                                // position, which GetParam("AsXML") reports back as
                                                // the ink number.
                                                vInks.put("InkNr", new BG_TUInt32(k));
                                                // compare nr and name and type
                                                if (nr.toString().compareTo(nrin.toString()) == 0 ||
                                                    ((vCignamedcolors.compareToIgnoreCase(vColor) == 0 ||
                                                      vCignamedcolors.compareToIgnoreCase(vName) == 0) &&
                                                     (vCType.compareToIgnoreCase(vType) == 0 &&
                                                      (CcyanFrequency.compareTo((Double) vInks.get("LPI")) == 0 &&
                                                       Cyangle.compareTo((Double) vInks.get("Angle")) == 0 &&
                                                       Cyshape.compareToIgnoreCase((String) vInks.get("Dotshape")) == 0 &&
                                                       Cattribute.compareToIgnoreCase((String) vInks.get("Attribute")) == 0)))) {
                                                    ((Vector) sign.elementAt(i)).addElement(vInks);
                                                    // When the combination overrides angle, frequency or
                                                    // dot shape, a copy of the file ink with those
                                                    // overrides is added to the remap list. The selected
                                                    // table itself stays unchanged.
                                                    if (CAngle.doubleValue() != 0 || CFrequency.doubleValue() != 0 ||
                                                        CDotshape.compareTo("") != 0) {
                                                        Hashtable inksmapping = new Hashtable(vInks);
                                                        if (CAngle.doubleValue() != 0.0) {
                                                            inksmapping.put("Angle", CAngle);
                                                        }
                                                        if (CFrequency.doubleValue() != 0.0) {
                                                            inksmapping.put("LPI", CFrequency);
                                                        }
                                                        if (CDotshape.compareTo("") != 0) {
                                                            inksmapping.put("Dotshape", CDotshape);
                                                        }
                                                        ink0.addElement(inksmapping);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // array is selected combination of ink numbers
                                else {
                                    // In the number form, each number is compared as text with the
                                    // InkNr of every ilmInks entry. For example [[0, 2]] gives one
                                    // combination holding the inks numbered 0 and 2.
                                    for (int i = 0; i < BPINTInks.size(); i++) {
                                        Vector InkNr = (Vector) BPINTInks.elementAt(i);
                                        sign.insertElementAt(new Vector(), i);
                                        for (int j = 0; j < InkNr.size(); j++) {
                                            Integer ink = (Integer) InkNr.elementAt(j);
                                            for (int k = 0; k < ilmInks.size(); k++) {
                                                Hashtable vInks = (Hashtable) ilmInks.elementAt(k);
                                                BG_TUInt32 nr = (BG_TUInt32) vInks.get("InkNr");
                                                if (ink.toString().compareTo(nr.toString()) == 0) {
                                                    ((Vector) sign.elementAt(i)).addElement(vInks);
                                                }
                                            }
                                        }
                                    }
                                }
                                // A missing TechInks counts as false, which sets HideTechs to
                                // true.
                                Boolean temp2 = (Boolean) ((Hashtable) aValue).get("TechInks");
                                if (temp2 == null) {
                                    temp2 = Boolean.FALSE;
                                }
                                iMergeOptions.put("HideTechs", !temp2);
                                iMergeOptions.put("AllInks", Boolean.FALSE);
                                iMergeOptions.put("AllInksSelected", Boolean.FALSE);
                                for (int i = 0; i < sign.size(); i++) {
                                    // Combinations that matched no ink are removed. The index
                                    // steps back so that the element shifted into this slot is
                                    // checked too.
                                    if (((Vector) sign.elementAt(i)).size() == 0) {
                                        sign.removeElementAt(i);
                                        i--;
                                    }
                                }
                                // The selection is stored as a list of combinations, each a list
                                // of ink tables. The remap list is stored only when some
                                // combination had overrides.
                                iMergeOptions.put("InkSelection", sign);
                                if (ink0.size() > 0) {
                                    iMergeOptions.put("InkRemapInfo", ink0);
                                }
                            }
                        } catch (Exception e) {
                            // Any failure inside the explicit selection, such as a wrongly typed
                            // entry, reaches the caller as a RuntimeException.
                            throw new RuntimeException(e);
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    if (null != proxy) {
                        // The file server connection is closed whether or not the ink selection
                        // succeeded.
                        proxy.CancelConnection();
                    }
                }
            } else if (aName.equals("ColorManagement")) {
                String colman = (String) aValue;
                // "none" is stored as an empty color management name. Any other value is stored as
                // given.
                if (colman.equals("none")) {
                    iMergeOptions.put("ColorManagement", "");
                } else {
                    iMergeOptions.put("ColorManagement", aValue);
                }
            } else if (aName.equals("BlackAndWhite")) {
                // The flag is kept as given in the ticket options and as 1 or 0 under Mono in the
                // merge options.
                iOptions.put(aName, aValue);
                if (((Boolean) aValue).booleanValue()) {
                    iMergeOptions.put("Mono", 1);
                } else {
                    iMergeOptions.put("Mono", 0);
                }
            } else if (aName.equals("DeleteInputFileWhenMovedToHistory")) {
                // This goes to the ticket options and the merge options.
                iOptions.put("IsInputShortTerm", aValue);
                // The merge options hold the same value under IsInputShortTerm, the name
                // getOptionTranslation maps DeleteInputFileWhenMovedToHistory to.
                iMergeOptions.put("IsInputShortTerm", aValue);
            } else if (aName.equals("FileName")) {
                // FileName is stored as given, with no conversion.
                iMergeOptions.put("FileName", aValue);
            } else if (aName.equals("ScreeningType")) {
                // Each screening name sets DynaCell_GRO and a ScreeningType. EskoClassic, Seamless
                // and HighlineXM store false and themselves; DynaCell stores true with
                // EskoClassic; DynaCellXM stores true with HighlineXM. Other values store nothing.
                if (((String) aValue).equals("EskoClassic") ||
                    ((String) aValue).equals("Seamless") ||
                    ((String) aValue).equals("HighlineXM")) { // Esko Classic || Seamless || HighlineXM
                    iMergeOptions.put("DynaCell_GRO", Boolean.FALSE);
                } // set old Dyna off
                if (((String) aValue).equals("DynaCell") ||
                    ((String) aValue).equals("DynaCellXM")) { // DynaCell
                    iMergeOptions.put("DynaCell_GRO", Boolean.TRUE);
                } // set old Dyna on
                if (((String) aValue).equals("Seamless")) { // Seamless
                    iMergeOptions.put("ScreeningType",  new String("Seamless"));
                }
                if (((String) aValue).equals("EskoClassic") ||
                    ((String) aValue).equals("DynaCell")) { // Esko Classic || DynaCell
                    iMergeOptions.put("ScreeningType",  new String("EskoClassic"));
                }
                if (((String) aValue).equals("HighlineXM") ||
                    ((String) aValue).equals("DynaCellXM")) { // HighlineXM
                    iMergeOptions.put("ScreeningType",  new String("HighlineXM"));
                    // Highlights and Shadows given earlier are reapplied here. Otherwise both
                    // default to "1".
                    if (iHighlights.equals("")) {
                        iMergeOptions.put("Highlights", new String("1"));
                    } else {
                        iMergeOptions.put("Highlights", iHighlights);
                    } // set default Highlights
                    if (iShadows.equals("")) {
                        iMergeOptions.put("Shadows", new String("1"));
                    } else {
                        iMergeOptions.put("Shadows", iShadows);
                    } 		// set default Shadows
                }
                // The precalculated classic names and BarcoClassic store DynaCell_GRO false and
                // EskoClassic.
                if (((String) aValue).equals("Esko Classic (Precalculated)") ||
                    ((String) aValue).equals("BarcoClassic")) {
                    iMergeOptions.put("DynaCell_GRO", Boolean.FALSE);
                    iMergeOptions.put("ScreeningType", new String("EskoClassic"));
                }
            } else if (aName.equals("Highlights")) {
                // The value is also remembered in the field, so a later ScreeningType of
                // HighlineXM keeps it instead of writing "1".
                iHighlights = (String) aValue;
                iMergeOptions.put("Highlights", iHighlights);
            } else if (aName.equals("Shadows")) {
                // Stored in the field and in the table, the same way as Highlights, for reuse by
                // the ScreeningType branch.
                iShadows = (String) aValue;
                iMergeOptions.put("Shadows", iShadows);
            } else if (aName.equals("Mono")) {
                // The Boolean is stored as the Integer 1 or 0, the same form BlackAndWhite writes.
                if (((Boolean) aValue).booleanValue()) {
                    iMergeOptions.put(aName, 1);
                } else {
                    iMergeOptions.put(aName, 0);
                }
            } else if (aName.equals("Composite")) {
                // Composite is stored as a BG_TUInt32 1 or 0, which GetParam turns back into a
                // Boolean.
                if (((Boolean) aValue).booleanValue()) {
                    iMergeOptions.put(aName, new BG_TUInt32(1));
                } else {
                    iMergeOptions.put(aName, new BG_TUInt32(0));
                }
            } else if (aName.equals("ColorManagement")) {
                if (((String) aValue).toLowerCase().equals("strategy")) {
                    iMergeOptions.put("Use", 1);
                } else if (((String) aValue).toLowerCase().equals("profile")) {
                    iMergeOptions.put("Use", 2);
                } else {
                    iMergeOptions.put("Use", 0);
                }
            } else if (aName.equals("DGC")) {
                // "[None]" clears the entry. An empty name, or one already containing a dot, is
                // stored as given; otherwise ".dgc" is appended, so "press" becomes "press.dgc".
                if (((String) aValue).compareTo("[None]") == 0) { // == none
                    iMergeOptions.put(aName, "");
                } else {
                    if (((String) aValue).compareTo("") == 0 || ((String) aValue).indexOf(".") != -1) {
                        iMergeOptions.put(aName, aValue);
                    } else {
                        String dgcname = ((String) aValue) + ".dgc";
                        iMergeOptions.put(aName, dgcname);
                    }
                }
            } else if (aName.equals("ScrDGC")) {
                // Same rule as for DGC, with ".scrdgc" appended. For example "fine" becomes
                // "fine.scrdgc", while "fine.icpro" is kept as is.
                if (((String) aValue).compareTo("[None]") == 0) { // == none
                    iMergeOptions.put(aName, "");
                } else {
                    if (((String) aValue).compareTo("") == 0 || ((String) aValue).indexOf(".") != -1) {
                        iMergeOptions.put(aName, aValue);
                    } else {
                        String scrdgcname = ((String) aValue) + ".scrdgc";
                        iMergeOptions.put(aName, scrdgcname);
                    }
                }
            } else if (aName.equals("ScaleToFit")) {
                if (((Boolean) aValue).booleanValue()) {
                    // ScaleToFit is stored under Fit, the name getOptionTranslation maps it to.
                    iMergeOptions.put("Fit", Boolean.TRUE);
                } else {
                    iMergeOptions.put("Fit", Boolean.FALSE);
                }
            } else if (aName.equals("NrOfCopies")) {
                // NrOfCopies and both spellings of anti-aliasing are stored under the names
                // GetParam reads.
                iMergeOptions.put("NrCopies", aValue);
            } else if (aName.equals("AntiAlias") || aName.equals("AntiAliasing")) {
                iMergeOptions.put("AntiAliasing", aValue);
            } else {
                // parameter without translation
                iMergeOptions.put(aName,
                                  aValue);
            }
            // Returns a single-entry table of the name and the value as passed in. The XML and
            // MacroSet branches build their own result tables.
            Hashtable vSetParams = new Hashtable(1);
            {
                vSetParams.put(aName, aValue);
            }
            return vSetParams;
        }
    }


    /**
     Read out the parameterset from ticket.
     <BR>
     @param aName Retrieve parameter by name
     @return Value of option
     */
    public Object GetParam(String aName)
    {
        // Without a ticket every name gives null, not the "ILLEGAL" marker used below.
        if (iTicket == null) {
            return null;
        }
        // Builds an expose parameter table from every known name, with ink and transformation
        // values in sub-tables. The translator turns it into an EXPOSEPARAM document, whose bytes
        // are decoded with the platform default charset.
        if (aName.equals("AsXML")) {
            // XML Ticket header
            Hashtable top = new Hashtable(10);
            Hashtable inks = new Hashtable(3);
            Hashtable transformation = new Hashtable(6);
            String[] knownParams = GetKnownParams();
            Object value = null;
            String name = "";
            for (int i = 0; i < knownParams.length; i++) {
                name = knownParams[i];
                if (name.equals("Inks")) {
                    value = GetParam("InkSelection");
                    // "*" means all inks are selected; otherwise InkSelection is a Vector of
                    // combinations, each a Vector of ink tables, or the registered "" default,
                    // which gives an empty selection.
                    if (value.toString().equals("*")) {
                        inks.put("AllInks", Boolean.TRUE);
                        // TechInks is not stored under that name, so the lookup usually yields
                        // "ILLEGAL", which is reported as false.
                        if (GetParam("TechInks").toString().equals("ILLEGAL")) {
                            inks.put("TechInks", Boolean.FALSE);
                        } else {
                            inks.put("TechInks", GetParam("TechInks"));
                        }
                    } else {
                        inks.put("AllInks", Boolean.FALSE);
                        Vector inkSelection = (value instanceof Vector) ? (Vector) value : new Vector();
                        Vector xmlInkSelection = new Vector();
                        for (int j = 0; j < inkSelection.size(); j++) {
                            Vector combination = (Vector) inkSelection.elementAt(j);
                            Vector xmlInkNumbers = new Vector();
                            for (int k = 0; k < combination.size(); k++) {
                                // Each ink table is reported by its InkNr. For example a
                                // combination holding tables numbered 0 and 2 becomes [0, 2].
                                xmlInkNumbers.addElement(((BG_TUInt32) ((Hashtable) combination.get(k)).get("InkNr")).intValue());
                            }
                            xmlInkSelection.addElement(xmlInkNumbers);
                        }
                        inks.put("InkSelection", xmlInkSelection);
                    }
                } else if (name.equals("ScaleV") ||
                           name.equals("ScaleH") ||
                           name.equals("Rotate") ||
                           name.equals("DistFromFile") ||
                           name.equals("DistortionV") ||
                           name.equals("DistortionH") ||
                           name.equals("DistortionHTop") ||
                           name.equals("DistortionHDown")) {
                    // Transformation values are kept even when they are "ILLEGAL". Only a null is
                    // skipped, which the single-name path does not return.
                    value = GetParam(name);
                    if (value != null) {
                        transformation.put(name, value);
                    }
                } else {
                    value = GetParam(name);
                    // Top-level values are left out when they are missing or "ILLEGAL".
                    if (value != null && !value.toString().equals("ILLEGAL")) {
                        top.put(name, value);
                    }
                }
            }
            // The ink and transformation sub-tables are added even when they are empty.
            top.put("Inks", inks);
            top.put("Transformation", transformation);
            // convert to xml
            AT_TExposeXMLTicketTransl vTranslator = new AT_TExposeXMLTicketTransl(false);
            vTranslator.NewDocument("EXPOSEPARAM");
            vTranslator.LoadOptionsDict(top);
            byte[] vTicketBytes = vTranslator.GetXML2();
            return new String(vTicketBytes);
        } else {
            // Names are translated before the special cases, so some checks below compare the
            // stored name and others the name as asked.
            String vName = getOptionTranslation(aName);

            // Positive and RightReading are the inverse of the parameters Reverse and Left
            if (aName.equals("Positive") ||
                aName.equals("RightReading")) {
                Boolean toReturn = (Boolean) GetParam(vName);
                if (!toReturn.booleanValue()) {
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            } else {
                if (vName.equals("ColorManagement")) {
                    // When Use holds 0, 1 or 2, the result is "", "Strategy" or "Profile". A
                    // missing Use, "ILLEGAL" or any other number falls through to the generic
                    // lookup of ColorManagement.
                    Object cmmode = GetParam("Use");
                    if (cmmode == null || cmmode.toString().equals("ILLEGAL")) {
                        ;
                    } else {
                        Integer cmModeOnly = (Integer) cmmode;
                        if (cmModeOnly.intValue() == 0) {
                            return "";
                        } else if (cmModeOnly.intValue() == 1) {
                            return new String("Strategy");
                        } else if (cmModeOnly.intValue() == 2) {
                            return new String("Profile");
                        }
                    }
                }
                if (aName.equals("Version")) {
                    // The version is a constant, the same for every ticket.
                    return Double.valueOf(sVersion);
                }
                if (aName.equals("DeviceName")) {
                    // The device name is read from the ticket, not from the field that SetParam
                    // clears.
                    return iTicket.DeviceName();
                }
                if (vName.equals("Transformation")) {
                    // Returns eight entries, each from its own GetParam call, so each goes through
                    // the same name translation and defaults.
                    Hashtable trans = new Hashtable(6);
                    trans.put("ScaleV", GetParam("ScaleV"));
                    trans.put("ScaleH", GetParam("ScaleH"));
                    trans.put("DistortionH", GetParam("DistortionH"));
                    trans.put("DistortionHTop", GetParam("DistortionHTop"));
                    trans.put("DistortionHDown", GetParam("DistortionHDown"));
                    trans.put("DistortionV", GetParam("DistortionV"));
                    trans.put("DistFromFile", GetParam("DistFromFile"));
                    trans.put("Rotate", GetParam("Rotate"));
                    return trans;
                }
                // The value comes from ScreeningClass, as stored tickets hold it, or else from
                // the ScreeningType key that SetParam writes.
                if (vName.equals("ScreeningType")) {
                    // ScreeningClass, when present, is returned in preference to ScreeningType.
                    Object obj = iMergeOptions.get("ScreeningClass");
                    return obj != null ? obj : iMergeOptions.get("ScreeningType");
                } else if (vName.equals("Mono") || vName.equals("Composite")) {
                    // Mono and Composite may hold an Integer or a BG_TUInt32. 1 gives true, any
                    // other number false, and a missing value or another type gives "ILLEGAL".
                    Object obj = iMergeOptions.get(vName);
                    if (obj != null) {
                        if (obj instanceof Integer) {
                            int i = (Integer) obj;
                            if (i == 1) {
                                return Boolean.TRUE;
                            } else {
                                return Boolean.FALSE;
                            }
                        } else if (obj instanceof BG_TUInt32) {
                            BG_TUInt32 i = (BG_TUInt32) obj;
                            if (i.intValue() == 1) {
                                return Boolean.TRUE;
                            } else {
                                return Boolean.FALSE;
                            }
                        }
                    }
                    return "ILLEGAL";
                } else if (vName.equals("DGC") || vName.equals("ScrDGC")) {
                    // name without extension
                    String full_name = (String) iMergeOptions.get(vName);
                    // Everything from the first dot is cut off, so "press.dgc" gives "press" and
                    // "a.b.dgc" gives "a".
                    if (full_name.indexOf(".") > -1) {
                        full_name = full_name.substring(0, full_name.indexOf("."));
                    }
                    return full_name;
                } else if (vName.equals("ScrDGCType")) {
                    // The type is the text after the first dot of the ScrDGC name. Only "icpro"
                    // gives icpro; any other extension, or none, gives scrdgc. For example
                    // "fine.icpro" gives icpro.
                    String full_scrdgc = (String) iMergeOptions.get("ScrDGC");
                    String scrdgcextension = "";
                    int indexof = full_scrdgc.indexOf(".");
                    if (indexof > -1) {
                        scrdgcextension = full_scrdgc.substring(indexof + 1, full_scrdgc.length());
                    }
                    if (scrdgcextension.equalsIgnoreCase("scrdgc")) {
                        return new String("scrdgc");
                    }
                    if (scrdgcextension.equalsIgnoreCase("icpro")) {
                        return new String("icpro");
                    }
                    return new String("scrdgc");
                } else if (vName.equals("Fit")) { // ScaleToFit
                    // A missing or "ILLEGAL" Fit reads as false.
                    Object obj = iMergeOptions.get(vName);
                    if (obj != null && !obj.toString().equals("ILLEGAL")) {
                        return obj;
                    }
                    return Boolean.FALSE;
                } else if (vName.equals("NrCopies")) {
                    // The copy count defaults to 1, as a BG_TUInt32.
                    Object obj = iMergeOptions.get(vName);
                    if (obj != null && !obj.toString().equals("ILLEGAL")) {
                        return (BG_TUInt32) iMergeOptions.get(vName);
                    }
                    return new BG_TUInt32(1);
                } else if (vName.equals("Antialias") || vName.equals("AntiAliasing")) {
                    // Anti-aliasing is always read under AntiAliasing, defaulting to 0.
                    Object obj = iMergeOptions.get("AntiAliasing");
                    if (obj != null && !obj.toString().equals("ILLEGAL")) {
                        return (BG_TUInt32) iMergeOptions.get("AntiAliasing");
                    }
                    return new BG_TUInt32(0);
                } else {
                    // not a special case: look in merge, marks and ticket options
                    Object obj = null;
                    // The merge options are searched first, then the marks options, then the
                    // ticket options. The first table holding the name decides the result.
                    if (iMergeOptions != null && iMergeOptions.containsKey(vName)) {
                        obj = iMergeOptions.get(vName);
                    } else if (iMarksOptions != null && iMarksOptions.containsKey(vName)) {
                        obj = iMarksOptions.get(vName);
                    } else if (iOptions != null && iOptions.containsKey(vName)) {
                        obj = iOptions.get(vName);
                    }

                    if (obj == null || obj.toString().equals("ILLEGAL")) {
                        // For GMF, the DGC names, the profiles and ColorStrategy, a missing or
                        // "ILLEGAL" value reads as an empty name.
                        if (vName.equals("GMF") ||
                            vName.equals("DGC") ||
                            vName.equals("ScrDGC") ||
                            vName.equals("SourceProfile") ||
                            vName.equals("DestinationProfile") ||
                            vName.equals("ColorStrategy")) {
                            obj = "";
                        }
                    }
                    if (obj == null) {
                        // "ILLEGAL" marks an unknown value. Callers test for it by comparing
                        // toString, as the AsXML branch does.
                        obj = "ILLEGAL";
                    }
                    return obj;
                }
            }
        }
    }


    /**
     Returns the known parameters for this context.
     @return array of known parameters
     */

    public String[] GetKnownParams()
    {
        // GetParam("AsXML") walks these expose-side names: Inks fills the ink sub-table, the
        // scale, rotate and distortion names fill the transformation sub-table, and the rest go to
        // the top level. A new array is returned on each call.
        String[] params = new String[]{
            "ScaleH",
            "ScaleV",
            "Rotate",
            "DistortionH",
            "DistortionV",
            "DistFromFile",
            "RightReading",
            "Positive",
            "MacroSet",
            "DGC",
            "ScrDGC",
            "ScrDGCType",
            "Dotshape",
            "Inks",
            "Conf",
            "BlackAndWhite",
            "ColorManagement",
            "SourceProfile",
            "DestinationProfile",
            "RenderingIntent",
            "KMapping",
            "ColorStrategy",
            "MainJobName",
            "IsInputShortTerm",
            "Perimeter",
            "OutputPath",
            "FileName",
            "Mono",
            "Composite",
            "ScreeningType",
            "Version",
            "JID",
            "PixelClock",
            "DeviceName",
            "ScaleToFit",
            "NrOfCopies",
            "AntiAliasing",
            "DistortionHTop",
            "DistortionHDown"
        };
        return params;
    }

    /**
     * Reads one configuration tree from the configuration server named by the bg.server system
     * property. The path is built from the ticket's device name, so the DeviceName parameter must
     * have been set first. The proxy is closed in every case, and failures are wrapped in a
     * RuntimeException.
     */
    private BG_TTree GetConfig(String aConfig)
    {
        CFS_TProxy configproxy = null;
        try {
            String server = System.getProperty("bg.server");
            configproxy = new CFS_TProxy(server);
            return (BG_TTree) configproxy.Get("Devices/Instances/" + iTicket.DeviceName() + "/Rip/Config/Config/" + aConfig);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (null != configproxy) {
                configproxy.CancelConnection();
            }
        }
    }

    /**
     * Two tables are equal when they have the same size and every key of the first, looked up by
     * its text, exists in the second with the same text value. For example two inks that differ
     * only in InkNr 0 and 1 are not equal.
     */
    private boolean CompareHashtables(Hashtable o, Hashtable n)
    {
        if (o.size() != n.size()) {
            return false;
        }
        Enumeration keysum = o.keys();
        while (keysum.hasMoreElements()) {
            Object keyum = keysum.nextElement();
            if (!n.containsKey(keyum.toString())) {
                return false;
            }
            String um1 = o.get(keyum.toString()).toString();
            String um2 = n.get(keyum.toString()).toString();
            if (um1.compareTo(um2) != 0) {
                return false;
            }
        }
        return true;
    }

}
