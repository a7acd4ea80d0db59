/*
 * Builds an editing panel for an ordered list of ink names kept in one option string: a one-column
 * JTable over ICUT_TSmartInkTableModel, add, remove, up and down buttons, a hint text and a
 * trim-box checkbox. The table model owns the rows and writes them back to the options model after
 * each change. This panel moves rows and keeps the selection and the button states in step. Cells
 * are drawn and edited through two smart ink combos, each bound to its own scratch option and each
 * given an extra ANY SPOTCOLOR choice. Call update() to load everything from the options model;
 * until then the table has no rows.
 */
package com.ralletor.bg.pack.step.panel.icut;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSegmentedGradientBox;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartInkCombo;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

/**
 *  This panel describes the cutline panel. It allows the selection of spot ink colors
 *  and a cutpath trimbox.
 */
public class ICUT_TSmartInkTable extends JPanel implements ActionListener {

   private JTable iTable;
   private TGF_TDefaultOptionsModel iModel;
   private ICUT_TSmartInkTableModel iTModel;
   private JButton iPlus, iMinus;
   private JButton iUp, iDown;
   private TGC_TCheckBox iUseTrimBox;
   /**
    * iCutInk1 is the cell editor's combo and iCutInk2 the renderer's; each is bound to its own
    * scratch option.
    */
   private ICUT_TSmartInkCombo iCutInk1, iCutInk2;
   private ICUT_TSmartInkCombo iCutInk;

