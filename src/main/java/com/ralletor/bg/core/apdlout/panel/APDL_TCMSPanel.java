/*
 * Builds a Swing colour-management options panel and keeps it in step with an APDL_TOptionsModel,
 * whose named options each widget reads and writes. The static createPanel factory picks one of
 * three nested subclasses by the model's output type. Each subclass adds its own rules for when
 * colour management may be on, through the hooks applyOutputTypeDependencies,
 * updateTranslateProfiles and applyUseColorManagementDependencies. launch and update push model
 * state into the widgets. A listener on the model then reacts to option changes: it re-enables
 * widgets, recomputes the CMS product and profile lists, and refreshes the rendering-intent
 * choices and the black-mapping checkbox. Profile checks go through the CMS server returned by
 * Finder.
 */
package com.ralletor.bg.core.apdlout.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TProcessComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TProcessLink;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Base panel with the shared widget layout; its constructor is protected, and createPanel returns
 * only one of the nested subclasses or null.
 */
public class APDL_TCMSPanel extends JPanel  
{
    /**
     * One Insets object is given to every GridBagConstraints in this class: 5 pixels left, 2
     * below, 1 right, none above.
     */
    private static final Insets DEFAULT_INSETS = new Insets(0, 5, 2, 1);
    /**
     * Option store the widgets are bound to; reads and writes below go through getOption,
     * setOption and isOptionNil by option name.
     */
    protected APDL_TOptionsModel iModel;
    
    /**
     * Grid holding rows 0 to 7 built by createCMSPanel; PDFCMSPanel appends its checkbox at
     * getGridY(iCMSGroup), which is 8.
     */
    protected JPanel iCMSGroup;
    protected TGC_TCheckBox iChB_useColorManagement;
    private TGC_TCheckBox iChB_useLinkProfile;
    private TGC_TProcessLink iCoB_deviceLinkProfile;
    private TGC_TLabel iL_convertTo;
    protected TGC_TComboBox iCoB_convertTo;
    private TGC_TLabel iL_sourceProfile;
    private TGC_TProcessComboBox iCoB_sourceProfile;
    private TGC_TLabel iL_destProfile;
    private TGC_TProcessComboBox iCoB_destProfile;
    private TGC_TLabel iL_renderingIntent;
    private TGC_TComboBox iCoB_renderingIntent;
    private TGC_TCheckBox iChB_blackMapping;
    private TGC_TCheckBox iChB_useDocumentAsSourceProfile;

    /**
     * CMS product key handed to the device-link widget; processCMSConvert replaces it from the
     * convert type and copies it into the cmsproduct option.
     */
    private String iCMSProduct;

    static {
        // Static initializers run in textual order, so this database is added before the later
        // static block translates the rendering-intent names.
        Loc.addDatabase("apdlout");
    }

    /**
     * Subclass overrides of createCMSPanel run inside this constructor, via initialize, before the
     * subclass's field initializers and constructor body, so they may only rely on fields set
     * there or in this class.
     */
    protected APDL_TCMSPanel(APDL_TOptionsModel aModel) {
        iModel = aModel;
        iModel.addPropertyChangeListener(new ModelListener());
        // Must be set before initialize, because createCMSPanel passes it to the TGC_TProcessLink
        // constructor.
        iCMSProduct = "fripu";
        initialize();
    }

    /**
     * The literal is compared first, so a null output type falls through to null rather than
     * throwing; callers must handle a null result for any unlisted type.
     */
    public static APDL_TCMSPanel createPanel(APDL_TOptionsModel aModel) {
        String outputType = aModel.getAPDLOutputType();
        if ("EPS".equals(outputType)) {
            return new EPSCMSPanel(aModel);
        } else if ("PDF".equals(outputType) || "PDFX".equals(outputType)) {
            return new PDFCMSPanel(aModel);
        } else if ("PS".equals(outputType) ||  "Print".equals(outputType)) {
            return new PSCMSPanel(aModel);
        } else {
            return null;
        }
    }

    /**
     * Puts the CMS panel in row 0 of the outer grid; subclasses add rows below it with
     * getGridY(this), which returns 1 at that point.
     */
    private void initialize() {
        this.setLayout(new GridBagLayout());
        
        JPanel cmsPanel = createCMSPanel();
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = DEFAULT_INSETS;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.anchor = GridBagConstraints.WEST;
        this.add(cmsPanel, gc);
    }
    
