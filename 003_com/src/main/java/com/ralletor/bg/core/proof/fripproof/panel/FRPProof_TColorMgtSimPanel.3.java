package com.ralletor.bg.core.proof.fripproof.panel;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;

import java.awt.Dimension;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Panel for the colour management settings in two layouts, one with simulation and one without.
 * Each layout has its own set of components, and each is fixed to explicit sizes by one of the two
 * sizing methods below.
 */
public class FRPProof_TColorMgtSimPanel extends JPanel {

   private BG_TInfoPane                iCStratComboWithInfoPanel4Sim;
   private BG_TInfoPane                iCStratComboWithInfoPanel4Proof;

   private TGC_TLabelFieldCardLayout   iSourceProcessFromFilePanel4Sim;

   private TGC_TLabel                  iNbr1;
   private TGC_TLabel                  iNbr1sim;
   private TGC_TLabel                  iNbr2sim;

   private TGC_TLabelFieldCardLayout   iCStratCheckBoxPanel;
   private TGC_TLabelFieldCardLayout   iCStratComboPanel;
   private TGC_TLabelFieldCardLayout   iSourceProcessFromFilePanel;
   private TGC_TLabelFieldCardLayout   iSourceProcessPanel;
   private TGC_TLabelFieldCardLayout   iDestinationProcessPanel;
   private TGC_TLabelFieldCardLayout   iRendIntPanel;
   private TGC_TLabelFieldCardLayout   iKMappingPanel;
   private TGC_TLabelFieldCardLayout   iCStratCheckBoxPanel4Sim;
   private TGC_TLabelFieldCardLayout   iCStratComboPanel4Sim;
   private TGC_TLabelFieldCardLayout   iSourceProcessPanel4Sim;
   private TGC_TLabelFieldCardLayout   iDestinationProcessPanel4Sim;
   private TGC_TLabelFieldCardLayout   iRendIntPanel4Sim;
   private TGC_TLabelFieldCardLayout   iKMappingPanel4Sim;
   private JButton                     iMCButton4Sim;

   private TGC_TLabelFieldCardLayout   iCStratCheckBoxPanel4Proof;
   private TGC_TLabelFieldCardLayout   iCStratComboPanel4Proof;
   private TGC_TLabelFieldCardLayout   iDestinationProcessPanel4Proof;
   private TGC_TLabelFieldCardLayout   iRendIntPanel4Proof;
   private TGC_TLabelFieldCardLayout   iKMappingPanel4Proof;

   private TGC_TLabel                  iSource;
   private TGC_TLabel                  iDestination;
   private TGC_TLabel                  iRend;

   private TGC_TLabel                  iSource2;
   private TGC_TLabel                  iDestination2;
   private TGC_TLabel                  iRend2;

   private TGC_TLabel                  iDestination3;
   private TGC_TLabel                  iRend3;

   private TGC_TLabel                  iBlack;
   private TGC_TLabel                  iBlack4Sim;
   private TGC_TLabel                  iBlack4Proof;