   /**
    * 
    * @param iKey value of the key in the table.
    */
   public ICUT_TSmartInkTable(TGF_TDefaultOptionsModel aModel, String iKey, T_TName aFactory) {
      super();
      setOpaque(false);

      setLayout(new GridBagLayout());

      iModel = aModel;
      // The table model reads and writes the option named by iKey.
      iTModel = new ICUT_TSmartInkTableModel(aModel, iKey);
      iTable = new JTable(iTModel);
      iTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // Ends an active edit when the table loses focus, so a combo choice is stored through
      // setValueAt instead of staying pending.
      iTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
      iTable.setOpaque(false);

      iCutInk = new ICUT_TSmartInkCombo(iModel, iKey, aFactory, null);
      iCutInk.setAllowPublicParameterSupport(true);

      // Editor and renderer get separate combos because the renderer calls setValue for every cell
      // it paints, and a shared combo would lose the value being edited.
      iCutInk1 = new ICUT_TSmartInkCombo(iModel, "InternalDieShape1", aFactory, null);
      iCutInk1.setAllowPublicParameterSupport(false);

      iCutInk2 = new ICUT_TSmartInkCombo(iModel, "InternalDieShape2", aFactory, null);
      iCutInk2.setAllowPublicParameterSupport(false);

      // Editable values

      TableColumn colorColumn = iTable.getColumnModel().getColumn(0);
      colorColumn.setCellEditor(new ICUT_TSmartInkEditor(iCutInk1));
      colorColumn.setCellRenderer(new ICUT_TSmartInkRenderer(iCutInk2));

      // The table fills a 6 by 6 grid block at the origin and takes all the extra space; the
      // controls placed later have zero weight.
      GridBagConstraints lC = new GridBagConstraints();
      lC.insets = new Insets(0, 0, 0, 0);
      lC.gridx = 0;
      lC.gridy = 0;
      lC.gridwidth = 6;
      lC.gridheight = 6;
      lC.weightx = 1.0;
      lC.weighty = 1.0;
      lC.fill = GridBagConstraints.BOTH;

      // Truncated to int, so a 16-pixel row becomes 24 and a 15-pixel row becomes 22.
      iTable.setRowHeight((int)(1.5*iTable.getRowHeight()));
      JScrollPane lInkScrollPane = new BG_TScrollPane(iTable);
      lInkScrollPane.setPreferredSize(new Dimension(300, 200));
      // With the minimum equal to the preferred size, GridBagLayout cannot shrink the scroll pane
      // below 300 by 200 when space is short.
      lInkScrollPane.setMinimumSize(lInkScrollPane.getPreferredSize());
      add(lInkScrollPane, lC);

      lC.insets = new Insets(5, 0, 0, 0);
      lC.gridwidth = 1;
      lC.weightx = 0;
      lC.weighty = 0;
      lC.fill = GridBagConstraints.HORIZONTAL;

      // On macOS the four buttons form one segmented strip under the table at grid row 7.
      // Elsewhere they stack as text buttons in column 7, beside the table.
      if (BG_TSystem.MAC_OS_X) {
         // Create segmented buttons
         iPlus = new JButton(BG_TImageIcon.LoadImageFor("mac_plus"));
         iPlus.putClientProperty("JButton.buttonType", "segmentedGradient");
         iPlus.putClientProperty("JButton.segmentPosition", "middle");
         iPlus.setFocusable(false);

         iMinus = new JButton(BG_TImageIcon.LoadImageFor("mac_min"));
         iMinus.putClientProperty("JButton.buttonType", "segmentedGradient");
         iMinus.putClientProperty("JButton.segmentPosition", "middle");
         iMinus.setFocusable(false);

         iUp = new JButton(BG_TImageIcon.LoadImageFor("mac_up"));
         iUp.putClientProperty("JButton.buttonType", "segmentedGradient");
         iUp.putClientProperty("JButton.segmentPosition", "middle");
         iUp.setFocusable(false);

         iDown = new JButton(BG_TImageIcon.LoadImageFor("mac_down"));
         iDown.putClientProperty("JButton.buttonType", "segmentedGradient");
         iDown.putClientProperty("JButton.segmentPosition", "only");
         iDown.setFocusable(false);

         // Merge into a combinedbox
         BG_TSegmentedGradientBox iMacButtons = new BG_TSegmentedGradientBox();
         iMacButtons.setBorder(BG_TBorderFactory.createSegmentedGradientBorder());

         iMacButtons.add(iPlus);
         iMacButtons.add(iMinus);
         iMacButtons.add(iUp);
         iMacButtons.add(iDown);

         Box lBox = Box.createHorizontalBox();
         lBox.add(iMacButtons);

         lC.gridx = 0;
         lC.gridy = 7;
         lC.gridheight = 1;
         add(lBox, lC);

      } else {
         // Create buttons
         iPlus = new JButton(Loc.translate("icut.table.add"));
         // gridy is still 0 here, so these buttons take rows 0 to 3.
         lC.gridx = 7;
         lC.gridheight = 1;
         lC.fill = GridBagConstraints.HORIZONTAL;
         add(iPlus, lC);

         iMinus = new JButton(Loc.translate("icut.table.remove"));
         lC.gridy++;
         add(iMinus, lC);

         iUp = new JButton(Loc.translate("icut.table.up"));
         lC.gridy++;
         add(iUp, lC);

         iDown = new JButton(Loc.translate("icut.table.down"));
         lC.gridy++;
         add(iDown, lC);
      }

      iPlus.addActionListener(this);
      iMinus.addActionListener(this);
      iUp.addActionListener(this);
      iDown.addActionListener(this);

      // Filter selections
      iMinus.setEnabled(false);
      iUp.setEnabled(false);
      iDown.setEnabled(false);
      ListSelectionModel lsm = iTable.getSelectionModel();
      lsm.addListSelectionListener(new ListSelectionListener() {

         // Remove needs a selection. Up and down also need at least two rows and a selected row
         // that is not already at that end. For example, with three rows and row 0 selected, up
         // stays disabled and down is enabled.
         public void valueChanged(ListSelectionEvent e) {
            ListSelectionModel lsm = (ListSelectionModel)e.getSource();
            iMinus.setEnabled(!lsm.isSelectionEmpty());

            iUp.setEnabled(false);
            iDown.setEnabled(false);
            if (iTModel.getRowCount() > 1) {
               if (!lsm.isSelectionEmpty()) {
                  int row = iTable.getSelectedRow();
                  if (row > 0)
                     iUp.setEnabled(true);
                  if (row < iTModel.getRowCount() - 1)
                     iDown.setEnabled(true);
               }
            }
         }
      });

      // Hint text
      lC.insets = new Insets(3, 0, 1, 0);
      JTextArea leftarea = new JTextArea(Loc.translate("icut.cutpath.cutinkhint"));
      leftarea.setEditable(false);
      leftarea.setFocusable(false);
      leftarea.putClientProperty("JComponent.sizeVariant", "small");
      leftarea.setLineWrap(false);
      leftarea.setWrapStyleWord(false);
      leftarea.setOpaque(false);
      // The hint goes in row 7, right-aligned across columns 4 and 5, so it shares that row with
      // the macOS button strip.
      lC.gridy = 7;
      lC.gridheight = 1;
      lC.gridx = 4;
      lC.gridwidth = 2;
      lC.fill = GridBagConstraints.NONE;
      lC.anchor = GridBagConstraints.EAST;
      add(leftarea, lC);
      
      // For trim box usage
      iUseTrimBox = new TGC_TCheckBox(iModel,  Loc.translate("icut.caption.cuttrimbox"), "InternalCutPathTrimBox");
      iUseTrimBox.setAllowPublicParameterSupport(false);
      iUseTrimBox.setOpaque(false);
      iUseTrimBox.setBorder(new EmptyBorder(0, 0, 0, 0));
      lC.gridx = 0;
      lC.gridy++;
      lC.gridwidth = 6;
      lC.fill = GridBagConstraints.NONE;
      lC.anchor = GridBagConstraints.WEST;
      lC.insets = new Insets(2, 0, 0, 0);
      add(iUseTrimBox, lC);

}