    /**
     * Builds the master checkbox above a grid of label and widget rows: 0 convert-to, 1 link
     * profile, 2 separator, 3 source, 4 destination, 5 rendering intent, 6 black mapping, 7
     * document profile. Each widget is bound to the option named in its constructor. Overrides
     * call super first and then append to iCMSGroup.
     */
    protected JPanel createCMSPanel() {
        JPanel panel = new JPanel(new BorderLayout(2, 2));
        
        // Color Management
        iChB_useColorManagement = new TGC_TCheckBox(
                iModel,
                Loc.translate("APDLOut.ColorManagement.UseColorManagenet"),
                "UseColorManagement",
                false);
        panel.add(iChB_useColorManagement, BorderLayout.NORTH);
        
        iCMSGroup = (JPanel) (new BG_TGroup());
        panel.add(iCMSGroup, BorderLayout.CENTER);
        // The group must keep a GridBagLayout, since getGridY casts its layout.
        iCMSGroup.setLayout(new GridBagLayout());
        GridBagConstraints gc;
        
        int y = 0;
        
        // Convert to
        iL_convertTo = new TGC_TLabel(Loc.translate("APDLOut.ColorManagement.ConvertTo"));
        gc = new GridBagConstraints();
        gc.insets = DEFAULT_INSETS;
        gc.gridx = 0;
        gc.gridy = y;
        gc.anchor = GridBagConstraints.WEST;
        iCMSGroup.add(iL_convertTo, gc);
        
        // Stored values pair with sNames by index: value 0 shows the CMYK name and value 2 the
        // Gray name; PDFCMSPanel replaces this list with one that also holds 1.
        Vector vector = new Vector(2);
        vector.addElement(new BG_TUInt32(0L));
        vector.addElement(new BG_TUInt32(2L));
        String[] sNames = new String[] {
                Loc.translate("APDLOut.ColorManagement.ConvertTo.CMYK"),
                Loc.translate("APDLOut.ColorManagement.ConvertTo.Gray")
        };
        iCoB_convertTo = new TGC_TComboBox(iModel, "cmsconverttype", vector, sNames);
        iL_convertTo.setLabelFor(iCoB_convertTo);
        
        gc = new GridBagConstraints();
        gc.insets = DEFAULT_INSETS;
        gc.gridx = 1;
        gc.gridy = y;
        gc.fill = GridBagConstraints.HORIZONTAL;
        iCMSGroup.add(iCoB_convertTo, gc);
        
        y++;
        
        // Device Link Profile
        iChB_useLinkProfile = new TGC_TCheckBox(
                iModel,
                Loc.translate("APDLOut.ColorManagement.Profile.Link"),                
                "UseLinkProfile",
                false);
        gc = new GridBagConstraints();
        gc.insets = DEFAULT_INSETS;
        gc.gridx = 0;
        gc.gridy = y;
        gc.anchor = GridBagConstraints.WEST;
        iCMSGroup.add(iChB_useLinkProfile, gc);

        // Built from the initial iCMSProduct; updateBGProcLinks later rebuilds its list for the
        // current product and use code.
        iCoB_deviceLinkProfile = new TGC_TProcessLink("bgproclink", iModel, iCMSProduct, 1);
        iCoB_deviceLinkProfile.setDisplayName(Loc.translate("apdlout.pubparam.DeviceLinkProfile"));
        gc = new GridBagConstraints();
        gc.insets = DEFAULT_INSETS;
        gc.gridx = 1;
        gc.gridy = y;
        gc.fill = GridBagConstraints.HORIZONTAL;
        iCMSGroup.add(iCoB_deviceLinkProfile, gc);
        
        y++;
        
        // Separator
        JSeparator sep = new JSeparator();
        gc = new GridBagConstraints();
        gc.insets = DEFAULT_INSETS;
        gc.gridx = 0;
        gc.gridy = y;
        // Spans both columns so the line runs under labels and widgets alike.
        gc.gridwidth = 2;
        gc.fill = GridBagConstraints.HORIZONTAL;
        iCMSGroup.add(sep, gc);
        
        y++;
        
        // Source Profile
        iL_sourceProfile = new TGC_TLabel(Loc.translate("APDLOut.ColorManagement.Profile.Source"));
        gc = new GridBagConstraints();
        gc.insets = DEFAULT_INSETS;
        gc.gridx = 0;
        gc.gridy = y;
        gc.anchor = GridBagConstraints.WEST;
        iCMSGroup.add(iL_sourceProfile, gc);
        
        // No process list is chosen here; update and updateICC set it with setProcList before
        // refreshing.
        iCoB_sourceProfile = new TGC_TProcessComboBox(iModel, "sourceprofile");
        iL_sourceProfile.setLabelFor(iCoB_sourceProfile);
        gc = new GridBagConstraints();
        gc.insets = DEFAULT_INSETS;
        gc.gridx = 1;
        gc.gridy = y;
        gc.fill = GridBagConstraints.HORIZONTAL;
        iCMSGroup.add(iCoB_sourceProfile, gc);
        
        y++;
        
        // Destination Profile
        iL_destProfile = new TGC_TLabel(Loc.translate("APDLOut.ColorManagement.Profile.Destination"));
        gc = new GridBagConstraints();
        gc.insets = DEFAULT_INSETS;
        gc.gridx = 0;
        gc.gridy = y;
        gc.anchor = GridBagConstraints.WEST;
        iCMSGroup.add(iL_destProfile, gc);
        
        iCoB_destProfile = new TGC_TProcessComboBox(iModel, "prooferprofile");
        iL_destProfile.setLabelFor(iCoB_destProfile);
        gc = new GridBagConstraints();
        gc.insets = DEFAULT_INSETS;
        gc.gridx = 1;
        gc.gridy = y;
        gc.fill = GridBagConstraints.HORIZONTAL;
        iCMSGroup.add(iCoB_destProfile, gc);
        
        y++;
        
        // (Rendering) Intent
        iL_renderingIntent = new TGC_TLabel(Loc.translate("APDLOut.ColorManagement.RenderingIntent"));
        gc = new GridBagConstraints();
        gc.insets = DEFAULT_INSETS;
        gc.gridx = 0;
        gc.gridy = y;
        gc.anchor = GridBagConstraints.WEST;
        iCMSGroup.add(iL_renderingIntent, gc);

        // Starts with the four-entry intent list, already filled because static initialization
        // finishes before any instance exists; updateRenderingIntents later switches between the
        // four- and two-entry lists.
        iCoB_renderingIntent = new TGC_TComboBox(iModel, "renderingintent", vRenderingIntent4, sRenderingIntent4);
        iL_renderingIntent.setLabelFor(iCoB_renderingIntent);
        gc = new GridBagConstraints();
        gc.insets = DEFAULT_INSETS;
        gc.gridx = 1;
        gc.gridy = y;
        gc.fill = GridBagConstraints.HORIZONTAL;
        iCMSGroup.add(iCoB_renderingIntent, gc);
        
        y++;
        
        // use black mapping
        iChB_blackMapping = new TGC_TCheckBox(
                iModel,
                Loc.translate("APDLOut.ColorManagement.BlackMapping"),
                "blackmapping",
                false);
        gc = new GridBagConstraints();
        gc.insets = DEFAULT_INSETS;
        gc.gridx = 0;
        gc.gridy = y;
        // gridwidth 2 lets the checkbox and its text span both columns instead of squeezing into
        // the label column.
        gc.gridwidth = 2;
        gc.anchor = GridBagConstraints.WEST;
        iCMSGroup.add(iChB_blackMapping, gc);
        
        y++;
        
        // use document's own color profile
        iChB_useDocumentAsSourceProfile = new TGC_TCheckBox(
                iModel,
                Loc.translate("APDLOut.ColorManagement.Profile.Document"),
                "usedocumentassourceprofile",
                false);
        gc = new GridBagConstraints();
        gc.insets = DEFAULT_INSETS;
        gc.gridx = 0;
        gc.gridy = y;
        gc.gridwidth = 2;
        gc.anchor = GridBagConstraints.WEST;
        iCMSGroup.add(iChB_useDocumentAsSourceProfile, gc);
        
        return panel;
    }
    
