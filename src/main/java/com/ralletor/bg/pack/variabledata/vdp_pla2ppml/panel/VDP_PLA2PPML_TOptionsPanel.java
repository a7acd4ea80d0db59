/*
 * Builds the grid options panel: a grids list, a content group, and two CardLayout holders that
 * switch together between a database/variable-fill pair and a static-fill/empty pair. The
 * constructor registers the panel for three model properties before building and laying out its
 * controls. Each of those property changes calls update, which reads VDP_VARIABLE_GRID for the
 * selected grid, shows the matching cards and refreshes only the groups on them. With no grid
 * selected (index below zero), the variable cards are shown and the static group is left
 * untouched.
 */
package com.ralletor.bg.pack.variabledata.vdp_pla2ppml.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class VDP_PLA2PPML_TOptionsPanel
  extends TGF_TAbstractOptionsPanel
  implements VDP_PLA2PPML_IOptionNames, PropertyChangeListener
{

  protected boolean                 iFirst         = true;
  protected JLabel                  iGridsLbl;
  protected VDP_PLA2PPML_TGridsGroup      iGridsGroup;
  protected VDP_PLA2PPML_TContentGroup    iContentGroup;
  protected VDP_PLA2PPML_TDatabaseGroup   iDatabaseGroup;
  protected VDP_PLA2PPML_TVariableFillGroup iVariableGroup;
  protected VDP_PLA2PPML_TStaticFillGroup   iStaticGroup;
  protected JPanel	            iEmptyPanel;
  protected JPanel                  iCardHolder1;
  protected JPanel                  iCardHolder2;

  /**
   * Runs once when the class loads, so the vdp_pla2ppml database is added before any instance's
   * BuildControls translates its keys.
   */
  static
  {
    Loc.addDatabase("vdp_pla2ppml");
  }

  public VDP_PLA2PPML_TOptionsPanel()
  {
    // The no-argument form creates its own fresh VDP_PLA2PPML_TOptionsModel.
    this(new VDP_PLA2PPML_TOptionsModel());
  }

  public VDP_PLA2PPML_TOptionsPanel(VDP_PLA2PPML_IOptionsEx zModel)
  {
    // The model must implement both interfaces; a model that is not a TGF_TAbstractOptionsModel
    // fails here with a ClassCastException.
    super((TGF_TAbstractOptionsModel)zModel);
    // Without event firing on VDP_VARIABLE_GRID, switching a grid between variable and static
    // would not reach propertyChange, and the cards would not flip.
    zModel.setFireEvent("VDP_VARIABLE_GRID", true);
    zModel.addPropertyChangeListener("VDP_VARIABLE_GRID", this);
    zModel.addPropertyChangeListener("GridIdx", this);
    zModel.addPropertyChangeListener("NrGrids", this);
    // BuildControls must come first because LayoutControls adds the components it creates.
    BuildControls(); LayoutControls();
  }

  protected void BuildControls()
  {
    VDP_PLA2PPML_IOptionsEx vModel = (VDP_PLA2PPML_IOptionsEx)getModel();
    iGridsLbl = new JLabel(Loc.translate("vdp_pla2ppml.Grids"));
    iGridsGroup = new VDP_PLA2PPML_TGridsGroup(vModel);
    iContentGroup = new VDP_PLA2PPML_TContentGroup(vModel);
    iDatabaseGroup = new VDP_PLA2PPML_TDatabaseGroup(vModel);
    iVariableGroup = new VDP_PLA2PPML_TVariableFillGroup(vModel);
    iStaticGroup = new VDP_PLA2PPML_TStaticFillGroup(vModel);
    iEmptyPanel = new JPanel();
    iCardHolder1 = new JPanel(); iCardHolder2 = new JPanel();
  }

  /**
   * Grid: column 0 holds the label in row 0 and the grids group over rows 1–2; column 1 holds the
   * content group in row 1 and card holder 1 in row 2; column 2 holds card holder 2 over rows 1–2.
   * removeAll on each container lets a second call rebuild the layout rather than add duplicates.
   */
  protected void LayoutControls()
  {
    // Each card holder shows either the "variable" or the "static" card.
    iCardHolder1.removeAll();
    iCardHolder1.setLayout(new CardLayout());
    // The card names must match the strings passed to selectGridType; both holders use the same
    // two names so one call flips both.
    iCardHolder1.add(iDatabaseGroup, "variable");
    iCardHolder1.add(iStaticGroup, "static");

    iCardHolder2.removeAll();
    iCardHolder2.setLayout(new CardLayout());
    iCardHolder2.add(iVariableGroup, "variable");
    iCardHolder2.add(iEmptyPanel, "static");
    JPanel zPanel = this;
    zPanel.removeAll();
    zPanel.setLayout(new GridBagLayout());
    GridBagConstraints zC = new GridBagConstraints();

    zC.gridy = 0; zC.gridx = 0;
    zC.insets = new Insets(2, 2, 2, 2);
    zC.anchor = GridBagConstraints.NORTHWEST;
    zC.fill = GridBagConstraints.NONE;
    zC.weightx = 0.0;
    zPanel.add(iGridsLbl, zC);
    zC.gridy++;
    zC.fill = GridBagConstraints.BOTH;
    zC.gridwidth = 1;  zC.gridheight = 2;
    zC.weightx = 0.0; zC.weighty = 1.0;
    zPanel.add(iGridsGroup, zC);

    zC.gridx++;
    // A negative top inset moves the cell's contents 4 pixels up; it is reset to 2 for the next
    // cell and set back to -4 for card holder 2.
    zC.insets = new Insets(-4, 2, 2, 2);
    zC.gridheight = 1;
    zC.weightx = 1; zC.weighty = 0;
    zPanel.add(iContentGroup, zC);
    zC.gridy = 2;
    zC.insets = new Insets(2, 2, 2, 2);
    zC.weighty = 1;
    zPanel.add(iCardHolder1, zC);
    zC.gridx++;
    zC.gridy = 1;
    zC.insets = new Insets(-4, 2, 2, 2);
    zC.gridheight = 2;
    zPanel.add(iCardHolder2, zC);
  }

  /**
   * zType is expected to be "variable" or "static"; CardLayout.show leaves the current card in
   * place for a name it does not know.
   */
  protected void selectGridType(String zType)
  {
    ((CardLayout)iCardHolder1.getLayout()).show(iCardHolder1, zType);
    ((CardLayout)iCardHolder2.getLayout()).show(iCardHolder2, zType);
  }

  public void update()
  {
    VDP_PLA2PPML_IOptionsEx vModel =
      (VDP_PLA2PPML_IOptionsEx)getModel();
    if (vModel.getGridIdx() >= 0)
    {
      iGridsGroup.update();
      iContentGroup.update();
      // A grid that lacks the option is treated as variable: null becomes 1, so the first branch
      // is taken; only a stored 0 selects the static cards.
      BG_TUInt32 zHasDatabase = (BG_TUInt32)
        vModel.getOption("VDP_VARIABLE_GRID");
      if (zHasDatabase == null)
      {
        zHasDatabase = new BG_TUInt32(1L);
      }
      if (zHasDatabase.intValue() != 0)
      {
        selectGridType("variable");
        iDatabaseGroup.update();
        iVariableGroup.update();
      }
      else
      {
        selectGridType("static");
        iStaticGroup.update();
      }
    }
    else
    {
      selectGridType("variable");
      iGridsGroup.update();
      iContentGroup.update();
      iDatabaseGroup.update();
      iVariableGroup.update();
    }
  }

  /**
   * Only the three properties registered in the constructor trigger a full update; any other name
   * is ignored.
   */
  public void propertyChange(PropertyChangeEvent zEvent)
  {
    String zName = zEvent.getPropertyName();
    if (zName.equals("GridIdx") || zName.equals("NrGrids") ||
      zName.equals("VDP_VARIABLE_GRID"))
    {
      update();
    }
  }

}
