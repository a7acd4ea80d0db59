/*
 * Builds the output-settings tab for one job and keeps it in step with the selected output device.
 * The constructor creates one titled group per setting: resolution with anti-aliasing, PDF
 * version, single or multi file, combine layers, compression and encoding. Each control is bound
 * to the options model's merge model, and the groups are laid out in a left-aligned grid. update()
 * first refreshes the base panel, then reads the device's FastRip configuration tree from the
 * config server to learn its kernel version and identification. The identification decides which
 * groups are shown, and each label card then shows either the dispatcher queue value or the ticket
 * source. A failed configuration lookup leaves update() early as a TGC_EDispatcherNotRunning or
 * TGC_EFripInfoException for the caller to report.
 */
package com.ralletor.bg.core.expose.fripp.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsModel;
import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOutputPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCompressionComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TEncodingComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPDFVersionComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TResolutionPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Relies on fields inherited from the generic output panel: iOptionsModel for options and queue
 * settings, iConfigurationGroup placed in the first column, and iDispatcherIcon as the source
 * marker for values taken from the dispatcher queue.
 */
public class FRPP_TExpOutputPanel extends FRPGen_TExpOutputPanel
{
    private static final long serialVersionUID = 1;

    /**
     * Option key passed to the resolution panel. It is set once here and never reassigned in this
     * class.
     */
    private String key = "ActualResolution";

    /**
     * Each setting below uses the same three fields: a control bound to the merge model, a
     * TGC_TLabelFieldCardLayout wrapping it that update() fills with a source marker and text, and
     * a BG_TGroup giving it a titled box.
     */
    private TGC_TResolutionPanel iResPanel;

    private TGC_TLabelFieldCardLayout iResolutionPanel;

    private BG_TGroup iResGrp;

    // Single or Multi files
    private TGC_TCheckBox iSingleFile;

    private TGC_TLabelFieldCardLayout iSingleFilePanel;

    private BG_TGroup iSingleFileGrp;

    private TGC_TCompressionComboBox iCompComboBox;

    private TGC_TLabelFieldCardLayout iCompPanel;

    private BG_TGroup iCompGrp;

    private TGC_TEncodingComboBox iEncodingComboBox;

    private TGC_TLabelFieldCardLayout iEncodingPanel;

    private BG_TGroup iEncodingGrp;

    private TGC_TPDFVersionComboBox iPDFVersionComboBox;

    private TGC_TLabelFieldCardLayout iPDFVersionPanel;

    private BG_TGroup iPDFVersionGrp;

    private TGC_TCheckBox iCombineLayers;

    private TGC_TLabelFieldCardLayout iCombineLayersPanel;

    private BG_TGroup iCombineLayersGrp;

    private com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox iAntiAlias;

    private JLabel iAntiAliasLab;

    private com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout iAntiAliasPanel;

    /**
     * Used both to join the device path and to append the missing child's name to the key in the
     * error text.
     */
    private static final String sSep = "/";

    /**
     * The prefix, the device name, sSep and sFastRip together make the config-server path read in
     * update().
     */
    private static final String sDevicesInstancesKey = "Devices/Instances/";

    private static final String sFastRip = "Rip/Config/FastRip";

    private static final String sKernelVersion = "KernelVersion";

    private static final String sIdentification = "Identification";

    /**
     * Filled on each update() from the KernelVersion child of the FastRip tree. If it is missing,
     * update() stops with a TGC_EFripInfoException.
     */
    private String iKernelVersion;

    /**
     * Identification string of the device's rip. Its prefix "FlexRipP_PS" hides the PDF-only
     * groups, and "FlexRipP_PDF" enables their refresh. "FlexRipP_PDF..." does not start with
     * "FlexRipP_PS", so PDF identifications take the visible branch.
     */
    private String iType;

    /**
     * Text of the FRPType option, re-read on every update() to decide whether the anti-aliasing
     * row is shown.
     */
    private String iRipType;