    public static String CaptionForTab() {
        return Loc.translate("apdlout.ps.caption.colorManagement");
    }
    
    /**
     * Returns one past the largest gridy among c's children, i.e. the first free row, or 0 for an
     * empty container. Example: iCMSGroup after createCMSPanel has rows 0 to 7, so the result is
     * 8. c must use a GridBagLayout or the cast throws ClassCastException.
     */
    protected int getGridY(Container c) {
        GridBagLayout gbl= (GridBagLayout) c.getLayout();
        int y = -1;
        for (int i = 0; i < c.getComponentCount(); i++) {
            GridBagConstraints gc = gbl.getConstraints(c.getComponent(i));
            y = Math.max(y, gc.gridy);
        }
        y++;
        return y;
    }

    /**
     * PDFCMSPanel extends this to launch its two extra checkboxes after these four.
     */
    public void launch() {
        iChB_useColorManagement.launch();
        iChB_useLinkProfile.launch();
        iChB_blackMapping.launch();
        iChB_useDocumentAsSourceProfile.launch();
    }

    /**
     * Order matters: updateTranslateProfiles may rewrite profile options before the widgets read
     * them, the widgets then refresh from the model, enable states are computed from the refreshed
     * options, and processCMSConvert runs last to rebuild product, lists, intents and black
     * mapping from the final convert type.
     */
    public void update() {
        updateTranslateProfiles();
        
        iChB_useColorManagement.update();
        iChB_useLinkProfile.update();
        iCoB_deviceLinkProfile.update();
        iCoB_convertTo.update();
        
        // 6 is the source profile process list
        int oldType = iCoB_sourceProfile.getProcessType();
        // The source combo is switched to this list first and refreshed here only if it already
        // showed it; processCMSConvert at the end refreshes it through updateICC in any case.
        iCoB_sourceProfile.setProcList(6);
        if (oldType == 6) {
            iCoB_sourceProfile.update();
        }
        
        iCoB_destProfile.update();

        updateRenderingIntents();
        
        iChB_blackMapping.update();
        iChB_useDocumentAsSourceProfile.update();
        
        applyOutputTypeDependencies();
        applyUseColorManagementDependencies();

        processCMSConvert();
    }

