/*
 * Provides a modal dialog for choosing what happens when an output file already exists: extend,
 * overwrite or error. The choice is stored in the model option "Overwrite", and for extend the
 * dialog also edits the "Extend" template text. A parameter manager locks the extend panel unless
 * extend is chosen, and a model listener re-runs that check on every "Overwrite" change. Callers
 * must call update() before showing the dialog, because it loads the model's template names on the
 * first call and resets the Set flag each time. After the modal dialog returns, shouldApply()
 * reports whether Set closed it.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TCompoundLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/*package*/class OverwriteFrame extends BG_TAlertDialog {

    /**
     * Auto-generated serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * SN template and model used to show smart names.
     */
    private T_TName iSNTemplate;
    /**
     * Created in initializeComponents and shared with the copies text field. It receives the
     * model's template names on the first update().
     */
    private SN_TModel iSNModel;

    /**
     * Untranslated choices for the file exists option.
     */
    private static String[] sFileExistsOptions = {
        "extend", "overwrite", "error"
    };

    /**
     * Localization string base to get the correct translation for one of the
     * file exists choices.
     */
    private static String sFileExistBase = "ie.overwrite.option.";

    /**
     * The combo box for the file exists option.
     */
    private TGC_TSmartCombo iFileExistsCombo;

    /**
     * The container holding the label and the combo box.
     */
    private TGC_TParameterContainer iFileExistContainer;

    /**
     * The panel which contains all specific part for the 'extend' overwrite
     * option.
     */
    private ExtendPanel iExtendOptionsPanel;

    /**
     * Reference to the model.
     */
    private IE_OptionsModel iModel;

    /**
     * The parameter manager handling the lockers.
     */
    private TGC_TParameterManager iParameterManager;

    /**
     * The textfield for the number of copies.
     */
    private TGC_TTemplateTextField iCopiesTextfield;

    /**
     * Ensures the template names are fetched from the model and handed to the combo and the name
     * model only once.
     */
    private boolean initialized = false;

    /**
     * Set to true only when Set is pressed after the last update(). Cancel or closing the window
     * leaves it false.
     */
    private boolean iOKIsPressed = false;

    /**
     * initializeComponents must run before buildOnPanel, because the layout adds components that
     * it creates.
     */
    public OverwriteFrame(IE_OptionsModel aModel, Window aParent) {
        super(aParent);

        this.iModel = aModel;
        OverwriteListener l = new OverwriteListener();
        this.iModel.addOptionChangeListener(l);
        initializeComponents();
        buildOnPanel();
    }

    /**
     * The order of steps matters here. iSNModel must exist before ExtendPanel is constructed,
     * because that constructor creates iCopiesTextfield with it, and update() later depends on
     * that field being non-null.
     */
    private void initializeComponents() {
        this.setTitle(Loc.translate("ie.overwrite.label.overwrite"));
        this.setIconImages(null);
        this.setModal(true);
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.setResizable(false);

        this.setIcon(null);

        TGC_TParameterGroup layout = new TGC_TParameterGroup(true);

        this.iSNTemplate = new T_TName();
        this.iSNModel = new SN_TModel();

        // add locker manager
        this.iParameterManager = new TGC_TParameterManager();

        // Two leading spaces indent the caption, and a colon is appended to the translated text.
        String caption = "  " + Loc.translate("ie.overwrite.label.fileExists") + ":";

        // These two arrays are index-aligned. For example, index 1 stores "overwrite" in the
        // model, while the combo shows the translation of "ie.overwrite.option.overwrite".
        Vector<Object> aFileExistsChoicesUntranslated = new Vector<Object>();
        String[] aFileExistsChoicesTranslated = new String[sFileExistsOptions.length];
        int FileExistsIndex = 0;
        for (String filexist : sFileExistsOptions) {
            aFileExistsChoicesUntranslated.add(filexist);
            aFileExistsChoicesTranslated[FileExistsIndex++] =
                    Loc.translate(sFileExistBase + filexist);
        }

        // The combo is bound to the model option "Overwrite". It starts with the locally created
        // T_TName, which update() replaces with the model's template names.
        this.iFileExistsCombo =
                new TGC_TSmartCombo(this.iModel, "Overwrite",
                        aFileExistsChoicesUntranslated, aFileExistsChoicesTranslated,
                        this.iSNTemplate);
        this.iFileExistsCombo.setDisplayName(Loc.translate("ie.overwrite.label.overwritePolicy"));

        this.iFileExistContainer =
                new TGC_TParameterContainer(layout, addPadding(this.iFileExistsCombo), caption,
                        true);

        this.iExtendOptionsPanel = new ExtendPanel();

        // Lockers on the 'overwrite' and 'error' policies
        TGC_TParameterLocker extendLock1 = new TGC_TParameterLocker(this.iModel, "Overwrite", "overwrite");
        TGC_TParameterLocker extendLock2 = new TGC_TParameterLocker(this.iModel, "Overwrite", "error");
        // With OR, the lock applies when the option is either "overwrite" or "error", so the
        // extend panel is usable only when "extend" is selected.
        TGC_TCompoundLocker compoundLock =
                new TGC_TCompoundLocker(extendLock1, extendLock2, TGC_TCompoundLocker.Operator.OR);

        // lock extend option panel
        this.iParameterManager.addLocker(this.iExtendOptionsPanel, compoundLock);

        // No listener is added to Cancel, so dismissing the dialog through it leaves iOKIsPressed
        // false and shouldApply() returns false.
        this.getCancelButton().setVisible(true);

        // change ok button to Set
        JButton okButton = this.getYesButton();
        okButton.setText(Loc.translate("ie.overwrite.button.set"));
        okButton.setVisible(true);
        okButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent aEvent) {
                okIsPressed();
            }

        });
    }

    /**
     * Wraps a component in a transparent horizontal row with a 3-pixel strut on its right.
     */
    private static JPanel addPadding(Component aComponent) {
        JPanel rv = new JPanel();
        rv.setOpaque(false);
        rv.setLayout(new BoxLayout(rv, BoxLayout.X_AXIS));

        rv.add(aComponent);
        rv.add(Box.createHorizontalStrut(3));

        return rv;
    }

    /**
     * Stacks the file-exists row, a 10-pixel gap and the extend panel vertically, then hands the
     * stack to the dialog as its optional content.
     */
    private void buildOnPanel() {
        JPanel resultpanel = new JPanel();
        resultpanel.setOpaque(false);
        resultpanel.setLayout(new BoxLayout(resultpanel, BoxLayout.Y_AXIS));

        resultpanel.add(this.iFileExistContainer);
        resultpanel.add(Box.createVerticalStrut(10));
        resultpanel.add(this.iExtendOptionsPanel);

        this.setOptionalContent(resultpanel);
    }

    /**
     * The flag is set before dispose so that, once the modal dialog returns, shouldApply() already
     * reads true.
     */
    private void okIsPressed() {
        this.iOKIsPressed = true;
        OverwriteFrame.this.dispose();
    }

    /**
     * On every call this resets the Set flag and refreshes the combo, the text field and the
     * lockers, so a dialog that is reopened reflects the current model state.
     */
    public void update() {
        if (!this.initialized) {
            this.iSNTemplate = this.iModel.getTemplateNames();
            this.iFileExistsCombo.setSNTemplate(this.iSNTemplate);
            this.iSNModel.SetTName(this.iSNTemplate);
            this.initialized = true;
        }
        this.iOKIsPressed = false;

        this.iFileExistsCombo.update();
        this.iCopiesTextfield.update();
        this.iParameterManager.update();
    }

    public boolean shouldApply() {
        return this.iOKIsPressed;
    }

    /**
     * This class listens for option changes in the model.
     * 
     */
    private class OverwriteListener implements TGF_IOptionChangeListener {

        public OverwriteListener() {
        }

        /**
         * The option name is matched case-insensitively. Re-evaluating the lockers makes the
         * extend panel follow a new policy immediately.
         */
        public void optionChange(TGF_TOptionChangeEvent someEvent) {
            if (someEvent.getOptionName().equalsIgnoreCase("Overwrite")) {
                OverwriteFrame.this.iParameterManager.update();
            }
        }
    }

    /**
     * Holds one row: the separation label, the Extend template field, a plus sign and an "ID" info
     * link. Its constructor also creates the outer dialog's iCopiesTextfield.
     */
    private class ExtendPanel extends JPanel {

        /**
         * Auto-generated serial version UID.
         */
        private static final long serialVersionUID = 1L;

        private JLabel iSepLabel;

        private JLabel iPlusSignLabel;

        private ExtraInfoHyperLinkLabel iNumberLabel;

        public ExtendPanel() {
            super();

            this.setOpaque(false);
            this.setBorder(BG_TBorderFactory
                    .createDefaultTitledBorder(Loc.translate("ie.output.label.fileName")));
            this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            JPanel aResultPanel = new JPanel();
            aResultPanel.setOpaque(false);
            aResultPanel.setLayout(new BoxLayout(aResultPanel, BoxLayout.X_AXIS));
            // Adds padding of 10 pixels on the top, left and bottom and 15 pixels on the right.
            aResultPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 15));

            this.iSepLabel =
                    new JLabel(Loc.translate("ie.overwrite.label.separation") + "  +  ");
            // Binds the field to the model option "Extend" and shares the dialog's smart-name
            // model with it.
            OverwriteFrame.this.iCopiesTextfield =
                    new TGC_TTemplateTextField(OverwriteFrame.this.iModel, "Extend",
                            OverwriteFrame.this.iSNModel);
            OverwriteFrame.this.iCopiesTextfield.setColumns(10);

            this.iPlusSignLabel = new JLabel("  +  ");
            this.iNumberLabel = new ExtraInfoHyperLinkLabel("ID");

            aResultPanel.add(this.iSepLabel);
            // The field's scroll pane is added in place of the bare field.
            aResultPanel.add(OverwriteFrame.this.iCopiesTextfield.GetScrollPane());
            aResultPanel.add(this.iPlusSignLabel);
            aResultPanel.add(this.iNumberLabel);

            this.add(aResultPanel);
        }

        /**
         * JPanel.setEnabled does not pass the state on to child components, so each child is
         * enabled or disabled here explicitly when the locker toggles the panel.
         */
        @Override
        public void setEnabled(boolean aBool) {
            super.setEnabled(aBool);

            this.iSepLabel.setEnabled(aBool);
            OverwriteFrame.this.iCopiesTextfield.setEnabled(aBool);
            this.iPlusSignLabel.setEnabled(aBool);
            this.iNumberLabel.setEnabled(aBool);
        }
    }

    /**
     * A label that has the appearance of a link that can be clicked to show a
     * small information window about the ID.
     * 
     */
    private class ExtraInfoHyperLinkLabel extends TGC_TLabel {

        /**
         * Auto-generated serial version UID.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Constructs a link label with the given text.
         * 
         * @param aLinkText
         *            The text of the link.
         */
        public ExtraInfoHyperLinkLabel(String aLinkText) {
            // Wraps the text in HTML underline tags and, with the blue foreground, makes the label
            // look like a hyperlink.
            super("<html><u>" + aLinkText + "</u></html>"); //$NON-NLS-1$ //$NON-NLS-2$
            this.setForeground(Color.BLUE);

            // Shows a hand cursor while the pointer is over the label, restores the default cursor
            // when it leaves, and opens the info dialog on a click.
            this.addMouseListener(new MouseListener() {

                public void mouseClicked(MouseEvent someEvent) {
                    showMoreInfoDialog();
                }

                public void mouseEntered(MouseEvent someEvent) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }

                public void mouseExited(MouseEvent someEvent) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }

                public void mousePressed(MouseEvent someEvent) {
                    /* Intentionally left empty. */}

                public void mouseReleased(MouseEvent someEvent) {
                    /*
                     * Intentionally left empty. It serves just as a
                     * complementary method to mousePressed()
                     */}
            });
        }

        /**
         * Show a more information message dialog when this link is triggered.
         */
        private void showMoreInfoDialog() {
            // A disabled label still receives mouse events, so this check keeps the link inactive
            // while the extend panel is locked.
            if (this.isEnabled()) {
                JOptionPane.showMessageDialog(this, Loc
                        .translate("ie.overwrite.infoPanel.message"),
                        Loc.translate("ie.overwrite.infoPanel.title"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }
}
