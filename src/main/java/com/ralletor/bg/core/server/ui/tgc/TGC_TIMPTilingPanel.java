/*
 * Swing panel that edits tiling settings through a TGC_IIMPTilingModel: two check boxes and three
 * distance fields are each built with the model and a parameter name ("Tile", "MarkOnlyTile",
 * "TileWidth", "TileHeight", "TileOverlap"). update() calls update on every control and then
 * reapplies visibility. A click on the no-tiling box also reapplies visibility, hiding the
 * mark-only box and the dimensions group while that box is selected.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class TGC_TIMPTilingPanel extends JPanel {

    public TGC_TIMPTilingPanel(TGC_IIMPTilingModel model) {
        iModel = model;
        setLayout(new BorderLayout());
        setOpaque(false);

        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BorderLayout());

        iNoTiling
          = new TGC_TCheckBox(
            model,
            Loc.translate("tgc.caption.NoTiling"),
            "Tile",
            true);
        // updateVisibility is not called in the constructor, so the dependent controls stay
        // visible until update() runs or the box is clicked.
        iNoTiling.setSelected(true);
        p.add("North", iNoTiling);

        iAllowMarkOnlyTiles
          = new TGC_TCheckBox(
            model,
            Loc.translate("tgc.caption.AllowMarkOnlyTiles"),
            "MarkOnlyTile",
            false);
        p.add("Center", iAllowMarkOnlyTiles);

        BG_TGroup group = new BG_TGroup(Loc.translate("tgc.caption.TilingDimensions"));
        group.setOpaque(false);
        // Three rows of two columns hold the label and field pairs for width, height and overlap,
        // one row each.
        group.setLayout(new GridLayout(3, 2, 0, 2));
        group.add(iTileWidthL = new TGC_TLabel(Loc.translate("tgc.caption.TilingWidth")));
        group.add(iTileWidthE = new TGC_TDistance(model, "TileWidth"));
        iTileWidthL.setLabelFor(iTileWidthE);
        iTileWidthE.setDisplayName(Loc.translate("tgc.publicparameter.TileWidth"));
        iTileWidthE.setMax(new BG_TUInt32(100000000L));
        group.add(iTileHeightL = new TGC_TLabel(Loc.translate("tgc.caption.TilingHeight")));
        group.add(iTileHeightE = new TGC_TDistance(model, "TileHeight"));
        iTileHeightL.setLabelFor(iTileHeightE);
        iTileHeightE.setDisplayName(Loc.translate("tgc.publicparameter.TileHeight"));
        iTileHeightE.setMax(new BG_TUInt32(100000000L));
        group.add(iTileOverlapL = new TGC_TLabel(Loc.translate("tgc.caption.TilingOverlap")));
        group.add(iTileOverlapE = new TGC_TDistance(model, "TileOverlap"));
        iTileOverlapL.setLabelFor(iTileOverlapE);
        iTileOverlapE.setMax(new BG_TUInt32(100000000L));

        // This group is the parent of iTileWidthE, which updateVisibility uses to hide or show all
        // three rows at once.
        p.add("South", group);

        // Placing p at West inside a panel placed at North keeps the controls at their preferred
        // size in the top-left corner instead of stretching them.
        JPanel leftPanel = new JPanel();
        leftPanel.setOpaque(false);
        leftPanel.setLayout(new BorderLayout());
        leftPanel.add("West", p);

        add("North", leftPanel);

        iNoTiling.addActionListener(new TilingListener());
    }

    /**
     * Controls are refreshed before visibility is reapplied, so the hide/show step reads the check
     * box state just set from the model.
     */
    public void update() {
        iNoTiling.update();
        iAllowMarkOnlyTiles.update();
        iTileWidthE.update();
        iTileHeightE.update();
        iTileOverlapE.update();
        updateVisibility();
    }

    public void launch() {
    }

    protected TGC_IIMPTilingModel iModel;
    private TGC_TCheckBox iNoTiling;
    private TGC_TCheckBox iAllowMarkOnlyTiles;

    private TGC_TLabel iTileWidthL;
    private TGC_TDistance iTileWidthE;
    private TGC_TLabel iTileHeightL;
    private TGC_TDistance iTileHeightE;
    private TGC_TLabel iTileOverlapL;
    private TGC_TDistance iTileOverlapE;

    private void updateVisibility() {
        boolean visible = !iNoTiling.isSelected();
        iAllowMarkOnlyTiles.setVisible(visible);
        // Hiding the parent group hides its labels and fields together, so the individual fields
        // need no setVisible calls.
        iTileWidthE.getParent().setVisible(visible); // make them all visible via the grid
    }

    /**
     * Static, so a tab caption can be obtained without building the panel.
     */
    public static String CaptionForTab() {
        return Loc.translate("tgc.caption.tiling");
    }

    // listener class
    private class TilingListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            updateVisibility();
        }
    }

}
