/*
 * Builds a Swing options panel for comparing variants: a Compare tab and a Differences tab sit
 * above a bottom strip that shows an image. Each control is bound to the shared options model by a
 * key string, such as "referencefile", "resolution" or "bleed". update() reloads every control
 * from the model and fills the ink choices by asking the file server which inks the first selected
 * file has. launch() writes "outdir" as an empty string and calls launch() on the checkboxes and
 * the page range panel. A shared ButtonListener enables dependent controls and keeps at least one
 * of the two printable-layer checkboxes ticked. The make methods run from the constructor create
 * all controls, so update() and launch() must only run after construction.
 */
package com.ralletor.bg.print.fastvariants.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class FastVariantsChecker_TOptionsPanel extends com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel
{
    /**
     * Accuracy values stored under the "resolution" key; the combo offers them in the order of the
     * ACCURACY array below.
     */
    private static final int ACCURACY_NORMAL     = 12;
    private static final int ACCURACY_HIGH       = 24;
    private static final int ACCURACY_VERY_HIGH  = 72;

    /**
     * Trimming modes double as combo positions: each value equals its index in TRIMMING, which is
     * what lets the isTrimType methods compare getSelectedIndex() directly with these constants.
     */
    private static final int TRIMMING_JOB        = 0;
    private static final int TRIMMING_BORDERS    = 1;
    private static final int TRIMMING_CUSTOM     = 2;

    /**
     * Combo values for accuracy, in the same order as the Normal, High and VeryHigh labels built
     * in makeGeneralPanel; reordering one without the other mislabels the choices.
     */
    private static final int[] ACCURACY =
    {
        ACCURACY_NORMAL,
        ACCURACY_HIGH,
        ACCURACY_VERY_HIGH,
    };

    /**
     * Combo values for the compare area; the order JOB, BORDERS, CUSTOM must match both the label
     * array in makeComparePanel and the constant values, because selection is read back by index.
     */
    private static final int[] TRIMMING =
    {
        TRIMMING_JOB,
        TRIMMING_BORDERS,
        TRIMMING_CUSTOM,
    };
    
    protected int iGeneralKeeppart;
    protected String[] iGeneralInk;
    
    private TGC_TLabel iReferenceFileLabel;
    private TGC_TSmartDestinationSelector iReferenceFile;
    private TGC_TCheckBox iIgnoreVariantCheck;
    private TGC_TComboBox iVariantInkCombo;
    private TGC_TComboBox iTrimmingCombo;
    private TGC_NumericUnitEditField iBleedField, iWindowSizeXField,  iWindowSizeYField, iWindowOffsetXField, iWindowOffsetYField;
    private TGC_TComboBox iAccuracyCombo;
    private TGC_TCheckBox iSaveDifferencesCheck;
    private TGC_TLabel iMarkDifferencesLabel;
    private TGC_TComboBox iMarkDifferencesCombo;
    private TGC_TCheckBox iPrintableLayersCheck;
    private TGC_TCheckBox iOrigPrintableLayersCheck;
    private TGC_TCheckBox iReferenceLayerCheck;

    private JTabbedPane iTabbedPane = null;
    private FV_TRangePanel iRangeFieldPages;
    /**
     * One listener instance is shared by the ignore-variant checkbox, the save-differences
     * checkbox and the three layer checkboxes; it tells them apart by event source.
     */
    private ButtonListener iButtonListener = new ButtonListener();

    /**
     * Registers the "fvchecker" localization database when the class loads, so every Loc.translate
     * call in the constructor and the make methods can find its keys.
     */
    static
    {
        com.ralletor.bg.core.server.Localization.Loc.addDatabase("fvchecker");
    }

    /**
     * Enables the editable ink combo when the flag is true; callers pass the ignore-variant
     * checkbox state, so the ink field is usable only while that box is ticked.
     */
    protected void setIgnoreVariantStatus(boolean aFlag)
    {
        iVariantInkCombo.setEnabled(aFlag);
    }

    /**
     * Changes only whether the bleed field accepts input, unlike setTrimBleedStatus, which shows
     * or hides it.
     */
    protected void setIgnoreOutsideBleedStatus(boolean aFlag)
    {
        iBleedField.setEnabled(aFlag);
    }

    protected void setTrimBleedStatus(boolean aFlag)
    {
        iBleedField.setVisible(aFlag);
    }

    /**
     * Shows or hides the four custom window fields (width, height, X and Y offset) together, so
     * they always appear as one group.
     */
    protected void setTrimSizeStatus(boolean aFlag)
    {
        iWindowSizeXField.setVisible(aFlag);
        iWindowSizeYField.setVisible(aFlag);
        iWindowOffsetXField.setVisible(aFlag);
        iWindowOffsetYField.setVisible(aFlag);
    }

    /**
     * Dispatches on a TRIMMING constant; any other value matches no case and leaves field
     * visibility unchanged.
     */
    protected void setTrimType(int aTrimType)
    {
        switch (aTrimType)
        {
        case TRIMMING_JOB:       setTrimJobSize(); break;
        case TRIMMING_BORDERS:   setTrimInsideBorders(); break;
        case TRIMMING_CUSTOM:    setTrimCustomSize(); break;
        }
    }

    /**
     * Job size needs neither bleed nor custom window fields, so both groups are hidden.
     */
    protected void setTrimJobSize()
    {
        setTrimBleedStatus(false);
        setTrimSizeStatus(false);
    }

    /**
     * Custom size shows the width, height and offset fields and hides bleed.
     */
    protected void setTrimCustomSize()
    {
        setTrimBleedStatus(false);
        setTrimSizeStatus(true);
    }

    /**
     * Inside borders shows only the bleed field.
     */
    protected void setTrimInsideBorders()
    {
        setTrimBleedStatus(true);
        setTrimSizeStatus(false);
    }

    protected boolean isTrimTypeJobSize()
    {
        return iTrimmingCombo.getSelectedIndex() == TRIMMING_JOB;
    }

    protected boolean isTrimTypeCustomSize()
    {
        return iTrimmingCombo.getSelectedIndex() == TRIMMING_CUSTOM;
    }

    protected boolean isTrimTypeInsideBorders()
    {
        return iTrimmingCombo.getSelectedIndex() == TRIMMING_BORDERS;
    }

    protected void setSaveDifferencesStatus(boolean aFlag)
    {
        iMarkDifferencesLabel.setEnabled(aFlag);
        iMarkDifferencesCombo.setEnabled(aFlag);
        iPrintableLayersCheck.setEnabled(aFlag);
        iOrigPrintableLayersCheck.setEnabled(aFlag);
        iReferenceLayerCheck.setEnabled(aFlag);
    }

    protected void updateAllParameters(java.util.Hashtable aOptions)
    {
        // The model supplies the selected files; only the first one drives the ink list, the
        // reference-file mode and the browse start point.
        com.ralletor.bg.core.server.bgtypes.BG_TFileInfo[] infos = ((FastVariantsChecker_TOptionsModel )getModel()).getFileInfos();
        // Stays null when no file is selected, which later selects directory mode and makes the
        // browse start fall back to the job folder.
        com.ralletor.bg.core.server.bgtypes.BG_TURL url = null;
        if (infos.length > 0)
        {
            url = infos[0].GetURL();
            
            try
            {
                // Queries the file server for the "Inks" attribute only; the null placeholder
                // value marks the attribute as requested.
                com.ralletor.bg.core.server.fileserver.FS_TProxy fileServer = com.ralletor.bg.core.server.gen.Finder.Finder.getFileServer();
                java.util.Hashtable attribs = new java.util.Hashtable(1);
                attribs.put("Inks", com.ralletor.bg.core.server.bgtypes.BG_TAnyNull.sInstance);
                java.util.Hashtable attribsFull = fileServer.Query(url, attribs);
                java.util.Vector inksTmp = new java.util.Vector();

                // Ink names are read only when the reply holds a non-empty Vector; otherwise
                // inksTmp stays empty and the combo receives an empty choice list.
                if(attribsFull.get("Inks") instanceof java.util.Vector &&
                        ((java.util.Vector)attribsFull.get("Inks")).size() > 0)
                {
                    Iterator iter = ((java.util.Vector)attribsFull.get("Inks")).iterator();

                    while ( iter.hasNext() ) {
                        java.util.Hashtable inkEntry = (java.util.Hashtable) iter.next();
                        // Each entry is expected to be a Hashtable with a String "Color"; a
                        // different type or a missing name throws, and the catch below then skips
                        // SetChoices, so the previous choices remain.
                        String inkName = (String) inkEntry.get("Color");

                        // Single-letter process colours are widened case-insensitively, so "c" and
                        // "C" both become "cyan"; any other name passes through unchanged.
                        if (inkName.equalsIgnoreCase("C"))
                        {
                            inkName = "cyan";
                        }
                        else if(inkName.equalsIgnoreCase("M"))
                        {
                            inkName = "magenta";
                        }
                        else if(inkName.equalsIgnoreCase("Y"))
                        {
                            inkName = "yellow";
                        }
                        else if(inkName.equalsIgnoreCase("K"))
                        {
                            inkName = "black";
                        }

                        // Drops repeats after widening, e.g. inks "C" and "cyan" give one "cyan"
                        // entry; the check is case-sensitive, so "Cyan" and "cyan" would both be
                        // kept.
                        if(!inksTmp.contains(inkName))
                        {
                            inksTmp.add( inkName );
                        }
                    }
                }

                // Copies the names into an array so the combo can use the same strings as both
                // values and display labels.
                java.lang.String[] inkNames = new String[inksTmp.size()];
                for (int i = 0; i < inkNames.length; i++)
                {
                    inkNames[i] = (java.lang.String)inksTmp.elementAt(i);
                }

                iVariantInkCombo.SetChoices(inksTmp, inkNames);
            }
            catch (java.lang.Exception queryExcept)
            {
                // Any query failure is only printed; the method goes on and refreshes the
                // remaining controls.
                System.out.println("Exception: " + queryExcept);
            }
        }

        // Runs whether or not the query succeeded, so the ink combo always reloads its current
        // value from the model.
        iVariantInkCombo.update();

        // A first file with an extension puts the selector in file mode with a PDF or GRS filter
        // chosen by the file type. No file, or a path without an extension, puts it in folder mode
        // with an all-files filter.
        if (url != null && url.Extension().length() != 0)
        {
            iReferenceFile.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_ONLY);
            // Replaces the default Folder label set in makeGeneralPanel, so the caption matches
            // the browse mode.
            iReferenceFileLabel.setText(Loc.translate("FastVariants.Checker.Compare.Reference.File"));
            com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter_Ext filter;
            // The file type decides the filter, not the extension: any type string beginning with
            // "PDF" gets the pdf filter, and everything else gets grs.
            if (infos[0].GetFileType().startsWith("PDF"))
            {
                filter = new com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter_Ext("pdf", "PDF file(*.pdf)");
            }
            else
            {
                filter = new com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter_Ext("grs", "GRS file(*.grs)");
            }
            iReferenceFile.addFilter(filter);
        }
        else
        {
            iReferenceFile.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
            iReferenceFileLabel.setText(Loc.translate("FastVariants.Checker.Compare.Reference.Folder"));
            com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter_Ext filter =
                new com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter_Ext("*", "All files(*.*)");
            iReferenceFile.addFilter(filter);
        }

        Object appModel = null;
        // Start browsing in the parent of the first file, or in the job folder if that fails
        com.ralletor.bg.core.server.bgtypes.BG_TURL refPath = null;
        // When no file was selected, url is null and Parent() throws, so the catch falls back to
        // the job folder.
        try
        {
            refPath = url.Parent();
        }
        catch (Exception e)
        {
            refPath = this.getModel().GetJobFolder().GetUrl();
        }
        // The start point must be set before update() so the selector opens relative to the
        // current file or job folder.
        iReferenceFile.setBrowseStartPoint(refPath, null);
        iReferenceFile.update();

        // Each checkbox is reloaded before its status helper runs, so the enabled state of
        // dependent controls follows the stored value rather than the previous screen state.
        iIgnoreVariantCheck.update();
        setIgnoreVariantStatus(iIgnoreVariantCheck.isSelected());
        iBleedField.update();
        iWindowSizeXField.update();
        iWindowSizeYField.update();
        iWindowOffsetXField.update();
        iWindowOffsetYField.update();
        // Only the combo selection is reloaded here; setTrimType is not called, so bleed and
        // window field visibility is left as it was.
        iTrimmingCombo.update();
        iAccuracyCombo.update();
        iPrintableLayersCheck.update();
        iOrigPrintableLayersCheck.update();
        iReferenceLayerCheck.update();
        iMarkDifferencesCombo.update();
        iSaveDifferencesCheck.update();
        // After the save flag is reloaded, the mark-colour row and the three layer checkboxes are
        // enabled or disabled to match it.
        setSaveDifferencesStatus(iSaveDifferencesCheck.isSelected());
        iRangeFieldPages.update();
    }

    /**
     * Lays out three rows on a GridBagLayout: reference file label and selector, accuracy label
     * and combo, and ignore-variant checkbox with the ink combo.
     */
    protected JPanel makeGeneralPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        // Starts with the Folder caption; updateAllParameters switches it to the File caption when
        // the first file has an extension.
        iReferenceFileLabel = new TGC_TLabel(Loc.translate("FastVariants.Checker.Compare.Reference.Folder" ));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(3, 4, 2, 4);
        constraints.gridx = 0; constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        panel.add(iReferenceFileLabel, constraints);

        iReferenceFile = new TGC_TSmartDestinationSelector(getModel(), "referencefile" );
        iReferenceFileLabel.setLabelFor(iReferenceFile);
        FastVariantsChecker_TOptionsModel model = (FastVariantsChecker_TOptionsModel)getModel();
        // The selector gets the template names from the checker model, so the cast requires the
        // model passed to the constructor to be a FastVariantsChecker_TOptionsModel.
        iReferenceFile.setTemplate(model.getTemplateNames());

        constraints = new GridBagConstraints();
        constraints.insets = new Insets(3, 4, 2, 4);
        // The selector spans two columns and takes all spare width (weightx 1), which also
        // stretches the combos below it in column 1.
        constraints.gridx = 1; constraints.gridy = 0; constraints.gridwidth = 2;
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(iReferenceFile, constraints);

        TGC_TLabel accLabel = new TGC_TLabel(Loc.translate("FastVariants.Checker.Compare.Accuracy"));
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(2, 4, 2, 4);
        constraints.gridx = 0; constraints.gridy = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        panel.add(accLabel, constraints);        

        // Accuracy
        Vector ac = new Vector();
        // Boxes each accuracy constant in array order, so position 0 maps to 12, position 1 to 24
        // and position 2 to 72, matching the three labels below.
        for ( int a : ACCURACY )
        {
            ac.add(new Integer(a));
        }
        String[] acLabels = new String[]
        {
            Loc.translate("FastVariants.Checker.Compare.Accuracy.Normal"),
            Loc.translate("FastVariants.Checker.Compare.Accuracy.High"),
            Loc.translate("FastVariants.Checker.Compare.Accuracy.VeryHigh")
        };
        iAccuracyCombo = new TGC_TComboBox(getModel(), "resolution", ac, acLabels);
        accLabel.setLabelFor(iAccuracyCombo);

        constraints = new GridBagConstraints();
        constraints.insets = new Insets(2, 4, 2, 4);
        constraints.gridx = 1; constraints.gridy = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(iAccuracyCombo, constraints);        

        // Ignore variant status
        iIgnoreVariantCheck = new TGC_TCheckBox(getModel(), Loc.translate("FastVariants.Checker.Compare.VariantInk"), "ignorevariant", false, true);
        iIgnoreVariantCheck.addActionListener(iButtonListener);
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(2, 4, 2, 4);
        constraints.gridx = 0; constraints.gridy = 2;
        constraints.anchor = GridBagConstraints.WEST;
        panel.add(iIgnoreVariantCheck, constraints);

        // Variant name
        iVariantInkCombo = new TGC_TComboBox(getModel(), "inkvariant", new Vector(0), new String[]{});
        iVariantInkCombo.setEditable(true);
        iVariantInkCombo.setDisplayName(Loc.translate("FastVariants.Checker.Compare.InkVariant"));
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(2, 4, 2, 4);
        constraints.gridx = 1; constraints.gridy = 2;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(iVariantInkCombo, constraints);

        // Gives the accuracy combo the editable ink combo's height so the two rows line up; it
        // must run after both combos exist.
        iAccuracyCombo.setPreferredSize(new Dimension(iAccuracyCombo.getPreferredSize().width, iVariantInkCombo.getPreferredSize().height));
        return panel;
    }

    /**
     * Builds the titled Compare box: the area combo, a separator, then bleed, width, height and
     * X/Y offset fields on rows 2 to 6, with a stretch filler on row 7.
     */
    protected JPanel makeComparePanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new TitledBorder(Loc.translate("FastVariants.Checker.Compare.Compare")));

        // Choices and Value
        TGC_TLabel areaLabel = new TGC_TLabel(Loc.translate("FastVariants.Checker.Compare.Compare.Area"));
        areaLabel.setDisplayName(Loc.translate("FastVariants.Checker.Compare.AreaToCompare"));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(2, 4, 2, 0);
        constraints.gridx = 0; constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        panel.add(areaLabel, constraints);

        Vector tc = new Vector();
        for ( int t : TRIMMING )
        {
            tc.add(Integer.valueOf(t));
        }
        String[] tcLabels = new String[]
        {
            Loc.translate("FastVariants.Checker.Compare.Compare.Area.JobSize"),
            Loc.translate("FastVariants.Checker.Compare.Compare.Area.InsideBorders"),
            Loc.translate("FastVariants.Checker.Compare.Compare.Area.Custom")
        };
        // The trimming mode is stored under "ignoreoutsidebleed", with values 0 to 2 from
        // TRIMMING.
        iTrimmingCombo = new TGC_TComboBox(getModel(), "ignoreoutsidebleed", tc, tcLabels);
        areaLabel.setLabelFor(iTrimmingCombo);

        constraints = new GridBagConstraints();
        constraints.insets = new Insets(2, 5, 2, 4);
        constraints.gridx = 1; constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridwidth = 2;
        panel.add(iTrimmingCombo, constraints);

        // Horizontal Separator
        JSeparator sep = new JSeparator();
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(2, 4, 2, 4);
        constraints.gridx = 0; constraints.gridy = 1;
        constraints.gridwidth = 3; constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(sep, constraints);

        // Bleed
        iBleedField = new TGC_NumericUnitEditField(getModel(), "bleed", Loc.translate("FastVariants.Checker.Compare.Compare.Bleed"), TGC_NumericUnitEditField.UNITSET_DIMENSION);
        // Bleed, width and height accept 0 to 10 * 1000000 = 10,000,000; the offsets below also
        // allow the matching negative range, -10,000,000 to 10,000,000.
        iBleedField.setMin(0);
        iBleedField.setMax(10 * 1000000);
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(2, 4, 2, 4);
        constraints.gridx = 0; constraints.gridy = 2; constraints.gridwidth = 2;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(iBleedField, constraints);

        // Width
        iWindowSizeXField = new TGC_NumericUnitEditField(getModel(), "windowsizex", Loc.translate("FastVariants.Checker.Compare.Compare.Size.Width"), TGC_NumericUnitEditField.UNITSET_DIMENSION);
        iWindowSizeXField.setMin(0);
        iWindowSizeXField.setMax(10 * 1000000);
        iWindowSizeXField.setDisplayName(Loc.translate("FastVariants.Checker.Compare.Compare.CompareWidth"));
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(2, 4, 2, 4);
        constraints.gridx = 0; constraints.gridy = 3; constraints.gridwidth = 2;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(iWindowSizeXField, constraints);

        // Height
        iWindowSizeYField = new TGC_NumericUnitEditField(getModel(), "windowsizey", Loc.translate("FastVariants.Checker.Compare.Compare.Size.Height"), TGC_NumericUnitEditField.UNITSET_DIMENSION);
        iWindowSizeYField.setMin(0);
        iWindowSizeYField.setMax(10 * 1000000);
        iWindowSizeYField.setDisplayName(Loc.translate("FastVariants.Checker.Compare.Compare.CompareHeight"));
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(2, 4, 2, 4);
        constraints.gridx = 0; constraints.gridy = 4; constraints.gridwidth = 2;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(iWindowSizeYField, constraints);

        // Offset labels carry an origin icon with the text placed to its left; the field receives
        // the label object itself, not a string.
        TGC_TLabel windowTranslateXLabel = new TGC_TLabel(Loc.translate("FastVariants.Checker.Compare.Compare.Offset.X"));
        windowTranslateXLabel.setIcon(new BG_TImageIcon("mc_origin_bl_h"));
        windowTranslateXLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        iWindowOffsetXField = new TGC_NumericUnitEditField(getModel(), "windowtranslatex", windowTranslateXLabel, TGC_NumericUnitEditField.UNITSET_DIMENSION);
        iWindowOffsetXField.setMin(-10 * 1000000);
        iWindowOffsetXField.setMax(10 * 1000000);
        iWindowOffsetXField.setDisplayName(Loc.translate("FastVariants.Checker.PublicParameter.Offset.X"));
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(2, 4, 2, 4);
        constraints.gridx = 0; constraints.gridy = 5; constraints.gridwidth = 2;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(iWindowOffsetXField, constraints);

        TGC_TLabel windowTranslateYLabel = new TGC_TLabel(Loc.translate("FastVariants.Checker.Compare.Compare.Offset.Y"));
        windowTranslateYLabel.setIcon(new BG_TImageIcon("mc_origin_bl_v"));
        windowTranslateYLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        iWindowOffsetYField = new TGC_NumericUnitEditField(getModel(), "windowtranslatey", windowTranslateYLabel, TGC_NumericUnitEditField.UNITSET_DIMENSION);
        iWindowOffsetYField.setMin(-10 * 1000000);
        iWindowOffsetYField.setMax(10 * 1000000);
        iWindowOffsetYField.setDisplayName(Loc.translate("FastVariants.Checker.PublicParameter.Offset.Y"));
        constraints = new GridBagConstraints();
        constraints.insets = new Insets(2, 4, 0, 4);
        constraints.gridx = 0; constraints.gridy = 6; constraints.gridwidth = 2;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(iWindowOffsetYField, constraints);

        // Row 7 takes all extra vertical space (weighty 1), which keeps the fields packed at the
        // top of the box.
        JPanel stretch = new JPanel();
        constraints = new GridBagConstraints();
        constraints.gridx = 0; constraints.gridy = 7; constraints.weighty = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.VERTICAL;
        panel.add(stretch, constraints);

        // Widens the area label to the largest of its own width and the five field titles, so its
        // combo starts at the same offset as the field editors.
        int maxLabelWidth = Math.max(areaLabel.getPreferredSize().width,
                            Math.max(iBleedField.getTitleWidth(),
                            Math.max(iWindowSizeXField.getTitleWidth(),
                            Math.max(iWindowSizeYField.getTitleWidth(),
                            Math.max(iWindowOffsetXField.getTitleWidth(), iWindowOffsetYField.getTitleWidth())))));

        areaLabel.setPreferredSize(new Dimension(maxLabelWidth, areaLabel.getPreferredSize().height));
        areaLabel.setMinimumSize(areaLabel.getPreferredSize());

        // Reuses maxLabelWidth for the widest whole field, then gives all five fields that width
        // and the bleed field's height, so their edges line up whichever field has the longest
        // title.
        maxLabelWidth =  Math.max(iBleedField.getPreferredSize().width,
                         Math.max(iWindowSizeXField.getPreferredSize().width,
                         Math.max(iWindowSizeYField.getPreferredSize().width,
                         Math.max(iWindowOffsetXField.getPreferredSize().width,
                         iWindowOffsetYField.getPreferredSize().width))));

        Dimension dim = new Dimension(maxLabelWidth, iBleedField.getPreferredSize().height);
        iBleedField.setPreferredSize(dim);
        iWindowSizeXField.setPreferredSize(dim);
        iWindowSizeYField.setPreferredSize(dim);
        iWindowOffsetXField.setPreferredSize(dim);
        iWindowOffsetYField.setPreferredSize(dim);

        return panel;
    }

    protected JPanel makeRangePanel()
    {
        // The range panel stores the all-pages choice under "inputpages" and the range text under
        // "inputpagesrange"; the four strings that follow are translation keys handed to the
        // panel.
        iRangeFieldPages = new FV_TRangePanel(getModel(), "inputpages", "inputpagesrange",
                                              "FastVariants.Checker.Compare.PageRange.All",
                                              "FastVariants.Checker.Compare.PageRange.Range",
                                              "FastVariants.Checker.Compare.PageRange",
                                              "FastVariants.Checker.Compare.PageRange.Range.Hint"
                                              );
        iRangeFieldPages.setDisplayNameAllPages(Loc.translate("FastVariants.Checker.PubParams.AllPages"));
        iRangeFieldPages.setDisplayNamePageRange(Loc.translate("FastVariants.Checker.PubParams.PageRange"));
        return iRangeFieldPages;
    }

    /**
     * Builds the Differences rows: a save checkbox, an indented mark-colour row, then the
     * reference-layer and two printable-layer checkboxes.
     */
    protected JPanel makeSaveDifferencesPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        // One constraints object is edited and reused for every row; this works because
        // GridBagLayout stores its own copy of the constraints on each add.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0; constraints.gridy = 0; constraints.gridwidth = 2;
        constraints.insets = new Insets(2, 0, 2, 4);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        iSaveDifferencesCheck = new TGC_TCheckBox(getModel(), Loc.translate("FastVariants.Checker.Differences.Save"), "savedifferences");
        iSaveDifferencesCheck.addActionListener(iButtonListener);
        panel.add(iSaveDifferencesCheck, constraints);

        // The 22-pixel left inset indents the mark-colour row under the save checkbox it depends
        // on.
        constraints.gridy = 1; constraints.gridwidth = 1; constraints.insets = new Insets(2, 22, 2, 4);
        iMarkDifferencesLabel = new TGC_TLabel(Loc.translate("FastVariants.Checker.Differences.Mark"));
        panel.add(iMarkDifferencesLabel, constraints);

        constraints.gridx = 1;
        Vector dc = new Vector(10);
        String[] dcLabels = new String[10];
        Icon[] dcImages = new Icon[10];
        // Fills nine entries: step i stores value i - 1 with icon "fvc_color" + i and label key
        // "...Mark.Color." + i; for example, i = 3 gives value 2, icon fvc_color3 and key
        // Mark.Color.3.
        for (int i = 1; i < 10; i++)
        {
            dc.add(new Integer(i - 1));
            String color = String.valueOf(i);
            dcImages[i - 1] = new BG_TImageIcon("fvc_color" + color);
            dcLabels[i - 1] = Loc.translate("FastVariants.Checker.Differences.Mark.Color." + color);
        }
        iMarkDifferencesCombo = new TGC_TComboBox(getModel(), "differencecolor", dc, dcLabels, dcImages);
        panel.add(iMarkDifferencesCombo, constraints);
        iMarkDifferencesLabel.setLabelFor(iMarkDifferencesCombo);

        constraints.gridx = 0; constraints.gridy = 2; constraints.gridwidth = 2; constraints.insets = new Insets(2, 0, 2, 4);
        iReferenceLayerCheck = new TGC_TCheckBox(getModel(), Loc.translate("FastVariants.Checker.Differences.AddReferenceLayer"), "referencelayer");
        iReferenceLayerCheck.addActionListener(iButtonListener);
        panel.add(iReferenceLayerCheck, constraints);

        constraints.gridy = 3;
        iPrintableLayersCheck = new TGC_TCheckBox(getModel(), Loc.translate("FastVariants.Checker.Differences.PrintableLayers"), "differenceprintable");
        iPrintableLayersCheck.addActionListener(iButtonListener);
        panel.add(iPrintableLayersCheck, constraints);

        constraints.gridy = 4;
        // This checkbox passes an extra true argument to its constructor that the other layer
        // checkboxes do not.
        iOrigPrintableLayersCheck = new TGC_TCheckBox(getModel(), Loc.translate("FastVariants.Checker.Differences.PrintableLayers.Original"), "originalnonprintable", true);
        iOrigPrintableLayersCheck.addActionListener(iButtonListener);
        panel.add(iOrigPrintableLayersCheck, constraints);

        // An empty panel in column 2 takes all spare width, which holds the real controls at their
        // preferred size on the left.
        constraints.gridx = 2; constraints.gridy = 0; constraints.weightx = 1;
        panel.add(new JPanel(), constraints);

        return panel;
    }

    /**
     * Puts the general rows across the top of the tab and, below them, the Compare box and the
     * page range panel side by side.
     */
    protected JPanel makeCompareTab()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        JPanel compare = makeGeneralPanel();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        constraints.gridx = 0; constraints.gridy = 0; constraints.gridwidth = 2;
        constraints.weightx = 1.0f; constraints.anchor = GridBagConstraints.NORTH; constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(compare, constraints);

        // GridLayout(1, 2) gives the Compare box and the range panel equal widths.
        JPanel cols = new JPanel(new GridLayout(1, 2));
        cols.add(makeComparePanel());
        cols.add(makeRangePanel());

        constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 4, 4, 4);
        // Placed in column 1 with weightx and weighty of 1 and fill BOTH, so the two side-by-side
        // boxes take the remaining space.
        constraints.gridx = 1; constraints.gridy = 1;
        constraints.weightx = 1; constraints.weighty = 1;
        constraints.anchor = GridBagConstraints.NORTHWEST; constraints.fill = GridBagConstraints.BOTH;
        panel.add(cols, constraints);

        return panel;
    }

    protected JPanel makeSaveDifferencesTab()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(new EmptyBorder(3, 5, 3, 5));
        // NORTH keeps the rows at their preferred height instead of stretching them over the tab.
        panel.add(makeSaveDifferencesPanel(), BorderLayout.NORTH);
        return panel;
    }

    protected JPanel makePrizeTab()
    {
        // The grid panel's layout is replaced with BorderLayout right away, and the image label is
        // added on the west side.
        JPanel panel = new BG_TGridPanel(1);
        panel.setBorder(new EmptyBorder(0, 5, 0, 5));
        panel.setLayout(new BorderLayout());
        panel.add(new TGC_TLabel(new BG_TImageIcon("fvc_gatf"), SwingConstants.RIGHT), BorderLayout.WEST);
        return panel;
    }

    /**
     * Creates a fresh model and delegates to the model constructor.
     */
    public FastVariantsChecker_TOptionsPanel() throws Exception
    {
        this(new FastVariantsChecker_TOptionsModel());
    }

    /**
     * super(aModel) must run first, because every make method calls getModel() to bind its
     * controls; the tabs are built next and then the Compare tab is selected.
     */
    public FastVariantsChecker_TOptionsPanel( FastVariantsChecker_TOptionsModel aModel ) throws Exception
    {
        super(aModel);

        setLayout(new BorderLayout(5, 5));

        iTabbedPane = new JTabbedPane();
        iTabbedPane.addTab(Loc.translate("FastVariants.Checker.Compare"), makeCompareTab());
        iTabbedPane.addTab(Loc.translate("FastVariants.Checker.Differences"), makeSaveDifferencesTab());
        iTabbedPane.setSelectedIndex(0);

        add(iTabbedPane, BorderLayout.CENTER);
        add(makePrizeTab(), BorderLayout.SOUTH);
    }

    /**
     * Handles actions from the shared checkboxes; the reference-layer checkbox is also registered
     * but matches no branch, so its events change nothing here.
     */
    private class ButtonListener implements java.awt.event.ActionListener
    {
        public void actionPerformed(java.awt.event.ActionEvent evt)
        {
            try
            {
                Object source = evt.getSource();
                if (source == iIgnoreVariantCheck)
                {
                    setIgnoreVariantStatus(iIgnoreVariantCheck.isSelected());
                }
                else if (source == iSaveDifferencesCheck)
                {
                    setSaveDifferencesStatus(iSaveDifferencesCheck.isSelected());
                }
                else if (source == iPrintableLayersCheck)
                {
                    // Keeps at least one printable-layer option on: when both boxes are clear
                    // after this one is unticked, the other is ticked again. For example, with
                    // both ticked, unticking this one changes nothing, and unticking the original
                    // box next re-ticks this one.
                    if (!iOrigPrintableLayersCheck.isSelected() && !iPrintableLayersCheck.isSelected())
                    {
                        // setSelected does not fire an ActionEvent, so re-ticking the other box
                        // does not send control back into this listener.
                        iOrigPrintableLayersCheck.setSelected(true);
                    }
                }
                else if (source == iOrigPrintableLayersCheck)
                {
                    if (!iOrigPrintableLayersCheck.isSelected() && !iPrintableLayersCheck.isSelected())
                    {
                        iPrintableLayersCheck.setSelected(true);
                    }
                }
            }
            catch (java.lang.Exception cExcept)
            {
                System.out.println("FastVariantsChecker: an error occurrred (ButtonListener) " + cExcept);
                cExcept.printStackTrace();
            }
        }
    }

    public void launch()
    {
        // Saving uses the same options table that the model returns, so the changes land in the
        // model's own options.
        saveOptions(getModel().getOptions());
    }

    public void update()
    {
        try
        {
            // Any exception from the file server query or from a control refresh is printed here,
            // not passed to the caller.
            updateAllParameters(getModel().getOptions());
        }
        catch (Exception e)
        {
            System.out.println("FastVariantsChecker_TOptionsPanel: an error occurred (update) " + e);
            e.printStackTrace();
        }
    }

    private void saveOptions(java.util.Hashtable aOptions)
    {
        // Always clears "outdir" to an empty string before the controls write their values.
        aOptions.put("outdir","");

        // Calls launch() on the three layer checkboxes, the ignore-variant and save-differences
        // checkboxes, and the page range panel.
        iIgnoreVariantCheck.launch();
        iRangeFieldPages.launch();
        iSaveDifferencesCheck.launch();
        iReferenceLayerCheck.launch();
        iPrintableLayersCheck.launch();
        iOrigPrintableLayersCheck.launch();
    }
}