    /**
     * Empty in the base class; each nested subclass overrides it to force or limit
     * UseColorManagement according to output type.
     */
    protected void applyOutputTypeDependencies() {
    }
    
    /**
     * Convert-to and the link checkbox follow UseColorManagement alone; the link chooser also
     * needs UseLinkProfile on, while the ICC rows (source, destination, intent, document profile)
     * need it off. Both options must hold Booleans, or the casts throw.
     */
    protected void applyUseColorManagementDependencies() {
        boolean hasColorManagement = ((Boolean)iModel.getOption("UseColorManagement")).booleanValue();
        boolean useLinkProfile = ((Boolean)iModel.getOption("UseLinkProfile")).booleanValue();
        
        iL_convertTo.setEnabled(hasColorManagement);
        iCoB_convertTo.setEnabled(hasColorManagement);
        
        iChB_useLinkProfile.setEnabled(hasColorManagement);
        iCoB_deviceLinkProfile.setEnabled(hasColorManagement && useLinkProfile);
        
        iL_sourceProfile.setEnabled(hasColorManagement && !useLinkProfile);
        iCoB_sourceProfile.setEnabled(hasColorManagement && !useLinkProfile);
        iL_destProfile.setEnabled(hasColorManagement && !useLinkProfile);
        iCoB_destProfile.setEnabled(hasColorManagement && !useLinkProfile);
        iL_renderingIntent.setEnabled(hasColorManagement && !useLinkProfile);
        iCoB_renderingIntent.setEnabled(hasColorManagement && !useLinkProfile);
        
        iChB_useDocumentAsSourceProfile.setEnabled(hasColorManagement && !useLinkProfile);
        
        updateBlackMappingState();
    }

    /**
     * Empty in the base class; only PSCMSPanel gives it a body.
     */
    protected void updateTranslateProfiles() {
    }
    
    /**
     * aUse is the code from getUse. This copies the destination combo's current process list, so
     * it must run after updateICC has set that list for the current convert type.
     */
    private void updateBGProcLinks(int aUse) {
        Vector sourceProcesses = null;
        sourceProcesses = iCoB_destProfile.getProcList();

        iCoB_deviceLinkProfile.setProcLinkList(iCMSProduct, sourceProcesses, aUse);
        // Restore the selection
        iCoB_deviceLinkProfile.update();
    }
    
    /**
     * Chooses the destination list from cmsconverttype: 0 selects list 0, 2 selects list 1, and
     * any other value, such as the 1 offered only by PDFCMSPanel, selects list 2. Both combos are
     * refreshed from the model once their lists are set.
     */
    private void updateICC() {
        int convertTo = ((BG_TUInt32)iModel.getOption("cmsconverttype")).intValue();

        // destination process list depends on the conversion target
        if (convertTo == 0) {
            iCoB_destProfile.setProcList(0);
        } else if (convertTo == 2) {
            iCoB_destProfile.setProcList(1);
        } else {
            iCoB_destProfile.setProcList(2);
        }

        iCoB_sourceProfile.setProcList(6);
        iCoB_sourceProfile.update();
        iCoB_destProfile.update();
    }
    
    /**
     * Example: UseColorManagement true and UseLinkProfile false give 1; with the link on the
     * result is 2; with colour management off it is 0 whatever the link option holds.
     */
    private int getUse() {
        Boolean useColorManagement = (Boolean) iModel.getOption("UseColorManagement");
        Boolean useLinkProfile = (Boolean) iModel.getOption("UseLinkProfile");
        int use = !useColorManagement.booleanValue() ? 
                0 : !useLinkProfile.booleanValue() ? 1 : 2;
        return use;
    }
    
    /**
     * Maps cmsconverttype to a product key (0 to "fripu", 2 to "gray", anything else to "bg2400")
     * and writes it to cmsproduct. The dependants then run in a fixed order: updateICC sets the
     * destination list that updateBGProcLinks copies, and intents and black mapping are checked
     * last against the updated options.
     */
    private void processCMSConvert() {
        int use = getUse();
        int convertTo = ((BG_TUInt32)iModel.getOption("cmsconverttype")).intValue();

        if (convertTo == 0) {
            iCMSProduct = "fripu";
        } else if (convertTo == 2) {
            iCMSProduct = "gray";
        } else {
            iCMSProduct = "bg2400";
        }
        iModel.setOption("cmsproduct", iCMSProduct);

        updateICC();
        updateBGProcLinks(use);
        updateRenderingIntents();
        updateBlackMappingState();
    }

