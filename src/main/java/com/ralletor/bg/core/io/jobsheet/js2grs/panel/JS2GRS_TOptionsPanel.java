/*
 * Builds a tabbed options panel that sorts the model's input files by querying the file server,
 * shows the result on a Files tab, and edits the contourizing, transparency, copydot and
 * image-directory options kept in the model. updateAllParameters drives the flow. updateFiles
 * fills the URL slots and a validity level. buildContentOfFilesTab draws the Files view from them
 * and writes the bind map. The update methods then copy model options back into the controls. The
 * control listeners write every change straight into the model under shared keys such as
 * JSI.contourizer and JSI.CopydotLevel. buildTabs must run before updateAllParameters, because the
 * latter reads the tab panels and combo boxes that buildTabs creates.
 */
package com.ralletor.bg.core.io.jobsheet.js2grs.panel;

import com.ralletor.bg.core.io.grswrap.basepanel.Any2GRS_TOptionsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

/**
 * Adds a Files tab and a Linework tab to the tabs of Any2GRS_TOptionsPanel, and limits the ink
 * panel to four inks.
 */
public class JS2GRS_TOptionsPanel extends Any2GRS_TOptionsPanel {
    
    // -------------------------------------------------------------------------
    
    private static final String[] COPYDOT_TOOLTIPS;
    static {
        // the database has to be loaded before the tooltips are translated
        Loc.addDatabase("js2grs");
        // One tooltip per copydot level, looked up by the combo's selected index in
        // CopydotListener, so it must keep three entries in the same order as the items of
        // iCopydot_combo.
        COPYDOT_TOOLTIPS = new String[] { Loc.translate("js2grs.caption.copydot.Copydot.Tooltip.No"),
                                          Loc.translate("js2grs.caption.copydot.Copydot.Tooltip.Yes"),
                                          Loc.translate("js2grs.caption.copydot.Copydot.Tooltip.Auto") };
    }
    // -------------------------------------------------------------------------
    public static final int NOT_TIFF_IT    = 0;
    /**
     * Validity levels are ordered so that comparisons work. Values below VALID_JOB_FP fail
     * isValidJob and trigger the first-input check at the end of updateFiles. VALID_JOB_BIND only
     * survives from a single LP or HC input, because with several inputs updateFiles turns it into
     * VALID_JOB_FP.
     */
    public static final int INVALID_JOB_FP = 1;
    public static final int VALID_JOB_FP   = 2;
    public static final int VALID_JOB_BIND = 3;
    
    /**
     * Result of the last updateFiles call. buildContentOfFilesTab reads it to choose the Files
     * view, and updateAllParameters reads it to enable and select tabs.
     */
    private int iJobValidity;
    /**
     * True for VALID_JOB_FP and VALID_JOB_BIND (2 and 3); NOT_TIFF_IT and INVALID_JOB_FP (0 and 1)
     * give false.
     */
    private boolean isValidJob() { return (iJobValidity >= VALID_JOB_FP); }
    