    /**
     * The default (and only) constructor for this widget
     * 
     * @param model The model to associate with this widget
     */
    public FRPP_TExpOutputPanel ( FRPGen_TExpOptionsModel model )
    {
        super (
            model
        );

        // Registered before any Loc.translate call in this constructor.
        Loc.addDatabase ("FRPP");

        // One layout object serves every group and this panel. GridBagLayout.setConstraints stores
        // a copy of the constraints for each component, so changing the shared constraints object
        // later does not move components that are already placed.
        GridBagLayout layout = new GridBagLayout ();
        GridBagConstraints constraints = new GridBagConstraints ();

        // First row of the resolution group: the resolution card spans both columns and stretches
        // horizontally.
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 10;
        constraints.gridwidth = 2;

        iResPanel = new TGC_TResolutionPanel (
            key,
            model.getMergeModel ()
        );

        // Now we add the panel controlling the merge to the cardlayout that contains
        // the label
        iResolutionPanel = new TGC_TLabelFieldCardLayout (
            iResPanel
        );

        // add anti aliasing support to resolution panel
        String[] labelList = new String[8];
        // Parallel lists for the combo, where label i names value i. "No" maps to 0 and "2" to "8"
        // map to the same numbers; 1 is not offered. Picking "4", for example, stores
        // BG_TUInt32(4) under the AntiAliasing option.
        Vector valueList = new Vector ();

        valueList.addElement (new com.ralletor.bg.core.server.bgtypes.BG_TUInt32 (0));
        labelList[0] = new String ("No");
        valueList.addElement (new com.ralletor.bg.core.server.bgtypes.BG_TUInt32 (2));
        labelList[1] = new String ("2");
        valueList.addElement (new com.ralletor.bg.core.server.bgtypes.BG_TUInt32 (3));
        labelList[2] = new String ("3");
        valueList.addElement (new com.ralletor.bg.core.server.bgtypes.BG_TUInt32 (4));
        labelList[3] = new String ("4");
        valueList.addElement (new com.ralletor.bg.core.server.bgtypes.BG_TUInt32 (5));
        labelList[4] = new String ("5");
        valueList.addElement (new com.ralletor.bg.core.server.bgtypes.BG_TUInt32 (6));
        labelList[5] = new String ("6");
        valueList.addElement (new com.ralletor.bg.core.server.bgtypes.BG_TUInt32 (7));
        labelList[6] = new String ("7");
        valueList.addElement (new com.ralletor.bg.core.server.bgtypes.BG_TUInt32 (8));
        labelList[7] = new String ("8");

        // Bound to the merge model's AntiAliasing option and wrapped below in its own card so it
        // can show a dispatcher or ticket source like the other settings.
        iAntiAlias = new com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox (
            model.getMergeModel (),
            "AntiAliasing",
            valueList,
            labelList
        );
        // Now we add the this combo box label and dispatcher icon
        iAntiAliasPanel = new com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout (
            iAntiAlias
        );

        // End support for anti aliasing added to resolution box

        iResGrp = new BG_TGroup (
            TGC_TResolutionPanel.CaptionForLabel ()
        );
        // Resolution group grid: row 0 holds the resolution card across two columns, and row 1
        // holds the anti-alias caption in column 0 and its card in column 1.
        iResGrp.setLayout (
            layout
        );
        layout.setConstraints (
            iResolutionPanel,
            constraints
        );
        iResGrp.add (
            iResolutionPanel
        );

        // Now we add the iAntiAliasPanel to the Resolution panel
        constraints.gridx = 0;
        // Row 1 cells take one column each, keep their preferred size and get a 4-pixel top and
        // side inset.
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = new Insets (
            4,
            4,
            0,
            4
        );

        // A plain JLabel, not part of the card, so update() must hide and show it together with
        // the anti-alias card.
        iAntiAliasLab = new JLabel (
            Loc.translate ("frpp.output.caption.AntiAlias")
        );
        layout.setConstraints (
            iAntiAliasLab,
            constraints
        );
        iResGrp.add (
            iAntiAliasLab
        );

        // Same row, second column, so the caption and combo sit side by side.
        constraints.gridx = 1;
        constraints.gridy = 1;
        layout.setConstraints (
            iAntiAliasPanel,
            constraints
        );
        iResGrp.add (
            iAntiAliasPanel
        );

        // Bound to the SingleFile option. Its group and the following single-component groups
        // reuse the constraints last set for the anti-alias combo: column 1, row 1, no fill.
        iSingleFile = new TGC_TCheckBox (
            model.getMergeModel (),
            Loc.translate ("frpp.output.caption.singlefile"),
            "SingleFile"
        );
        iSingleFilePanel = new TGC_TLabelFieldCardLayout (
            iSingleFile
        );
        iSingleFileGrp = new BG_TGroup (
            Loc.translate ("frpp.output.caption.singlemulti")
        );
        iSingleFileGrp.setLayout (
            layout
        );
        layout.setConstraints (
            iSingleFilePanel,
            constraints
        );
        iSingleFileGrp.add (
            iSingleFilePanel
        );

        // The compression, encoding and PDF-version combos are refreshed per device in update(),
        // not here.
        iCompComboBox = new TGC_TCompressionComboBox (
            model.getMergeModel ()
        );
        iCompPanel = new TGC_TLabelFieldCardLayout (
            iCompComboBox
        );
        iCompGrp = new BG_TGroup (
            TGC_TCompressionComboBox.CaptionForLabel ()
        );
        iCompGrp.setLayout (
            layout
        );
        layout.setConstraints (
            iCompPanel,
            constraints
        );
        iCompGrp.add (
            iCompPanel
        );

        iEncodingComboBox = new TGC_TEncodingComboBox (
            model.getMergeModel ()
        );
        iEncodingPanel = new TGC_TLabelFieldCardLayout (
            iEncodingComboBox
        );
        iEncodingGrp = new BG_TGroup (
            TGC_TEncodingComboBox.CaptionForLabel ()
        );
        iEncodingGrp.setLayout (
            layout
        );
        layout.setConstraints (
            iEncodingPanel,
            constraints
        );
        iEncodingGrp.add (
            iEncodingPanel
        );

        iPDFVersionComboBox = new TGC_TPDFVersionComboBox (
            model.getMergeModel ()
        );
        iPDFVersionPanel = new TGC_TLabelFieldCardLayout (
            iPDFVersionComboBox
        );
        iPDFVersionGrp = new BG_TGroup (
            TGC_TPDFVersionComboBox.CaptionForLabel ()
        );
        iPDFVersionGrp.setLayout (
            layout
        );
        layout.setConstraints (
            iPDFVersionPanel,
            constraints
        );
        iPDFVersionGrp.add (
            iPDFVersionPanel
        );

        // Bound to the CombineLayers option. This group is hidden when the rip identification
        // starts with "FlexRipP_PS".
        iCombineLayers = new TGC_TCheckBox (
            model.getMergeModel (),
            Loc.translate ("frpp.output.caption.combinelayers"),
            "CombineLayers"
        );
        iCombineLayersPanel = new TGC_TLabelFieldCardLayout (
            iCombineLayers
        );
        iCombineLayersGrp = new BG_TGroup (
            "frpp.output.caption.combinelayers"
        );
        iCombineLayersGrp.setLayout (
            layout
        );
        layout.setConstraints (
            iCombineLayersPanel,
            constraints
        );
        iCombineLayersGrp.add (
            iCombineLayersPanel
        );

        // Stacks the six setting groups in one column, rows 0 to 5: resolution, PDF version,
        // single file, combine layers, compression, encoding. Each fills its cell both ways.
        BG_TGroup setGrp = new BG_TGroup (
            "Settings"
        );
        setGrp.setLayout (
            layout
        );
        // The inset drops to 0 at the top so stacked groups sit close together. gridwidth stays 1
        // from the earlier settings.
        constraints.gridx = 0;
        constraints.insets = new Insets (
            0,
            4,
            0,
            4
        );
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.BOTH;

        constraints.gridy = 0;
        layout.setConstraints (
            iResGrp,
            constraints
        );
        setGrp.add (
            iResGrp
        );
        constraints.gridy = 1;
        layout.setConstraints (
            iPDFVersionGrp,
            constraints
        );
        setGrp.add (
            iPDFVersionGrp
        );
        constraints.gridy = 2;
        layout.setConstraints (
            iSingleFileGrp,
            constraints
        );
        setGrp.add (
            iSingleFileGrp
        );
        constraints.gridy = 3;
        layout.setConstraints (
            iCombineLayersGrp,
            constraints
        );
        setGrp.add (
            iCombineLayersGrp
        );
        constraints.gridy = 4;
        layout.setConstraints (
            iCompGrp,
            constraints
        );
        setGrp.add (
            iCompGrp
        );
        constraints.gridy = 5;
        layout.setConstraints (
            iEncodingGrp,
            constraints
        );
        setGrp.add (
            iEncodingGrp
        );

        // Outer grid of the panel: row 0 holds the configuration group, the settings column and a
        // filler. Row 1 holds a filler under the first column.
        JPanel p = this;

        p.setLayout (
            layout
        );

        constraints.gridx = 0;
        constraints.gridy = 0;
        // Zero horizontal weight keeps the two content columns at their preferred width, anchored
        // top-left.
        constraints.weightx = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        layout.setConstraints (
            iConfigurationGroup,
            constraints
        );
        p.add (
            iConfigurationGroup
        );

        constraints.gridx = 1;
        layout.setConstraints (
            setGrp,
            constraints
        );
        p.add (
            setGrp
        );

        // This empty, transparent filler has the only non-zero horizontal weight, so it takes all
        // extra width and keeps the content to the left.
        constraints.gridx = 2;
        constraints.weightx = 10;
        JPanel right = new JPanel ();
        right.setOpaque (
            false
        );
        layout.setConstraints (
            right,
            constraints
        );
        p.add (
            right
        );

        // This filler takes all extra height, weighty 10, and pushes row 0 to the top. It still
        // carries weightx 10 from the right filler.
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.weighty = 10;
        constraints.fill = GridBagConstraints.VERTICAL;
        JPanel left = new JPanel ();
        left.setOpaque (
            false
        );
        layout.setConstraints (
            left,
            constraints
        );
        p.add (
            left
        );

    }