   /**
    * Make sure the model gets updated
    *
    */
   public void update() {
      // Empties the two scratch options before the combos refresh. iUseTrimBox.update() comes
      // after iTModel.update(), and iTModel.update() is where InternalCutPathTrimBox is set from
      // the parsed string.
      iModel.setOption("InternalDieShape1", new String(""));
      iModel.setOption("InternalDieShape2", new String(""));
      iCutInk1.update();
      iCutInk2.update();
      iTModel.update();
      iCutInk1.update(iModel.getChainInputs());
      iCutInk2.update(iModel.getChainInputs());
      iUseTrimBox.update();
     
      iTModel.fireTableDataChanged();
   }

   /**
    * Uses the table's baseline as this panel's baseline for alignment.
    */
   public int getBaseline(int width, int height) {
      return iTable.getBaseline(width, height);
   }

   /**
    * Applies the pressed button to the selected row, then reselects the affected row and opens its
    * editor.
    */
   public void actionPerformed(ActionEvent e) {

      // The row is read before clearSelection, because getSelectedRow returns -1 afterwards.
      int lRow = iTable.getSelectedRow();

      try {
         iTable.getSelectionModel().clearSelection();

         if (e.getSource() == iPlus) {
            // The new empty row becomes the last row, so it is the one that goes straight into
            // edit mode.
            iTModel.addNewGridLine();
            lRow = iTModel.getRowCount() - 1;
            iTModel.fireTableDataChanged();
         } else if (e.getSource() == iMinus) {
            if (lRow >= 0) {
               iMinus.setEnabled(false);

               // Ending the edit first stores the open combo's value at lRow before the rows
               // shift.
               iTable.getCellEditor(lRow, 0).stopCellEditing();

               iTModel.removeGridLineAt(lRow);
               iTModel.fireTableDataChanged();

               // Keeps the index in range. Removing index 2 of three rows leaves indices 0 and 1,
               // so lRow becomes 1. Removing the only row gives -1, and then nothing is
               // reselected.
               int lRowCount = iTModel.getRowCount() - 1;
               if (lRow > lRowCount)
                  lRow = lRowCount;
            }
         } else if (e.getSource() == iUp) {
            if (lRow > 0) {

               // A move is a remove followed by an insert of the same value. For example, [A,B,C]
               // with row 1 moved up becomes [A,C] and then [B,A,C], and the selection follows to
               // row 0.
               Object lValue = iTModel.getValueAt(lRow);

               iTable.getCellEditor(lRow, 0).stopCellEditing();
               iTModel.removeGridLineAt(lRow);
               iTModel.insertGridLineAt(lValue, lRow - 1);

               iTModel.fireTableDataChanged();
               lRow = lRow - 1;
            }
         } else if (e.getSource() == iDown) {
            if (lRow < iTModel.getRowCount() - 1) {
               Object lValue = iTModel.getValueAt(lRow);

               iTable.getCellEditor(lRow, 0).stopCellEditing();
               iTModel.removeGridLineAt(lRow);
               iTModel.insertGridLineAt(lValue, lRow + 1);

               iTModel.fireTableDataChanged();
               lRow = lRow + 1;
            }
         }
      } catch (Exception ex) {
         // The exception is only printed, and the row is still reselected below.
         ex.printStackTrace();
      }

      // Reselecting the row fires the selection listener, which recomputes the button states.
      if (lRow >= 0) {
         iTable.editCellAt(lRow, 0);
         iTable.setRowSelectionInterval(lRow, lRow);
         iTable.setColumnSelectionInterval(0, 0);
      }

      // This is the combo opened by editCellAt; it is null when no cell is being edited.
      JComponent lComp = (JComponent)iTable.getEditorComponent();
      if (lComp != null)
         lComp.grabFocus();
   }

