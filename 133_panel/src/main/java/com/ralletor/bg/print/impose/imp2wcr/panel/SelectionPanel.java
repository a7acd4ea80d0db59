/*
 * Shows a book/page selection group and a layers list side by side, bound to the book-pages and
 * sheets models passed in. Both controls are visible only when the sheets model reports exactly
 * one input whose file type, upper-cased, is "IMP"; update refreshes them only in that case, and
 * Recall sets their visibility. launch either launches the layers list for a single input or
 * resets the book and page selections to their defaults. When a refresh fails, an error is shown
 * and the enclosing options panel, if there is one, is cancelled.
 */
package com.ralletor.bg.print.impose.imp2wcr.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_IOptionNames;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_IBookPagesModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_IImposeProofOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_ISheetsOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TBookPagesGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLayersList;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPlugInDoesNotKnowException;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * this class will display the layers list and the book/page selection
 */

public class SelectionPanel extends JPanel {
    /**
     * Display modes; Recall compares them only for equality, so their numeric values carry no
     * meaning.
     */
    private static final int sPressSheet = 0;
    private static final int sOneUp = 1;
    private static final int sSpread = 2;

    // input & output status
    private TGC_IImposeProofOptionsModel iImposeProofModel;

    private TGC_IBookPagesModel iBookPagesModel;

    // portions
    private TGC_TBookPagesGroup iBookPageSel;
    private JLabel iAllLayers, iAllSheets;
    private TGC_TLayersList iLayersList;
    private GridLayout iLeftLayout;

    // dependencies
    private TGC_ISheetsOptionsModel iSheetsModel;

    /**
     * The sheets model feeds the layers list and every input query here; the book-pages model
     * feeds the selection group and the defaults set by launch2.
     */
    public SelectionPanel(TGC_IBookPagesModel aBookPagesModel,
            TGC_ISheetsOptionsModel aSheetsModel) {
        // store dependencies
        iSheetsModel = aSheetsModel;
        iBookPagesModel = aBookPagesModel;
        // construct layout
        iLayersList = new TGC_TLayersList(iSheetsModel);
        iBookPageSel = new TGC_TBookPagesGroup(iBookPagesModel);
        iBookPageSel.doLayout();
        JPanel lLeft = new JPanel();
        // One row of two columns puts the book/page group in the left cell and the layers list in
        // the right.
        iLeftLayout = new GridLayout();
        iLeftLayout.setColumns(2);
        iLeftLayout.setRows(1);
        lLeft.setBorder(new EmptyBorder(5, 5, 5, 5));
        lLeft.setLayout(iLeftLayout);
        lLeft.add(iBookPageSel);
        lLeft.add(iLayersList);
        // construct panel
        add(lLeft);
    }

    /**
     * Static, so a caption can be obtained without an instance; the text comes from Loc.
     */
    public static String CaptionForTab() {
        return Loc.translate("Selection");
    }

    /**
     * The refresh runs only for a single IMP input, but Recall always runs, so visibility follows
     * the current inputs even when nothing is refreshed; for example, two inputs skip update1 and
     * both controls end up hidden.
     */
    public void update() {
        Boolean lImpose = false;
        int lPage = sPressSheet;
        BG_TFileInfo[] lImages = iSheetsModel.getInputs();
        if (lImages != null && lImages.length == 1
                && lImages[0].GetFileType().toUpperCase().equals("IMP")) {
            update1();
        }
        Recall();
    }

    /**
     * Refreshes the layers list before the book/page group.
     */
    private void update1() {
        try {
            BG_TFileInfo[] lImages = iSheetsModel.getInputs();
            iLayersList.update();
            iBookPageSel.update();
        } catch (TGC_TPlugInDoesNotKnowException exc) {
            exc.printStackTrace();
            String mesg = exc.getMessage();
            if (mesg != null) {
                Msg.error(this, mesg);
            }
            try {
                // getAncestorOfClass yields null when this panel is not inside such an options
                // panel, hence the null check before Cancel.
                TGF_TAbstractOptionsPanel dialog = (TGF_TAbstractOptionsPanel) SwingUtilities
                        .getAncestorOfClass(TGF_TAbstractOptionsPanel.class,
                                this);
                if (dialog != null) {
                    dialog.Cancel();
                }
            } catch (Throwable exc2) {
                // The nested catch keeps a failing Cancel from escaping the error handler.
                exc2.printStackTrace();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            // Any other failure is reported under a localized message key with the exception text,
            // followed by the same cancel attempt.
            Msg.error(this, "tgc.message.IMP_EXCEPTION", exc.toString());
            try {
                TGF_TAbstractOptionsPanel dialog = (TGF_TAbstractOptionsPanel) SwingUtilities
                        .getAncestorOfClass(TGF_TAbstractOptionsPanel.class,
                                this);
                if (dialog != null) {
                    dialog.Cancel();
                }
            } catch (Throwable exc2) {
                exc2.printStackTrace();
            }
        }
    }

    /**
     * Unlike update, only the number of inputs is checked here, not the file type: null or
     * anything other than one input resets the selections, while exactly one input launches the
     * layers list.
     */
    public void launch() {
        BG_TFileInfo[] images = iSheetsModel.getInputs();
        if (images == null || images.length != 1) {
            launch2();
        } else {
            launch1();
        }
    }

    private void launch1() {
        iLayersList.launch();
    }

    private void launch2() {
        // The page selection is reset before the book selection, both to the defaults from
        // AT_IOptionNames.
        iBookPagesModel.setPageSelection(AT_IOptionNames.sDefaultPageSelection);
        iBookPagesModel.setBookSelection(AT_IOptionNames.sDefaultBookSelection);
    }

    /**
     * Reruns Recall on any action event it is registered for.
     */
    private class AL1 implements ActionListener {
        public void actionPerformed(ActionEvent pEvt) {
            Recall();
        }
    }

    /**
     * Starts from sOneUp and switches to sPressSheet only for a single IMP input; for example, one
     * input of type "pdf" keeps lPage at 1 and hides both controls, whereas a single "imp" input
     * shows them.
     */
    private void Recall() {
        BG_TFileInfo[] lImages = iSheetsModel.getInputs();
        int lPage = sOneUp;
        // the selection controls are only shown for a single IMP input
        if (lImages != null && lImages.length == 1
                && lImages[0].GetFileType().toUpperCase().equals("IMP")) {
            lPage = sPressSheet;
        }
        // Both controls share one visibility flag, so they are always shown or hidden together.
        iBookPageSel.setVisible(lPage == sPressSheet);
        iLayersList.setVisible(lPage == sPressSheet);
    }
}
