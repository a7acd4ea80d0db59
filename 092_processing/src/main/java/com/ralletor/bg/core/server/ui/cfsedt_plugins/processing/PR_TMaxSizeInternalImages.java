/*
 * Edits one config server value, the maximal size of internal images, through a spinner. The
 * constructor makes sure the value exists, writing 640 when the server reports it unset.
 * RecallConfigPanel reads the value into the spinner, and Consolidate writes the spinner's number
 * back. GetConfigPanel must build the panel before either of these runs, since both use the
 * spinner and editor created there.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.processing;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Config plug-in for the maximal size of the internal representation of the images.
 */
public class PR_TMaxSizeInternalImages extends CFS_TDefaultDummyPlugIn
{

    // sub path of the max size value below the Brix resources
    private final static String sCFSPathMaxSizeImages = "/MaxSizeInternalImage";

    private JSpinner iSpinner;
    private SpinnerNumberModel iSpinnerModel;
    private JSpinner.NumberEditor iEditor;
    private String iCFSPath;

    private JPanel iPanel;

    public String GetLicense()
    {
        return null;
    }

    protected PR_TMaxSizeInternalImages()
    {
        super(Loc.translate("pr.tit.maxsizeinternalim"));

        // set the CFS Path
        try
        {
            // The key becomes "Resources/Brix" plus the sub path, that is
            // "Resources/Brix/MaxSizeInternalImage", and BranchAt is called on the parent first.
            CFS_TProxy proxy = Finder.getConfigServer();

            StringBuffer cfsRoot = new StringBuffer("Resources/Brix");
            proxy.BranchAt(cfsRoot.toString());

            cfsRoot.append(sCFSPathMaxSizeImages);
            iCFSPath = cfsRoot.toString();
            try
            {
                // The value read is discarded; this call only probes whether the key is set.
                proxy.Get(iCFSPath);
            }
            catch (BG_EException ex)
            {
                // Only the not-set case writes the default; any other BG_EException subclass is
                // swallowed and the key stays as it was.
                if ("CFS_EValueNotSet".equals(ex.GetSubClassName()))
                {
                    // invent the value registry entry if not present.
                    System.out.println("Setting default value: 640 for MaxSizeInternalImages");

                    // initialise to default value 640 if non-existent
                    proxy.SetAt(iCFSPath, "640");
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    public void BGFree()
    {
        iSpinner = null;
        iSpinnerModel = null;
        iPanel = null;

        super.BGFree();
    }

    public JPanel GetConfigPanel()
    {
        if (iPanel == null)
        {
            iPanel = CreateConfigPanel();
        }
        return iPanel;
    }

    /**
     * Recreates the panel
     */
    protected JPanel CreateConfigPanel()
    {
        // 640 matches the constructor's default and is replaced by the stored value in
        // RecallConfigPanel; the model allows 0 to 100000 in steps of 1.
        Integer initial = new Integer(640);

        Integer min = new Integer(0);
        Integer max = new Integer(100000);
        Integer step = new Integer(1);

        iSpinnerModel = new SpinnerNumberModel(initial, min, max, step);
        iSpinner = new JSpinner(iSpinnerModel);
        // The number editor is kept in a field because RecallConfigPanel reuses its format to
        // parse the stored text.
        iEditor = new JSpinner.NumberEditor(iSpinner);
        iSpinner.setEditor(iEditor);
        JTextArea notes = new JTextArea();
        notes.setOpaque(false);
        notes.setEditable(false);
        notes.setLineWrap(true);
        notes.setWrapStyleWord(true);
        notes.setBackground(UIManager.getColor("Label.background"));
        notes.setFont(UIManager.getFont("Label.font"));
        notes.setText(Loc.translate("pr.desc.maxsizeinternalim"));

        JLabel secondsLab = new JLabel(Loc.translate("pr.lab.kb"));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(0, 0, 0, 0);

        c.anchor = GridBagConstraints.WEST;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        JLabel lab1 = new JLabel(Loc.translate("pr.lab.maxsizeinternalim"));
        panel.add(lab1, c);

        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridx = 1;
        c.insets.left = 6;
        panel.add(iSpinner, c);
        c.gridx = 2;

        c.anchor = GridBagConstraints.WEST;
        panel.add(secondsLab, c);

        // The notes area takes row 1 across all three columns, and its weights of 1 give it the
        // panel's spare width and height.
        c.gridwidth = 3;
        c.gridx = 0;
        c.gridy = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets.left = 0;
        c.insets.top = 6;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        panel.add(notes, c);

        panel.setBorder(new EmptyBorder(8, 8, 8, 8));
        return panel;
    }

    /**
     * Recalls the panel
     *
     * @param panel The config panel of this extension
     */
    public void RecallConfigPanel(JPanel panel)
    {
        try
        {
            CFS_TProxy srv = Finder.getConfigServer();

            // Any failure here, including a missing key or a panel not yet built, is printed and
            // leaves the spinner unchanged.
            String number = (String) srv.Get(iCFSPath);
            // Parsed with the editor format, which also accepts grouped text. If parsing fails,
            // the spinner keeps its previous value.
            iSpinner.setValue(Integer.valueOf(((Number) iEditor.getFormat().parse(number)).intValue()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String Consolidate() throws Exception
    {
        // Commits text typed into the spinner field first; if that text can't be parsed, the
        // exception goes to the caller and nothing is stored.
        iSpinner.commitEdit();

        // For example, a value shown as 1,200 under a grouping locale is read here as 1200 and
        // stored as "1200".
        int maxSize = iSpinnerModel.getNumber().intValue();

        try
        {
            // Stored as a plain integer, without the locale's grouping.
            String value = Integer.toString(maxSize);
            if (null != value)
            {
                CFS_TProxy srv = Finder.getConfigServer();
                srv.SetAt(iCFSPath, value);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