    /**
     * Values and names pair by index: 3 relative, 5 absolute, 2 perceptual, 4 saturation in the
     * four-entry list; 0 relative, 1 absolute in the two-entry list.
     */
    private static final Vector vRenderingIntent4 = new Vector(4);
    private static final String[] sRenderingIntent4 = new String[4];
    private static final Vector vRenderingIntent2 = new Vector(2);
    private static final String[] sRenderingIntent2 = new String[2];
    
    static {
        sRenderingIntent4[0] = Loc.translate("APDLOut.ColorManagement.RenderingIntent.Relative");
        sRenderingIntent4[1] = Loc.translate("APDLOut.ColorManagement.RenderingIntent.Absolute");
        sRenderingIntent4[2] = Loc.translate("APDLOut.ColorManagement.RenderingIntent.Perceptual");
        sRenderingIntent4[3] = Loc.translate("APDLOut.ColorManagement.RenderingIntent.Saturation");
        vRenderingIntent4.addElement(3);
        vRenderingIntent4.addElement(5);
        vRenderingIntent4.addElement(2);
        vRenderingIntent4.addElement(4);
        
        sRenderingIntent2[0] = Loc.translate("APDLOut.ColorManagement.RenderingIntent.Relative");
        sRenderingIntent2[1] = Loc.translate("APDLOut.ColorManagement.RenderingIntent.Absolute");
        vRenderingIntent2.addElement(0);
        vRenderingIntent2.addElement(1);
    }

    /**
     * First normalises the stored intent: an Integer is used as is, a Boolean gives 1 for true and
     * 0 for false, and anything else gives 0. The four-entry list is offered only when
     * prooferprofile is a non-empty name that the CMS server reports as an ICC process.
     */
    private void updateRenderingIntents() {
        try {
            Object ri = iModel.getOption("renderingintent");
            int rendIntIndex;
        
            if (ri instanceof Integer) {
                rendIntIndex = ((Integer)ri).intValue();
            }
            else if (ri instanceof Boolean) {
                rendIntIndex = ((Boolean)ri).booleanValue() ? 1 : 0;
        }
            else {
                rendIntIndex = 0;
            }
            
            CMS_TProxy svr = Finder.getCMSServer();
            int rendIntIndexInCombo = -1;
            
            String proofer = (String) iModel.getOption("prooferprofile");

            boolean hasProofer = ((proofer != null) && (proofer.length() > 0) &&
                                                 (svr.IsICCProcess(proofer).intValue() != 0));
    
            // Maps 0 to 3 and 1 to 5 so they can be found in vRenderingIntent4. Example: a stored
            // Boolean true gives 1, then 5, found at index 1, so the combo selects the second
            // entry.
            switch (rendIntIndex) {
                case 0:
                    rendIntIndex = 3;
                    break;
                case 1:
                    rendIntIndex = 5;
                    break;
            }   
            
            if (hasProofer) {
                rendIntIndexInCombo = vRenderingIntent4.indexOf(new Integer(rendIntIndex));

                // With a proofer, a value outside 3, 5, 2 and 4 is replaced by 5 in the model and
                // the second entry is selected.
                if (rendIntIndexInCombo < 0) {
                    iModel.setOption("renderingintent", Integer.valueOf(5));
                    rendIntIndexInCombo = 1;
                }
                
                iCoB_renderingIntent.SetChoices(vRenderingIntent4, sRenderingIntent4, rendIntIndexInCombo);
                iCoB_renderingIntent.update();
            }
            else {
                // Check to see if rendering intent is correct, if it is perceptual or saturation, reset it to Absolute.
                rendIntIndexInCombo = vRenderingIntent4.indexOf(new Integer(rendIntIndex));
                // Unknown values are reset too. Example: a stored 2 is found at index 2, so the
                // option becomes 1 and the two-entry combo selects index 1.
                if ((rendIntIndexInCombo < 0) || (rendIntIndexInCombo == 2) || (rendIntIndexInCombo == 3)) {                    
                    iModel.setOption("renderingintent", Integer.valueOf(1));
                    rendIntIndexInCombo = 1;
                }

                iCoB_renderingIntent.SetChoices(vRenderingIntent2, sRenderingIntent2, rendIntIndexInCombo);
                iCoB_renderingIntent.update();
            }
        }
        catch (Exception e) {
            // Any exception, including one from the server lookup or call, is printed and skips
            // the rest of the combo update.
            e.printStackTrace();
        }
    }

