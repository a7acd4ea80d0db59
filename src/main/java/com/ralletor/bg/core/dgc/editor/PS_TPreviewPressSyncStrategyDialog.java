/*
 * Opens a read-only view of one history entry's strategy change. The entry's user and description
 * appear on top, and below them a preview of the entry's strategy for the given ink sits in a
 * white area with a light gray frame. The window disposes on close and fixes its packed preferred
 * size as both its size and its minimum size.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IHistory_Element;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * A PressSync strategy preview dialog.
 *
 */
public class PS_TPreviewPressSyncStrategyDialog extends BG_TInternalOptionDialog {

    /**
     * The ctor.
     * @param parentDocument
     *      The parent document.
     * @param modalityType
     *      The modality type.
     * @param historyElement
     *      The history element for which the strategy should be viewed.
     * @param ink
     *      The ink which is being previewed.
     */
    public PS_TPreviewPressSyncStrategyDialog(PS_TDocument parentDocument,
                                              Dialog.ModalityType modalityType,
                                              PSC_IHistory_Element historyElement,
                                              PSC_TInk ink)
    {
        super(parentDocument, modalityType);

        setDefaultCloseOperation(
                javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setFrameIcon(PS_ManageCurveSetsPanel.kSingleCurveIcon);
        // The title joins the document title, the fixed history label and the entry's date/time
        // display.
        setTitle(parentDocument.getTitle() + " History: Strategy Change | "
                + historyElement.getDateTimeDisplay());

        PS_UserAndDescriptionPanel panel =
                new PS_UserAndDescriptionPanel(historyElement.getUserName(),
                        historyElement.getUserInfo());
        panel.setReadOnly(true);

        // With a null selector the preview builds its own strategy table. Because basic and detail
        // columns are on, that table sits in a split pane beside a graph 240 high, with keyboard
        // selection off.
        PS_TPreviewPressSyncStrategyPanel psStrategyPreviewPanel = new
                PS_TPreviewPressSyncStrategyPanel(parentDocument,
                historyElement.getPSStrategy(), ink, null, true,
                true, false, 240);

        JPanel p = new JPanel(new BorderLayout(0, 15));
        p.add(panel, BorderLayout.NORTH);

        JPanel centerPanel = new JPanel(new GridLayout(1,1));
        centerPanel.setBackground(Color.WHITE);
        psStrategyPreviewPanel.setBackground(Color.WHITE);
        // The 1 px gray matte border frames the area, and the 10 px empty border pads the preview
        // inside it.
        centerPanel.setBorder(new MatteBorder(1, 1, 1, 1, Color.LIGHT_GRAY));
        psStrategyPreviewPanel.setBorder(new EmptyBorder(10,10,10,10));

        centerPanel.add(psStrategyPreviewPanel);


        p.add(centerPanel, BorderLayout.CENTER);
        setContent(p);

        pack();

        // set size and minimum size to the preferred size
        Dimension dim = this.getPreferredSize();
        // This runs after pack so the preferred size reflects the content. Set as the minimum, it
        // keeps the dialog from shrinking below its packed layout.
        this.setSize(dim);
        this.setMinimumSize(dim);
    }
}
