/*
 * Builds a three-tab options panel (Selection, Mockup, Publish) around one IMP2WCR_TOptionsModel,
 * which the constructor creates, passes to the superclass and then hands to each child panel; the
 * publish panel gets the model's delegate instead. The same model feeds the selection panel twice,
 * as its book-pages model and its sheets model. update and launch forward to the child panels,
 * while the panel listens to the model and calls checkOptions when one of four properties changes.
 */
package com.ralletor.bg.print.impose.imp2wcr.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMockUpPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.print.publish.panel.PUB_TPublishPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class IMP2WCR_TOptionsPanel extends TGF_TAbstractOptionsPanel implements
        PropertyChangeListener {
    private static final long serialVersionUID = 1L;
    protected JTabbedPane iTabGroup;
    protected SelectionPanel iSelectionPanel;
    protected PUB_TPublishPanel iPublishPanel; // Pyrout
    protected TGC_TMockUpPanel iMockUpPanel; // MockUp

    private final static String sFormatInternal = "InternalFormat";
    private final static String sOutputFormat = "OutputFormat";

    public IMP2WCR_TOptionsPanel() {
        // The cast after the localization calls depends on getModel returning this same instance.
        super(new IMP2WCR_TOptionsModel());
        // All three localization databases are registered before any child panel is built.
        Loc.addDatabase("imp2wcr");
        Loc.addDatabase("pyr");
        Loc.addDatabase("pub");

        IMP2WCR_TOptionsModel model = (IMP2WCR_TOptionsModel) this.getModel();
        // Registering here means propertyChange receives every change the model fires from now on,
        // including ones fired while the child panels are built.
        model.addPropertyChangeListener(this);

        try {
            iTabGroup = new JTabbedPane();
            // The model is passed twice because it implements both the book-pages and the sheets
            // model interfaces that SelectionPanel needs.
            iSelectionPanel = new SelectionPanel(model, model);
            iPublishPanel = new PUB_TPublishPanel(model.getDelegate());
            iMockUpPanel = new TGC_TMockUpPanel(model);

            // The publish panel shows its download panel, keeps its input-file controls disabled
            // and hides the prepare-for-viewing checkbox.
            iPublishPanel.setShowDownloadPanel(true);
            iPublishPanel.setEnabledInputFiles(false);
            iPublishPanel.setShowPrepareForViewingCheckBox(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //
        // Construct Tabbs...
        //
        JTabbedPane tab = new JTabbedPane();
        // Tabs are added in a fixed order: Selection, Mockup, Publish.
        iTabGroup = tab;

        JPanel pp = new JPanel(new BorderLayout());

        // Each tab wraps its child panel in a 5-pixel empty margin on every side.
        pp.setBorder(new EmptyBorder(5, 5, 5, 5));
        pp.add(BorderLayout.CENTER, iSelectionPanel);

        tab.addTab("Selection", pp);

        pp = new JPanel(new BorderLayout());
        pp.setBorder(new EmptyBorder(5, 5, 5, 5));
        pp.add(BorderLayout.CENTER, iMockUpPanel);

        tab.addTab("Mockup", pp);

        pp = new JPanel(new BorderLayout());
        pp.setBorder(new EmptyBorder(5, 5, 5, 5));
        pp.add(BorderLayout.CENTER, iPublishPanel);

        tab.addTab("Publish", pp);

        setLayout(new BorderLayout());
        add(BorderLayout.CENTER, tab);
    }

    /**
     * Refreshes selection, mockup and publish panels in that order, then re-checks options; any
     * Throwable is printed and shown through Msg.error so that a failing child does not escape
     * update.
     */
    public void update() {
        try {
            this.iSelectionPanel.update();
            this.iMockUpPanel.update();
            updatePyroutPanel();
            checkOptions();
        } catch (Throwable exc) {
            exc.printStackTrace();
            Msg.error(this, "IMP2JDFI_TOptionsPanelPDF.update:"
                    + exc.toString());
        }
    }

    /**
     * refresh the publish panel from the model
     */
    private void updatePyroutPanel() {
        this.iPublishPanel.update();
    }

    /**
     * Launches the mockup panel before the selection panel; a failure is only printed, so the
     * second launch is skipped if the first throws.
     */
    public void launch() {

        try {
            this.iMockUpPanel.launch();
            this.iSelectionPanel.launch();
        } catch (Exception exc1) {
            exc1.printStackTrace();
        }
    }

    /**
     * Only the four listed property names lead to checkOptions; all other property changes are
     * ignored.
     */
    public void propertyChange(PropertyChangeEvent pEvt) {
        String pName = pEvt.getPropertyName();
        try {
            if (pName.equals("LayerSelection")) {
                checkOptions();
            } else if (pName.equals("ImposeProof")) {
                checkOptions();
            } else if (pName.equals("Tile")) {
                checkOptions();
            } else if (pName.equals(sOutputFormat)) {
                checkOptions();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private void checkOptions() {
        IMP2WCR_TOptionsModel m = (IMP2WCR_TOptionsModel) this.getModel();
    }
}