    /**
     * The checkbox is disabled whenever colour management is off or a link profile is in use.
     * Otherwise both profiles are resolved, with fixed names standing in for unset ones. It is
     * enabled only if GetBPres returns nonzero for both and cmsconverttype is 0.
     */
    private void updateBlackMappingState() {
        boolean useColorManagement = (Boolean) iModel.getOption("UseColorManagement");
        boolean useLinkProfile = (Boolean) iModel.getOption("UseLinkProfile");
        int convertTo = ((BG_TUInt32)iModel.getOption("cmsconverttype")).intValue();
        
        if (!useColorManagement) {
            iChB_blackMapping.setEnabled(false);
            return;
        }
        if (useLinkProfile) {
            iChB_blackMapping.setEnabled(false);
            return;
        }
        
        Object src = iModel.getOption("sourceprofile");
        String srcStr;        
        // BG_TAnyNull.sInstance marks an unset option; it and null both fall back to "crom_offs".
        if (BG_TAnyNull.sInstance.equals(src) || src == null) {
            srcStr = "crom_offs";
        } else {
            srcStr = (String)src;
        }
        
        Object dst = iModel.getOption("prooferprofile");
        String dstStr;        
        if (BG_TAnyNull.sInstance.equals(dst) || dst == null) {
            // The fallback for an unset destination depends on convert type: 1 gives "calibrator",
            // 2 "crom_offs_k", any other "crom_offs".
            switch (convertTo) {
            case 1:
                dstStr = "calibrator";
                break;
            case 2:
                dstStr = "crom_offs_k";
                break;
            default:
                dstStr = "crom_offs";
            }
        } else {
            dstStr = (String)dst;
        }

        // Starts false, so a failed server lookup or call leaves black mapping disabled.
        boolean enabled = false;
        try {
            CMS_TProxy server= Finder.getCMSServer();
            boolean hasSourceBlackPoint = server.GetBPres(srcStr).intValue() != 0;
            boolean hasProofBlackPoint = server.GetBPres(dstStr).intValue() != 0;
            enabled = hasProofBlackPoint && hasSourceBlackPoint && (convertTo == 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        iChB_blackMapping.setEnabled(enabled);
    }
    
    /**
     * Dispatches on the property name only. The tests are independent ifs, but each branch checks
     * different names, so at most one runs per event.
     */
    private class ModelListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent r_evt)
        {
            String aName = r_evt.getPropertyName();

            // Don't care about the value, since we get the entire option record
            // any time a PC occurs anyway.  Just use it as a notice to update everything.

            if ("bitmapmode".equals(aName)) {
            }
            
            if ("pdfversion".equals(aName)) {
                applyOutputTypeDependencies();
            }

            if ("version".equals(aName)) {
                applyOutputTypeDependencies();
            }

            if ("outputtype".equals(aName) || "dcs2".equals(aName)) {
                updateTranslateProfiles();
                applyOutputTypeDependencies();
            }
            if ("UseColorManagement".equals(aName)) {
                // Enable states are recomputed first; processCMSConvert then reads the same flags
                // through getUse.
                applyUseColorManagementDependencies();
                processCMSConvert();
            }
            
            if ("cmsconverttype".equals(aName)) {
                processCMSConvert();
            }
            if ("UseLinkProfile".equals(aName)) {
                applyUseColorManagementDependencies();
                processCMSConvert();
            }
            if ("sourceprofile".equals(aName)) {
                // A source change only touches the lists and black mapping; the intent list
                // depends on the proofer, so only the prooferprofile branch refreshes it.
                updateICC();
                updateBlackMappingState();
            }
            if ("prooferprofile".equals(aName)) {
                updateICC();
                updateRenderingIntents();
                updateBlackMappingState();
            }
        }
    }
    
    /**
     * EPS variant: whether colour management is allowed depends on the outputtype nil check, the
     * dcs2 level and the version option.
     */
    private static class EPSCMSPanel extends APDL_TCMSPanel
    {
        public EPSCMSPanel(APDL_TOptionsModel aModel) {
            super(aModel);
            initialize();
        }

        /**
         * Runs after the base constructor, so getGridY(this) is 1 and the weighted filler goes
         * below the CMS panel and takes the spare space.
         */
        private void initialize() {
            // just add an empty panel to cause the vertical scroll to expand.
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = 0;
            gc.gridy = getGridY(this);
            gc.gridwidth = 2;
            gc.weightx = 1.0;
            gc.weighty = 1.0;
            gc.fill = GridBagConstraints.BOTH;
            add(new JPanel(), gc);
        }

