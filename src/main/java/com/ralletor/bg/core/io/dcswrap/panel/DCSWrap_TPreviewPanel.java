/*
 * Edits the preview options of a DCSWrap_TOptionsModel through a Swing panel: three radio buttons
 * pick no preview, a created preview or a preview taken from a file, and a CardLayout area below
 * them shows the controls for that choice. Each control's listener writes its value into the model
 * under a key from getOptionName, so an EPS panel and a TIFF panel keep separate keys in the same
 * model. update(Hashtable) works the other way, pushing stored option values back into the
 * controls and then choosing the detail card. The resolution presets are read once per class from
 * the config server, with fixed values if that lookup throws.
 */
package com.ralletor.bg.core.io.dcswrap.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;

public class DCSWrap_TPreviewPanel
    extends JPanel
{
    private DCSWrap_TOptionsModel iModel;
    /**
     * Preset resolutions, indexed by the selection index of iResolution: 0 screen, 1 medium, 2
     * high, 3 other. Shared by every instance and filled only by the static block.
     */
    private static Double[] iResolutionValues = new Double[4];
    /**
     * Holds the cards named "NoPreview", "CreatePreview", "FilePreview" and "FileExtPreview";
     * updateDetailPanel switches between them by those exact names.
     */
    private JPanel iDetailPanel;
    private JRadioButton iPreviewNo;
    private JRadioButton iPreviewCreate;
    private JRadioButton iPreviewFile;
    private BG_TBG_TURL iFileBgUrl;
    private JComboBox iFileExtension;
    private JComboBox iEncoding;
    private JComboBox iResolution;
    private TGC_NumericUnitEditField iResolutionValue;
    /**
     * Chooses which card the file radio button shows: true gives the extension editor, false the
     * file chooser. update recomputes it from the model's inputs; until then it is false.
     */
    private boolean iSelectFileExtension = false;
    private PreviewType iPreviewType;
    
    static
    {
        // Registers the translation database before any instance calls Loc.translate in
        // getLocName.
        Loc.addDatabase("dcswraptask");
        Hashtable config = null;

        try
        {
            config = (Hashtable) Finder
                .getConfigServer().Get(new String("/Resources/Modules/DIM/Default"));

            iResolutionValues[0] = (Double) config.get(new String("PreviewLow"));
            iResolutionValues[1] = (Double) config.get(new String("PreviewMedium"));
            iResolutionValues[2] = (Double) config.get(new String("PreviewHigh"));
            // the "Other" entry starts from the high resolution
            iResolutionValues[3] = iResolutionValues[2];
        }
        catch (Exception e)
        {
            // Any exception from the config lookup or the casts lands here, and all four presets
            // are replaced, not only the one that failed.
            iResolutionValues[0] = new Double(72);
            iResolutionValues[1] = new Double(150);
            iResolutionValues[2] = new Double(300);
            iResolutionValues[3] = iResolutionValues[2];
            e.printStackTrace();
        }
    }
    /**
     * Chooses the option-key suffix in getOptionName and the label-tag suffix in getLocName.
     */
    public enum PreviewType
    {
        EPS, TIFF;
    }
    public DCSWrap_TPreviewPanel(DCSWrap_TOptionsModel aModel,
        PreviewType aPreviewType)
    {
        super(new GridBagLayout());
        this.setOpaque(false);
        iModel = aModel;
        iPreviewType = aPreviewType;
        // Init runs last because getLocName and the listeners it installs read iPreviewType and
        // iModel.
        Init();
    }
    /**
     * Stacks the radio button block, a separator and the detail cards in one column; only the
     * detail cards get weighty, so they take any extra height.
     */
    private void Init()
    {
        JPanel previewPanel = CreatePreviewPanel();
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1;
        this.add(previewPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1;
        this.add(new JSeparator(), gridBagConstraints);

        iDetailPanel = CreateDetailPanel();
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        this.add(iDetailPanel, gridBagConstraints);

    }
    /**
     * Only EPS keys are suffixed, e.g. "DCS.Preview.Encoding" becomes "DCS.Preview.Encoding.Eps",
     * while a TIFF panel uses the bare key. Every read in update and every write in the listeners
     * goes through here, so both sides stay on the same key.
     */
    private String getOptionName(String aName)
    {
        if (iPreviewType == PreviewType.EPS)
        {
            return aName + ".Eps";
        }
        else
        {
            return aName;
        }
    }
    /**
     * The code treats a result equal to the tag as "no translation". Example: if
     * "DCSWrap.Preview.File" is untranslated, a TIFF panel tries "DCSWrap.Preview.File.Tiff" and
     * an EPS panel "DCSWrap.Preview.File.Eps". Unlike getOptionName, TIFF gets a suffix here too.
     * If the suffixed tag is also untranslated, its result is returned as it is.
     */
    private String getLocName(String aTag)
    {
         String trans = Loc.translate(aTag);
        // if translation for full tag is available
        if (!trans.equals(aTag)) {
          return trans;
        }

        switch (iPreviewType)
        {
            case EPS:
                aTag += ".Eps";
                break;
            case TIFF:
                aTag = aTag + ".Tiff";
                break;
            default:
                break;
        }
        return Loc.translate(aTag);
    }
    private JPanel CreatePreviewPanel()
    {
        JPanel previewPanel = new JPanel(new GridBagLayout());
        previewPanel.setOpaque(false);
        JLabel label = new JLabel();
        label.setText(getLocName("DCSWrap.Preview.Preview"));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        previewPanel.add(label, gridBagConstraints);
        // One listener serves all three buttons, since it reads which button is selected, not the
        // event source.
        PreviewListener listener = new PreviewListener();
        iPreviewNo = new JRadioButton();
        iPreviewNo.setOpaque(false);
        iPreviewNo.setText(getLocName("DCSWrap.Preview.Preview.No"));
        iPreviewNo.addActionListener(listener);
        gridBagConstraints = new GridBagConstraints();
        // The left inset of 18 indents the buttons under the label, which uses 4.
        gridBagConstraints.insets = new Insets(4, 18, 4, 4);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        previewPanel.add(iPreviewNo, gridBagConstraints);
        iPreviewCreate = new JRadioButton();
        iPreviewCreate.setOpaque(false);
        iPreviewCreate.setText(getLocName("DCSWrap.Preview.Preview.Create"));
        iPreviewCreate.addActionListener(listener);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(4, 18, 4, 4);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        previewPanel.add(iPreviewCreate, gridBagConstraints);
        iPreviewFile = new JRadioButton();
        iPreviewFile.setOpaque(false);
        iPreviewFile.setText(getLocName("DCSWrap.Preview.Preview.File"));
        iPreviewFile.addActionListener(listener);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(4, 18, 4, 4);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        previewPanel.add(iPreviewFile, gridBagConstraints);
        // The group makes the three buttons mutually exclusive. No button is selected here; update
        // selects one from the model.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(iPreviewNo);
        buttonGroup.add(iPreviewCreate);
        buttonGroup.add(iPreviewFile);
        return previewPanel;
    }
    private JPanel CreateDetailPanel()
    {
        // CardLayout shows the first card added, so until updateDetailPanel runs the empty
        // "NoPreview" panel is visible.
        JPanel detailPanel = new JPanel(new CardLayout());
        detailPanel.setOpaque(false);
        JPanel panel = null;
        panel = new JPanel();
        panel.setOpaque(false);
        detailPanel.add(panel, "NoPreview");
        panel = createEncodingPanel();
        detailPanel.add(panel, "CreatePreview");
        panel = createFilePanel();
        detailPanel.add(panel, "FilePreview");
        panel = createFileExtensionPanel();
        detailPanel.add(panel, "FileExtPreview");
        return detailPanel;
    }
    private JPanel createEncodingPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        JLabel label = new JLabel();
        label.setText(getLocName("DCSWrap.Preview.Encoding"));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panel.add(label, gridBagConstraints);
        iEncoding = new JComboBox();
        // The order of addItem sets the stored value: index 0 is CMYK and index 1 is RGB. update
        // selects by that same index.
        iEncoding.addItem(getLocName("DCSWrap.Preview.Encoding.Cmyk"));
        iEncoding.addItem(getLocName("DCSWrap.Preview.Encoding.Rgb"));
        // The listener is added after the items, so filling the box while building does not write
        // an encoding into the model.
        iEncoding.addActionListener(
            new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent evt)
                {
                    iModel.setOption(getOptionName("DCS.Preview.Encoding"),
                        new BG_TUInt32(iEncoding.getSelectedIndex()));
                }
            });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(iEncoding, gridBagConstraints);
        label = new JLabel();
        label.setText(getLocName("DCSWrap.Preview.Resolution"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panel.add(label, gridBagConstraints);
        iResolution = new JComboBox();
        iResolution.addItem(getLocName("DCSWrap.Preview.Resolution.Screen"));
        iResolution.addItem(getLocName("DCSWrap.Preview.Resolution.Medium"));
        iResolution.addItem(getLocName("DCSWrap.Preview.Resolution.High"));
        // These four entries must stay in the same order as iResolutionValues, because
        // ResolutionListener indexes that array with the selection index.
        iResolution.addItem(getLocName("DCSWrap.Preview.Resolution.Other"));
        iResolution.addActionListener(new ResolutionListener());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(iResolution, gridBagConstraints);
        // The edit field gets the model and the option key itself, so the resolution number is
        // stored by the field and not by a listener in this class.
        iResolutionValue = new TGC_NumericUnitEditField(
            iModel, getOptionName("DCS.Preview.Resolution"), null, TGC_NumericUnitEditField.UNITSET_RESOLUTION, "ppi");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(iResolutionValue, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1;
        // The glue in column 3 takes the spare width, so the combo boxes and field keep their
        // preferred size on the left.
        panel.add(Box.createGlue(), gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weighty = 1;
        panel.add(Box.createGlue(), gridBagConstraints);
        return panel;
    }
    private JPanel createFilePanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        JLabel label = new JLabel();
        label.setText(getLocName("DCSWrap.Preview.File"));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panel.add(label, gridBagConstraints);
        iFileBgUrl = new BG_TBG_TURL(true);
        iFileBgUrl.SetBrowseMode(0);
        iFileBgUrl.AddOutputSpecChangeListener(
            new BG_IBG_TURLChangeListener()
            {
                public void OutputSpecChanged(BG_TURL aURL, String aValueMode)
                {
                    // If GetBG_TURL throws, the option is removed rather than left holding an
                    // earlier file.
                    try
                    {
                        iModel.setOption(getOptionName("DCS.Preview.File"),
                            iFileBgUrl.GetBG_TURL());
                    }
                    catch (Exception ex)
                    {
                        iModel.removeOption(getOptionName("DCS.Preview.File"));
                    }
                }
            });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(iFileBgUrl, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weighty = 1;
        panel.add(Box.createGlue(), gridBagConstraints);
        return panel;
    }
    private JPanel createFileExtensionPanel()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        JLabel label = new JLabel();
        label.setText(getLocName("DCSWrap.Preview.FileExtension"));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panel.add(label, gridBagConstraints);
        iFileExtension = new JComboBox();
        // The empty first entry is what update selects when the model has no stored extension.
        iFileExtension.addItem("");
        iFileExtension.addItem("tif");
        iFileExtension.addItem("tiff");
        // Editable, so a typed extension other than the listed ones is also accepted;
        // getSelectedItem then returns the typed text, which the listener stores as a String.
        iFileExtension.setEditable(true);

        iFileExtension.addActionListener(
            new java.awt.event.ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent evt)
                {
                    iModel.setOption(getOptionName("DCS.Preview.Extension"),
                        iFileExtension.getSelectedItem().toString());
                }
            });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        panel.add(iFileExtension, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;
        panel.add(Box.createGlue(), gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weighty = 1;
        panel.add(Box.createGlue(), gridBagConstraints);
        return panel;
    }
    /**
     * Reads the stored preview mode, encoding, resolution type, extension and file, with 0 for any
     * missing number. Setting a combo box's selection fires its action listeners, so those values
     * are written back into the model, while JRadioButton.setSelected fires no action event, which
     * is why the card is chosen here and not by PreviewListener.
     */
    public void update(Hashtable aTable)
    {
        BG_TUInt32 uint;
        String str;
        BG_TURL url;
        uint = (BG_TUInt32) aTable.get(getOptionName("DCS.Preview"));
        BG_TUInt32 uint1 = (BG_TUInt32) aTable
            .get(getOptionName("DCS.Preview.Encoding"));
        BG_TUInt32 uint2 = (BG_TUInt32) aTable
            .get(getOptionName("DCS.Preview.ResType"));
        str = (String) aTable.get(getOptionName("DCS.Preview.Extension"));
        url = (BG_TURL) aTable.get(getOptionName("DCS.Preview.File"));
        int preview = uint == null ? 0 : uint.intValue();
        int encoding = uint1 == null ? 0 : uint1.intValue();
        int resType = uint2 == null ? 0 : uint2.intValue();
        // A preview value outside 0 to 2 matches no case and leaves the buttons as they were.
        switch (preview)
        {
            case 0:
                iPreviewNo.setSelected(true);
                break;
            case 1:
                iPreviewCreate.setSelected(true);
                break;
            case 2:
                iPreviewFile.setSelected(true);
                break;
        }
        // Uses iSelectFileExtension from the previous update. The card is picked again once it is
        // recomputed further down.
        updateDetailPanel();
        if (str != null)
        {
            // With an editable box, a string not in the list still becomes the selected text.
            iFileExtension.setSelectedItem(str);
        }
        else
        {
            iFileExtension.setSelectedIndex(0);
        }
        iEncoding.setSelectedIndex(encoding);
        // This fires ResolutionListener, which writes the preset into iResolutionValue and enables
        // it only for index 3; iResolutionValue.update() comes after so that its own refresh is
        // the last to touch the field.
        iResolution.setSelectedIndex(resType);
        iResolutionValue.update();
        try
        {
            if (url != null)
            {
                iFileBgUrl.update(url.Parent(), url.FileName());
            }
            else
            {
                iFileBgUrl.Reset();
            }
            
            BG_TFileInfo[] lInputs = iModel.getInputs();
            // Example: with no inputs, or a first input whose file type is "Folder" in any case,
            // the flag is true and a selected file button shows the extension card; for a single
            // ordinary file it is false and shows the file chooser.
            iSelectFileExtension =
                    (lInputs.length == 0)
                ||  lInputs[0].GetFileType().equalsIgnoreCase("Folder");
            // Picks the card again now that the flag matches the current inputs.
            updateDetailPanel();
            
            if (lInputs.length > 0)
            {
                System.out.println("  File I.F.[0]: "
                    + lInputs[0].GetURL().Parent().toString());
                // The file chooser starts browsing in the folder that holds the first input.
                iFileBgUrl.SetBrowseStartPoint(lInputs[0].GetURL().Parent(), null);
            }
        }
        catch (Exception ex)
        {
            System.out.println("DCSWrap: an error occurred (update) " + ex);
            ex.printStackTrace();
        }
    }
    /**
     * Only the radio buttons and iSelectFileExtension decide the card, so callers must set both
     * before calling.
     */
    private void updateDetailPanel()
    {
        CardLayout layout = (CardLayout) iDetailPanel.getLayout();
        if (iPreviewCreate.isSelected())
        {
            layout.show(iDetailPanel, "CreatePreview");
        }
        else if (iPreviewFile.isSelected())
        {
            layout.show(iDetailPanel, iSelectFileExtension ? "FileExtPreview" : "FilePreview");
        }
        else
        {
            layout.show(iDetailPanel, "NoPreview");
        }
    }
    
    /**
     * Writes 0 for no preview, 1 for create and 2 for file, the same codes update reads back into
     * the buttons.
     */
    private class PreviewListener
        implements ActionListener
    {
        public void actionPerformed(ActionEvent aEvent)
        {
            if (iPreviewCreate.isSelected())
            {
                iModel.setOption(getOptionName("DCS.Preview"), new BG_TUInt32(1));
            }
            else if (iPreviewFile.isSelected())
            {
                iModel.setOption(getOptionName("DCS.Preview"), new BG_TUInt32(2));
            }
            else
            {
                iModel.setOption(getOptionName("DCS.Preview"), new BG_TUInt32(0));
            }
            // Without this the detail cards would stay on the previous choice after the user
            // clicks a button.
            updateDetailPanel();
        }
    }
    private class ResolutionListener
        implements ActionListener
    {
        /**
         * Example: picking index 1 stores ResType 1, puts iResolutionValues[1] into the field (150
         * with the fallback presets) and disables it; picking index 3 puts in the high preset and
         * enables the field so the user can type a value.
         */
        public void actionPerformed(ActionEvent aEvent)
        {
            int lSel = iResolution.getSelectedIndex();

            iModel.setOption(getOptionName("DCS.Preview.ResType"),
                new BG_TUInt32(lSel));
            iResolutionValue.setValue(iResolutionValues[lSel]);
            iResolutionValue.setEnabled(lSel == 3);
        }
    }
}