    /**
     * Queries the file server about the model's inputs and sets the URL slots, the present flags,
     * iGiven_filename_text and iJobValidity. Zero inputs count as a valid FP job with no files.
     * Several inputs are sorted into slots, and when that sorting ends at NOT_TIFF_IT, only the
     * first input is examined. Exactly one input goes straight to that first-input check. Query
     * exceptions are caught and logged, and the state reached before the failure is kept.
     */
    private void updateFiles() {
        iFP_URL       = null;
        iLW_URL       = null;
        iHC_URL       = null;
        iCT_URL       = null;
        iLW_present   = false;
        iHC_present   = false;
        iCT_present   = false;
        // The filename panels are dropped here and rebuilt only by buildFilesGUI_Bind, so anything
        // that reads them must run after the Files tab has been rebuilt.
        iHC_filename_panel = null;
        iCT_filename_panel = null;
        iJobValidity  = NOT_TIFF_IT;
        
        // With no inputs every URL stays null, so the FP view shows "-" for each file. The
        // first-input check below is also skipped, because level 2 is not below 2, so index 0 is
        // never read from an empty array.
        if (getModel().getInputs().length == 0) {
            iJobValidity = VALID_JOB_FP;
        } else if (getModel().getInputs().length > 1) {
             // lw, hc and ct hold the element files named in an FP input's dependency list. They
             // are only compared with the input slots after the loop and are never stored in the
             // fields.
             BG_TURL lw   = null, 
                     hc   = null, 
                     ct   = null;
             try {
                 // Each input fills one slot: a TIFF Type goes to CT, and an FP, LP or HC image
                 // subtype goes to the matching slot. A second input for a slot that is already
                 // filled sets NOT_TIFF_IT and leaves the loop.
                 for (int i=0; i<getModel().getInputs().length; i++) {
                        BG_TURL firstInput = getModel().getInputs()[i].GetURL();
                        // Set again for each input, so after the loop it holds the name of the
                        // last input queried, or an empty string when that URL was null.
                        iGiven_filename_text = ((firstInput != null) ?
                                                (firstInput.FileName()) : "");
                        FS_TProxy   fpxy = Finder.getFileServer();
                        // The reply is read below for Type and IOB.$ImageSubtype, and for an FP
                        // input also for Dependencies.
                        Hashtable   qry = new Hashtable();
                        qry.put("Type",         BG_TAnyNull.sInstance);
                        qry.put("TypeVariant",  BG_TAnyNull.sInstance);
                        qry.put("Info",         BG_TAnyNull.sInstance);
                        qry.put("Dependencies", BG_TAnyNull.sInstance);
                        qry.put("IOB.$ImageSubtype", BG_TAnyNull.sInstance);
                        Hashtable   res = fpxy.Query(firstInput, qry);
                        String inputType = (String)res.get("Type");
                        String inputTypeVariant = (String)res.get("IOB.$ImageSubtype");
                        // The TIFF test looks at Type, while the other branches look at the image
                        // subtype, so a TIFF input goes to the CT slot whatever its subtype.
                        if (inputType.equalsIgnoreCase("TIFF")) {
                            if (iCT_URL != null) {
                                iJobValidity = NOT_TIFF_IT; 
                                break;
                            } else {
                                iCT_URL = firstInput;
                                iCT_present = true;
                            }
                        } else if (inputTypeVariant.equalsIgnoreCase("FP")) {
                           if (iFP_URL != null) {
                                iJobValidity = NOT_TIFF_IT; 
                                break;
                           } else {
                               // An FP input sets VALID_JOB_FP whatever its position. LP or HC
                               // inputs seen later keep that level, because they only set
                               // VALID_JOB_BIND while the level is not FP.
                               iJobValidity = VALID_JOB_FP;
                               iFP_URL = firstInput;
                               BG_TList deps         = (BG_TList)res.get("Dependencies");
                               Hashtable depsResult = new Hashtable();
                               // Dependencies with an empty protocol are skipped. depsResult is
                               // reused, so after the first query it holds the previous reply, and
                               // the request keys are put into it again before each query.
                               for (int j=0; j<deps.size(); j++) {
                                    BG_TURL bndElemURL = (BG_TURL)deps.elementAt(j);
                                    if (bndElemURL.GetProtocol().length() > 0) {
                                        depsResult.put("Type",        BG_TAnyNull.sInstance);
                                        depsResult.put("TypeVariant", BG_TAnyNull.sInstance);
                                        depsResult.put("Info",        BG_TAnyNull.sInstance);
                                        depsResult.put("IOB.$ImageSubtype", BG_TAnyNull.sInstance);
                                        String  variant;
                                        BG_TURL url;
                                        try {
                                            System.out.println("JS2GRS_TOptionsPanel .. trying "+bndElemURL);
                                            depsResult     = fpxy.Query(bndElemURL, depsResult);
                                            variant        = (String)depsResult.get("IOB.$ImageSubtype");
                                            url            = ((BG_TFileInfo)depsResult.get("Info")).GetURL();
                                        } catch (Exception e){
                                            System.out.println("JS2GRS_TOptionsPanel .. error while getting info about element file");
                                            url            = bndElemURL;
                                            variant        = url.Extension();
                                            if (variant.length() > 2)
                                                variant = variant.substring(variant.length()-2);
                                            if (variant.equalsIgnoreCase("LW"))
                                                variant = "LP";
                                        }
                                        // A dependency of any other kind is ignored, and a later
                                        // dependency of the same kind replaces the earlier one.
                                        if (variant.equalsIgnoreCase("CT")) {
                                            ct = url;
                                        } else if (variant.equalsIgnoreCase("HC")) {
                                            hc = url;
                                        } else if (variant.equalsIgnoreCase("LP")) {
                                            lw = url;
                                        }
                                    }
                               }
                           }
                        } else if (inputTypeVariant.equalsIgnoreCase("LP")) {
                            if (iLW_URL != null) {
                                iJobValidity = NOT_TIFF_IT; 
                                break;
                            } else {
                                if (iJobValidity != VALID_JOB_FP)
                                    iJobValidity = VALID_JOB_BIND;
                                iLW_URL = firstInput;
                                iLW_present = true;
                            }
                        } else if (inputTypeVariant.equalsIgnoreCase("HC")) {
                            if (iHC_URL != null) {
                                iJobValidity = NOT_TIFF_IT; 
                                break;
                            } else {
                                if (iJobValidity != VALID_JOB_FP)
                                    iJobValidity = VALID_JOB_BIND;
                                iHC_URL = firstInput;
                                iHC_present = true;
                            }
                        } else {
                            // An input of any other kind sets NOT_TIFF_IT without leaving the
                            // loop, so a later LP or HC input sets the level to VALID_JOB_BIND
                            // again.
                            iJobValidity = NOT_TIFF_IT;
                        }
                 } // FOR each input element
             } catch (Exception e){
                 System.out.println("JS2GRS_TOptionsPanel .. error while getting info about the input file");
             }
             // For an FP job, each slot is checked against the FP file's own dependency of that
             // kind. A mismatch is either one side missing or both set with names that differ when
             // case is ignored, so a.ct against A.CT matches. Mismatches are only logged and do
             // not change the level.
             if (iJobValidity == VALID_JOB_FP) {
                if (
                       (((iCT_URL == null)&&(ct != null)) ||
                        ((iCT_URL != null)&&(ct == null)) || 
                        ((iCT_URL != null)&&(ct != null)&&(!iCT_URL.FileName().equalsIgnoreCase(ct.FileName())))
                    )) {
                    System.out.println("JS2GRS_TOptionsPanel .. CT file in input list is not the same as it is defined in FP file");
                }
                if (
                       (((iHC_URL == null)&&(hc != null)) ||
                        ((iHC_URL != null)&&(hc == null)) || 
                        ((iHC_URL != null)&&(hc != null)&&(!iHC_URL.FileName().equalsIgnoreCase(hc.FileName())))
                    )) {
                    System.out.println("JS2GRS_TOptionsPanel .. HC file in input list is not the same as it is defined in FP file");
                }
                if (
                       (((iLW_URL == null)&&(lw != null)) ||
                        ((iLW_URL != null)&&(lw == null)) || 
                        ((iLW_URL != null)&&(lw != null)&&(!iLW_URL.FileName().equalsIgnoreCase(lw.FileName())))
                    )) {
                    System.out.println("JS2GRS_TOptionsPanel .. LW file in input list is not the same as it is defined in FP file");
                }
             } else if (iJobValidity == VALID_JOB_BIND){
                 iJobValidity = VALID_JOB_FP;
             } else {
                 // NOT_TIFF_IT: the slots and flags are cleared so the first-input check below
                 // starts empty; iGiven_filename_text keeps the last name.
                 System.out.println("JS2GRS_TOptionsPanel .. input list contains multiselection");
                 iFP_URL       = null;
                 iLW_URL       = null;
                 iHC_URL       = null;
                 iCT_URL       = null;
                 iLW_present   = false;
                 iHC_present   = false;
                 iCT_present   = false;
                 // falls through to the evaluation of the first input only
             }
        } 
        // Runs for exactly one input, or after the multi-input pass ended at NOT_TIFF_IT; with
        // zero inputs the level is 2, so index 0 always exists here.
        if (iJobValidity < 2){
            try {
                BG_TURL firstInput = getModel().getInputs()[0].GetURL();
                iGiven_filename_text = ((firstInput != null) ?
                        (firstInput.FileName()) : "");
                FS_TProxy   fpxy = Finder.getFileServer();
                Hashtable   qry = new Hashtable();
                qry.put("Type",         BG_TAnyNull.sInstance);
                qry.put("TypeVariant",  BG_TAnyNull.sInstance);
                qry.put("Info",         BG_TAnyNull.sInstance);
                qry.put("Dependencies", BG_TAnyNull.sInstance);
                qry.put("IOB.$ImageSubtype", BG_TAnyNull.sInstance);
                Hashtable   res = fpxy.Query(firstInput, qry);
                String inputTypeVariant = (String)res.get("IOB.$ImageSubtype");
                // Unlike the multi-input path, an FP input here stores its dependencies straight
                // into the slots. The present flags record whether each element file could be
                // queried.
                if (inputTypeVariant.equalsIgnoreCase("FP")) {
                    iJobValidity = VALID_JOB_FP;
                    iFP_URL = firstInput;
                    BG_TList deps         = (BG_TList)res.get("Dependencies");
                    // Counts dependencies that were both queried and of a known kind. Dependencies
                    // skipped for an empty protocol still count in deps.size().
                    int loadedItems = 0;
                    Hashtable depsResult = new Hashtable();
                    for (int j=0; j<deps.size(); j++) {
                        BG_TURL bndElemURL = (BG_TURL)deps.elementAt(j);
                        if (bndElemURL.GetProtocol().length() > 0) {
                            depsResult.put("Type",        BG_TAnyNull.sInstance);
                            depsResult.put("TypeVariant", BG_TAnyNull.sInstance);
                            depsResult.put("Info",        BG_TAnyNull.sInstance);
                            depsResult.put("IOB.$ImageSubtype", BG_TAnyNull.sInstance);
                            String  variant;
                            BG_TURL url;
                            boolean loaded;
                            try {
                                System.out.println("JS2GRS_TOptionsPanel .. trying "+bndElemURL);
                                depsResult     = fpxy.Query(bndElemURL, depsResult);
                                variant        = (String)depsResult.get("IOB.$ImageSubtype");
                                url            = ((BG_TFileInfo)depsResult.get("Info")).GetURL();
                                loaded         = true;
                            } catch (Exception e){
                                System.out.println("JS2GRS_TOptionsPanel .. error while getting info about element file");
                                loaded = false;
                                url            = bndElemURL;
                                variant        = url.Extension();
                                if (variant.length() > 2)
                                    variant = variant.substring(variant.length()-2);
                                if (variant.equalsIgnoreCase("LW"))
                                    variant = "LP";
                            }
                            boolean known = false;
                            if (variant.equalsIgnoreCase("CT")) {
                                iCT_URL = url;
                                // present is false when the kind came from the extension fallback,
                                // and the FP view then shows STATE_ICON[0] for that file.
                                iCT_present = loaded;
                                known = true;
                            } else if (variant.equalsIgnoreCase("HC")) {
                                iHC_URL = url;
                                iHC_present = loaded;
                                known = true;
                            } else if (variant.equalsIgnoreCase("LP")) {
                                iLW_URL = url;
                                iLW_present = loaded;
                                known = true;
                            }
                            if (known && loaded) {
                                loadedItems++;
                            }
                        }
                    }
                    // Any dependency left uncounted makes the FP job invalid. For example, with
                    // three dependencies of which one fails its query, loadedItems is 2, which is
                    // below 3, so the level drops to INVALID_JOB_FP.
                    if (loadedItems < deps.size())
                        iJobValidity = INVALID_JOB_FP;
                } else if (inputTypeVariant.equalsIgnoreCase("LP")) {
                    // A single LP or HC input becomes the primary file of the bind view; the other
                    // slots stay null and the present flags stay false.
                    iJobValidity = VALID_JOB_BIND;
                    iLW_URL = firstInput;
                } else if (inputTypeVariant.equalsIgnoreCase("HC")) {
                    iJobValidity = VALID_JOB_BIND;
                    iHC_URL = firstInput;
                } else {
                    iJobValidity = NOT_TIFF_IT;
                }
            } catch (Exception e){
                // A failed query keeps whatever level had been set before the failure, which is
                // NOT_TIFF_IT unless the FP branch was reached.
                System.out.println("JS2GRS_TOptionsPanel .. error while getting info about the primary file");
            }
        }
    }
    
