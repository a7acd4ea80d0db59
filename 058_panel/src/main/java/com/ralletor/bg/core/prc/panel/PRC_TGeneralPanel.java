package com.ralletor.bg.core.prc.panel;

import com.ralletor.bg.core.prc.server.PRC_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * 
 * This panel contains :
 * <br>
 * - PRC general options
 * </p>
 */
public class PRC_TGeneralPanel extends JPanel implements BG_IBG_TURLChangeListener {
    /**
     * The model behind TPRCOptionsPanel.
     */
    protected PRC_TOptionsModel iModel;

    /**
     * The tgc combobox prc rulesets.
     */
    private TGC_TComboBox iCoB_RuleSet;

    /**
     * The check box to generate report or not.
     */
    private TGC_TCheckBox iChB_MakeReport;

    /**
     * The label to enter the report name
     */
    private TGC_TLabel iL_browse;

    /**
     * Used to do the browsing
     */
    private BG_TBG_TURL iBut_browse;

    /**
     * The Prc server.
     */
    private PRC_TProxy iPRCProxy;

    /**
     * The prc rulets.
     */
    private Vector iPRCRulesets;

    /**
     * The prc rulesets names.
     */
    private String[] iPRCRulesetNames;

    /**
     * The panel which contains the report name label and browse button.
     */
    private JPanel iBrowsePanel;

    /**
     * Radiogroup for "Task fails" / "Task ends with warning".
     */
    private TGC_TRadioGroup iR_taskStatus;

    static {
        // Registers the "prc" translations when the class loads, so the captions below resolve
        // even if this panel is built outside PRC_TOptionsPanel.
        Loc.addDatabase("prc");
    }

    /**
     * This class is used to filter resources mainly for the file browsing
     * capabilities.
     */
    protected class PRCReportResourceFilter extends ResourceFilter {
        /**
         * Creates the filter.
         */
        public PRCReportResourceFilter() {
        }

        /**
         * Checks if the given resource is acceptable according to this filter.
         * Here is the definition of what is an accepted resource for this
         * filter.
         * 
         * @param aResource
         *            is the resource IResource to verify.
         * @return true if this resource is acceptable, false otherwise
         */
        public boolean accept(IResource aResource) {
            boolean result;

            // A null resource is accepted rather than rejected.
            if (aResource != null) {
                // Directories must pass so the user can navigate through them to a report.
                boolean isDir = aResource.isDirectory();
                // The extension check ignores case, so "REPORT.TXT" is accepted.
                boolean isReport = aResource.getName().toLowerCase().endsWith(".txt");
                result = (isDir || (isReport));
            } else {
                result = true;
            }

            return result;
        }

        /**
         * Returns a description of this FileFilter for it to appear in the
         * chooser. For example, the JFile chooser has a drop down list of file
         * filters and the description is used to visualize it.
         * 
         * @return the description of this filter.
         */
        public String getDescription() {
            return Loc.translate("prc.panel.caption.PRCReport") + " (*.txt)";
        }
    }