   /**
    * Fixes the sizes of the simulation and proof components. Labels and checkbox panels share a
    * 140-pixel column. The other columns are 100, 120 and 445 pixels wide. Every height comes from
    * the combo box row.
    */
   private void setSizesObjsWithSimulation() {
      Dimension dim = new Dimension();
      Dimension nbr = new Dimension();
      Dimension kMap = new Dimension();
      Dimension rend = new Dimension();
      Dimension nbrButton = new Dimension();

      // A throwaway combo box supplies the row height, so each fixed row matches a combo box under
      // the current look and feel rather than a hard-coded pixel value.
      Dimension panelDim = new JComboBox<>().getPreferredSize();
      dim.height = panelDim.height;
      dim.width = 140;

      // Size, preferred, minimum and maximum all get the same value. This stops a layout manager
      // that honours minimum and maximum sizes from stretching or squeezing the component. A plain
      // setSize would be overwritten at the next layout pass.
      iCStratCheckBoxPanel4Sim.setSize(dim);
      iCStratCheckBoxPanel4Sim.setPreferredSize(dim);
      iCStratCheckBoxPanel4Sim.setMaximumSize(dim);
      iCStratCheckBoxPanel4Sim.setMinimumSize(dim);
      iSource2.setSize(dim);
      iSource2.setPreferredSize(dim);
      iSource2.setMaximumSize(dim);
      iSource2.setMinimumSize(dim);
      iDestination2.setSize(dim);
      iDestination2.setPreferredSize(dim);
      iDestination2.setMaximumSize(dim);
      iDestination2.setMinimumSize(dim);
      iRend2.setSize(dim);
      iRend2.setPreferredSize(dim);
      iRend2.setMaximumSize(dim);
      iRend2.setMinimumSize(dim);
      iBlack4Sim.setSize(dim);
      iBlack4Sim.setPreferredSize(dim);
      iBlack4Sim.setMaximumSize(dim);
      iBlack4Sim.setMinimumSize(dim);

      kMap.height = panelDim.height;
      kMap.width = 100;
      iKMappingPanel4Sim.setSize(kMap);
      iKMappingPanel4Sim.setPreferredSize(kMap);
      iKMappingPanel4Sim.setMaximumSize(kMap);
      iKMappingPanel4Sim.setMinimumSize(kMap);

      rend.height = panelDim.height;
      rend.width = 120;
      iRendIntPanel4Sim.setSize(rend);
      iRendIntPanel4Sim.setPreferredSize(rend);
      iRendIntPanel4Sim.setMaximumSize(rend);
      iRendIntPanel4Sim.setMinimumSize(rend);

      // The proof components reuse the dim, kMap and rend objects from the simulation components,
      // so both sets stay the same width.
      iCStratCheckBoxPanel4Proof.setSize(dim);
      iCStratCheckBoxPanel4Proof.setPreferredSize(dim);
      iCStratCheckBoxPanel4Proof.setMaximumSize(dim);
      iCStratCheckBoxPanel4Proof.setMinimumSize(dim);
      iDestination3.setSize(dim);
      iDestination3.setPreferredSize(dim);
      iDestination3.setMaximumSize(dim);
      iDestination3.setMinimumSize(dim);
      iRend3.setSize(dim);
      iRend3.setPreferredSize(dim);
      iRend3.setMaximumSize(dim);
      iRend3.setMinimumSize(dim);
      iBlack4Proof.setSize(dim);
      iBlack4Proof.setPreferredSize(dim);
      iBlack4Proof.setMaximumSize(dim);
      iBlack4Proof.setMinimumSize(dim);

      iKMappingPanel4Proof.setSize(kMap);
      iKMappingPanel4Proof.setPreferredSize(kMap);
      iKMappingPanel4Proof.setMaximumSize(kMap);
      iKMappingPanel4Proof.setMinimumSize(kMap);

      iRendIntPanel4Proof.setSize(rend);
      iRendIntPanel4Proof.setPreferredSize(rend);
      iRendIntPanel4Proof.setMaximumSize(rend);
      iRendIntPanel4Proof.setMinimumSize(rend);

      // The button is pinned at 100 pixels and row height, so longer button text does not widen
      // the row.
      nbrButton.height = panelDim.height;
      nbrButton.width = 100;
      iMCButton4Sim.setSize(nbrButton);
      iMCButton4Sim.setPreferredSize(nbrButton);
      iMCButton4Sim.setMaximumSize(nbrButton);
      iMCButton4Sim.setMinimumSize(nbrButton);

      final Dimension panelDim4SimDestAndProof = new Dimension();

      panelDim4SimDestAndProof.height = panelDim.height;
      panelDim4SimDestAndProof.width = 445;
      iCStratComboPanel4Sim.setSize(panelDim4SimDestAndProof);
      iCStratComboPanel4Sim.setPreferredSize(panelDim4SimDestAndProof);
      iCStratComboPanel4Sim.setMaximumSize(panelDim4SimDestAndProof);
      iCStratComboPanel4Sim.setMinimumSize(panelDim4SimDestAndProof);

      // The info pane keeps the combo row's width and is three rows high. With a 24-pixel combo
      // height it becomes 445 by 72.
      final Dimension dimStratCombo =
            new Dimension(panelDim4SimDestAndProof.width, panelDim4SimDestAndProof.height * 3);

      iCStratComboWithInfoPanel4Sim.setSize(dimStratCombo);
      iCStratComboWithInfoPanel4Sim.setPreferredSize(dimStratCombo);
      iCStratComboWithInfoPanel4Sim.setMaximumSize(dimStratCombo);
      iCStratComboWithInfoPanel4Sim.setMinimumSize(dimStratCombo);

      iSourceProcessPanel4Sim.setSize(panelDim4SimDestAndProof);
      iSourceProcessPanel4Sim.setPreferredSize(panelDim4SimDestAndProof);
      iSourceProcessPanel4Sim.setMaximumSize(panelDim4SimDestAndProof);
      iSourceProcessPanel4Sim.setMinimumSize(panelDim4SimDestAndProof);

      iSourceProcessFromFilePanel4Sim.setSize(panelDim4SimDestAndProof);
      iSourceProcessFromFilePanel4Sim.setPreferredSize(panelDim4SimDestAndProof);
      iSourceProcessFromFilePanel4Sim.setMaximumSize(panelDim4SimDestAndProof);
      iSourceProcessFromFilePanel4Sim.setMinimumSize(panelDim4SimDestAndProof);

      iDestinationProcessPanel4Sim.setSize(panelDim4SimDestAndProof);
      iDestinationProcessPanel4Sim.setPreferredSize(panelDim4SimDestAndProof);
      iDestinationProcessPanel4Sim.setMaximumSize(panelDim4SimDestAndProof);
      iDestinationProcessPanel4Sim.setMinimumSize(panelDim4SimDestAndProof);

      iCStratComboPanel4Proof.setSize(panelDim4SimDestAndProof);
      iCStratComboPanel4Proof.setPreferredSize(panelDim4SimDestAndProof);
      iCStratComboPanel4Proof.setMaximumSize(panelDim4SimDestAndProof);
      iCStratComboPanel4Proof.setMinimumSize(panelDim4SimDestAndProof);

      iCStratComboWithInfoPanel4Proof.setSize(dimStratCombo);
      iCStratComboWithInfoPanel4Proof.setPreferredSize(dimStratCombo);
      iCStratComboWithInfoPanel4Proof.setMaximumSize(dimStratCombo);
      iCStratComboWithInfoPanel4Proof.setMinimumSize(dimStratCombo);

      iDestinationProcessPanel4Proof.setSize(panelDim4SimDestAndProof);
      iDestinationProcessPanel4Proof.setPreferredSize(panelDim4SimDestAndProof);
      iDestinationProcessPanel4Proof.setMaximumSize(panelDim4SimDestAndProof);
      iDestinationProcessPanel4Proof.setMinimumSize(panelDim4SimDestAndProof);

      // The preferred size of iNbr1 is read before iNbr1 is pinned, so it keeps the size its
      // content produces. The copied values then give iNbr2sim the same size. For example, 18 by
      // 16 fixes both labels at 18 by 16.
      final Dimension nbrPref = iNbr1.getPreferredSize();
      nbr.height = nbrPref.height;
      nbr.width = nbrPref.width;
      iNbr1.setSize(nbr);
      iNbr1.setPreferredSize(nbr);
      iNbr1.setMaximumSize(nbr);
      iNbr1.setMinimumSize(nbr);

      iNbr2sim.setSize(nbr);
      iNbr2sim.setPreferredSize(nbr);
      iNbr2sim.setMaximumSize(nbr);
      iNbr2sim.setMinimumSize(nbr);
   }