   /**
    * Needs to add tge 'any_spotcolor' combo item extra to the combo 
    *
    */
   private class ICUT_TSmartInkCombo extends TGC_TSmartInkCombo {

      public ICUT_TSmartInkCombo(TGF_IOptions anOptionsModel, String anOption, T_TName aFactory,
                                 CMS_TProxy cmsproxy) {
         super(anOptionsModel, anOption, aFactory, cmsproxy);

         addExtras();
      }

      /**
       * Puts the ANY SPOTCOLOR entry back after the base class refreshes its choices from the
       * chain inputs.
       */
      public void update(BG_TFileInfo[] iChainInputs) {
         super.update(iChainInputs);

         addExtras();
      }

      /**
       * Appends ANY SPOTCOLOR to both the internal values and the shown labels unless the internal
       * values already hold it, so repeated calls add it only once. Index 0 of the choices is the
       * internal Vector and index 1 is the label array. The new label goes at the end of a longer
       * copy of that array, and SetChoices installs both lists.
       */
      public void addExtras() {
         Object[] lChoices = getCombo().GetChoices();
         Vector lVecInternalValues = (Vector)lChoices[0];
        
         // smart ink combo is updated, look for the 'ANY_SPOTCOLOR" entry
         // return if found
         for (int i = 0; i < lVecInternalValues.size(); i++) {		 
		   if ("ANY SPOTCOLOR".equals(lVecInternalValues.elementAt(i)))
             return;
			 
         }
    
         String[] lArrExternalValues = (String[])lChoices[1];     
         String[] lExternalValues = new String[lVecInternalValues.size() + 1];

         for (int i = 0; i < lArrExternalValues.length; i++)
            lExternalValues[i] = lArrExternalValues[i];
         lExternalValues[lArrExternalValues.length] = new String("ANY SPOTCOLOR");
		 lVecInternalValues.add(new String("ANY SPOTCOLOR")); 
         getCombo().SetChoices(lVecInternalValues, lExternalValues);
      }
   }

   private class ICUT_TSmartInkEditor extends DefaultCellEditor {

      private ICUT_TSmartInkCombo iCombo;

      public ICUT_TSmartInkEditor(ICUT_TSmartInkCombo aCombo) {
         // The check box is only needed by the base constructor; putting the combo in
         // editorComponent makes the base class return the combo instead.
         super(new JCheckBox());
         iCombo = aCombo;
         editorComponent = iCombo;
      }

      public Object getCellEditorValue() {
         // Runs the combo's own action handler with a null event before reading getValue(). JTable
         // passes the returned value to setValueAt when editing stops.
         iCombo.getCombo().actionPerformed((ActionEvent)null);
         return iCombo.getValue();
      }

      public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {

         editorComponent = iCombo;
         String str = (String)value;
         iCombo.setValue(str);
         
         // The combo being edited uses the highlight background.
         editorComponent.setBackground(SystemColor.controlHighlight);
         editorComponent.setForeground(table.getForeground());
               
         return editorComponent;
      }

   }

   private class ICUT_TSmartInkRenderer extends BG_TDefaultTableCellRenderer {

      private ICUT_TSmartInkCombo iCombo;

      public ICUT_TSmartInkRenderer(ICUT_TSmartInkCombo aCombo) {
         super();
         iCombo = aCombo;
      }

      /**
       * A single combo paints every cell: each call loads that row's value and colours into it,
       * and JTable draws it at the cell position.
       */
      public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

        String str = (String)value;
        iCombo.setValue(str);   

           if (isSelected || hasFocus) {
            iCombo.setBackground(SystemColor.controlHighlight);
        }
        else {
            iCombo.setBackground(table.getBackground());
        }
        iCombo.setForeground(table.getForeground());
          
         return iCombo;
      }

   }

}