    /**
     * Builds the Run checks panel
     * 
     * @param aOptionsModel
     *            is the model to use.
     */
    public PRC_TGeneralPanel(PRC_TOptionsModel aOptionsModel) {
        // store the model
        iModel = aOptionsModel;
        // Registered before any widget exists, so a WriteReport change after this point reaches
        // updateWriteReport.
        iModel.addPropertyChangeListener(new ModelListener());
        iModel.setAllowPublicParameters(true);
        // Must run before the combo box is built, because the combo takes iPRCRulesets and
        // iPRCRulesetNames as its lists.
        getRulesetsFromServer();
        // the Label prc ruleset

        TGC_TLabel prcRuleSetLabel = new TGC_TLabel(Loc.translate("prc.panel.caption.ruleset") + ":");
        // Binds the combo to the "RuleName" option. Both lists are built in the same order, so
        // index i of one matches index i of the other.
        iCoB_RuleSet = new TGC_TComboBox(iModel, "RuleName", iPRCRulesets, iPRCRulesetNames);

        // the check box to generate report or not
        iChB_MakeReport = new TGC_TCheckBox(iModel, Loc.translate("prc.panel.caption.GenerateReport"), "WriteReport",
                false);

        // Associate the label and the combo
        prcRuleSetLabel.setLabelFor(iCoB_RuleSet);

        // The captions and values below are parallel arrays: index 0 "ends with warning" maps to
        // false and index 1 "fails" maps to true for "FailIfInfringement". Keep both orders in
        // step.
        String[] strings = new String[2];
        strings[0] = Loc.translate("prc.panel.caption.TaskEndsWithWarning");
        strings[1] = Loc.translate("prc.panel.caption.TaskFails");

        Boolean[] values = new Boolean[2];
        values[0] = new Boolean(false);
        values[1] = new Boolean(true);

        iR_taskStatus = new TGC_TRadioGroup(iModel, "FailIfInfringement", values, strings, Loc
                .translate("prc.panel.caption.WhenRulesAreViolated"));

        // build the report panel
        JPanel prcReportPanel = new JPanel(new GridBagLayout());
        prcReportPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Loc
                .translate("prc.panel.caption.PRCReport")));

        // Build the TURL browsing panel( label+ button)

        iBrowsePanel = new JPanel(new GridBagLayout());
        // Filters
        PRCReportResourceFilter resourceFilter = new PRCReportResourceFilter();
        // Create the widgets
        // Label
        iL_browse = new TGC_TLabel(Loc.translate("prc.panel.caption.Reportname") + ":");
        // Browse button
        iBut_browse = new BG_TBG_TURL(false, false, true, false);

        // Report name edits come back through OutputSpecChanged and are stored as the "ReportName"
        // option.
        iBut_browse.AddOutputSpecChangeListener(this);
        iBut_browse.AddFilter(resourceFilter);

        // to navigate our widget directly to the right directory
        // without a dummy filename
        // Get the template
        T_TName tname = new T_TName();
        // The first FillTempl call fills the root environment and the second adds the task
        // template entry to it. A failure is only printed, and tname is still handed to the browse
        // button below.
        try {

            CFS_TProxy cfs = Finder.getConfigServer();
            // create the environment
            String tmpltrootname = cfs.GetServerTreeName();
            T_TCFS.FillTempl(tname, cfs, tmpltrootname, null, null, null);

            T_TCFS.FillTempl(tname, cfs, tmpltrootname, "TaskTemplateNames", "batchbrix.step2k", null);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Tell the Browse Button to navigate here
        try {

            iBut_browse.allowTemplate(tname);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Setup layout
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = 1;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.insets = new Insets(4, 0, 0, 0);
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.NONE;
        // The label column has no weight; the button column below has weightx 3 and takes all the
        // extra width.
        iBrowsePanel.add(iL_browse, gbc);
        gbc.gridx = 1;
        gbc.insets = new Insets(0, 2, 0, 0);
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 3;
        iBrowsePanel.add(iBut_browse, gbc);

        // PRCOutputPanel setup

        // create the layout
        setLayout(new GridBagLayout());
        GridBagConstraints gridagco = new GridBagConstraints();
        gridagco.gridwidth = 1;
        gridagco.gridx = 0;
        gridagco.gridy = 0;
        gridagco.weightx = 3.0;
        gridagco.insets = new Insets(2, 15, 2, 2);
        gridagco.anchor = GridBagConstraints.NORTHWEST;
        gridagco.fill = GridBagConstraints.CENTER;
        prcReportPanel.add(iChB_MakeReport, gridagco);

        gridagco.gridy = 1;
        gridagco.insets = new Insets(2, 15, 2, 2);
        gridagco.anchor = GridBagConstraints.CENTER;
        gridagco.fill = GridBagConstraints.HORIZONTAL;

        prcReportPanel.add(iBrowsePanel, gridagco);

        // set layout to form a good final panel

        GridBagLayout runPanelLayout = new GridBagLayout();
        // The layout is kept in a variable so constraints can be set through addLayoutComponent
        // before add().
        setLayout(runPanelLayout);

        GridBagConstraints gbc_ruleset = new GridBagConstraints();
        gbc_ruleset.gridwidth = 1;
        gbc_ruleset.gridx = 0;
        gbc_ruleset.gridy = 0;
        gbc_ruleset.insets = new Insets(15, 15, 2, 2);
        gbc_ruleset.anchor = GridBagConstraints.NORTHEAST;
        gbc_ruleset.fill = GridBagConstraints.NONE;
        // add() without constraints passes null to GridBagLayout, which keeps the constraints set
        // here. Reusing gbc_ruleset afterwards is fine because the layout stores a copy.
        runPanelLayout.addLayoutComponent(prcRuleSetLabel, gbc_ruleset);
        add(prcRuleSetLabel);

        gbc_ruleset.gridx = 1;
        gbc_ruleset.gridy = 0;
        gbc_ruleset.insets = new Insets(15, 2, 2, 2);
        gbc_ruleset.anchor = GridBagConstraints.NORTHWEST;
        gbc_ruleset.fill = GridBagConstraints.NONE;
        runPanelLayout.addLayoutComponent(iCoB_RuleSet, gbc_ruleset);
        add(iCoB_RuleSet);

        gbc_ruleset.gridx = 0;
        gbc_ruleset.gridy = 1;
        // gridwidth 2 lets the report box span both the label and combo columns. Later rows keep
        // this value.
        gbc_ruleset.gridwidth = 2;
        gbc_ruleset.insets = new Insets(2, 15, 2, 2);
        gbc_ruleset.anchor = GridBagConstraints.NORTHWEST;
        gbc_ruleset.fill = GridBagConstraints.HORIZONTAL;
        add(prcReportPanel, gbc_ruleset);

        gbc_ruleset.gridx = 0;
        gbc_ruleset.gridy = 2;
        gbc_ruleset.gridwidth = 2;
        gbc_ruleset.insets = new Insets(2, 15, 2, 2);
        gbc_ruleset.anchor = GridBagConstraints.NORTHWEST;
        gbc_ruleset.fill = GridBagConstraints.HORIZONTAL;
        add(iR_taskStatus, gbc_ruleset);

        // Some component to stretch and remplace column containing: label and combo
        // First stretch in horizontal

        TGC_TLabel horizontalStretch = new TGC_TLabel();
        // This empty label has weightx 1 and takes the extra width. If every weightx were 0,
        // GridBagLayout would center the whole grid at its preferred size.
        gbc_ruleset.gridx = 1;
        gbc_ruleset.weightx = 1;
        runPanelLayout.addLayoutComponent(horizontalStretch, gbc_ruleset);
        add(horizontalStretch);

        // Second stretch in vertical
        TGC_TLabel verticalStretch = new TGC_TLabel();
        // weightx 1 and gridwidth 2 carry over from the previous constraints. weighty 1 on this
        // empty row 3 pushes the rows above to the top.
        gbc_ruleset.gridx = 0;
        gbc_ruleset.gridy = 3;
        gbc_ruleset.weighty = 1;
        gbc_ruleset.fill = GridBagConstraints.VERTICAL;
        runPanelLayout.addLayoutComponent(verticalStretch, gbc_ruleset);
        add(verticalStretch);
    }

    /**
     * Update this panel.
     */
    public void update() {
        // The widgets are refreshed from the model first. updateWriteReport runs last so the
        // enabled state matches the final "WriteReport" value.
        iCoB_RuleSet.update();
        iChB_MakeReport.update();
        iR_taskStatus.update();
        updateBrowse();
        updateWriteReport();
    }

    /**
     * Callback from iBut_browse, registered in the constructor.
     */
    public void OutputSpecChanged(BG_TURL aTURL, String aFileName) {
        fireOutputSpecChange(aTURL, aFileName);
    }

    /**
     * The name has been changed
     * 
     * @param aTURL
     * @param aFileName
     */
    private void fireOutputSpecChange(BG_TURL aTURL, String aFileName) {
        // Failures are only printed, so "ReportName" keeps its previous value.
        try {
            if (aTURL != null) {
                BG_TURL myTurl = aTURL.Child(aFileName);
                // A non-empty name without an extension gets ".txt", e.g. "report" becomes
                // "report.txt". The corrected name is pushed back into the browse button.
                if (!aFileName.equals("")) {
                    if (myTurl.Extension().equals("")) {
                        aFileName = myTurl.FilePart() + ".txt";
                        myTurl = aTURL.Child(aFileName);
                        iBut_browse.update(aTURL, aFileName);
                    }
                }
                // With a directory, a BG_TURL is stored; without one, the bare file name string is
                // stored. updateBrowse handles both forms.
                iModel.setOption("ReportName", myTurl);
            } else {
                iModel.setOption("ReportName", aFileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables or disables the report name widgets according to the "WriteReport" option.
     */
    private void updateWriteReport() {
        // Precondition: "WriteReport" must already hold a Boolean, which the model's update()
        // registers with default true.
        boolean enabled = ((Boolean) iModel.getOption("WriteReport")).booleanValue();
        iBrowsePanel.setEnabled(enabled);
        iL_browse.setEnabled(enabled);
        iBut_browse.setEnabled(enabled);
    }

    /**
     * Update the browse button
     */
    private void updateBrowse() {
        // test if ticket has been written
        BG_TURL ticketURL = null;
        // This placeholder is shown when "ReportName" is unset, empty, or its BG_TURL cannot be
        // split.
        String ticketFilePart = "< file/>.txt";

        // if not, get the default file name
        if (iModel.getOption("ReportName") != null) {
            if (iModel.getOption("ReportName") instanceof BG_TURL) {
                try {
                    BG_TURL url = (BG_TURL) iModel.getOption("ReportName");
                    // A BG_TURL is split into its directory and file name for the button. An
                    // exception here is swallowed, leaving whatever was assigned so far.
                    ticketURL = url.Parent();
                    ticketFilePart = url.FileName();
                } catch (Exception e) {
                }
            } else if (iModel.getOption("ReportName") instanceof String) {
                // A string value carries no directory, so ticketURL stays null.
                ticketFilePart = (String) iModel.getOption("ReportName");
                if (ticketFilePart.equals("")) {
                    ticketFilePart = "< file/>.txt";
                }
            }
        }
        iBut_browse.update(ticketURL, ticketFilePart);

    }

    /**
     * A change listener for the model. It updates the report widgets when the "WriteReport" option changes.
     */
    public class ModelListener implements PropertyChangeListener {

        /**
         * Is called when a property in the model has changed.
         * 
         * @param anEvent
         *            is the event to process.
         */
        public void propertyChange(PropertyChangeEvent anEvent) {
            String propName = anEvent.getPropertyName();

            // The model fires events only for "WriteReport", so this is the only property acted
            // on.
            if (propName.equals("WriteReport")) {
                updateWriteReport();
            }
        }
    }

    /**
     * Is called when the panel is launched for real.
     */
    public void launch() {
        // nothing to do here
    }

    /**
     * retrieve a list with all the ruleset names
     */
    private void getRulesetsFromServer() {

        try {
            String iServername = Finder.getHost();

            iPRCProxy = new PRC_TProxy(iServername);
            // Example: a server list ["Default", "strict"] gives rulesets ["Default", "strict"]
            // and names ["default.prc", "strict.prc"].
            BG_TList lRulesets = iPRCProxy.GetPRCRulesets();
            System.out.println(lRulesets);
            // One slot more than the server list for the fixed first element, cut back below to
            // the names filled, so a list with or without a "Default" entry fits.
            iPRCRulesetNames = new String[lRulesets.size() + 1];
            iPRCRulesets = new Vector(lRulesets.size());

            // "Default" is always first. The server's own "Default" entry is skipped in the loop
            // below.
            iPRCRulesets.addElement("Default");
            iPRCRulesetNames[0] = "default.prc";

            int j = 1;
            for (int i = 0; i < lRulesets.size(); i++) {
                Object obj = lRulesets.elementAt(i);
                String str = (String) obj;
                if (str.compareToIgnoreCase("Default") != 0) {
                    iPRCRulesets.addElement(str);
                    iPRCRulesetNames[j] = str + ".prc";
                    j++;
                }
            }
            iPRCRulesetNames = java.util.Arrays.copyOf(iPRCRulesetNames, j);

        } catch (Exception e) {
            System.out.println("Error PRC Server: cannot get PRC rulesets from server");
            e.printStackTrace();

            // Any failure replaces both lists with one localized "none" entry whose file name
            // is "".
            iPRCRulesetNames = new String[1];
            iPRCRulesets = new Vector(1);
            iPRCRulesets.addElement(Loc.translate("prc.caption.list.none"));
            iPRCRulesetNames[0] = "";
        }

    }

}