        protected void applyOutputTypeDependencies() {
            
            // True when the outputtype option is nil; colour management is allowed only then and
            // only when dcs2 is 0.
            boolean hasOutputType = iModel.isOptionNil("outputtype");
            
            int dcs2Level = ((BG_TUInt32)iModel.getOption("dcs2")).intValue();
            
    
            // Version 2 forces UseColorManagement to the computed value and locks the checkbox.
            // Other versions only switch it off when it is not allowed and otherwise keep the
            // stored choice. Example: under version 2, a nil outputtype with dcs2 0 sets it true,
            // and dcs2 1 sets it false.
            if (((BG_TUInt32)iModel.getOption("version")).intValue() == 2) {
                boolean hasColorManagement = hasOutputType && (dcs2Level == 0);
                
                // color management follows output type and DCS2 level, and the checkbox
                // cannot be toggled.
                iModel.setOption("UseColorManagement", Boolean.valueOf(hasColorManagement));
                iChB_useColorManagement.setEnabled(false);
            } else {
    
                // if color management is not allowed for the output type or DCS2 level,
                // turn it off
                boolean hasColorManagement = hasOutputType && (dcs2Level == 0);
                if (!hasColorManagement) {
                    iModel.setOption("UseColorManagement", Boolean.valueOf(false));
                }
                iChB_useColorManagement.setEnabled(hasColorManagement);
            }
            
            // The checkbox is refreshed after the option may have changed, then the dependent
            // widgets are re-derived from the new value.
            iChB_useColorManagement.update();
            
            applyUseColorManagementDependencies();
        }
    }

    /**
     * PS and Print variant: the master checkbox is hidden, and UseColorManagement follows only
     * whether outputtype is nil.
     */
    private static class PSCMSPanel extends APDL_TCMSPanel
    {
        public PSCMSPanel(APDL_TOptionsModel aModel) {
            super(aModel);
            initialize();
        }

        /**
         * Turns off public-parameter support for the hidden master checkbox, then adds the same
         * filler row 1 as the EPS panel.
         */
        private void initialize() {
            iChB_useColorManagement.setAllowPublicParameterSupport(false);

            // just add an empty panel to cause the vertical scroll to expand.
            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = 0;
            gc.gridy = getGridY(this);
            gc.gridwidth = 2;
            gc.weightx = 1.0;
            gc.weighty = 1.0;
            gc.fill = GridBagConstraints.BOTH;
            add(new JPanel(), gc);
        }

        @Override
        protected JPanel createCMSPanel()
        {
            // super builds every row first, so the checkbox exists by the time it is hidden; this
            // override runs inside the base constructor.
            JPanel panel = super.createCMSPanel();
            
            iChB_useColorManagement.setVisible(false);
            
            return panel;
        }

        protected void applyOutputTypeDependencies() {
            // color management is on only when output type is turned off
            
            boolean hasColorManagement = iModel.isOptionNil("outputtype");
            
            // Written on every call, so any stored value is replaced each time output type
            // dependencies are applied.
            iModel.setOption("UseColorManagement", Boolean.valueOf(hasColorManagement));
            
            applyUseColorManagementDependencies();
        }

        /**
         * Runs at the start of update, so the combos afterwards read any replaced value. Profiles
         * that are already set are left alone.
         */
        protected void updateTranslateProfiles() {
            Object og = iModel.getOption("outputtype");
            
            if ((BG_TAnyNull.sInstance.equals(og) || og == null)) {
                boolean hasColorManagement = ((Boolean)iModel.getOption("UseColorManagement")).booleanValue();
                
                if (!hasColorManagement) {
                    // when output type is off and color management is off, set the profiles to non-NULL
                    if (BG_TAnyNull.sInstance.equals(iModel.getOption("sourceprofile")))
                        iModel.setOption("sourceprofile","crom_offs");
                    if (BG_TAnyNull.sInstance.equals(iModel.getOption("prooferprofile")))
                        iModel.setOption("prooferprofile","crom_offs");
                }
            } 
        }
    }

    /**
     * PDF and PDFX variant: adds conversion to RGB, an ICC-based colour-space checkbox inside the
     * group and an output-intent checkbox below it, and ties colour management to outputtype and
     * pdfversion.
     */
    private static class PDFCMSPanel extends APDL_TCMSPanel
    {
        /**
         * Assigned in createCMSPanel during the base constructor; it has no field initializer, so
         * the subclass's field initialization does not reset it.
         */
        private TGC_TCheckBox iChB_iccBasedColorSpace;
        private TGC_TCheckBox iChB_outputIntent;
        /**
         * True while a PDF version has forced outputintent on; reset on each
         * applyOutputTypeDependencies call and read when enabling the output-intent checkbox.
         */
        private boolean iForcedOutputIntent = false;

        public PDFCMSPanel(APDL_TOptionsModel aModel) {
            super(aModel);
            initialize();
        }

        @Override
        protected JPanel createCMSPanel()
        {
            JPanel panel = super.createCMSPanel();
            
            // Evaluates to 8, the row after the document-profile checkbox.
            int y = getGridY(iCMSGroup);
            
            iChB_iccBasedColorSpace = new TGC_TCheckBox(
                iModel,
                Loc.translate("APDLOut.ColorManagement.Profile.ColorSpace"),
                "iccbasedcolorspace",
                false);
            GridBagConstraints gc = new GridBagConstraints();
            gc.insets = DEFAULT_INSETS;
            gc.gridx = 0;
            gc.gridy = y;
            gc.gridwidth = 2;
            gc.anchor = GridBagConstraints.WEST;
            iCMSGroup.add(iChB_iccBasedColorSpace, gc);
            
            return panel;
        }