    // -------------------------------------------------------------------------
    
    public static final int FP_MASK = 0x8;
    /**
     * Bits of JSI.BindMap. FP_MASK alone marks an FP job, and the other three bits are combined
     * for separate images; for example, LW and CT give 0x4 | 0x1 = 5.
     */
    public static final int LW_MASK = 0x4;
    public static final int HC_MASK = 0x2;
    public static final int CT_MASK = 0x1;
    
    /**
     * Builds the bind map for the separate-image view. LW comes from the primary URL, HC from the
     * primary URL or the HC filename panel, and CT only from the CT filename panel. Both filename
     * panels are dereferenced, so buildFilesGUI_Bind must create them first. With an LW primary,
     * HC not activated and CT activated, the result is 5.
     */
    public int getImageMask() {
        int result = 0;
        if (iLW_URL != null) {
            result |= LW_MASK;
        }
        if ((iHC_URL != null) || (iHC_filename_panel.imageActivated())) {
            result |= HC_MASK;
        }
        if (iCT_filename_panel.imageActivated()) {
            result |= CT_MASK;
        }
        return result;
    }
    
    /**
     * -1 means no map has been written yet. initBindMap resets to it so that the next setBindMap
     * writes the model even when the map is unchanged, since every map passed in is 0, 8 or a mask
     * from 0 to 7.
     */
    private int iBindMap = -1;
    
    /**
     * Writes JSI.BindMap into the model only when the value differs from the last one written.
     */
    public void setBindMap(int newBindMap) {
        if (iBindMap != newBindMap) {
            iBindMap = newBindMap;
            getModel().setOption("JSI.BindMap", 
                                 new BG_TUInt32(iBindMap));
        }
    }
    