   /**
    * Fixes the sizes for the layout without simulation, using the unsuffixed fields. Here
    * iRendIntPanel shares the 140-pixel column, iKMappingPanel is 130 pixels wide and the wide
    * panels are 450. Apart from iNbr2sim, which both methods set, neither method touches the
    * other's components.
    */
   private void setSizesObjsWithoutSimulation() {
      Dimension dim = new Dimension();
      Dimension nbr = new Dimension();
      Dimension kMap = new Dimension();

      Dimension panelDim = new JComboBox<>().getPreferredSize();
      dim.height = panelDim.height;
      dim.width = 140;

      iCStratCheckBoxPanel.setSize(dim);
      iCStratCheckBoxPanel.setPreferredSize(dim);
      iCStratCheckBoxPanel.setMaximumSize(dim);
      iCStratCheckBoxPanel.setMinimumSize(dim);
      iSource.setSize(dim);
      iSource.setPreferredSize(dim);
      iSource.setMaximumSize(dim);
      iSource.setMinimumSize(dim);
      iDestination.setSize(dim);
      iDestination.setPreferredSize(dim);
      iDestination.setMaximumSize(dim);
      iDestination.setMinimumSize(dim);
      iRend.setSize(dim);
      iRend.setPreferredSize(dim);
      iRend.setMaximumSize(dim);
      iRend.setMinimumSize(dim);

      iRendIntPanel.setSize(dim);
      iRendIntPanel.setPreferredSize(dim);
      iRendIntPanel.setMaximumSize(dim);
      iRendIntPanel.setMinimumSize(dim);

      iBlack.setSize(dim);
      iBlack.setPreferredSize(dim);
      iBlack.setMaximumSize(dim);
      iBlack.setMinimumSize(dim);

      kMap.height = panelDim.height;
      kMap.width = 130;
      iKMappingPanel.setSize(kMap);
      iKMappingPanel.setPreferredSize(kMap);
      iKMappingPanel.setMaximumSize(kMap);
      iKMappingPanel.setMinimumSize(kMap);

      final Dimension panelDim4Simul = new Dimension();

      panelDim4Simul.height = panelDim.height;
      panelDim4Simul.width = 450;

      iCStratComboPanel.setSize(panelDim4Simul);
      iCStratComboPanel.setPreferredSize(panelDim4Simul);
      iCStratComboPanel.setMaximumSize(panelDim4Simul);
      iCStratComboPanel.setMinimumSize(panelDim4Simul);

      iSourceProcessPanel.setSize(panelDim4Simul);
      iSourceProcessPanel.setPreferredSize(panelDim4Simul);
      iSourceProcessPanel.setMaximumSize(panelDim4Simul);
      iSourceProcessPanel.setMinimumSize(panelDim4Simul);

      iDestinationProcessPanel.setSize(panelDim4Simul);
      iDestinationProcessPanel.setPreferredSize(panelDim4Simul);
      iDestinationProcessPanel.setMaximumSize(panelDim4Simul);
      iDestinationProcessPanel.setMinimumSize(panelDim4Simul);

      iSourceProcessFromFilePanel.setSize(panelDim4Simul);
      iSourceProcessFromFilePanel.setPreferredSize(panelDim4Simul);
      iSourceProcessFromFilePanel.setMaximumSize(panelDim4Simul);
      iSourceProcessFromFilePanel.setMinimumSize(panelDim4Simul);

      // In this layout only iNbr1sim and iNbr2sim take the preferred size of iNbr1. iNbr1 itself
      // is left unpinned here.
      final Dimension nbrPref = iNbr1.getPreferredSize();
      nbr.height = nbrPref.height;
      nbr.width = nbrPref.width;
      iNbr1sim.setSize(nbr);
      iNbr1sim.setPreferredSize(nbr);
      iNbr1sim.setMaximumSize(nbr);
      iNbr1sim.setMinimumSize(nbr);

      iNbr2sim.setSize(nbr);
      iNbr2sim.setPreferredSize(nbr);
      iNbr2sim.setMaximumSize(nbr);
      iNbr2sim.setMinimumSize(nbr);
   }
}
