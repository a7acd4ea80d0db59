/*
 * Builds a titled Swing group with two labelled template-text fields, an output path and a file
 * name, bound to named options of a shared options model, and keeps their text, enabled state and
 * dispatcher-ticket hints in step with that model. The constructor creates the fields, loads
 * template sets from the configuration server, sizes and lays them out, and subscribes a listener
 * to Conf, SubmitBehaviour and OutputPath changes. Callers then refresh the group through update
 * or update2. update2 decides which output path wins from the selected configuration, the
 * previously seen one and a keep flag, and remembers the configuration in iLatestConf for its next
 * call. The listener reacts to later option changes by resetting OutputPath or switching which
 * field is editable.
 */
package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class FRPGen_TOutputGroup extends BG_TGroup
{

    private static final long serialVersionUID = 1L;

    /**
     * Class-wide path that the listener writes into the OutputPath option whenever Conf changes to
     * no configuration; being static, it is shared by every instance.
     */
    private static String    sDefaultOutputPath = "";    // Default OutputPath

    private static final String sTaskName = "flexrip";

    /**
     * Important component<br>
     * Reference to configurations dependent option storage.
     */
    private FRPGen_IOptionsModel iOptionsModel;

    /**
     * Current icon of respective GUI-Elements.
     */
    private TGC_TOptionSource iDispatcherIcon;

    /**
     * Path last resolved by update or update2 and pushed into the output path field; update2 takes
     * it from the option, the selected configuration or the pConfiguration argument.
     */
    private String            iOutputPath;

    private TGC_TLabel        iOutputLab;

    /**
     * Edit field for the Output path.
     */
    private TGC_TTemplateText iOutputPathEdit;

    /**
     * Card-layout wrapper around the output path field; its update call shows the dispatcher
     * ticket's OutputPath with the matching source icon, or the TICKET source with empty text when
     * the ticket has none.
     */
    private TGC_TLabelFieldCardLayout iOutputPathPanel;

    private TGC_TLabel        iFileNameLab;

    /**
     * Edit field for the Filename.
     */
    private TGC_TTemplateText iFileNameEdit;

    /**
     * Card-layout wrapper around the file name field, updated the same way from the ticket's
     * FileName setting.
     */
    private TGC_TLabelFieldCardLayout iFileNamePanel;

    /**
     * Set when a manually entered output path is present without a configuration.
     */
    public boolean            iResetConfiguration = false;

    /**
     * Gate read only by update2: while false, update2 keeps the output path field disabled
     * whatever the configuration says. enableOutputPath sets it together with the field's enabled
     * state.
     */
    private boolean           iEnableOutputPath = true;

    /**
     * Stores latest selected configuration.
     */
    private String            iLatestConf = "";

    /**
     * Order matters here: the edit fields must exist before initTemplates gives them templates,
     * and the labels and card panels must exist before layoutOnPanel adds them.
     */
    public FRPGen_TOutputGroup(FRPGen_IOptionsModel pOptionsModel)
    {
        super("frpgen.output.caption.OUTPUTFILE");
        setBorder(new TitledBorder(new EtchedBorder(), Loc.translate("frpgen.output.caption.OUTPUTFILE")));

        iOptionsModel = pOptionsModel;

        // Add PropertyChangeListeners to OptionsModel
        iOptionsModel.setFireEvent("Conf", true);
        iOptionsModel.setFireEvent("SubmitBehaviour", true);
        iOptionsModel.setFireEvent("OutputPath", true);
        // The listener handles the three options enabled for events just above, and also events
        // that carry no property name.
        iOptionsModel.addPropertyChangeListener(new ExpOutputPropertyChangeListener());

        // components
        iOutputPathEdit = new TGC_TTemplateText(iOptionsModel.getMergeModel(), "OutputPath");
        iFileNameEdit = new TGC_TTemplateText(iOptionsModel.getMergeModel(), "FileName");
        // initTemplates makes this same call again, so the file name field is set to never allow
        // URLs both before and after its template is set.
        iFileNameEdit.AllowURLNever();

        // set templates for textfields
        initTemplates();

        // adjust size
        FontMetrics fm = iOutputPathEdit.getFontMetrics(getFont());
        Dimension d = iOutputPathEdit.getPreferredSize();
        String testtxt = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
        // Widths come from the group's font measured on 35 'a' glyphs: the output path field gets
        // twice that width and the file name field once. For example, 7-pixel glyphs give 490 and
        // 245 pixels. Preferred and minimum sizes are both set, so the grid layout works from
        // these widths rather than from the fields' own preferences.
        d.width = 2 * fm.stringWidth(testtxt);
        iOutputPathEdit.setSize(d);
        iOutputPathEdit.setPreferredSize(d);
        iOutputPathEdit.setMinimumSize(d);

        testtxt = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
        // The same Dimension is reused, so the file name field also takes the output path field's
        // preferred height.
        d.width = fm.stringWidth(testtxt);
        iFileNameEdit.setSize(d);
        iFileNameEdit.setPreferredSize(d);
        iFileNameEdit.setMinimumSize(d);

        // labels
        iOutputLab = new TGC_TLabel(Loc.translate("frpgen.output.caption.OUTPUTPATH"), SwingConstants.RIGHT);
        iOutputLab.setLabelFor(iOutputPathEdit);
        // The display name joins the group caption and the field caption, so it differs from the
        // file name field, which shares the group caption.
        iOutputPathEdit.setDisplayName(Loc.translate("frpgen.output.caption.OUTPUTFILE") + " " + Loc.translate("frpgen.output.caption.OUTPUTPATH"));

        iFileNameLab = new TGC_TLabel(Loc.translate("frpgen.output.caption.FILENAME"), SwingConstants.RIGHT);
        iFileNameLab.setLabelFor(iFileNameEdit);
        iFileNameEdit.setDisplayName(Loc.translate("frpgen.output.caption.OUTPUTFILE") + " " + Loc.translate("frpgen.output.caption.FILENAME"));

        iOutputPathPanel = new TGC_TLabelFieldCardLayout(iOutputPathEdit);
        // Each edit field is wrapped in a card-layout panel; these panels, not the bare fields,
        // are what layoutOnPanel places in the grid.
        iFileNamePanel = new TGC_TLabelFieldCardLayout(iFileNameEdit);

        // layout
        layoutOnPanel();

        TGFS_TDBG.Type(2, " FRPGen_TOutputGroup: Construction done.");
    }

    /**
     * Layout on panel
     */
    private void layoutOnPanel()
    {
        JPanel panel = this;

        GridBagLayout gbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        panel.setLayout(gbag);

        // Two-row grid: column 0 holds the right-aligned labels at natural size, and column 1
        // holds the field panels, which stretch horizontally. Only column 1 has a weightx, so it
        // receives all spare width.
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.insets = new Insets(0, 6, 3, 6);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbag.setConstraints(iOutputLab, gbc);
        panel.add(iOutputLab);

        gbc.gridx = 1;
        gbc.weightx = 10;
        gbc.insets = new Insets(0, 3, 3, 3);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbag.setConstraints(iOutputPathPanel, gbc);
        panel.add(iOutputPathPanel);

        // The same constraints object is reused, so weightx must drop back to 0; otherwise the
        // second label would also claim spare width.
        gbc.gridy = 1;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.insets = new Insets(0, 6, 3, 6);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbag.setConstraints(iFileNameLab, gbc);
        panel.add(iFileNameLab);

        // Anchor is not set again; WEST carries over from the label's constraints.
        gbc.gridx = 1;
        gbc.weightx = 10;
        gbc.insets = new Insets(0, 3, 3, 3);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbag.setConstraints(iFileNamePanel, gbc);
        panel.add(iFileNamePanel);

    }

    /**
     * Initialise the template handling for the filename and Output path option
     */
    @SuppressWarnings("unchecked")
    private void initTemplates()
    {
        // The file name templates include the task and user sets. The output path templates are
        // built differently in GetTemplatesForOutputPath.
        T_TName filenameTempl = GetTemplatesForFileName(true);

        char[] illegalChars = new char[1];
        // Newline is the only character rejected in either field.
        illegalChars[0] = '\n';
        iFileNameEdit.setTemplate(filenameTempl);

        filenameTempl = GetTemplatesForOutputPath(true);
        iOutputPathEdit.setTemplate(filenameTempl);

        iFileNameEdit.setIllegalCharacterSet(illegalChars);
        iOutputPathEdit.setIllegalCharacterSet(illegalChars);
        iFileNameEdit.AllowURLNever();
    }

    /**
     * Get the default, task, global and user templates for the filename.
     *
     * @param pLocalTemplates not used
     * @return Templates for FileName
     */
    private T_TName GetTemplatesForFileName(boolean pLocalTemplates)
    {
        // Template sets are filled onto one T_TName in this order: default, the flexrip task set,
        // global, then user. If the config server lookup or any fill throws, the error is printed
        // and whatever was filled up to that point is returned, so the caller still gets the
        // object created here.
        T_TName filenameTempl = new T_TName();
        Object obj;

        try {

            CFS_TProxy config = Finder.getConfigServer();
            // The server tree name is lower-cased before it serves as the lookup root for every
            // fill.
            String tree = config.GetServerTreeName().toLowerCase();

            // Set the default options
            T_TCFS.FillTempl(filenameTempl, config, tree, null, null, null);

            // Task templates
            T_TCFS.FillTempl(filenameTempl, config, tree, "TaskTemplateNames", "flexrip", null);

            T_TCFS.FillTempl(filenameTempl, config, tree, "TemplateNames", "global", null);

            // also include local user defined templates
            T_TCFS.FillTempl(filenameTempl, config, tree, "TemplateNames", "user", null);

            obj = null;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return filenameTempl;
    }

    /**
     * Get the default and global templates for the output path, without "time".
     *
     * @param pLocalTemplates not used
     * @return Templates for Output path
     */
    private T_TName GetTemplatesForOutputPath(boolean pLocalTemplates)
    {
        T_TName filenameTempl = new T_TName();
        Object  obj;

        try {

            CFS_TProxy config = Finder.getConfigServer();
            String tree = config.GetServerTreeName().toLowerCase();

            // Set the default options
            T_TCFS.FillTempl(filenameTempl, config, tree, null, null, null);

            T_TCFS.FillTempl(filenameTempl, config, tree, "TemplateNames", "global", null);
            // Removing the time entry keeps it out of the output path templates; the file name
            // templates keep whatever the filled sets define.
            filenameTempl.UnDefine("time");
            obj = null;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return filenameTempl;
    }

    /**
     * Update this panel.
     *
     * @param pTicketMode enables the output path field
     * @throws TGC_EFripInfoException
     */
    @SuppressWarnings("unchecked")
    public void update(boolean pTicketMode) throws TGC_EFripInfoException
    {
        // Enabled-state precedence: ticket mode decides the output path field first, then a
        // SubmitBehaviour of 1 or 2 disables it and enables the file name field. Other behaviour
        // values leave the ticket-mode state as it is. For example, pTicketMode true with
        // behaviour 2 ends with the path field disabled.
        TGFS_TDBG.Type(2, " FRPGen_TOutputGroup: Update started.");

        // The icon is chosen from the ticket info's Name entry and is shown beside any value the
        // dispatcher queue settings supply.
        iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon((String) iOptionsModel.getTicketInfo().get("Name"));

        // Update outputpath field
        iOutputPath = iOptionsModel.getOutputDirectory();

        // The model's output directory is written into the OutputPath option before both fields
        // refresh.
        iOptionsModel.setOption("OutputPath", iOutputPath);
        iOutputPathEdit.update();
        iFileNameEdit.update();

        if (pTicketMode == true)
        {
            iOutputPathEdit.setEnabled(true);
        }
        else
        {
            iOutputPathEdit.setEnabled(false);
        }

        // Handle behaviour of output
        Object oo = iOptionsModel.getOption("SubmitBehaviour");

        if (oo != null)
        {
            String selectedBehaviour = (String) oo;

            if (selectedBehaviour.equals("1") || selectedBehaviour.equals("2"))
            {
                iFileNameEdit.setEnabled(true);
                iOutputPathEdit.setEnabled(false);
            }
        }

        // Update ticket settings
        Hashtable ticketNV = iOptionsModel.getDispatcherQueueSettings();

        // Ticket hint: if the queue settings contain the key, its value is shown with the
        // dispatcher icon; if not, the TICKET source with empty text is shown.
        if (ticketNV.containsKey("OutputPath"))
        {
            String outputPath = (String) ticketNV.get("OutputPath");
            iOutputPathPanel.update(iDispatcherIcon, outputPath);
        }
        else
        {
            iOutputPathPanel.update(TGC_TOptionSource.TICKET, "");
        }

        if (ticketNV.containsKey("FileName"))
        {
            String fileName = (String) ticketNV.get("FileName");
            iFileNamePanel.update(iDispatcherIcon, fileName);
        }
        else
        {
            iFileNamePanel.update(TGC_TOptionSource.TICKET, "");
        }
        TGFS_TDBG.Type(2, " FRPGen_TOutputGroup: Update done.");
    }

    /**
     * Update this panel.
     *
     * @param pTicketMode
     * @param pConfiguration configuration whose output directory is used when none is selected
     * @param pKeepOutputPath 'true' keeps the current output path option for a newly selected configuration
     * @throws TGC_EFripInfoException
     */
    @SuppressWarnings("unchecked")
    public void update2(boolean pTicketMode, String pConfiguration, boolean pKeepOutputPath) throws TGC_EFripInfoException
    {
        TGFS_TDBG.Type(2, " FRPGen_TOutputGroup: Update started.");

        iDispatcherIcon = TGC_TLabelFieldCardLayout.selectMatchingIcon((String) iOptionsModel.getTicketInfo().get("Name"));

        // Update outputpath edit field

        // reset flag
        iResetConfiguration = false;

        // Both options must be non-null strings, because equals is called on each of them below.
        String selectedConf = (String) iOptionsModel.getOption("Conf");
        String outputPathOption = (String) iOptionsModel.getOption("OutputPath");

        // is editing of the output path allowed?
        if (iEnableOutputPath == true)
        {
            // there is no configuration present
            if (selectedConf.equals(""))
            {
                // there is no outputpath present
                if (outputPathOption.equals(""))
                {
                    // With no configuration, the field stays editable only while the OutputPath
                    // option is empty. With a configuration, it stays editable only while that
                    // configuration has no output directory.
                    iOutputPathEdit.setEnabled(true);
                }
                else
                {
                    iOutputPathEdit.setEnabled(false);
                }
            }
            else
                // a configuration is present
                if (iOptionsModel.getOutputDirectory(selectedConf).equals(""))
                {
                    iOutputPathEdit.setEnabled(true);
                }
                else
                {
                    iOutputPathEdit.setEnabled(false);
                }

        }
        else
        {
            // enableOutputPath(false) overrides every configuration case above.
            iOutputPathEdit.setEnabled(false);
        }

        // Non-empty only when the path below comes from the selected configuration's own output
        // directory; it then replaces the ticket's OutputPath in the panel hint.
        String configOutputPath = "";

        // Configuration setting has priority over Outputpath manual set
        if (selectedConf.equals(""))
        {
            // A manual path with no configuration sets iResetConfiguration, the only place it
            // turns true. Otherwise the directory of pConfiguration is used.
            if (!outputPathOption.equals(""))
            {
                // Signal the manually set Outputpath
                iResetConfiguration = true;
                iOutputPath = (String) iOptionsModel.getOption("OutputPath");
            }
            else
            {
                // Take the older configuration outputdirectories path
                iOutputPath = iOptionsModel.getOutputDirectory(pConfiguration);
            }
        }
        else
        {
            // configuration unchanged
            if (iLatestConf.equals(selectedConf))
            {
                // configuration has no output directory
                if (iOptionsModel.getOutputDirectory(selectedConf).equals(""))
                {
                    // Same configuration as on the last call: its own output directory wins when
                    // non-empty, else the current option is kept, and the result is written back
                    // to the option either way. Example: Conf A on two calls in a row, with A's
                    // directory out/a, makes both the path and the hint out/a.
                    iOutputPath = (String) iOptionsModel.getOption("OutputPath");
                }
                else
                {
                    // take configuration outputdirectory's path:
                    iOutputPath = iOptionsModel.getOutputDirectory(selectedConf);
                    configOutputPath = iOutputPath;
                }
                iOptionsModel.setOption("OutputPath", iOutputPath);
            }
            else
            {
                // newly selected configuration
                if (pKeepOutputPath == true)
                {
                    // Newly selected configuration, which includes the first call with a
                    // configuration because iLatestConf starts empty: pKeepOutputPath keeps the
                    // current option; otherwise the configuration's directory is used if it has
                    // one.
                    iOutputPath = (String) iOptionsModel.getOption("OutputPath");
                    iOptionsModel.setOption("OutputPath", iOutputPath);
                }
                else
                {
                    if (iOptionsModel.getOutputDirectory(selectedConf).equals(""))
                    {
                        iOutputPath = (String) iOptionsModel.getOption("OutputPath");
                        iOptionsModel.setOption("OutputPath", iOutputPath);
                    }
                    else
                    {
                        iOutputPath = iOptionsModel.getOutputDirectory(selectedConf);
                        configOutputPath = iOutputPath;
                    }
                }
            }
        }
        // The path field receives the resolved path directly, while the file name field refreshes
        // on its own.
        iOutputPathEdit.update(iOutputPath);
        iFileNameEdit.update();

        Object oo = iOptionsModel.getOption("SubmitBehaviour");

        if (null != oo)
        {
            String selectedBehaviour = (String) oo;

            // Same override as in update: behaviour 1 or 2 disables the path field after the
            // configuration rules above have already set its state.
            if (selectedBehaviour.equals("1") || selectedBehaviour.equals("2"))
            {
                iFileNameEdit.setEnabled(true);
                iOutputPathEdit.setEnabled(false);
            }
        }

        // Stored after resolving, so the next call can tell an unchanged configuration from a
        // newly selected one.
        iLatestConf = selectedConf;

        // Update ticket settings
        Hashtable ticketNV = iOptionsModel.getDispatcherQueueSettings();

        if (ticketNV.containsKey("OutputPath"))
        {
            // When the path came from the configuration, the hint shows that directory instead of
            // the ticket's, but only if the ticket defines an OutputPath at all.
            if (configOutputPath.equals(""))
            {
                String outputPath = (String) ticketNV.get("OutputPath");
                iOutputPathPanel.update(iDispatcherIcon, outputPath);
            }
            else
            {
                iOutputPathPanel.update(iDispatcherIcon, configOutputPath);
            }
        }
        else
        {
            iOutputPathPanel.update(TGC_TOptionSource.TICKET, "");
        }

        if (ticketNV.containsKey("FileName"))
        {
            String fileName = (String) ticketNV.get("FileName");
            iFileNamePanel.update(iDispatcherIcon, fileName);
        }
        else
        {
            iFileNamePanel.update(TGC_TOptionSource.TICKET, "");
        }
        TGFS_TDBG.Type(2, " FRPGen_TOutputGroup: Update done.");
    }

    /**
     * Disables the output path field for the resubmit panel.
     *
     */
    public void disableForResubmitPanel()
    {
        // Only the field is disabled; iEnableOutputPath is left as it is, so a later update2 may
        // enable the field again.
        iOutputPathEdit.setEnabled(false);
    }

    @Override
    public void setEnabled(boolean pEnabled)
    {
        // Enables or disables the group, its title and each direct child, which include the two
        // labels and the two card panels.
        super.setEnabled(pEnabled);
        setTitleEnabled(pEnabled);

        Component[] comp = this.getComponents();

        for (int i = 0; i < comp.length; i++)
        {
            comp[i].setEnabled(pEnabled);
        }
    }

    public void setOutputPath(String pPath)
    {
        // Writes both the visible text and the option; setFileName, by contrast, sets only the
        // text.
        iOutputPathEdit.setText(pPath);
        iOptionsModel.setOption("OutputPath", pPath);
    }

    public void enableOutputPath(boolean pEnable)
    {
        iOutputPathEdit.setEnabled(pEnable);
        // Besides the current state, this stores the flag that update2 reads, so the choice
        // survives later updates.
        iEnableOutputPath = pEnable;
    }

    public void setFileName(String pFileName)
    {
        iFileNameEdit.setText(pFileName);
    }

    public void enableFileName(boolean pEnable)
    {
        iFileNameEdit.setEnabled(pEnable);
    }

    public void setAllowPublicParameterSupport(boolean pAllow)
    {
        // Both fields get the same setting.
        iOutputPathEdit.setAllowPublicParameterSupport(pAllow);
        iFileNameEdit.setAllowPublicParameterSupport(pAllow);
    }

    /**
     * Listener that handles changes of the Conf, OutputPath and SubmitBehaviour options.
     *
     */
    private class ExpOutputPropertyChangeListener implements PropertyChangeListener
    {

        @Override
        public void propertyChange(PropertyChangeEvent pE)
        {
            TGFS_TDBG.Type(2, " FRPGen_TOutputGroup: PropertyChange.");

            boolean processed = false;

            // A null property name is treated as a change of every option, so each branch below
            // runs for it.
            String propertyName = pE.getPropertyName();

            try
            {
                // Configuration has changed
                if (null == propertyName || (false == processed && propertyName.equals("Conf")))
                {
                    TGFS_TDBG.Type(2, "Configuration has changed.");

                    // Only a change to no configuration acts here: OutputPath is reset to
                    // sDefaultOutputPath and processed is set. Any other configuration leaves the
                    // option alone.
                    String selectedConf = (String) iOptionsModel.getOption("Conf");

                    if (selectedConf.equals(""))
                    {
                        TGFS_TDBG.Type(2, "Configuration has been changed to <none>: presetting platesizes.");

                        iOptionsModel.setOption("OutputPath", sDefaultOutputPath);

                        processed = true;
                    }
                }

                // Output path
                if (null == propertyName || (false == processed && propertyName.equals("OutputPath")) && (processed == false && false == propertyName.equals("OutputPath")))
                {
                    // OutputPath has been changed
                    String publicOutputPath = iOutputPathEdit.getText();
                    iOptionsModel.setOption("OutputPath", publicOutputPath);
                }

                // SubmitBehaviour
                if (null == propertyName || (false == processed && propertyName.equals("SubmitBehaviour")))
                {
                    TGFS_TDBG.Type(2, "Submitbehaviour has changed.");

                    // Behaviour 1 or 2 makes only the file name editable; 0 re-enables the whole
                    // group through the outer setEnabled; other values change nothing. A missing
                    // option throws a NullPointerException here, which the catch below prints.
                    String s = (String) iOptionsModel.getOption("SubmitBehaviour");
                    if (s.equals("1") || s.equals("2"))
                    {
                        iFileNameEdit.setEnabled(true);
                        iOutputPathEdit.setEnabled(false);
                    }
                    if (s.equals("0"))
                    {
                        setEnabled(true);
                    }
                }
            }
            catch (Exception e)
            {
                // An exception in one branch skips the remaining branches for this event and is
                // only printed.
                e.printStackTrace();
            }
        }
    }
}