    /**
     * Sets the map for a freshly built Files view. For a non-zero map without the FP bit, the HC
     * and CT bits go to the filename panels. For 0 or 8 nothing more happens, which matters
     * because the filename panels are null in those views.
     */
    private void initBindMap(int def_value) {
        iBindMap = -1;
        setBindMap(def_value);
        if ((iBindMap != NOT_TIFF_IT) && ((iBindMap & FP_MASK) == 0)) {
            iHC_filename_panel.putAttrs((iBindMap & HC_MASK) != 0);
            iCT_filename_panel.putAttrs((iBindMap & CT_MASK) != 0);
        }
    }
    
    // -------------------------------------------------------------------------
    
    private class QualityListener implements ActionListener {
        /**
         * Maps the quality index to model options. Index 0 sets contourizer PDC only, 1 sets SCC
         * with exact true, and 2 sets SCC with exact false and straighten 1. Only index 2 enables
         * the margin field.
         */
        public void actionPerformed(ActionEvent event) {
            boolean marginEnabled = false;
            switch (iComboBoxQuality.getSelectedIndex()) {
            case 0:
                getModel().
                    setOption("JSI.contourizer", "PDC");
                break;
                
            case 1:
                getModel().
                    setOption("JSI.contourizer", "SCC");
                getModel().
                    setOption("JSI.exact", Boolean.TRUE);
                break;
                
            case 2:
                marginEnabled = true;
                getModel().
                    setOption("JSI.contourizer", "SCC");
                getModel().
                    setOption("JSI.exact", Boolean.FALSE);
                getModel().
                    setOption("JSI.straighten", new BG_TUInt32(1L));
                break;
            }
            iMargin_value.setEnabled(marginEnabled);
        }
    };
    /**
     * The order of its three entries must match the indices used by QualityListener and
     * updateContourizer.
     */
    private JComboBox               iComboBoxQuality;
    /**
     * Edits JSI.margin and is enabled only for the third quality entry.
     */
    private TGC_NumericUnitEditField iMargin_value;
    
    private class CopydotListener implements ActionListener {
        /**
         * Keeps the tooltip, the JSI.CopydotLevel option and the dependent fields in step with the
         * chosen level; the image directory and its label are disabled only at level 0.
         */
        public void actionPerformed(ActionEvent event) {
            int level = iCopydot_combo.getSelectedIndex();
            iCopydot_combo.setToolTipText(COPYDOT_TOOLTIPS[level]);
            getModel().setOption("JSI.CopydotLevel", new BG_TUInt32(level));
            // the minimum size only applies to the automatic level
            iMinSize_field.setEnabled(level == 2);
            iImageDir.setEnabled (level != 0);
            iImageDir_label.setEnabled (level != 0);
        }
    };
    
    private class BGTBGTURLListener implements BG_IBG_TURLChangeListener {
        
        /**
         * A chosen URL goes to ImgDir and clears the typed text in ImgDir_TE. Without a URL, the
         * typed text is kept in ImgDir_TE and ImgDir becomes an empty string, which updateImageDir
         * later treats as no URL.
         */
        public void OutputSpecChanged(BG_TURL url, String text) {
            if (url != null){
                getModel().setOption("ImgDir",    url); 
                getModel().setOption("ImgDir_TE", ""); 
                // Refreshes the chooser with the URL and empty text so that it shows what was
                // stored.
                iImageDir.update(url, "");
            } else {
                getModel().setOption("ImgDir",    ""); 
                getModel().setOption("ImgDir_TE", text); 
            }
            
        }
    };
    
    private JComboBox               iPureBlack_combo;
    private JComboBox               iWhiteBgd_combo;
    /**
     * Its selected index is the value written to JSI.CopydotLevel and the index into
     * COPYDOT_TOOLTIPS.
     */
    private JComboBox               iCopydot_combo;
    private AreaEditField           iMinSize_field;
    private JLabel                  iImageDir_label;
    private BG_TBG_TURL             iImageDir;
    /**
     * Name of the last input examined by updateFiles, or empty when that URL was null. It is read
     * only when the error view builds its message.
     */
    private String                  iGiven_filename_text = "";
    // -------------------------------------------------------------------------
    private BG_TURL                 iFP_URL;
    /**
     * Slots filled by updateFiles and read by the Files views and getImageMask. A present flag is
     * true only when that file was given as an input or, for an FP dependency, could be queried.
     */
    private BG_TURL                 iLW_URL;
    private BG_TURL                 iHC_URL;
    private BG_TURL                 iCT_URL;
    private boolean                  iLW_present;
    private boolean                  iHC_present;
    private boolean                  iCT_present;
    
    /**
     * Shows the file name with the local name as tooltip, falling back to toString2 when LocalName
     * throws. A null URL shows "-" with no tooltip.
     */
    private JLabel getFileLabel(BG_TURL url) {
        JLabel result = new JLabel();
        if (url != null) {
            result.setText(url.FileName());
            try {
                result.setToolTipText(url.LocalName());
            } catch (Exception e){
                result.setToolTipText(url.toString2());
            } 
        } else {
            result.setText("-");
        }
        return result;
    }
    
