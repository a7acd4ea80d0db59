/*
 * Edits a select-file workflow node whose rules are a vector of string tables, showing only the
 * first rule through a simple options model. setWFNode builds the widgets on its first call,
 * setData flattens the rule into option keys prefixed with its rule type ("folderfiles." or
 * "files."), and update refreshes every widget. notifyOK rebuilds a one-rule vector with getData
 * and WFE_TBSSelectFile.MakeRule and hands it to the node. A radio group on "ruletype" switches a
 * card layout between a folder-plus-pattern panel and a single path panel. A property listener
 * shows the matching card whenever ruletype changes.
 */
package com.dorviza.wf.ui.plugin.param;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.ui.plugin.model.WFE_TBSSelectFile;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class WFE_TBSSelectFilePanel
        extends WFE_TBSAbstractParamPanel {
    /**
     * Options model shared by every widget and both rule sub-panels. Keys include "ruletype", the
     * four flag keys, "folderfiles.folder.value", "folderfiles.files.value" and
     * "files.files.value".
     */
    private TGF_TSimpleOptionsModel iOptions;
    private SN_TModel iTemplateModel;
    /**
     * Makes initialize() run only on the first setWFNode call. The options model outlives later
     * node changes.
     */
    private boolean iInitialized = false;
    private WFE_TBSSelectFile iBSSelectFile;
    private TGC_TCheckBox iInclInputs;
    private TGC_TCheckBox iSplit;
    private TGC_TCheckBox iIgnoreUnexist;
    private TGC_TCheckBox iWarnWhenNoSel;
    private TGC_TRadioGroup2 iRadioGrp;
    private JPanel iContent2;
    private TFolderFilesRulePanel iFolderFilesRulePanel;
    private TFilesRulePanel iFilesRulePanel;

    public void setWFNode(WFE_TWFNode value) {
        super.setWFNode(value);
        if (!iInitialized) {
            initialize();
            iInitialized = true;
        }
        // The cast expects a WFE_TBSSelectFile; any other node type throws ClassCastException.
        iBSSelectFile = (WFE_TBSSelectFile) value;
        // Loads the options before update so the widgets read the new node's values.
        setData(iBSSelectFile.getRules());
        update();
    }

    /**
     * Returns whatever the node's setRules returns. If getData or setRules throws, an error
     * message naming the node is shown and false is returned. The exception message is itself
     * passed to Loc.translate as a key.
     */
    public boolean notifyOK() {
        try {
            return iBSSelectFile.setRules(getData());
        } catch (Throwable thrown) {
            Msg.err(this, Loc.translate("wfui.m2f.err.save1", getWFNode().getName()), Loc.translate(thrown.getMessage()));
            return false;
        }
    }

    public boolean notifyCancel() {
        return true;
    }

    public void dispose() {
    }

    private void initialize() {
        iOptions = new TGF_TSimpleOptionsModel();
        // Registered first, so ruletype changes made later through the model switch the visible
        // card.
        iOptions.addPropertyChangeListener(new TPCL());

        T_TName tName = null;
        try {
            tName = CreateTName();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (tName == null) {
            iTemplateModel = new SN_TModel();
        } else {
            iTemplateModel = new SN_TModel(tName);
        }

        // The check boxes store the strings "0" and "1" rather than booleans, matching the "0"
        // defaults written by setData and the string flags read back by getData.
        String[] useStringValues = new String[]{"0", "1"};

        final TGC_TParameterGroup 	grp  = new TGC_TParameterGroup(true);

        // The radio values "folderfiles" and "files" double as the card names in iContent2, which
        // updateEnabledState relies on.
        iRadioGrp = new TGC_TRadioGroup2(iOptions, "ruletype",
                                         new Object[] {"folderfiles", "files"},
                                         new String[] {Loc.translate("wfui.m2f.selbyff"), Loc.translate("wfui.m2f.selbyf")});
        iSplit = new TGC_TCheckBox(iOptions, Loc.translate("wfui.m2f.split"), "split");
        iSplit.setUseStringValues(useStringValues);
        iInclInputs = new TGC_TCheckBox(iOptions, Loc.translate("wfui.m2f.inclinp"), "includeinputs");
        iInclInputs.setUseStringValues(useStringValues);
        iIgnoreUnexist = new TGC_TCheckBox(iOptions, Loc.translate("wfui.m2f.ignunexi"), "ignoreunexist");
        iIgnoreUnexist.setUseStringValues(useStringValues);
        iWarnWhenNoSel = new TGC_TCheckBox(iOptions, Loc.translate("wfui.m2f.warnwhennosel"), "warningwhennosel");
        iWarnWhenNoSel.setUseStringValues(useStringValues);

        // The sub-panels read the outer iOptions and iTemplateModel in their constructors, so both
        // must already be set at this point.
        iFolderFilesRulePanel = new TFolderFilesRulePanel(grp);
        iFilesRulePanel = new TFilesRulePanel(grp);

        JRadioButton[] buttons = iRadioGrp.GetRadioButtons();
        TGC_TParameterBox radioButtonBox = new TGC_TParameterBox();
        radioButtonBox.add(buttons[0]);
        radioButtonBox.add(buttons[1]);

        // Card names must equal the ruletype values for the card switch to work.
        iContent2 = new JPanel(new CardLayout());
        iContent2.add("folderfiles", iFolderFilesRulePanel);
        iContent2.add("files", iFilesRulePanel);

        JPanel content = new JPanel(new GridBagLayout());

        // One constraints object is reused for every row. Each add takes a copy, and gridy is
        // bumped before each later row so that each component gets its own full-width row.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.BASELINE_LEADING;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;

        c.gridy = 0;
        content.add(new TGC_TParameterContainer(grp, radioButtonBox, Loc.translate("wfui.m2f.selby"), false), c);     // select by

        c.gridy++;
        content.add(iContent2, c);

        // Adds 23 pixels of space above the include-inputs row only. It is taken off again so the
        // later rows keep the normal inset.
        c.insets.top += 23;
        c.gridy++;
        content.add(new TGC_TParameterContainer(grp, iInclInputs), c);
        c.insets.top -= 23;

        c.gridy++;
        content.add(new TGC_TParameterContainer(grp, iSplit), c);

        c.gridy++;
        content.add(new TGC_TParameterContainer(grp, iWarnWhenNoSel), c);

        c.gridy++;
        content.add(new TGC_TParameterContainer(grp, iIgnoreUnexist), c);

        // A filler panel with vertical weight takes the extra height, keeping the rows packed at
        // the top.
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        c.gridy++;
        content.add(new JPanel(), c);

        setLayout(new BorderLayout());
        setOpaque(false);

        add(content, BorderLayout.PAGE_START);
    }

    private void update() {
        iSplit.update();
        iInclInputs.update();
        iIgnoreUnexist.update();
        iWarnWhenNoSel.update();
        iRadioGrp.update();
        iFolderFilesRulePanel.update();
        iFilesRulePanel.update();

        updateEnabledState();
    }

    /**
     * Any ruletype other than "folderfiles", including null, shows the "files" card.
     */
    private void updateEnabledState() {
        boolean bFolderSelected;

        bFolderSelected = "folderfiles".equals(iOptions.getOption("ruletype"));

        CardLayout cl = (CardLayout) (iContent2.getLayout());
        if (bFolderSelected) {
            cl.show(iContent2, "folderfiles");
        } else {
            cl.show(iContent2, "files");
        }
    }

    /**
     * Reads only the first rule in the vector. An empty vector leaves every option as it was,
     * including values loaded from an earlier node.
     */
    private void setData(Vector<Hashtable<String, String>> rules) {
        Iterator<Hashtable<String, String>> iter = rules.iterator();
        Hashtable<String, String> rule;
        String folderfiles, files, folder, includeinputs, ignoreunexist, warningwhennosel, split;
        if (iter.hasNext()) {
            rule = iter.next();
            // The rule type comes from whether the "folder.value" key is present. For example, a
            // rule with only "files.value" becomes a "files" rule.
            folderfiles = rule.containsKey("folder.value") ? "folderfiles" : "files";
            iOptions.setOption("ruletype", folderfiles);

            files = rule.get("files.value");
            if ("1".equals(rule.get("files.xpath"))) {
                files = "xpath:" + files;
            } else if ("1".equals(rule.get("files.jsonpath"))) {
                files = "jsonpath:" + files;
            }
            // The key follows the rule type, so a files rule writes "files.files.value" and a
            // folder rule writes "folderfiles.files.value".
            iOptions.setOption(folderfiles + ".files.value", files);

            if ("folderfiles".equals(folderfiles)) {
                folder = rule.get("folder.value");
                if ("1".equals(rule.get("folder.xpath"))) {
                    folder = "xpath:" + folder;
                } else if ("1".equals(rule.get("folder.jsonpath"))) {
                    folder = "jsonpath:" + folder;
                }
                iOptions.setOption(folderfiles + ".folder.value", folder);
            } else {
                // For a files rule, the folder field is blanked and its xpath flag is set to "0".
                iOptions.setOption("folderfiles.folder.value", "");
                iOptions.setOption("folderfiles.folder.xpath", "0");
            }

            includeinputs = "includeinputs";
            String strIncludeInputs = rule.get(includeinputs);
            // Each flag that is missing from the rule defaults to "0".
            iOptions.setOption(includeinputs, strIncludeInputs != null ? strIncludeInputs : "0");
            split = "split";
            String strSplit = rule.get(split);
            iOptions.setOption(split, strSplit != null ? strSplit : "0");
            ignoreunexist = "ignoreunexist";
            String strIgnoreUnExist = rule.get(ignoreunexist);
            iOptions.setOption(ignoreunexist, strIgnoreUnExist!= null ? strIgnoreUnExist: "0");
            warningwhennosel = "warningwhennosel";
            String strWarning = rule.get(warningwhennosel);
            iOptions.setOption(warningwhennosel, strWarning != null ? strWarning : "0");
        }
    }

    /**
     * Builds exactly one rule from the current options. A folder rule passes the folder and file
     * pattern with includefiles set to null. A files rule passes only includefiles, taken from
     * "files.files.value". Any scheme prefixes are passed on exactly as typed.
     */
    private Vector<Hashtable<String, String>> getData()
            throws Exception {
        Hashtable ruleAsHashtable = null;

        String strIncludeInputs, strSplit, strWarningWhenNoSel, strIgnoreUnexist;

        strIncludeInputs = (String) iOptions.getOption("includeinputs");
        strSplit = (String) iOptions.getOption("split");
        strIgnoreUnexist = (String) iOptions.getOption("ignoreunexist");
        strWarningWhenNoSel = (String) iOptions.getOption("warningwhennosel");
        if ("folderfiles".equals(iOptions.getOption("ruletype"))) {
            String folder = (String) iOptions.getOption("folderfiles.folder.value");
            String files = (String) iOptions.getOption("folderfiles.files.value");
            String includefiles = null;

            ruleAsHashtable = WFE_TBSSelectFile.MakeRule(folder, files, includefiles, strIncludeInputs, strIgnoreUnexist, strWarningWhenNoSel, strSplit);
        } else {
            String folder = null;
            String files = null;
            String includefiles = (String) iOptions.getOption("files.files.value");

            ruleAsHashtable = WFE_TBSSelectFile.MakeRule(folder, files, includefiles, strIncludeInputs, strIgnoreUnexist, strWarningWhenNoSel, strSplit);
        }
        // The vector always holds exactly one rule.
        Vector rules = new Vector(2);
        rules.add(ruleAsHashtable);
        return rules;
    }

    /**
     * Reacts only to "ruletype" changes; other property changes do nothing here.
     */
    private class TPCL
            implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            if ("ruletype".equals(evt.getPropertyName())) {
                updateEnabledState();
            }
        }
    }

    /**
     * Card for folder-based rules: a directory selector and a file pattern field, bound to the
     * "folderfiles." keys.
     */
    private class TFolderFilesRulePanel
            extends JPanel {
        private TGC_TSmartDestinationSelector iFolder;
        private TGC_TTemplateTextField iFiles;

        TFolderFilesRulePanel(final TGC_TParameterGroup grp) {
            super(new GridBagLayout());

            // The selector browses directories only, and accepts "xpath:" and "jsonpath:" prefixes
            // like the text fields do.
            iFolder = new TGC_TSmartDestinationSelector(iOptions, "folderfiles.folder.value", true, true);
            iFolder.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
            iFolder.setTemplate(iTemplateModel.GetTName());
            iFolder.setColumns(40);
            iFolder.setSupportedSchemes(new String[] {"xpath:", "jsonpath:"});
            iFolder.installXPathEditor();
            iFolder.installJsonPathEditor();

            JPanel LFile3 = new JPanel();
            LFile3.setLayout(new BoxLayout(LFile3, BoxLayout.PAGE_AXIS));
            LFile3.add(new TGC_TParameterContainer(grp, iFolder, Loc.translate("wfui.m2f.fold"), true));

            iFiles = new TGC_TTemplateTextField(iOptions, "folderfiles.files.value", iTemplateModel);
            iFiles.setColumns(40);
            iFiles.setSupportedSchemes(new String[] {"xpath:", "jsonpath:"});
            iFiles.installXPathEditor();
            iFiles.installJsonPathEditor();


            JPanel LFile6 = new JPanel();
            LFile6.setLayout(new BoxLayout(LFile6, BoxLayout.PAGE_AXIS));
            LFile6.add(new TGC_TParameterContainer(grp, iFiles.GetScrollPane(), Loc.translate("wfui.m2f.file"), true));

            GridBagConstraints c = new GridBagConstraints();
            c.weightx = 1;
            c.gridwidth = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridy = 0;
            add(LFile3, c);
            c.gridy++;
            add(LFile6, c);
        }

        /**
         * Reloads both widgets from the options and then gives them the node model's current
         * inputs.
         */
        void update() {
            iFolder.update();
            iFiles.update();
            iFolder.setInputs(WFE_TBSSelectFilePanel.this.getSWFTModel().getInputs());
            iFiles.setInputs(WFE_TBSSelectFilePanel.this.getSWFTModel().getInputs());
        }
    }

    /**
     * Card for path-only rules: one template text field bound to "files.files.value".
     */
    private class TFilesRulePanel
            extends JPanel {
        private TGC_TTemplateTextField iFiles;

        TFilesRulePanel(final TGC_TParameterGroup grp) {
            super(new BorderLayout());

            iFiles = new TGC_TTemplateTextField(iOptions, "files.files.value", iTemplateModel);
            iFiles.setColumns(40);
            iFiles.setSupportedSchemes(new String[] {"xpath:", "jsonpath:"});
            iFiles.installXPathEditor();
            iFiles.installJsonPathEditor();

            JPanel LFile6 = new JPanel();
            LFile6.setLayout(new BoxLayout(LFile6, BoxLayout.PAGE_AXIS));
            LFile6.add(new TGC_TParameterContainer(grp, iFiles.GetScrollPane(), Loc.translate("wfui.m2f.foldorfile"), true));

            add(LFile6, BorderLayout.NORTH);
        }

        /**
         * Reloads the field from the options and gives it the node model's current inputs.
         */
        void update() {
            iFiles.update();
            iFiles.setInputs(WFE_TBSSelectFilePanel.this.getSWFTModel().getInputs());
        }
    }
}