    /*** End Constructors ***/

    public void update () throws TGC_EFripInfoException
    {
        // Failures in the base refresh are printed and swallowed, so this panel's own fields still
        // refresh. The declared exception can only come from the configuration lookup below.
        try
        {
            super.update ();
        }
        catch (TGC_EFripInfoException exc)
        {
            exc.printStackTrace ();
        }
        catch (Exception exc)
        {
            exc.printStackTrace ();
        }
        // With no device selected there is nothing to look up, so every control keeps the state it
        // had before.
        String device = iOptionsModel.getDevice ();
        if (device == null)
        {
            return;
        }
        CFS_TProxy configServer = Finder.getConfigServer ();
        // For a device named Rip1, fripKey becomes "Devices/Instances/Rip1/Rip/Config/FastRip".
        StringBuffer fripBuf = new StringBuffer (
            80
        );
        String fripKey;
        fripBuf.append (
            sDevicesInstancesKey
        );
        fripBuf.append (
            device
        );
        fripBuf.append (
            sSep
        );
        fripBuf.append (
            sFastRip
        );
        fripKey = fripBuf.toString ();
        try
        {
            // If Get returns null or a non-tree, the cast or the child read throws. The generic
            // Exception handler turns that into a TGC_EFripInfoException naming fripKey.
            BG_TTree fripTree = (BG_TTree)configServer.Get (
                fripKey
            );
            iKernelVersion = (String)fripTree.GetDataOfChild (
                sKernelVersion,
                47
            );
            iType = (String)fripTree.GetDataOfChild (
                sIdentification,
                47
            );
            // The missing-item error names the full child path, for example fripKey followed by
            // "/KernelVersion".
            if (iKernelVersion == null)
            {
                throw new TGC_EFripInfoException (
                    fripKey + sSep + sKernelVersion,
                    "Could not find item"
                );
            }
            if (iType == null)
            {
                throw new TGC_EFripInfoException (
                    fripKey + sSep + sIdentification,
                    "Could not find item"
                );
            }
        }
        catch (BG_EException exc)
        {
            // Config-server errors are sorted by subclass name. A dispatcher that is not running
            // carries a Hashtable whose RipNodeName and InfoPortNumber entries become the node and
            // port of TGC_EDispatcherNotRunning. Every other BG_EException becomes a
            // TGC_EFripInfoException with the error text. Either way update() ends here, before
            // visibility or values are touched.
            exc.printStackTrace ();
            String errName = exc.GetSubClassName ();
            if (errName.equals ("CFS_EDispatcherNotRunning"))
            {
                Hashtable hash = (Hashtable)exc.GetData ();
                String ripNode = (String)hash.get (
                    "RipNodeName"
                );
                String port = (String)hash.get (
                    "InfoPortNumber"
                );
                throw new TGC_EDispatcherNotRunning (
                    fripKey,
                    ripNode,
                    port
                );
            }
            else
            {
                throw new TGC_EFripInfoException (
                    fripKey,
                    exc.toString ()
                );
            }
        }
        catch (TGC_EFripInfoException exc)
        {
            // Rethrown unchanged so the caller sees the original missing-item key and reason.
            exc.printStackTrace ();
            throw exc;
        }
        catch (Exception exc)
        {
            exc.printStackTrace ();
            throw new TGC_EFripInfoException (
                fripKey,
                exc.toString ()
            );
        }
        // we only want the settings to be enabled for PDF rip not PS
        if (iType.startsWith ("FlexRipP_PS"))
        {
            // PS rips hide both PDF-only groups. Clearing public parameter support also keeps
            // their data hidden when the base update runs again. The else branch only restores
            // visibility.
            iPDFVersionGrp.setVisible (
                false
            );
            iCombineLayersGrp.setVisible (
                false
            );
            // Make sure data doesn't get set to visible if the update method of base class is called
            iPDFVersionComboBox.setAllowPublicParameterSupport (
                false
            );
            iCombineLayers.setAllowPublicParameterSupport (
                false
            );
        }
        else
        {
            iPDFVersionGrp.setVisible (
                true
            );
            iCombineLayersGrp.setVisible (
                true
            );
        } /* if ( iType.startsWith ( "FlexRipP_PS" ) ) */

        // The cast requires that the model given to the constructor is an FRPP_TExpOptionsModel.
        Object optVal = null;
        // does the job support separate inks?
        boolean useSep = ( (FRPP_TExpOptionsModel)iOptionsModel ).mergingEnabled ();

        // the plate size option is only shown when merging is enabled
        iConfigurationGroup.setVisiblePlateSize (
            useSep
        );
        // The resolution and compression choices depend on the device, so they are refreshed with
        // its name.
        iResPanel.update (
            device
        );
        iCompComboBox.update (
            device
        );
        // SingleFile defaults to checked when the option is unset. Null gives checked,
        // Boolean.FALSE gives unchecked, and any non-Boolean value would fail the cast.
        optVal = iOptionsModel.getOption (
            "SingleFile"
        );
        Boolean checkVal = new Boolean (
            true
        );
        if (optVal != null)
        {
            checkVal = (Boolean)optVal;
        }
        if (checkVal)
        {
            iSingleFile.setSelected (
                true
            );
        }
        else
        {
            iSingleFile.setSelected (
                false
            );
        }
        iEncodingComboBox.update (
            device
        );
        // Only PDF identifications refresh the PDF-version combo. A type matching neither prefix
        // shows the group without refreshing it.
        if (iType.startsWith ("FlexRipP_PDF"))
        {
            iPDFVersionComboBox.update (
                device
            );
        }
        // Unlike SingleFile, CombineLayers defaults to unchecked when the option is unset.
        optVal = iOptionsModel.getOption (
            "CombineLayers"
        );
        checkVal = new Boolean (
            false
        );
        if (optVal != null)
        {
            checkVal = (Boolean)optVal;
        }
        if (checkVal)
        {
            iCombineLayers.setSelected (
                true
            );
        }
        else
        {
            iCombineLayers.setSelected (
                false
            );
        }
        // For each setting, a key present in the dispatcher queue settings makes the card show the
        // dispatcher icon with that value. An absent key shows the ticket source with empty text.
        // The keys are matched exactly as written, including "encoding" and "Antialias".
        Hashtable hash = iOptionsModel.getDispatcherQueueSettings ();
        if (hash.containsKey (
            "Resolution"
        ))
        {
            String val = (String)hash.get (
                "Resolution"
            );
            // The queue value is shown with a unit, so "600" appears as "600 ppi".
            iResolutionPanel.update (
                iDispatcherIcon,
                val + " ppi"
            );
        }
        else
        {
            iResolutionPanel.update (
                TGC_TOptionSource.TICKET,
                ""
            );
        }
        if (hash.containsKey (
            "SingleMulti"
        ))
        {
            String val = (String)hash.get (
                "SingleMulti"
            );
            // Matched without regard to case. A value that is neither Single nor Multi leaves the
            // card as it was on this pass.
            if (val.equalsIgnoreCase (
                "Single"
            ))
            {
                iSingleFilePanel.update (
                    iDispatcherIcon,
                    "Single File"
                );
            }
            if (val.equalsIgnoreCase (
                "Multi"
            ))
            {
                iSingleFilePanel.update (
                    iDispatcherIcon,
                    "Multi File"
                );
            }
        }
        else
        {
            iSingleFilePanel.update (
                TGC_TOptionSource.TICKET,
                ""
            );
        }
        if (hash.containsKey (
            "Compression"
        ))
        {
            String val = (String)hash.get (
                "Compression"
            );
            iCompPanel.update (
                iDispatcherIcon,
                val
            );
        }
        else
        {
            iCompPanel.update (
                TGC_TOptionSource.TICKET,
                ""
            );
        }
        if (hash.containsKey (
            "encoding"
        ))
        {
            String val = (String)hash.get (
                "encoding"
            );
            iEncodingPanel.update (
                iDispatcherIcon,
                val
            );
        }
        else
        {
            iEncodingPanel.update (
                TGC_TOptionSource.TICKET,
                ""
            );
        }
        // The PDF-version and combine-layers cards are filled only for PDF identifications. For
        // other types they keep their earlier text.
        if (iType.startsWith ("FlexRipP_PDF"))
        {
            if (hash.containsKey (
                "PDFversion"
            ))
            {
                String val = (String)hash.get (
                    "PDFversion"
                );
                iPDFVersionPanel.update (
                    iDispatcherIcon,
                    val
                );
            }
            else
            {
                iPDFVersionPanel.update (
                    TGC_TOptionSource.TICKET,
                    ""
                );
            }
            if (hash.containsKey (
                "PDFCombineLayers"
            ))
            {
                String val = (String)hash.get (
                    "PDFCombineLayers"
                );
                // The queue's Yes or No is shown as Softproofing or No Softproofing. Any other
                // value leaves the card unchanged.
                if (val.equalsIgnoreCase (
                    "No"
                ))
                {
                    iCombineLayersPanel.update (
                        iDispatcherIcon,
                        "No Softproofing"
                    );
                }
                if (val.equalsIgnoreCase (
                    "Yes"
                ))
                {
                    iCombineLayersPanel.update (
                        iDispatcherIcon,
                        "Softproofing"
                    );
                }
            }
            else
            {
                iCombineLayersPanel.update (
                    TGC_TOptionSource.TICKET,
                    ""
                );
            }
        }
        // Read after the other cards are filled and used only for the anti-aliasing row below.
        iRipType = iOptionsModel.getOption ("FRPType").toString (); // PSU | PDFU etc..
        // The combo is refreshed and its card filled before the visibility check, so the values
        // are current whenever the row is shown again.
        iAntiAlias.update ();
        if (hash.containsKey ("Antialias"))
        {
            String val = (String)hash.get ("Antialias");
            iAntiAliasPanel.update (iDispatcherIcon, val);
        }
        else
        {
            iAntiAliasPanel.update (TGC_TOptionSource.TICKET, "");
        }
        // anti aliasing is only offered for the PSU and PDFU rip types
        if ( !(iRipType.equals ("PSU") || iRipType.equals ("PDFU")) )
        {
        	// The caption and card are hidden together, so no orphan label remains. For FRPType
        	// "PSU" or "PDFU" both are shown, and any other type hides both.
        	iAntiAliasPanel.setVisible (false);
        	iAntiAliasLab.setVisible (false);
        }
        else
        {
        	iAntiAliasPanel.setVisible (true);
        	iAntiAliasLab.setVisible (true);
        }
    }

    /**
     * Adds nothing to the base launch. The panel's state is set by update().
     */
    public void launch ()
    {
        super.launch ();
    }

} /* TExpOutputPanel */