    /**
     * Two-row error view: the title sits in row 0, and below it, indented by 18 pixels, the
     * message made of messageStart, the given file name and messageEnd joined by spaces. The
     * message is also passed to the model's setMessage. With an empty file name the message has
     * two spaces in the middle.
     */
    private void buildFilesGUI_Error(JPanel   panel, 
                                     String   title, 
                                     String   messageStart,
                                     String   messageEnd) {
        JLabel          label;
        GridBagConstraints constraints;
        label = new JLabel();
        label.setText(title);
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(label, constraints);

        String  errMessage = messageStart+" "+iGiven_filename_text+" "+messageEnd;
        ((JS2GRS_TOptionsModel)getModel()).setMessage(errMessage);
        label = new JLabel();
        label.setText(errMessage);
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 18, 4, 4);
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(label, constraints);
        
    }
    
    /**
     * Three-column grid of kind label, state icon and file name. Row 0 holds the FP file, rows 1
     * and 6 hold separators, row 2 a hint, and rows 3 to 5 the LW, HC and CT files indented by 18
     * pixels. Rows 7 and 8 are added only when the level is not VALID_JOB_FP, which among this
     * method's callers means INVALID_JOB_FP.
     */
    private void buildFilesGUI_FP(JPanel panel) {
        JLabel          label;
        GridBagConstraints constraints;
        
        // First line
        label = new JLabel();
        label.setText(Loc.translate("JS2GRS.Files.FP"));
        
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        panel.add(label, constraints);
        
        label = getFileLabel(iFP_URL);
        
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 2;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(label, constraints);
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 3;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(new JSeparator(), constraints);
        
        label = new JLabel();
        label.setText(Loc.translate("JS2GRS.Files.FP.Hint"));
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 3;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(label, constraints);

        label = new JLabel();
        label.setText(Loc.translate("JS2GRS.Files.LW"));
        
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 18, 4, 4);
        constraints.gridx = 0;
        constraints.gridy = 3;
        constraints.anchor = GridBagConstraints.WEST;
        panel.add(label, constraints);
        
        // The icon column is filled only for a known file. STATE_ICON[1] marks a file whose
        // present flag is true, and STATE_ICON[0] one whose flag is false.
        if (iLW_URL != null) {
            label = new JLabel();
            label.setIcon(JS2GRS_TFileNamePanel.STATE_ICON[iLW_present ? 1 : 0]);
            constraints = new GridBagConstraints();
            constraints.insets = new Insets(4, 4, 4, 4);
            constraints.gridx = 1;
            constraints.gridy = 3;
            constraints.anchor = GridBagConstraints.WEST;
            panel.add(label, constraints);
        }
        
        label = getFileLabel(iLW_URL);
        
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 2;
        constraints.gridy = 3;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(label, constraints);
        
        label = new JLabel();
        label.setText(Loc.translate("JS2GRS.Files.HC"));
        
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 18, 4, 4);
        constraints.gridx = 0;
        constraints.gridy = 4;
        constraints.anchor = GridBagConstraints.WEST;
        panel.add(label, constraints);
        
        if (iHC_URL != null) {
            label = new JLabel();
            label.setIcon(JS2GRS_TFileNamePanel.STATE_ICON[iHC_present ? 1 : 0]);
            constraints = new GridBagConstraints();
            constraints.insets = new Insets(4, 4, 4, 4);
            constraints.gridx = 1;
            constraints.gridy = 4;
            constraints.anchor = GridBagConstraints.WEST;
            panel.add(label, constraints);
        }

        label = getFileLabel(iHC_URL);
        
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 2;
        constraints.gridy = 4;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(label, constraints);
        
        label = new JLabel();
        label.setText(Loc.translate("JS2GRS.Files.CT"));
        
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 18, 4, 4);
        constraints.gridx = 0;
        constraints.gridy = 5;
        constraints.anchor = GridBagConstraints.WEST;
        panel.add(label, constraints);
        
        if (iCT_URL != null) {
            label = new JLabel();
            label.setIcon(JS2GRS_TFileNamePanel.STATE_ICON[iCT_present ? 1 : 0]);
            constraints = new GridBagConstraints();
            constraints.insets = new Insets(4, 4, 4, 4);
            constraints.gridx = 1;
            constraints.gridy = 5;
            constraints.anchor = GridBagConstraints.WEST;
            panel.add(label, constraints);
        }

        label = getFileLabel(iCT_URL);
        
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 2;
        constraints.gridy = 5;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(label, constraints);
       
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 0;
        constraints.gridy = 6;
        constraints.gridwidth = 3;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(new JSeparator(), constraints); 
       
        if (iJobValidity != VALID_JOB_FP) {
            label = new JLabel();
            label.setText(Loc.translate("JS2GRS.Files.Error.Warning"));
            constraints = new GridBagConstraints();
            constraints.insets = new Insets(4, 4, 4, 4);
            constraints.gridx = 0;
            constraints.gridy = 7;
            constraints.gridwidth = 3;
            constraints.weightx = 1.0;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            panel.add(label, constraints);

            // As in the error view, the shown message is also handed to the model.
            String  errMessage = Loc.translate("JS2GRS.Files.Error.InvalidFP");
            ((JS2GRS_TOptionsModel)getModel()).setMessage(errMessage);
            label = new JLabel();
            label.setText(errMessage);
            constraints = new GridBagConstraints();
            constraints.insets = new Insets(4, 18, 4, 4);
            constraints.gridx = 0;
            constraints.gridy = 8;
            constraints.gridwidth = 3;
            constraints.weightx = 1.0;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            panel.add(label, constraints);
        }
    }
    
    /**
     * Titled box with the file label in the centre, used for the primary file of the
     * separate-image view.
     */
    private JPanel createPrimaryFilePanel(String title, BG_TURL url){
        JPanel  result = new JPanel(new BorderLayout());
        result.setBorder(new TitledBorder(title));
        result.add(getFileLabel(url), BorderLayout.CENTER);
        return result;
    }
    
    /**
     * Created only by buildFilesGUI_Bind and set to null by updateFiles and makeFilesTab;
     * getImageMask and initBindMap read them.
     */
    private JS2GRS_TFileNamePanel   iHC_filename_panel;
    private JS2GRS_TFileNamePanel   iCT_filename_panel; 
            
    /**
     * View for separate images. The primary file is LW when present, otherwise HC. With an LW
     * primary, an HC filename panel is built and placed below it. With an HC primary, the HC panel
     * from the one-argument constructor is kept for getImageMask but never added to the layout.
     * The CT panel is always added, and its boolean argument is true only for an LW primary.
     */
    private void buildFilesGUI_Bind(JPanel panel) {
        GridBagConstraints constraints;
        
        String title;
        BG_TURL primaryURL;
        if (iLW_URL != null){
            title = Loc.translate("JS2GRS.Files.LW");
            primaryURL = iLW_URL;
            iHC_filename_panel = new JS2GRS_TFileNamePanel(this, 
                                                           Loc.translate("JS2GRS.Files.HC"),
                                                           true,
                                                           primaryURL, 
                                                           "?HC",
                                                           "JSI.HC_",
                                                           1);
        } else {
            title = Loc.translate("JS2GRS.Files.HC"); 
            primaryURL = iHC_URL;
            iHC_filename_panel = new JS2GRS_TFileNamePanel(this);
        }
        // row advances for each panel added, so the CT panel lands on row 1 or row 2 depending on
        // whether the HC panel was added.
        int     row = 0;
        JPanel  preview_panel = createPrimaryFilePanel(title, primaryURL);
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(2, 4, 2, 4);
        constraints.gridx = 0;
        constraints.gridy = row++;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(preview_panel, constraints);
        if (iLW_URL != null) {
            constraints = new GridBagConstraints();
            constraints.insets = new Insets(2, 4, 2, 4);
            constraints.gridx = 0;
            constraints.gridy = row++;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            panel.add(iHC_filename_panel, constraints);
        }
        iCT_filename_panel = new JS2GRS_TFileNamePanel(this, 
                                                        Loc.translate("JS2GRS.Files.CT"),
                                                        (iLW_URL != null),
                                                        primaryURL, 
                                                        "?CT",
                                                        "JSI.CT_",
                                                        2);
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(2, 4, 2, 4);
        constraints.gridx = 0;
        constraints.gridy = row++;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(iCT_filename_panel, constraints);
        // A filler in column 1 with weight 1 takes the spare width, which keeps the panels at the
        // left edge.
        constraints = new GridBagConstraints();
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(new JPanel(), constraints);
  
    }
    
    /**
     * Rebuilds the Files tab from iJobValidity and writes the matching bind map: 0 for NOT_TIFF_IT
     * and INVALID_JOB_FP, 8 for a valid FP job, and getImageMask for separate images. removeAll
     * runs first so repeated calls do not stack views.
     */
    private void buildContentOfFilesTab(JPanel   panel) { 
        panel.removeAll();
        switch (iJobValidity) {
            case NOT_TIFF_IT:
                buildFilesGUI_Error(panel,   
                                    Loc.translate("JS2GRS.Files.Error.Warning"), 
                                    Loc.translate("JS2GRS.Files.Error.PrefixNotTiffIT"),
                                    Loc.translate("JS2GRS.Files.Error.SufixNotTiffIT") );
                initBindMap(NOT_TIFF_IT);
                break;
            case 	INVALID_JOB_FP: 
                buildFilesGUI_FP(panel);
                initBindMap(NOT_TIFF_IT);
                break;
            case 	VALID_JOB_FP:
                buildFilesGUI_FP(panel);
                initBindMap(FP_MASK);
                break;
            default: 
                // VALID_JOB_BIND: one or more separate images
                buildFilesGUI_Bind(panel);
                // getImageMask must follow buildFilesGUI_Bind, because it reads the filename
                // panels that call creates.
                initBindMap(getImageMask());
                break;
        }
    }

    /**
     * Returns an empty grid panel whose content buildContentOfFilesTab fills on each
     * updateAllParameters call. That call reaches it as the first child of iFilesTab.
     */
    private JPanel makeFilesTab() {
        iFP_URL       = null;
        iLW_URL       = null;
        iHC_URL       = null;
        iCT_URL       = null;
        iHC_filename_panel = null;
        iCT_filename_panel = null;
        JPanel thePanel = new JPanel(new GridBagLayout());
        return thePanel;
    }
    
    /**
     * Reads JSI.contourizer and JSI.exact back into the quality combo. PDC gives index 0; any
     * other value gives 1 when exact is true or unset, otherwise 2. setSelectedIndex notifies the
     * combo's action listeners, so with both options unset, index 1 is chosen and QualityListener
     * writes SCC and exact true into the model.
     */
    public void updateContourizer() {
        Boolean exact = (Boolean) getModel().
                                   getOption("JSI.exact");
        String contourizer = (String) getModel().
                                   getOption("JSI.contourizer");

        if (exact == null)
            exact = Boolean.TRUE;
        boolean marginEnabled = false;
        iMargin_value.update();
        if ("PDC".equals(contourizer)) {
            iComboBoxQuality.setSelectedIndex(0);
        } else {
            if (exact.booleanValue()) {
                iComboBoxQuality.setSelectedIndex(1);
            } else {
                iComboBoxQuality.setSelectedIndex(2);
                marginEnabled = true;    
            }
        }
        iMargin_value.setEnabled(marginEnabled);
    }

    /**
     * Unset transparency options count as false and select the first entry; the selection runs the
     * combo listeners, which write the Boolean back.
     */
    public void updateOverprint()
    {
        Boolean black = (Boolean) getModel().
                                   getOption("JSI.BlackTransp");
        Boolean white = (Boolean) getModel().
                                   getOption("JSI.WhiteTransp");
        if (black == null)
            black = Boolean.FALSE;
        if (white == null)
            white = Boolean.FALSE;
        iPureBlack_combo.setSelectedIndex(black.booleanValue() ? 1 : 0);
        iWhiteBgd_combo.setSelectedIndex(white.booleanValue() ? 1 : 0);
    }
    
    /**
     * An unset level defaults to 2 and an unset minimum size to 6. The level must be between 0 and
     * 2, because it selects a combo entry and, through CopydotListener, indexes COPYDOT_TOOLTIPS.
     */
    public void updateCopydot()
    {
        BG_TUInt32 level = (BG_TUInt32) getModel().
                                   getOption("JSI.CopydotLevel");
        Double     minSize = (Double) getModel().
                                   getOption("JSI.CopydotMinSize");
        int  currLevel;
        double currMinSize;
        if (level == null){
            currLevel = 2;
        } else {
            currLevel = level.intValue();
        }
        if (minSize == null){
            currMinSize = 6;
        } else {
            currMinSize = minSize.doubleValue();
        }
        iCopydot_combo.setSelectedIndex(currLevel);
        iMinSize_field.setValue(currMinSize);
    }
    
    /**
     * Typed text in ImgDir_TE takes priority over a stored URL. Otherwise ImgDir is cast to
     * BG_TURL; when it holds the empty string set by OutputSpecChanged, the cast throws and the
     * chooser is cleared. The browse start point is the model's output directory in every case.
     */
    public void updateImageDir()
    {
        String name = (String) getModel().
                                   getOption("ImgDir_TE");
        if ((name != null)&&(name.length() > 0)){
            iImageDir.update(null, name);
        } else {
            try {
                BG_TURL url = (BG_TURL) getModel().
                        getOption("ImgDir");
                iImageDir.update(url, "");
            } catch (Exception e){
                iImageDir.update(null, "");
            }
        }
        JS2GRS_TOptionsModel  model = (JS2GRS_TOptionsModel)getModel();
        iImageDir.SetBrowseStartPoint(model.getOutputDir(), "");
    }

    /**
     * Numeric field for an area: values are converted with the square of the unit factor, and a
     * remark label follows the unit label.
     */
    private class AreaEditField extends TGC_NumericUnitEditField {
        
        public AreaEditField(String key, 
                             Object label, 
                             String []unitSet, 
                             String unit) {
            super(JS2GRS_TOptionsPanel.this.getModel(), key, label, unitSet, unit);
            
            iLabelUnits.setHorizontalAlignment(JLabel.RIGHT);
            
            iLabelSquare = new JLabel();
            
            iLabelSquare.setText(Loc.translate("JS2GRS.Copydot.MinSize.Remark"));
            
            // the field lays its parts out in a row (BG_TLineBoxLayout): the remark goes right of
            // the unit label, the field's last part
            add(iLabelSquare, "None");
        }
        
        // area values scale with the square of the linear conversion factor
        public double convertValue(double value, String currentUnit, String newUnit) {
            // Asks the base field for the linear factor of one unit; if that factor is 10, an area
            // of 6 becomes 6 * 10 * 10 = 600.
            double k = super.convertValue(1.0, currentUnit, newUnit);
            return value * (k * k);
        }
        
        public int getUnitWidth()
        {
            // Counts the remark label as part of the unit width, so the edit width computed in
            // makeCopydotPanel leaves room for it.
            return super.getUnitWidth() + iLabelSquare.getPreferredSize().width;
        }
        
        public void setEnabled(boolean b)
        {
            // The remark label follows the field's enabled state, which CopydotListener sets.
            super.setEnabled(b);
            iLabelSquare.setEnabled(b);
        }
        
        private JLabel      iLabelSquare;

    }
    
    /**
     * Places the quality combo in row 0 and the deviation field below it across two columns. The
     * deviation is limited to the range 0 to 2.835, with "point" as its unit.
     */
    private JPanel makeContourizePanel() {
        JPanel contourizePanel = new JPanel(new GridBagLayout());
        contourizePanel.setBorder(
                          new TitledBorder(Loc.translate("JS2GRS.Linework.Contourize")));
        JLabel          label = new JLabel();
        label.setText(Loc.translate("JS2GRS.Linework.Contourize.Quality"));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        contourizePanel.add(label, constraints);
        iComboBoxQuality = new JComboBox();
        iComboBoxQuality.addItem(Loc.translate("JS2GRS.Linework.Contourize.Quality.PDC"));
        iComboBoxQuality.addItem(Loc.translate("JS2GRS.Linework.Contourize.Quality.Exact"));
        iComboBoxQuality.addItem(Loc.translate("JS2GRS.Linework.Contourize.Quality.Straighten"));
        // The listener is attached after the entries are added, so filling the combo does not
        // write options into the model.
        iComboBoxQuality.addActionListener(new QualityListener());
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 0, 4, 4);
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        contourizePanel.add(iComboBoxQuality, constraints);
        iMargin_value = new TGC_NumericUnitEditField(getModel(),
                                                    "JSI.margin",
                                                     Loc.translate("JS2GRS.Linework.Contourize.Deviation"),
                                                    TGC_NumericUnitEditField.UNITSET_DIMENSION,
                                                    "point");
        iMargin_value.setMin(0);
        iMargin_value.setMax(2.835);
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 0;
        constraints.gridwidth = 2;
        constraints.anchor = GridBagConstraints.WEST;
        contourizePanel.add(iMargin_value, constraints);
        // align the quality label with the title of the deviation field
        Dimension size = label.getPreferredSize();
        size.width = iMargin_value.getTitleWidth();
        label.setPreferredSize(size);
        constraints = new GridBagConstraints();
        constraints.gridx = 2;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // A filler with weight 1 in column 2 takes the spare width so that the controls stay at
        // the left.
        contourizePanel.add(new JPanel(), constraints);
        return contourizePanel;
    }

    /**
     * Builds two combos that write JSI.BlackTransp and JSI.WhiteTransp as true for any index other
     * than 0; updateOverprint reads these options back.
     */
    private JPanel makeTransparencyPanel() {
        JPanel transparencyPanel = new JPanel(new GridBagLayout());
        transparencyPanel.setBorder(
                     new TitledBorder(Loc.translate("JS2GRS.Linework.Transparency")));
        // Black
        JLabel          label = new JLabel();
        label.setText(Loc.translate("JS2GRS.Linework.Transparency.Black"));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        transparencyPanel.add(label, constraints);
        iPureBlack_combo = new JComboBox();
        iPureBlack_combo.addItem(Loc.translate("JS2GRS.Linework.Transparency.Black.Opaque"));
        iPureBlack_combo.addItem(Loc.translate("JS2GRS.Linework.Transparency.Black.Darken"));
        iPureBlack_combo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    getModel().
                        setOption("JSI.BlackTransp",
                                  new Boolean(iPureBlack_combo.
                                              getSelectedIndex() != 0));
                }
            });
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 0;
        constraints.gridx = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        transparencyPanel.add(iPureBlack_combo, constraints);
        // white
        label = new JLabel();
        label.setText(Loc.translate("JS2GRS.Linework.Transparency.White"));
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        transparencyPanel.add(label, constraints);
        iWhiteBgd_combo = new JComboBox();
        iWhiteBgd_combo.addItem(Loc.translate("JS2GRS.Linework.Transparency.White.Opaque"));
        iWhiteBgd_combo.addItem(Loc.translate("JS2GRS.Linework.Transparency.White.Transparent"));
        iWhiteBgd_combo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    getModel().
                        setOption("JSI.WhiteTransp",
                                  new Boolean(iWhiteBgd_combo.
                                              getSelectedIndex() != 0));
                }
            });
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        transparencyPanel.add(iWhiteBgd_combo, constraints);
        constraints = new GridBagConstraints();
        constraints.gridx = 2;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        transparencyPanel.add(new JPanel(), constraints);
        return transparencyPanel;
    }

    /**
     * Places the copydot level combo in row 0, the minimum-size area field in cm below it, and in
     * row 2 the image-directory chooser, whose changes go through BGTBGTURLListener. The edit
     * width is set last because it needs the preferred sizes of the finished combo and field.
     */
    private JPanel makeCopydotPanel() {
        JPanel copydotPanel = new JPanel(new GridBagLayout());
        copydotPanel.setBorder(
                          new TitledBorder(Loc.translate("JS2GRS.Copydot")));
        JLabel          label = new JLabel();
        label.setText(Loc.translate("JS2GRS.Copydot.Copydot"));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        copydotPanel.add(label, constraints);
        iCopydot_combo = new JComboBox();
        iCopydot_combo.addItem(Loc.translate("JS2GRS.Copydot.Copydot.No"));
        iCopydot_combo.addItem(Loc.translate("JS2GRS.Copydot.Copydot.Yes"));
        iCopydot_combo.addItem(Loc.translate("JS2GRS.Copydot.Copydot.Auto"));
        iCopydot_combo.addActionListener(new CopydotListener());
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        copydotPanel.add(iCopydot_combo, constraints);
        iMinSize_field = new AreaEditField("JSI.CopydotMinSize", 
                                           Loc.translate("JS2GRS.Copydot.MinSize"),
                             TGC_NumericUnitEditField.UNITSET_DIMENSION,
                             "cm");
        
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 2;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        copydotPanel.add(iMinSize_field, constraints);
        iImageDir_label = new JLabel();
        iImageDir_label.setText(Loc.translate("JS2GRS.Copydot.ImageDir"));
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(6, 4, 4, 4);
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        copydotPanel.add(iImageDir_label, constraints);
        iImageDir = new BG_TBG_TURL(true, false, true, false);
        iImageDir.SetBrowseMode(1);
        iImageDir.AddOutputSpecChangeListener(new BGTBGTURLListener());
        try {
            JS2GRS_TOptionsModel  model = (JS2GRS_TOptionsModel)getModel();
            // The chooser receives the model's template name; a failure here is printed and panel
            // building continues.
            iImageDir.allowTemplate(model.getTName());
        } catch (Exception e){
            e.printStackTrace();
        }  
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 1;
        constraints.gridwidth = 2;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        copydotPanel.add(iImageDir, constraints);
        // make the edit field end where the combo box ends
        iMinSize_field.setPreferredEditWidth(iCopydot_combo.getPreferredSize().width - 
                                             iMinSize_field.getUnitWidth() - 
                                             iMinSize_field.getHGap());
        return copydotPanel;
    }
    
    /**
     * Places the contourize and transparency boxes side by side in row 0 and the copydot box
     * across both columns in row 1. GridBagLayout copies constraints on add, so the same object is
     * reused and later additions keep the insets, weight and fill set first.
     */
    private JPanel makeLineworkTab() {
        JPanel  contourizePanel    = makeContourizePanel();
        JPanel  transparencyPanel  = makeTransparencyPanel();
        JPanel  copydotPanel       = makeCopydotPanel();
        JPanel lineworkPanel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        lineworkPanel.add(contourizePanel, constraints);
        constraints.gridx = 1;
        lineworkPanel.add(transparencyPanel, constraints);
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 2;
        lineworkPanel.add(copydotPanel, constraints);
        return lineworkPanel;
    }

    /**
     * Refreshes the whole panel from the model in a fixed order. updateFiles must run before the
     * Files tab is built, because the build reads the URL slots and iJobValidity and writes the
     * bind map. The control updates run last, and their combo selections write options back
     * through the listeners.
     */
    public void updateAllParameters() {
        super.updateAllParameters();
        updateFiles();
        buildContentOfFilesTab((JPanel)(iFilesTab.getComponent(0)));
        boolean JS2GRS_Is_Valid = isValidJob(); 
        // Counts down from the last tab to index 1, so the Files tab at index 0 is never disabled
        // here.
        for (int i=iTabbedPane.getTabCount()-1; i>=1; i--){
            iTabbedPane.setEnabledAt(i, JS2GRS_Is_Valid);
        }
        // A valid FP job opens on tab 1, which sortTabs fills with the page layout tab; any other
        // level opens on the Files tab.
        iTabbedPane.setSelectedIndex((iJobValidity == VALID_JOB_FP)? 1 : 0);
        updateContourizer();
        updateOverprint();
        updateCopydot();
        updateImageDir();
    }
    
    private JPanel  iFilesTab;
    private JPanel  iLineworkTab;
    
    /**
     * Creates the Files and Linework tab panels after the base tabs; sortTabs and
     * updateAllParameters read the fields set here.
     */
    public void buildTabs() {
        super.buildTabs();
        iFilesTab    = makeTabPanel(makeFilesTab());
        iLineworkTab = makeTabPanel(makeLineworkTab());
    }

    public void panelSpecifics(){
        iInkPanel.setMaxNrInks(4);
    }

    /**
     * Fixes the tab order as Files, Output, Linework, Inks. updateAllParameters depends on Files
     * being index 0 and the page layout tab being index 1.
     */
    public void sortTabs(JTabbedPane tabbedPane) {
        tabbedPane.addTab(Loc.translate("JS2GRS.Files"),      iFilesTab);
        tabbedPane.addTab(Loc.translate("JS2GRS.Output"),     iPageLayoutTab);
        tabbedPane.addTab(Loc.translate("JS2GRS.Linework"),   iLineworkTab);
        tabbedPane.addTab(Loc.translate("Any2GRS.Inks"),      iInkTableTab);
    }

    /**
     * Creates the panel with a new JS2GRS_TOptionsModel.
     */
    public JS2GRS_TOptionsPanel() throws Exception {
        this(new JS2GRS_TOptionsModel());
    }

    /**
     * The panel later casts getModel() to this model type to set messages and to read the output
     * directory and template name.
     */
    public JS2GRS_TOptionsPanel(JS2GRS_TOptionsModel model) throws Exception {
        super(model);
    }
}