        /**
         * Runs after the base constructor has built every widget. The output intent goes in row 1
         * of the outer panel, because getGridY(this) is 1, and the filler in row 2.
         */
        private void initialize()
        {
            // PDF also offers conversion to RGB
            String[] sNames = new String[] {
                Loc.translate("APDLOut.ColorManagement.ConvertTo.CMYK"),
                Loc.translate("APDLOut.ColorManagement.ConvertTo.RGB"),
                Loc.translate("APDLOut.ColorManagement.ConvertTo.Gray")
            };
            Vector vector = new Vector(3);
            vector.addElement(new BG_TUInt32(0L));
            vector.addElement(new BG_TUInt32(1L));
            vector.addElement(new BG_TUInt32(2L));
            // Values 0, 1 and 2 pair with CMYK, RGB and Gray by index; value 1 sends
            // processCMSConvert to its else branch and updateICC to list 2.
            iCoB_convertTo.SetChoices(vector, sNames);

            int y = getGridY(this);

            // output intent
            iChB_outputIntent = new TGC_TCheckBox(
                    iModel,
                    Loc.translate("APDLOut.ColorManagement.Profile.Intent"),
                    "outputintent",
                    false);
            GridBagConstraints gc = new GridBagConstraints();
            gc.insets = DEFAULT_INSETS;
            gc.gridx = 0;
            gc.gridy = y;
            gc.anchor = GridBagConstraints.WEST;
            this.add(iChB_outputIntent, gc);

            y++;

            // just add an empty panel to cause the vertical scroll to expand.
            gc = new GridBagConstraints();
            gc.gridx = 0;
            gc.gridy = y;
            gc.gridwidth = 2;
            gc.weightx = 1.0;
            gc.weighty = 1.0;
            gc.fill = GridBagConstraints.BOTH;
            this.add(new JPanel(), gc);
        }
        
        public void update() {
            // The base refresh runs first, including the overridden dependency hooks, then the two
            // PDF-only checkboxes read the model.
            super.update();
            
            iChB_iccBasedColorSpace.update();
            iChB_outputIntent.update();
        }
        
        public void launch() {
            super.launch();
            
            iChB_iccBasedColorSpace.launch();
            iChB_outputIntent.launch();
        }
        
        protected void applyOutputTypeDependencies() {
        
            int pdfVersion = 0;
            
            try {
                // If pdfversion is missing or not a BG_TUInt32, the exception leaves 0, which
                // counts as a version that supports the output-intent choice.
                pdfVersion  = ((BG_TUInt32)iModel.getOption("pdfversion")).intValue();
            } catch (Exception e) { }
            
            boolean hasOutputIntentSupportedPdfVersion = pdfVersion != 8  && // V8
                                                     pdfVersion != 6  && // V6
                                                     pdfVersion != 5; // V5
    
            Object og = iModel.getOption("outputtype");
            String background = (og instanceof String) ? (String) og : null;
    
            // color management is enabled only when the following conditions are ANDed
            // AND1. an output type other than separate is set
            // AND2. the PDF version is not one that forces the output intent
            
            boolean hasColorManagement = (!"separate".equals(background) && background != null);
            // Example: an outputtype String other than "separate" with pdfversion 4 allows colour
            // management; a non-String outputtype such as BG_TAnyNull, or pdfversion 5, does not.
            hasColorManagement &= hasOutputIntentSupportedPdfVersion;
            
            iForcedOutputIntent = false;
    
            // When not allowed, the option is cleared and the dependants recomputed; when allowed,
            // the stored choice is kept and only the checkbox is enabled.
            if (!hasColorManagement) {
                iModel.setOption("UseColorManagement", Boolean.valueOf(false));
                iChB_useColorManagement.update();
    
                // For versions 5, 6 and 8, outputintent is forced on and flagged, so the override
                // below keeps its checkbox disabled.
                if(!hasOutputIntentSupportedPdfVersion){
                    iModel.setOption("outputintent", Boolean.valueOf(true));
                    iChB_outputIntent.update();
                    iForcedOutputIntent = true;
                }
                applyUseColorManagementDependencies();
            }
            iChB_useColorManagement.setEnabled(hasColorManagement);
        }

        @Override
        protected void applyUseColorManagementDependencies() {
            super.applyUseColorManagementDependencies();
            
            boolean hasColorManagement = ((Boolean)iModel.getOption("UseColorManagement")).booleanValue();
            boolean useLinkProfile = ((Boolean)iModel.getOption("UseLinkProfile")).booleanValue();
            
            iChB_outputIntent.setEnabled(!hasColorManagement && !iForcedOutputIntent);
            iChB_iccBasedColorSpace.setEnabled(hasColorManagement && !useLinkProfile);
        }
    }

}
