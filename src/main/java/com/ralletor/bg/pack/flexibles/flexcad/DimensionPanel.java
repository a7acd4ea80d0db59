/*
 * Builds a Swing panel for editing the size and seal settings of a Design: a preview image sits at
 * the top left, and a grid of labelled controls sits beside it. Each control's listener writes one
 * named field through tryToSetField, which shows an error dialog when the design rejects the
 * value. Most listeners then call updateDimensionControls, which reads the design back into the
 * visible controls. setDesign hides the controls whose fields the design lacks and loads the rest.
 * The focus listeners swap the preview between a picture for the focused field and the picture for
 * the design type.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Design;
import com.ralletor.bg.pack.flexibles.JNI.Icons;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Holds one Design at a time in iDesign. Every control reads from it and writes into it by string
 * field name, so a non-null design must be set with setDesign before any control is edited.
 */
public class DimensionPanel extends JPanel {
  
  /**
   * Lays out every control the panel can show and wires its listeners. Nothing is loaded or hidden
   * here; setDesign later decides what is visible and fills in the values.
   */
  public DimensionPanel(boolean aIncludeTitledBorder) {    
    setName("Dimensions");
    setLayout(new GridBagLayout());

    if (aIncludeTitledBorder)
    {
      setBorder(new TitledBorder(Localization.translate("flexcad.dimension.DimensionsandSealing")));
    }

    // The preview image is anchored at the top of the panel, even
    // before the design preview has been set
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTH;
    // The preview starts out disabled and with no image; setDesign gives it its text and picture.
    iDimensionPreview = new GalleryImage(120,120,"uk",-1);
    iDimensionPreview.setEnabled(false);
    add(iDimensionPreview, gbc);
    setEnabled(false);
    
    // The dimension controls are placed next to the preview
    iDimensionControls = new JPanel();    
    // The same constraints object is reused after the preview was added, so this weight, fill and
    // inset apply only to the controls panel, which takes the spare width.
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.insets = new Insets(0, 20, 0, 20);
    add(iDimensionControls, gbc);
    iDimensionControls.setLayout(new GridBagLayout());
    
    // Labels go in column 0, anchored to the east, with a 32-pixel left inset so they sit flush
    // against their fields.
    GridBagConstraints gbcLabel = new GridBagConstraints();
    gbcLabel.anchor = GridBagConstraints.EAST;

    gbcLabel.gridx = 0;
    gbcLabel.insets = new Insets(3, 32, 3, 7);

    // Fields span columns 1 and 2. With gridy left as RELATIVE and gridx fixed, GridBagLayout puts
    // each component in the first free row of its columns, so a label and the field added after it
    // share a row.
    GridBagConstraints gbcField = new GridBagConstraints();
    gbcField.anchor = GridBagConstraints.WEST;
    gbcField.gridwidth = 2;
    gbcField.gridx = 1;
    gbcField.insets = new Insets(3, 0, 3, 0);
    
    // Separators span all three columns, so each one starts a new row below everything added
    // before it.
    GridBagConstraints gbcSeparator = new GridBagConstraints();
    gbcSeparator.anchor = GridBagConstraints.WEST;
    gbcSeparator.fill = GridBagConstraints.HORIZONTAL;
    gbcSeparator.gridwidth = 3;
    gbcSeparator.gridx = 0;
    gbcSeparator.weightx = 1.0;
    gbcSeparator.insets = new Insets(12, 0, 6, 0);

    TitledSeparator sep = new TitledSeparator(Localization.translate("flexcad.dimension.Dimensions"));
    iDimensionControls.add(sep, gbcSeparator);

    // Width
    iWidthLabel = new JLabel(Localization.translate("flexcad.dimension.Width:"));
    iWidthField = new DimensionField(6);
    // Returns false when the design rejects the width, so the field learns of the failure. On
    // success it refreshes only the values, because the design may have changed other fields as a
    // result.
    iWidthField.setChangeListener(new ValueChangeListener() {
      public boolean valueChanged() {
        if (!tryToSetField("width", iWidthField.getMM())) return false;
        updateDimensionControls(false,true);
        return true;
      }
    });
    // Shows the width picture while the field has focus; the listener goes back to the type
    // picture when focus leaves.
    iWidthField.addFocusListener(new PreviewFocusListener("width"));

    iDimensionControls.add(iWidthLabel, gbcLabel);
    iDimensionControls.add(iWidthField, gbcField);
    

    // Length
    iLengthLabel = new JLabel(Localization.translate("flexcad.dimension.Length:"));
    iLengthField = new DimensionField(6);
    iLengthField.setChangeListener(new ValueChangeListener() {
      public boolean valueChanged() {
        if (!tryToSetField("length", iLengthField.getMM())) return false;
        updateDimensionControls(false,true);
        return true;
      }
    });
    iLengthField.addFocusListener(new PreviewFocusListener("length"));

    iDimensionControls.add(iLengthLabel, gbcLabel);
    iDimensionControls.add(iLengthField, gbcField);    
    
    // Depth
    iDepthLabel = new JLabel(Localization.translate("flexcad.dimension.Depth:"));
    iDepthField = new DimensionField(6);
    iDepthField.setChangeListener(new ValueChangeListener() {
      public boolean valueChanged() {
        if (!tryToSetField("depth", iDepthField.getMM())) return false;
        updateDimensionControls(false,true);
        return true;
      }
    });
    iDepthField.addFocusListener(new PreviewFocusListener("depth"));
    
    iDimensionControls.add(iDepthLabel, gbcLabel);
    iDimensionControls.add(iDepthField, gbcField);    

    // Seals
    iSealsSeparator = new TitledSeparator(Localization.translate("flexcad.dimension.Seals"));
    iDimensionControls.add(iSealsSeparator, gbcSeparator);
    
    // Type
    iTypeLabel = new JLabel(Localization.translate("flexcad.dimension.Type:"));
    iDimensionControls.add(iTypeLabel, gbcLabel);
    // The listener compares with == against this array, which works because the combo returns the
    // same string objects it was built from. The first entry maps to 3 seals and the second to 4.
    final String[] typeLabels = {Localization.translate("flexcad.dimension.3seals"), Localization.translate("flexcad.dimension.4seals")};
    iTypeCombo = new JComboBox(typeLabels);
    iTypeCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        tryToSetField("numseals", iTypeCombo.getSelectedItem() == typeLabels[0] ? 3 : 4);
        updateDimensionControls(false, true);
      }
    });
    iDimensionControls.add(iTypeCombo, gbcField);

    // Orientation
    iOrientationLabel = new JLabel(Localization.translate("flexcad.dimension.Orientation:"));
    
    // The icons are stored in the order bottom, left, top, right. The selected index is stored as
    // the orientation and matches the side index used in updateDimensionControls.
    Vector orientationLabels = new Vector();
    orientationLabels.add(0, Icons.getIcon("sachet_fold_bottom.png"));
    orientationLabels.add(1, Icons.getIcon("sachet_fold_left.png"));
    orientationLabels.add(2, Icons.getIcon("sachet_fold_top.png"));
    orientationLabels.add(3, Icons.getIcon("sachet_fold_right.png"));
    iOrientationsPanel = new RadioButtonsPanel(orientationLabels);
    iOrientationsPanel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int newOrientation = iOrientationsPanel.getSelectedIndex();
        tryToSetField("orientation", newOrientation);
        updateDimensionControls(false, true);
      }
    });
    
    iDimensionControls.add(iOrientationLabel, gbcLabel);
    iDimensionControls.add(iOrientationsPanel, gbcField);
    
    
    // Top seal
    iTopSealLabel = new JLabel(Localization.translate("flexcad.dimension.TopSeal:"));
    iTopSealField = new DimensionField(6);
    // Unlike the width, length and depth listeners, the seal-size listeners return the design's
    // answer without refreshing the other controls.
    iTopSealField.setChangeListener(new ValueChangeListener() {
      public boolean valueChanged() {
        return tryToSetField("topseal", iTopSealField.getMM());
      }
    });
    iTopSealField.addFocusListener(new PreviewFocusListener("topseal"));
    
    iTopSealStyleCheckBox = new JCheckBox(Localization.translate("flexcad.dimension.OpenGusset"));
    // Stores 1 when the box is checked and 0 when it is not, then reloads the values.
    iTopSealStyleCheckBox.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        tryToSetField("topsealstyle", iTopSealStyleCheckBox.isSelected() ? 1 : 0);
        updateDimensionControls(false,true);
      }
    });
    iTopSealStyleCheckBox.addFocusListener(new PreviewFocusListener("topsealstyle"));
    
    iDimensionControls.add(iTopSealLabel, gbcLabel);
    // Puts the field and its checkbox on one grid row, with a 12-pixel gap between them.
    // updateDimensionControls shows the whole box when the design has either the seal size or the
    // seal style.
    iTopSealBox = Box.createHorizontalBox();
    iTopSealBox.add(iTopSealField);
    iTopSealBox.add(Box.createHorizontalStrut(12));
    iTopSealBox.add(iTopSealStyleCheckBox);
    iDimensionControls.add(iTopSealBox, gbcField);

    // Bottom seal
    iBottomSealLabel = new JLabel(Localization.translate("flexcad.dimension.BottomSeal:"));
    iBottomSealField = new DimensionField(6);
    iBottomSealField.setChangeListener(new ValueChangeListener() {
      public boolean valueChanged() {
        return tryToSetField("bottomseal", iBottomSealField.getMM());
      }
    });
    iBottomSealField.addFocusListener(new PreviewFocusListener("bottomseal"));
    
    iBottomSealStyleCheckBox = new JCheckBox(Localization.translate("flexcad.dimension.OpenGusset"));
    iBottomSealStyleCheckBox.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        tryToSetField("bottomsealstyle", iBottomSealStyleCheckBox.isSelected() ? 1 : 0);
        updateDimensionControls(false,true);
      }
    });
    iBottomSealStyleCheckBox.addFocusListener(new PreviewFocusListener("bottomsealstyle"));
    
    iDimensionControls.add(iBottomSealLabel, gbcLabel);
    iBottomSealBox = Box.createHorizontalBox();
    iBottomSealBox.add(iBottomSealField);
    iBottomSealBox.add(Box.createHorizontalStrut(12));
    iBottomSealBox.add(iBottomSealStyleCheckBox);
    iDimensionControls.add(iBottomSealBox, gbcField);
    
        
    // Side seal
    iSideSealLabel = new JLabel(Localization.translate("flexcad.dimension.SideSeal:"));
    iSideSealField = new DimensionField(6);
    iSideSealField.setChangeListener(new ValueChangeListener() {
      public boolean valueChanged() {
        return tryToSetField("sideseal", iSideSealField.getMM());
      }
    });
    iSideSealField.addFocusListener(new PreviewFocusListener("sideseal"));
    
    iSideSealTypeCheckBox = new JCheckBox(Localization.translate("flexcad.dimension.OpenGusset"));
    iSideSealTypeCheckBox.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        tryToSetField("sidesealstyle", iSideSealTypeCheckBox.isSelected() ? 1 : 0);
        updateDimensionControls(false,true);
      }
    });
    iSideSealTypeCheckBox.addFocusListener(new PreviewFocusListener("sidesealstyle"));
    
    iDimensionControls.add(iSideSealLabel, gbcLabel);
    iSideSealBox = Box.createHorizontalBox();
    iSideSealBox.add(iSideSealField);
    iSideSealBox.add(Box.createHorizontalStrut(12));
    iSideSealBox.add(iSideSealTypeCheckBox);
    iDimensionControls.add(iSideSealBox, gbcField);        
    
    
    // Join
    final String[] joinLabels = {Localization.translate("flexcad.dimension.BackLeft"), Localization.translate("flexcad.dimension.BackRight")};
    iJoinLabel = new JLabel(Localization.translate("flexcad.dimension.Join:"));
    iDimensionControls.add(iJoinLabel, gbcLabel);    
    iJoinCombo = new JComboBox(joinLabels);
    iJoinCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The design stores the join as 1 or 2, not as a zero-based index: Back Right (the second
        // entry) gives 2, and any other selection gives 1.
        int newJoin = (iJoinCombo.getSelectedItem() == joinLabels[1]) ? 2 : 1;
        tryToSetField("join", newJoin);
        updateDimensionControls(false, true);
      }
    });
    iDimensionControls.add(iJoinCombo, gbcField); 

 
    // Left seal
    iLeftSealLabel = new JLabel(Localization.translate("flexcad.dimension.LeftSeal:"));
    iLeftSealField = new DimensionField(6);
    iLeftSealField.setChangeListener(new ValueChangeListener() {
      public boolean valueChanged() {
        return tryToSetField("leftseal", iLeftSealField.getMM());
      }
    });
    iLeftSealField.addFocusListener(new PreviewFocusListener("leftseal"));
    
    iDimensionControls.add(iLeftSealLabel, gbcLabel);
    iDimensionControls.add(iLeftSealField, gbcField);    
    
    
    // Right seal
    iRightSealLabel = new JLabel(Localization.translate("flexcad.dimension.RightSeal:"));
    iRightSealField = new DimensionField(6);
    iRightSealField.setChangeListener(new ValueChangeListener() {
      public boolean valueChanged() {
        return tryToSetField("rightseal", iRightSealField.getMM());
      }
    });
    iRightSealField.addFocusListener(new PreviewFocusListener("rightseal"));
    
    iDimensionControls.add(iRightSealLabel, gbcLabel);
    iDimensionControls.add(iRightSealField, gbcField);

    
    // Back seal
    iBackSealSeparator = new TitledSeparator(Localization.translate("flexcad.dimension.BackSeal"));
    iDimensionControls.add(iBackSealSeparator, gbcSeparator);
    
    
    // Back seal size
    iBackSealLabel = new JLabel(Localization.translate("flexcad.dimension.Size:"));
    iBackSealField = new DimensionField(6);
    iBackSealField.setChangeListener(new ValueChangeListener() {
      public boolean valueChanged() {
        return tryToSetField("backseal", iBackSealField.getMM());
      }
    });
    iBackSealField.addFocusListener(new PreviewFocusListener("backseal"));
    
    iDimensionControls.add(iBackSealLabel, gbcLabel);
    iDimensionControls.add(iBackSealField, gbcField);

    
    // Back seal type
    iBackSealTypeLabel = new JLabel(Localization.translate("flexcad.dimension.Type:"));
    iDimensionControls.add(iBackSealTypeLabel, gbcLabel);
    
    // A local group that keeps the fin and lap radios mutually exclusive. Fin writes backsealtype
    // 0 and lap writes 1.
    ButtonGroup iBackSealTypeRadios = new ButtonGroup();

    GridBagConstraints gbcRadio =new GridBagConstraints();
    gbcRadio.gridx = 2;
    gbcRadio.anchor = GridBagConstraints.WEST;
    gbcRadio.insets = new Insets(0, 12, 0, 0);
    
    iFinSealRadio = new JRadioButton(Localization.translate("flexcad.dimension.FinSeal"));
    iFinSealLabel = new JLabel();
    iLapSealRadio = new JRadioButton(Localization.translate("flexcad.dimension.LapSeal"));
    iLapSealLabel = new JLabel();
    iFinSealRadio.addFocusListener(new PreviewFocusListener("backsealtype"));
    iLapSealRadio.addFocusListener(new PreviewFocusListener("backsealtype"));
    iFinSealRadio.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        tryToSetField("backsealtype", 0);
        updateDimensionControls(false, true);
      }
    });
    iLapSealRadio.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        tryToSetField("backsealtype", 1);
        updateDimensionControls(false, true);
      }
    });
    
    iBackSealTypeRadios.add(iFinSealRadio);
    iBackSealTypeRadios.add(iLapSealRadio);
    
    
    // Each radio takes only column 1 here, so its icon label can use column 2 (gbcRadio). The
    // width is set back to 2 right after for the rows below.
    gbcField.gridwidth = 1;
    iDimensionControls.add(iFinSealRadio, gbcField);
    iDimensionControls.add(iFinSealLabel, gbcRadio);
    iDimensionControls.add(iLapSealRadio, gbcField);
    iDimensionControls.add(iLapSealLabel, gbcRadio);
    gbcField.gridwidth = 2;
    
    iBackSealOrderLabel = new JLabel(Localization.translate("flexcad.dimension.Order:"));
    // An empty label in column 0 fills the slot beside the lap radio. Without it the order label
    // would take that slot and end up on the lap radio's row instead of the row below.
    iDummyLabel = new JLabel();
    iDimensionControls.add(iDummyLabel, gbcLabel);
    iDimensionControls.add(iBackSealOrderLabel, gbcLabel);
    final String[] orderLabels = {Localization.translate("flexcad.dimension.LeftoverRight"), Localization.translate("flexcad.dimension.RightoverLeft")};
    iBackSealOrder = new JComboBox(orderLabels);
    iBackSealOrder.addFocusListener(new PreviewFocusListener("backsealtype"));
    iBackSealOrder.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Left over Right (the first entry) is stored as 0, and Right over Left as 1.
        int order = 0;
        if (iBackSealOrder.getSelectedItem() == orderLabels[1])
          order = 1;
        tryToSetField("backsealorder", order);
        updateDimensionControls(false, true);
      }
    });
    iDimensionControls.add(iBackSealOrder, gbcField);

    // Back seal Position
    iBackSealPositionLabel = new JLabel(Localization.translate("flexcad.dimension.Position:"));
    iBackSealCenteredCheckBox = new JCheckBox(Localization.translate("flexcad.dimension.Centered"));
    // Checking Centered stores offset 0. Unchecking it stores the offset converted from whatever
    // the half-size field currently holds. The values are reloaded only in the checked case, which
    // fills the field with the half size that matches a centred seal.
    iBackSealCenteredCheckBox.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        // Runs before the loading guard, so the half-size field stays enabled only while the seal
        // is off-centre, even during a reload.
        iTopMostHalfSizeField.setEnabled(!iBackSealCenteredCheckBox.isSelected());
        // When updateDimensionControls calls setSelected to load the box, this listener fires too.
        // The guard keeps that reload from writing an offset back into the design.
        if (iLoadingCentered) return;
        double topMostHalfSize = ConvertTopMostHalfSizeToBackSealOffset(iTopMostHalfSizeField.getMM());
        tryToSetField("backsealoffset", iBackSealCenteredCheckBox.isSelected() ? 0 : topMostHalfSize);
        if (iBackSealCenteredCheckBox.isSelected())
          updateDimensionControls(false, true);
      }
    });
    iBackSealCenteredCheckBox.addFocusListener(new PreviewFocusListener("backsealtype"));

    iTopMostHalfSizeField = new DimensionField(6);
    // The user types the size of the top-most half of the back. The listener converts that size to
    // the offset the design stores, and returns false if the design rejects it.
    iTopMostHalfSizeField.setChangeListener(new ValueChangeListener() {
      public boolean valueChanged() {
        double topMostHalfSize = ConvertTopMostHalfSizeToBackSealOffset(iTopMostHalfSizeField.getMM());
        if (!tryToSetField("backsealoffset", topMostHalfSize)) return false;
        return true;
      }
    });
    // Overrides only focusGained, so the empty field name is never used. The preview is picked by
    // seal order: 0 gives "backhalflor", and anything else gives "backhalfrol". focusLost still
    // returns to the type picture.
    iTopMostHalfSizeField.addFocusListener(new PreviewFocusListener("") {
      public void focusGained(FocusEvent e) {
        setPreviewForField(iDesign.getField("backsealorder") == 0 ? "backhalflor" : "backhalfrol");
      }
    });

    iDimensionControls.add(iBackSealPositionLabel, gbcLabel);
    iDimensionControls.add(iBackSealCenteredCheckBox, gbcField);
    // An unnamed filler in column 0 pushes the half-size field onto the row under the Centered
    // checkbox.
    iDimensionControls.add(new JLabel(), gbcLabel);
    iDimensionControls.add(iTopMostHalfSizeField, gbcField);

    // Seal top/bottom shape controls
    iShapeSeparator = new TitledSeparator(Localization.translate("flexcad.dimension.Style"));
    iDimensionControls.add(iShapeSeparator, gbcSeparator);
    
    // Shape style of top seal
    final String[] shapeLabels = {Localization.translate("flexcad.dimension.Tapered"), Localization.translate("flexcad.dimension.Square")};
    iTopShapeLabel = new JLabel(Localization.translate("flexcad.dimension.Top:"));
    iDimensionControls.add(iTopShapeLabel, gbcLabel);
    iTopShapeCombo = new JComboBox(shapeLabels);
    iTopShapeCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Square (the second entry) is stored as 1, and Tapered as 0. The bottom combo below uses
        // the same mapping.
        int newShape = (iTopShapeCombo.getSelectedItem() == shapeLabels[1]) ? 1 : 0;
        tryToSetField("topshape", newShape);
        updateDimensionControls(false, true);
      }
    });
    iDimensionControls.add(iTopShapeCombo, gbcField);
    
    
    // Shape style of bottom seal
    iBottomShapeLabel = new JLabel(Localization.translate("flexcad.dimension.Bottom:"));
    iDimensionControls.add(iBottomShapeLabel, gbcLabel);
    iBottomShapeCombo = new JComboBox(shapeLabels);
    iBottomShapeCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int newShape = (iBottomShapeCombo.getSelectedItem() == shapeLabels[1]) ? 1 : 0;
        tryToSetField("bottomshape", newShape);
        updateDimensionControls(false, true);
      }
    });
    iDimensionControls.add(iBottomShapeCombo, gbcField);
  }
  
  /**
   * Takes a double, so the int codes from combos and checkboxes are widened. When the design
   * refuses the value, a modal dialog with only a Cancel button is shown and false is returned;
   * the design is expected to have kept its old value. Callers that ignore the result still reload
   * values afterwards, which puts the old value back into the control.
   */
  boolean tryToSetField(String aField, double aValue) {
    if (!this.iDesign.setField(aField, aValue)) {
      // Show a dialog to notify the user.
      (new OptionsDialog(null, Localization.translate("flexcad.error.valueoutofrange"), Localization.translate("flexcad.error.valueoutofrange2"),
          Localization.translate("flexcad.label.Cancel"))).setVisible(true);
      return false;
    }
    return true;    
  }
  
  /**
   * The first flag shows or hides each label and control by whether the design has the matching
   * field. The second flag copies the design's values into the controls. setDesign passes both
   * flags; the listeners pass only the second, because the set of fields does not change while
   * editing.
   */
  void updateDimensionControls(boolean aUpdateVisibility, boolean aUpdateValues)
  {
    if (aUpdateVisibility)
    {
      // Depth
      boolean visible = iDesign.hasField("depth");
      iDepthLabel.setVisible(visible);
      iDepthField.setVisible(visible);
      
      // Seals
      visible = iDesign.hasField("topseal") && !iDesign.hasField("backseal");
      iSealsSeparator.setVisible(visible);
      
      // Type
      visible = iDesign.hasField("numseals");      
      iTypeLabel.setVisible(visible);
      iTypeCombo.setVisible(visible);
      
      // Orientation
      visible = iDesign.hasField("orientation");      
      iOrientationLabel.setVisible(visible);
      iOrientationsPanel.setVisible(visible);
      
      // Back seal size
      visible = iDesign.hasField("backseal");
      iBackSealLabel.setVisible(visible);
      iBackSealField.setVisible(visible);
      iBackSealSeparator.setVisible(visible);
      
      // Side seal
      visible = iDesign.hasField("sideseal"); 
      iSideSealLabel.setVisible(visible);
      iSideSealField.setVisible(visible);
      
      // Back seal type
      visible = iDesign.hasField("backsealtype");
      iBackSealTypeLabel.setVisible(visible);
      iFinSealRadio.setVisible(visible);
      iLapSealRadio.setVisible(visible);
      iLapSealLabel.setVisible(visible);
      iFinSealLabel.setVisible(visible);

      // Back seal position
      visible = iDesign.hasField("backsealoffset");
      iBackSealPositionLabel.setVisible(visible);
      iBackSealCenteredCheckBox.setVisible(visible);
      iTopMostHalfSizeField.setVisible(visible);

      // Back seal order
      visible = iDesign.hasField("backsealorder");
      iBackSealOrderLabel.setVisible(visible);
      iBackSealOrder.setVisible(visible);
      iDummyLabel.setVisible(visible);
      
      // Top seal
      visible = iDesign.hasField("topseal");
      iTopSealLabel.setVisible(visible);
      iTopSealField.setVisible(visible);
      
      // Bottom seal
      visible = iDesign.hasField("bottomseal");
      iBottomSealLabel.setVisible(visible);
      iBottomSealField.setVisible(visible);
      
      // Left seal
      visible = iDesign.hasField("leftseal");
      iLeftSealLabel.setVisible(visible);
      iLeftSealField.setVisible(visible); 
      
      
      // Right seal
      visible = iDesign.hasField("rightseal");
      iRightSealLabel.setVisible(visible);
      iRightSealField.setVisible(visible);
      
      visible = iDesign.hasField("topsealstyle");
      iTopSealStyleCheckBox.setVisible(visible);      

      visible = iDesign.hasField("bottomsealstyle");
      iBottomSealStyleCheckBox.setVisible(visible);

      visible = iDesign.hasField("sidesealstyle");
      iSideSealTypeCheckBox.setVisible(visible);
      
      // The row box stays visible if either the size or the style exists. Its field and checkbox
      // are hidden one by one above, so a design with only a style shows just the checkbox.
      visible = iDesign.hasField("topseal") || iDesign.hasField("topsealstyle");
      iTopSealBox.setVisible(visible);

      // "Join"
      visible = iDesign.hasField("join");
      iJoinLabel.setVisible(visible);
      iJoinCombo.setVisible(visible);
      
      visible = iDesign.hasField("bottomseal") || iDesign.hasField("bottomsealstyle");
      iBottomSealBox.setVisible(visible);

      visible = iDesign.hasField("sideseal") || iDesign.hasField("sidesealstyle");
      iSideSealBox.setVisible(visible);
      
      visible = iDesign.hasField("bottomshape");
      iBottomShapeLabel.setVisible(visible);
      iBottomShapeCombo.setVisible(visible);

      visible = iDesign.hasField("topshape");
      iTopShapeLabel.setVisible(visible);
      iTopShapeCombo.setVisible(visible);

      visible = iDesign.hasField("bottomshape") || iDesign.hasField("topshape");
      iShapeSeparator.setVisible(visible);
    }
        
    // Each control is loaded only if its own visible flag is set. Visibility must therefore be
    // decided first: a control hidden by the pass above keeps its old value, and its field is
    // never read.
    if (aUpdateValues) 
    {

      if (iDepthField.isVisible())
        iDepthField.setMM(iDesign.getField("depth"));

      // Width and length are never hidden by the visibility pass, so once setDesign has run they
      // are always read back.
      if (iWidthField.isVisible())
        iWidthField.setMM(iDesign.getField("width"));
      
      if (iLengthField.isVisible())
        iLengthField.setMM(iDesign.getField("length"));
      
      if (iTopSealField.isVisible())
        iTopSealField.setMM(iDesign.getField("topseal"));
      
      if (iBottomSealField.isVisible())
        iBottomSealField.setMM(iDesign.getField("bottomseal"));
      
      if (iSideSealField.isVisible())
        iSideSealField.setMM(iDesign.getField("sideseal"));
      
      if (iLeftSealField.isVisible())
        iLeftSealField.setMM(iDesign.getField("leftseal"));
      
      if (iRightSealField.isVisible())
        iRightSealField.setMM(iDesign.getField("rightseal"));
      
      if (iBackSealField.isVisible())
        iBackSealField.setMM(iDesign.getField("backseal"));
   
      if (iFinSealRadio.isVisible())
        iFinSealRadio.setSelected(iDesign.getField("backsealtype") == 0);
      
      if (iLapSealRadio.isVisible())
        iLapSealRadio.setSelected(iDesign.getField("backsealtype") == 1);
      
      if (iBottomSealStyleCheckBox.isVisible())
        iBottomSealStyleCheckBox.setSelected(iDesign.getField("bottomsealstyle") == 1);
      
      if (iTopSealStyleCheckBox.isVisible())
        iTopSealStyleCheckBox.setSelected(iDesign.getField("topsealstyle") == 1);
      
      if (iSideSealTypeCheckBox.isVisible())
        iSideSealTypeCheckBox.setSelected(iDesign.getField("sidesealstyle") == 1);
      
      // The flag is cleared in finally so that a failure inside setSelected cannot leave the
      // Centered listener muted for good.
      if (iBackSealCenteredCheckBox.isVisible()) {
        iLoadingCentered = true;
        try {
          iBackSealCenteredCheckBox.setSelected(iDesign.getField("backsealoffset") == 0);
        } finally {
          iLoadingCentered = false;
        }
      }

      // Example: a lap seal, left over right, width 100 and back seal 10. An offset of -5 shows as
      // 50 + 5 - (-5) = 60.
      if (iTopMostHalfSizeField.isVisible()) {
        double topMostHalfSize = ConvertBackSealOffsetToTopMostHalfSize(iDesign.getField("backsealoffset"));
        iTopMostHalfSizeField.setMM(topMostHalfSize);
      }
        
      // Besides selecting the order, this swaps the fin and lap icons to the picture for the
      // current order. A value of 0 picks the "lor" images, and anything else picks the "rol"
      // images.
      if (iBackSealOrder.isVisible()) {
        if (iDesign.getField("backsealorder") == 0) {
          iBackSealOrder.setSelectedIndex(0);
          iLapSealLabel.setIcon(Icons.getIcon("lap_seal_lor.png"));
          iFinSealLabel.setIcon(Icons.getIcon("fin_seal_offcenter_lor.png"));
        }
        else {
          iBackSealOrder.setSelectedIndex(1);
          iLapSealLabel.setIcon(Icons.getIcon("lap_seal_rol.png"));
          iFinSealLabel.setIcon(Icons.getIcon("fin_seal_offcenter_rol.png"));
        }
      }
        
      
      // The asserts only run when assertions are enabled. Without them, any join other than 1
      // selects the second entry.
      if (iJoinCombo.isVisible()) {
        assert(iDesign.getField("join") == 1 || iDesign.getField("join") == 2);
        iJoinCombo.setSelectedIndex(iDesign.getField("join") == 1 ? 0 : 1);
      }
      
      if (iBottomShapeCombo.isVisible()) {
        assert(iDesign.getField("bottomshape") == 0 || iDesign.getField("bottomshape") == 1);
        iBottomShapeCombo.setSelectedIndex(iDesign.getField("bottomshape") == 0 ? 0 : 1);
      }

      if (iTopShapeCombo.isVisible()) {
        assert(iDesign.getField("topshape") == 0 || iDesign.getField("topshape") == 1);
        iTopShapeCombo.setSelectedIndex(iDesign.getField("topshape") == 0 ? 0 : 1);
      }
      
      if (iTypeCombo.isVisible()) {
        assert(iDesign.getField("numseals") == 3 || iDesign.getField("numseals") == 4);
        iTypeCombo.setSelectedIndex(iDesign.getField("numseals") == 3 ? 0 : 1);
      }

      if (iOrientationsPanel.isVisible()) {
        assert (iDesign.getField("orientation") == 0 || iDesign.getField("orientation") == 1 || 
                iDesign.getField("orientation") == 2 || iDesign.getField("orientation") == 3);
        iOrientationsPanel.setSelectedIndex((int)iDesign.getField("orientation"));
      }
      
      // Both arrays are ordered bottom, left, top, right, the same as the orientation icons. Index
      // i is therefore the seal on the side that orientation i folds.
      JLabel[] sealLabels = { iBottomSealLabel, iLeftSealLabel, iTopSealLabel, iRightSealLabel };
      DimensionField[] sealFields = { iBottomSealField, iLeftSealField, iTopSealField, iRightSealField };
      
      // If the design has an "orientation" and a "numseals" field, the seal on the
      // orientation side of a 3-seal bag is disabled
      if (iDesign.hasField("orientation") && iDesign.hasField("numseals"))
      {
        assert(iDesign.getField("numseals") == 3 || iDesign.getField("numseals") == 4);
        assert (iDesign.getField("orientation") == 0 || iDesign.getField("orientation") == 1 || 
                iDesign.getField("orientation") == 2 || iDesign.getField("orientation") == 3);
        int orientation = (int)iDesign.getField("orientation");
        boolean is3SealBag = (iDesign.getField("numseals") == 3);
        
        for (int side = 0; side < 4; side++) {
          // On a 3-seal bag, the seal on the folded side is disabled. Example: orientation 2 (top
          // fold) with numseals 3 turns off the top seal label and field. A 4-seal bag, or a
          // design lacking either field, has all four seals enabled.
          boolean enabled = (!is3SealBag || (is3SealBag && side != orientation));
          sealFields[side].setEnabled(enabled);
          sealLabels[side].setEnabled(enabled);
        }        
      }
      else
      {
        // Otherwise, all seals are enabled
        for (int side = 0; side < 4; side++) {
          sealFields[side].setEnabled(true);
          sealLabels[side].setEnabled(true);
        }
      }
    }
  }
  
  /**
   * A null field name shows the picture for the design type; any other name shows that field's
   * picture. The call does nothing while no design is set.
   */
  void setPreviewForField(String aField)
  {
    if (iDesign != null) {
      if (aField == null) {
        this.iDimensionPreview.setImage(new ImageIcon(Design.getTypeImagePath(iDesign.getType())));
      }
      else
        this.iDimensionPreview.setImage(new ImageIcon(iDesign.getFieldImagePath(aField)));    
    }
  }
  
  /**
   * Resets the preview text and picture, then runs a full visibility and value reload. Passing
   * null only clears iDesign: the controls keep showing the previous design.
   */
  public void setDesign(Design aDesign) {
    iDesign = aDesign;
    if (iDesign != null) {
      this.iDimensionPreview.setText(Design.getTypeDescription(iDesign.getType()));
      this.iDimensionPreview.setImage(new ImageIcon(Design.getTypeImagePath(iDesign.getType())));
      updateDimensionControls(true, true);

    }
  }
  
  /**
   * Shows the named field's picture while its control has focus. Several controls share one name,
   * such as "backsealtype" for the radios, the order combo and the Centered box, so they share one
   * picture.
   */
  public class PreviewFocusListener implements FocusListener {

    private String iField;
    
    public PreviewFocusListener(String aField) {
      iField = aField;
    }
    
    public void focusGained(FocusEvent e) {
      DimensionPanel.this.setPreviewForField(iField);

    }

    /**
     * Returns to the picture for the design type whenever focus leaves, even when it moves
     * straight to another control, whose focusGained then replaces it.
     */
    public void focusLost(FocusEvent e) {
      DimensionPanel.this.setPreviewForField(null);

    }
  }
  
  /**
   * Turns the size of the top-most half into the stored back-seal offset. The centre of the seal
   * is width/2 plus half the back seal for a lap seal, or width/2 plus the whole back seal for a
   * fin seal. The sign of the result depends on the order. Example: a fin seal, right over left,
   * width 100, back seal 10, half size 70 gives 70 - 50 - 10 = 10.
   */
  private double ConvertTopMostHalfSizeToBackSealOffset(double aHalfSize) {
    boolean isLap = iDesign.getField("backsealtype") == 1;
    boolean isROL = iDesign.getField("backsealorder") == 1;
    
    if (isLap) {
      if (isROL) {
        return aHalfSize - (iDesign.getField("width") / 2) - (iDesign.getField("backseal") / 2);
      } else {
        return (iDesign.getField("width") / 2) + (iDesign.getField("backseal") / 2) - aHalfSize;       
      }
    } else {
      if (isROL) {
        return aHalfSize - (iDesign.getField("width") / 2) - iDesign.getField("backseal");
      } else {
        return (iDesign.getField("width") / 2) + iDesign.getField("backseal") - aHalfSize;     
      }      
    }
  }

  /**
   * The exact inverse of the conversion above, for each of the four type and order cases. Example:
   * a fin seal, right over left, offset 10 gives back 10 + 50 + 10 = 70. Offset 0, the centred
   * case, always gives the seal-centre size.
   */
  private double ConvertBackSealOffsetToTopMostHalfSize(double aOffset) {
    boolean isLap = iDesign.getField("backsealtype") == 1;
    boolean isROL = iDesign.getField("backsealorder") == 1;
    
    if (isLap) {
      if (isROL) {
        return aOffset + (iDesign.getField("width") / 2) + (iDesign.getField("backseal") / 2);
      } else {
        return (iDesign.getField("width") / 2) + (iDesign.getField("backseal") / 2) - aOffset;       
      }
    } else {
      if (isROL) {
        return aOffset + (iDesign.getField("width") / 2) + iDesign.getField("backseal");
      } else {
        return (iDesign.getField("width") / 2) + iDesign.getField("backseal") - aOffset;           
      }      
    }
  }

  /**
   * Read and written by every listener. It stays null until setDesign is called.
   */
  private Design iDesign;

  /**
   * True only while updateDimensionControls is loading the Centered checkbox, so its listener does
   * not write an offset back into the design.
   */
  private boolean iLoadingCentered;

  private JPanel iDimensionControls;
  
  private JLabel iLengthLabel, iWidthLabel, iDepthLabel, iTopSealLabel, iBottomSealLabel,
  iSideSealLabel, iBackSealLabel, iBackSealTypeLabel, iBackSealOrderLabel, iRightSealLabel,
  iLeftSealLabel, iDummyLabel, iLapSealLabel, iFinSealLabel, iTypeLabel, iBackSealPositionLabel; 
  private JLabel iBottomShapeLabel, iTopShapeLabel, iOrientationLabel;
  private JLabel iJoinLabel;
  private DimensionField iLengthField, iWidthField, iDepthField, 
    iTopSealField, iBottomSealField, iSideSealField, iBackSealField, iTopMostHalfSizeField,
    iLeftSealField, iRightSealField;
  private JRadioButton iFinSealRadio, iLapSealRadio;
  private JComboBox iBackSealOrder, iBottomShapeCombo, iTopShapeCombo, iTypeCombo;
  private JComboBox iJoinCombo;
  private RadioButtonsPanel iOrientationsPanel;
  /**
   * The side-seal checkbox is wired to "sidesealstyle", in the same way as the top and bottom
   * style boxes.
   */
  private JCheckBox iBottomSealStyleCheckBox, iTopSealStyleCheckBox, iSideSealTypeCheckBox, iBackSealCenteredCheckBox;
  private Box iBottomSealBox, iTopSealBox, iSideSealBox;
  private GalleryImage iDimensionPreview;
  private TitledSeparator iBackSealSeparator, iSealsSeparator, iShapeSeparator;
}
