/*
 * Builds the option editor for a mail-sending workflow task. It holds To, Cc, Bcc, Subject, From
 * and message template fields, two checkboxes, and an Advanced button that opens a modal dialog
 * for content type and charset. The widgets are created on the first update() call, and each is
 * bound to a key in the private OptionsModel, so every later update() re-reads the values from
 * that model. The Advanced dialog edits through a transactional adapter that wraps the same model,
 * so its changes are committed only when the user chooses Yes and are rolled back otherwise.
 */
package com.ralletor.bg.core.server.workflowtasks.sendmail.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextFieldContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TTransactionalOptionsAdapter;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class WF_TSendMailOptionsPanel extends TGF_TAbstractOptionsPanel {

    static {
        // Registers the localization databases that the translate calls below draw on; this runs
        // once, when the class is loaded.
        Loc.addDatabase("workflowtasks");
        Loc.addDatabase("te");
    }

    /**
     * The same instance that is passed to the superclass, kept here with its concrete type.
     */
    private OptionsModel iModel;
    /**
     * Stays null until getTransactionalModel first runs; after that, the Advanced dialog and every
     * AdvancedPanel share this one adapter.
     */
    private TGF_TTransactionalOptionsAdapter iTransactionalModel;
    private TGC_TTemplateText iTo;
    private TGC_TTemplateText iCc;
    private TGC_TTemplateText iBcc;
    private TGC_TTemplateText iSubject;
    private TGC_TTemplateText iFrom;
    private TGC_TTemplateText iMessage;
    private TGC_TCheckBox iAttachInputFiles;
    private TGC_TCheckBox iIgnoreUnresolvedAddressees;

    /**
     * Built in initialize and refreshed in update; the Advanced dialog shows a freshly built
     * AdvancedPanel each time instead.
     */
    private AdvancedPanel iAdvancedPanel;

    /**
     * Guards initialize, so the widgets are built once, on the first update call rather than in
     * the constructor.
     */
    private boolean iInitialized = false;

    public WF_TSendMailOptionsPanel() {
        super(new OptionsModel());
        // The cast holds because the constructor has just passed a new OptionsModel to the
        // superclass.
        this.iModel = (OptionsModel) getModel();
    }

    /**
     * If any widget update throws, the exception is printed and the widgets after it in the block
     * are not refreshed, but the From placeholder is still applied.
     */
    public void update() {
        if (!iInitialized) {
            initialize();
            iInitialized = true;
        }

        try {
            iTo.update();
            iCc.update();
            iBcc.update();
            iSubject.update();
            iFrom.update();
            iMessage.update();
            iAttachInputFiles.update();
            iIgnoreUnresolvedAddressees.update();
            iAdvancedPanel.update();
        } catch (Exception err) {
            err.printStackTrace();
        }

       updateFromPlaceholder();

    }

    private void initialize() {
        setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

        // An absent content type or charset becomes the empty string, which is the first value in
        // each advanced combo. An unset model therefore selects the user-defined entry, for
        // example index 0 of "", "text/plain", "text/html".
        iModel.setOptionIfAbsent(OptionsModel.CONTENTTYPE_OPTION, "");
        iModel.setOptionIfAbsent(OptionsModel.CHARSET_OPTION, "");

        iAdvancedPanel = new AdvancedPanel();

        // Each text field is bound to one option key and offered the model's template names; To,
        // Cc, Bcc, Subject and From pass true as the first argument, and the message passes false.
        iTo = new TGC_TTemplateText(true, iModel, OptionsModel.TO_OPTION, 20);
        iTo.setTemplate(iModel.getTemplateNames());
        iTo.setDisplayName(Loc.translate("sm.pub.to"));

        iCc = new TGC_TTemplateText(true, iModel, OptionsModel.CC_OPTION, 20);
        iCc.setTemplate(iModel.getTemplateNames());
        iCc.setDisplayName(Loc.translate("sm.pub.cc"));

        iBcc = new TGC_TTemplateText(true, iModel, OptionsModel.BCC_OPTION, 20);
        iBcc.setTemplate(iModel.getTemplateNames());
        iBcc.setDisplayName(Loc.translate("sm.pub.bcc"));

        iSubject = new TGC_TTemplateText(true, iModel, OptionsModel.SUBJECT_OPTION, 20);
        iSubject.setTemplate(iModel.getTemplateNames());
        iSubject.setDisplayName(Loc.translate("sm.pub.subj"));

        iFrom = new TGC_TTemplateText(true, iModel, OptionsModel.FROM_OPTION, 20);
        iFrom.setTemplate(iModel.getTemplateNames());
        iFrom.setDisplayName(Loc.translate("sm.pub.from"));

        iMessage = new TGC_TTemplateText(false, iModel, OptionsModel.MESSAGE_OPTION, 20);
        iMessage.setTemplate(iModel.getTemplateNames());
        // The message field is the only multi-row field; it shows five rows.
        iMessage.setRows(5);
        iMessage.setDisplayName(Loc.translate("sm.pub.msg"));

        // The message field is wrapped through its getSNField, and this container, not iMessage
        // itself, is what gets added to the layout.
        TGC_TTemplateTextFieldContainer messageContainer =
                new TGC_TTemplateTextFieldContainer(iMessage.getSNField());

        // The horizontal glue in front of the button pushes the Advanced button to the right end
        // of its line.
        BG_TLineBox advancedButtonBox = new BG_TLineBox();
        advancedButtonBox.setBorder(BG_TParameterContainer.DEFAULT_BORDER);
        advancedButtonBox.add(Box.createHorizontalGlue());
        advancedButtonBox.add(new BG_TButton(new AdvancedAction()));

        iAttachInputFiles = new TGC_TCheckBox(iModel, Loc.translate("sm.lab.inpAsAtt"), OptionsModel.ATTACH_INPUT_FILES_OPTION);
        
        iIgnoreUnresolvedAddressees = new TGC_TCheckBox(iModel, Loc.translate("sm.lab.ignunrsmaddr"), OptionsModel.IGNORE_UNRESOLVED_SMART_ADDRESSEES_OPTION);
        
        // An empty set means the message accepts every character, while the subject below rejects
        // tabs.
        char[] msgExclusive = {};
        iMessage.setIllegalCharacterSet(msgExclusive);

        char[] subjExclusive = {'\t'};
        iSubject.setIllegalCharacterSet(subjExclusive);

        // Every row added below shares this one group instance.
        TGC_TParameterGroup lGroup = new TGC_TParameterGroup(true);

        setLayout(new BG_TPageBoxLayout());

        add(new TGC_TParameterContainer(lGroup, iTo, Loc.translate("sm.lab.to"),true));
        add(new TGC_TParameterContainer(lGroup, iCc, Loc.translate("sm.lab.cc"),true));
        add(new TGC_TParameterContainer(lGroup, iBcc, Loc.translate("sm.lab.bcc"),true));

        add(new TGC_TParameterContainer(lGroup, iSubject, Loc.translate("sm.lab.subj"),true));
        add(new TGC_TParameterContainer(lGroup, iFrom, Loc.translate("sm.lab.from"),true));

        add(new TGC_TParameterContainer(lGroup, messageContainer, new JLabel(Loc.translate("sm.lab.msg")), 2));
        add(advancedButtonBox);
        add(TGC_TParameterSeparator.createGradientSeparator());


        add(new TGC_TParameterContainer(lGroup, iAttachInputFiles));
        add(new TGC_TParameterContainer(lGroup, iIgnoreUnresolvedAddressees));
        
    }
    
    /**
     * Runs on every update, after the widgets have refreshed, so the From field always gets the
     * translated placeholder.
     */
    private void updateFromPlaceholder() {
          
           iFrom.setPlaceholderText(Loc.translate("sm.placeholder.from"));
    
    }
    
    /**
     * Wraps getModel() once and reuses the result, so begin, commit and rollback act on the same
     * adapter that the AdvancedPanel combos are bound to.
     */
    private TGF_TTransactionalOptionsAdapter getTransactionalModel() {

        if (iTransactionalModel == null) {
            iTransactionalModel = new TGF_TTransactionalOptionsAdapter(getModel());
        }

        return iTransactionalModel;
    }

    private class AdvancedAction extends AbstractAction {

        public AdvancedAction() {
            super();
            putValue(Action.NAME, Loc.translate("sm.button.advanced"));
        }

        @Override
        public void actionPerformed(ActionEvent aEvt) {
            // The dialog is parented to the window that holds this panel; getWindowAncestor gives
            // null when the panel is not in a window.
            Window lParent =
                    SwingUtilities.getWindowAncestor(WF_TSendMailOptionsPanel.this);

            // The transaction starts before the AdvancedPanel is built, so every edit made through
            // its combos falls inside it.
            getTransactionalModel().beginTransaction();

            final BG_TOptionDialog dialog = new BG_TOptionDialog(lParent);
            // Because the dialog is modal, setVisible(true) blocks until the dialog closes, so
            // getOption below reads the user's final choice.
            dialog.setModal(true);
            dialog.setTitle(Loc.translate("sm.title.advanced"));
            dialog.setContent(new AdvancedPanel());
            dialog.getYesButton().setVisible(true);
            dialog.getCancelButton().setVisible(true);
            dialog.setResizable(false);
            dialog.pack();
            // A null argument centres the dialog on the screen.
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);

            // Yes commits the combo edits to the wrapped model; any other option rolls them back.
            if (BG_TOptionPane.Option.YES.equals(dialog.getOption())) {
                getTransactionalModel().commit();
            } else {
                getTransactionalModel().rollback();
            }

        }
    }

    private class AdvancedPanel extends JPanel {

        private TGC_TSmartCombo mContentType;
        private TGC_TSmartCombo mCharset;

        @SuppressWarnings(value = "unchecked")
        public AdvancedPanel() {
            super();

            // Values and captions are parallel arrays: "" pairs with the user-defined caption,
            // "text/plain" with plain text and "text/html" with HTML; for charsets, "" is
            // user-defined and "utf-8" is UTF-8.
            Vector lContentTypes = new Vector(Arrays.asList("", "text/plain", "text/html"));
            String[] lContentTypeNames = {Loc.translate("sm.contenttype.userdefined"), Loc.translate("sm.contenttype.plaintext"), Loc.translate("sm.contenttype.html")};
            Vector lCharacterSets = new Vector(Arrays.asList("", "utf-8"));
            String[] lCharacterSetNames = {Loc.translate("sm.charset.userdefined"), Loc.translate("sm.charset.utf8")};

            // The combos are bound to the transactional adapter, not to iModel, so a change
            // reaches the model only when the dialog commits; setEditable(false) limits them to
            // the listed choices.
            mContentType = new TGC_TSmartCombo(getTransactionalModel(), OptionsModel.CONTENTTYPE_OPTION, lContentTypes, lContentTypeNames, iModel.getTemplateNames());
            mContentType.setEditable(false);
            mContentType.setDisplayName(Loc.translate("sm.pub.contentType"));

            mCharset = new TGC_TSmartCombo(getTransactionalModel(), OptionsModel.CHARSET_OPTION, lCharacterSets, lCharacterSetNames, iModel.getTemplateNames());
            mCharset.setEditable(false);
            mCharset.setDisplayName(Loc.translate("sm.pub.charset"));

            TGC_TParameterGroup lParamentersGroup = new TGC_TParameterGroup(true);

            setLayout(new BG_TPageBoxLayout());

            add(new TGC_TParameterContainer(lParamentersGroup, mContentType, Loc.translate("sm.lab.contentType")));
            add(new TGC_TParameterContainer(lParamentersGroup, mCharset, Loc.translate("sm.lab.charset")));

            // Loads the current option values into both combos before the panel is first shown.
            update();
        }

        /**
         * Updates itself based on user or model input.
         */
        private void update()
                {
            mContentType.update();
            mCharset.update();
        }
    }

    /**
     * Model of the options available on this screen.
     */
    private static class OptionsModel extends TGF_TDefaultOptionsModel {

        /**
         * Options names.
         */
        public final static String CONTENTTYPE_OPTION = "contentType";
        public final static String CHARSET_OPTION = "charset";
        public final static String TO_OPTION = "to";
        public final static String CC_OPTION = "cc";
        public final static String BCC_OPTION = "bcc";
        public final static String SUBJECT_OPTION = "subj";
        public final static String FROM_OPTION = "from";
        public final static String MESSAGE_OPTION = "msg";
        public final static String ATTACH_INPUT_FILES_OPTION = "inpAsAtt";
        public final static String IGNORE_UNRESOLVED_SMART_ADDRESSEES_OPTION = "ignUnresolvedSmartAddr";
        public final static String TASK_NAME = "sendmail";

        public OptionsModel() {
            super();
            setAllowPublicParameters(true);
        }

        /**
         * Identifies the task as "sendmail".
         */
        protected String TaskName() {
            return TASK_NAME;
        }

        @Override
        public boolean IsOutputSectionDisabled() {
            // Always true, so this task's output section is disabled.
            return true;
        }

        @Override
        public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] infos, AT_TTicket aKwfTicket, TGFS_ITaskLaunchOptionsModel aModel) {
            // Ticket creation is left to the inherited GroupedLaunching, which receives the same
            // three arguments.
            return GroupedLaunching(infos, aKwfTicket, aModel);

        }
    }
}
