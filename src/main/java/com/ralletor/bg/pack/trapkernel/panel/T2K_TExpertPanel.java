/*
 * Builds the expert trapping tab page, binding each control to a key in a shared
 * T2K_TScanOptionsModel, and lays it out as a titled expert-options panel above a pullback panel.
 * The constructor registers a ModelListener and then calls Build; update, setExpertOptions and
 * checkEnabledControls all dereference the controls Build creates, so Build must run first. update
 * pulls model values into the controls, then setExpertOptions shows either the
 * reverse-trap-direction row or the classic-trapping rows, depending on scanFunctorName.
 * checkEnabledControls then greys out CT direction for one reverse-trap setting. ModelListener
 * reruns these two steps on later model changes, and ActionButtonListener writes the two pullback
 * checkboxes back into the model by hand.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.TitledBorder;

// <BGDoc>
// <Brief>A component for setting expert trapping options on the T2K driver.</Brief>

public class T2K_TExpertPanel extends JPanel
{
  /**
   * Shared options model; every TGC control below reads and writes it under the string key given
   * at construction.
   */
  private T2K_TScanOptionsModel iModel;

  private TGC_TComboBox iCTRL_ExpertType;
  private TGC_TComboBox iCTRL_ReverseTrapDirection;
  private TGC_TComboBox iCTRL_CTDirection;
  private TGC_TComboBox iCTRL_CTTrapType;
  private TGC_TComboBox iCTRL_CTTrapDetail;
  private TGC_TComboBox iCTRL_ComplexTrapType;
  private TGC_NumericUnitEditField iCTRL_MinInkDiff;
  private TGC_TLabel iCTRL_CTDirectionLabel;
  private TGC_TLabel iCTRL_MinInkDiffLabel;
  private TGC_TLabel iCTRL_CTTrapTypeLabel;
  private TGC_TLabel iCTRL_CTTrapDetailLabel;
  private TGC_TLabel iCTRL_ReverseTrapDirectionLabel;
  private TGC_TLabel iCTRL_ComplexTrapTypeLabel;
  private JCheckBox  iCTRL_SuggestCTPullback;
  private JCheckBox  iCTRL_IgnoreLuminanceForPullback;
  private TGC_TCheckBox iCTRL_InkOpacityMode;

  /**
   * Registers the "t2k" localization database when the class loads, so the t2k.* keys used by
   * TabCaption and Build can be translated before any panel exists.
   */
  static
  {
    Loc.addDatabase("t2k");
  }

  /**
   * Decides whether the trap-detail row is built, laid out, updated and shown; every constructor
   * path sets it to true before Build runs.
   */
  private boolean iDeskPackMode = false;
  /**
   * Handles the two plain JCheckBoxes, which unlike the TGC controls are not bound to the model
   * and must be copied into it on each change.
   */
  class ActionButtonListener implements ItemListener
  {
  /*
    * Respond to checkbox changes.
    */
    public void itemStateChanged(ItemEvent e)
    {
      // Determine which checkbox changed.
      Object source = e.getItemSelectable();

      // Boxes the new checked state so it can be stored as a model option; update later reads it
      // back with a Boolean cast.
      Boolean newValue = new Boolean(e.getStateChange() == ItemEvent.SELECTED);

      // Identifies the checkbox by reference, since one listener instance serves both pullback
      // checkboxes.
      if (source == iCTRL_SuggestCTPullback)
      {
        iModel.setOption("suggestCTPullback", newValue);
      }
      else if (source == iCTRL_IgnoreLuminanceForPullback)
      {
        iModel.setOption("ignoreLuminanceForPullback", newValue);
      }
    }
  }

//-----------------------------------------------------------------------

  public T2K_TExpertPanel(T2K_TScanOptionsModel aModel)
  {
    this(aModel,false);
  }

  // DeskPack mode is always switched on, whatever the argument.
  public T2K_TExpertPanel(T2K_TScanOptionsModel aModel, boolean aDeskPackMode)
  {
    iDeskPackMode = true;
    iModel = aModel;
    // The listener is attached before Build, so it is already in place when update and later model
    // changes run.
    iModel.addPropertyChangeListener( new ModelListener());
    Build();

  }

//-----------------------------------------------------------------------

// <BGDoc>
// <Brief>Return the caption of this tab page.</Brief>

  public static String TabCaption()
  {
    return Loc.translate("t2k.caption.experttab");
  }
// </BGDoc>

//-----------------------------------------------------------------------

  public void launch()
  {
  }

  /**
   * Each combo box pairs its values Vector with its label array by position: entry i of the Vector
   * is stored in the model when label i is chosen.
   */
  public void Build()
  {
    setLayout(new GridBagLayout());

    JPanel expertPanel = new JPanel(new GridBagLayout());
    expertPanel.setBorder(new TitledBorder(Loc.translate("t2k.caption.experttab.expertpanel")));

    ActionButtonListener listener = new ActionButtonListener();

    // Expert options
    String[] expertLabels = {
      Loc.translate( "t2k.caption.experttab.type.classic"),
      Loc.translate("t2k.caption.experttab.type.nooverprint")
    };

    // Index 0, "trp_tlightnessfunctor", pairs with the classic label and index 1 with the
    // no-overprint label; setExpertOptions and checkEnabledControls compare against the second
    // string.
    Vector scanFunctorValues = new Vector(2);
    scanFunctorValues.addElement("trp_tlightnessfunctor");
    scanFunctorValues.addElement("trp_tpreventoverprintfunctor");

    iCTRL_ExpertType = new TGC_TComboBox(iModel,"scanFunctorName",scanFunctorValues,
                                         expertLabels);
    TGC_TLabel iCTRL_ExpertTypeLabel = new TGC_TLabel(Loc.translate("t2k.caption.experttab.type"));
    iCTRL_ExpertTypeLabel.setLabelFor(iCTRL_ExpertType);

    // minimum ink differential
    {
      iCTRL_MinInkDiffLabel = new TGC_TLabel(Loc.translate( "t2k.caption.experttab.mininkdiff"));
      String [] percentUnit = {"percent"};
      iCTRL_MinInkDiff = new TGC_NumericUnitEditField(iModel,"minInkDiff",null, percentUnit, "percent",true,false);
      // Gives the minimum ink differential field a lower bound of 1 in its percent unit.
      iCTRL_MinInkDiff.setMin(1);
      iCTRL_MinInkDiffLabel.setLabelFor(iCTRL_MinInkDiff);

      iCTRL_InkOpacityMode = new TGC_TCheckBox(iModel, Loc.translate("t2k.caption.experttab.inkOpacityMode"),
                                               "inkOpacityMode",false);
    }

    String[] CTDirectionlabels = {
      Loc.translate("t2k.caption.experttab.ctdirection.automatic"),
      Loc.translate("t2k.caption.experttab.ctdirection.cttolw"),
      Loc.translate("t2k.caption.experttab.ctdirection.lwtoct"),
    };

    // Values 0, 1 and 2 pair with the automatic, cttolw and lwtoct labels in that order.
    Vector CTDirectionValues = new Vector(3);
    CTDirectionValues.addElement(new BG_TUInt32(0));
    CTDirectionValues.addElement(new BG_TUInt32(1));
    CTDirectionValues.addElement(new BG_TUInt32(2));

    iCTRL_CTDirectionLabel = new TGC_TLabel(Loc.translate("t2k.caption.experttab.ctdirection"));
    iCTRL_CTDirection = new TGC_TComboBox(iModel,"CTDirection",CTDirectionValues, CTDirectionlabels);
    iCTRL_CTDirectionLabel.setLabelFor(iCTRL_CTDirection);

    // Reverse Trap Direction
    String[] reverseTrapDirectionlabels = {
      Loc.translate("t2k.caption.experttab.reversetrapdirection.intolightest"),
      Loc.translate("t2k.caption.experttab.reversetrapdirection.intodarkest"),
      Loc.translate("t2k.caption.experttab.reversetrapdirection.intoboth")
    };

    // Value 2 pairs with the "intoboth" label, which is the value checkEnabledControls tests to
    // disable the CT direction controls.
    Vector reverseTrapDirectionValues = new Vector(3);
    reverseTrapDirectionValues.addElement(new BG_TUInt32(0));
    reverseTrapDirectionValues.addElement(new BG_TUInt32(1));
    reverseTrapDirectionValues.addElement(new BG_TUInt32(2));

    iCTRL_ReverseTrapDirectionLabel = new TGC_TLabel(Loc.translate("t2k.caption.experttab.reversetrapdirection"));
    iCTRL_ReverseTrapDirection = new TGC_TComboBox(iModel,"reverseTrapDirection",reverseTrapDirectionValues,
                                                    reverseTrapDirectionlabels);
    // Sets a separate display name from the reversetrapdirection2 key, while the label text comes
    // from the reversetrapdirection key.
    iCTRL_ReverseTrapDirectionLabel.setDisplayName(Loc.translate( "t2k.caption.experttab.reversetrapdirection2"));
    iCTRL_ReverseTrapDirectionLabel.setLabelFor(iCTRL_ReverseTrapDirection);

    String[] CTTrapTypelabels = {
      Loc.translate("t2k.caption.experttab.cttraptype.original"),
      Loc.translate("t2k.caption.experttab.cttraptype.extend"),
      Loc.translate("t2k.caption.experttab.cttraptype.solid")
    };

    // Trap type values start at 1, not 0: 1 is original, 2 extend, 3 solid.
    Vector CTTrapTypeValues = new Vector(3);
    CTTrapTypeValues.addElement(new BG_TUInt32(1));
    CTTrapTypeValues.addElement(new BG_TUInt32(2));
    CTTrapTypeValues.addElement(new BG_TUInt32(3));

    iCTRL_CTTrapTypeLabel = new TGC_TLabel( Loc.translate("t2k.caption.experttab.cttraptype"));
    iCTRL_CTTrapType = new TGC_TComboBox(iModel,"CTTrapType",CTTrapTypeValues, CTTrapTypelabels);
    // CT direction serves as the reference combo here and for the complex trap type combo below.
    T2K_TUITools.sameWidth(iCTRL_CTDirection,iCTRL_CTTrapType);
    iCTRL_CTTrapTypeLabel.setLabelFor(iCTRL_CTTrapType);

    String[] complexTrapTypelabels = {
      Loc.translate("t2k.caption.experttab.complextraptype.darken"),
      Loc.translate("t2k.caption.experttab.complextraptype.rasterize"),
      Loc.translate("t2k.caption.experttab.complextraptype.tgroup")
    };

    Vector complexTrapTypeValues = new Vector(3);
    complexTrapTypeValues.addElement(new BG_TUInt32(1));
    complexTrapTypeValues.addElement(new BG_TUInt32(2));
    complexTrapTypeValues.addElement(new BG_TUInt32(3));

    iCTRL_ComplexTrapTypeLabel = new TGC_TLabel( Loc.translate("t2k.caption.experttab.complexttraptypelabel"));
    iCTRL_ComplexTrapType = new TGC_TComboBox(iModel,"ComplexTrapType",complexTrapTypeValues, complexTrapTypelabels);
    T2K_TUITools.sameWidth(iCTRL_CTDirection,iCTRL_ComplexTrapType);
    iCTRL_ComplexTrapTypeLabel.setLabelFor(iCTRL_ComplexTrapType);


    // The trap detail parameter is only available in DeskPack mode.
    if ( iDeskPackMode  )
    {
      String [] CTTrapDetailLabels = {
       Loc.translate( "t2k.caption.experttab.cttrapdetail.low"),
       Loc.translate( "t2k.caption.experttab.cttrapdetail.medium"),
       Loc.translate( "t2k.caption.experttab.cttrapdetail.high")
      };

      // Detail values fall as detail rises: low stores 10, medium 6 and high 3 under the
      // CTToLWIntensityDelta key.
      Vector CTTrapDetailValues = new Vector(3);
      CTTrapDetailValues.addElement(new BG_TUInt32(10));
      CTTrapDetailValues.addElement(new BG_TUInt32(6));
      CTTrapDetailValues.addElement(new BG_TUInt32(3));

      iCTRL_CTTrapDetailLabel = new TGC_TLabel(Loc.translate("t2k.caption.experttab.cttrapdetail"));
      iCTRL_CTTrapDetail = new TGC_TComboBox(iModel,"CTToLWIntensityDelta" ,CTTrapDetailValues,CTTrapDetailLabels);
      T2K_TUITools.sameWidth(iCTRL_CTTrapType, iCTRL_CTTrapDetail);

      iCTRL_CTTrapDetailLabel.setLabelFor(iCTRL_CTTrapDetail);
    }

    GridBagConstraints gbc = new GridBagConstraints();
    // One constraints object is reused for every add; GridBagLayout copies the constraints when a
    // component is added, so changing gbc later does not move components that were already placed.
    gbc.insets = new Insets(2,2,2,2);

    // Expert Options
    gbc.gridy=0;
    gbc.gridx=0;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    expertPanel.add(iCTRL_ExpertTypeLabel, gbc);

    gbc.gridx = 1;
    expertPanel.add(iCTRL_ExpertType, gbc);

    // between the main expert part
    // and the reverse trap direction part
    JSeparator sep = new JSeparator();

    gbc.gridx=0;
    // Rows in the expert panel are, in order: 0 expert type, 1 separator, 2 reverse trap
    // direction, 3 min ink diff, 4 CT direction, 5 CT trap type, 6 trap detail (DeskPack only),
    // then complex trap type and ink opacity mode, which land on rows 7 and 8 when the detail row
    // is present.
    gbc.gridy++;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx=1;
    // The separator spans both the label and the control column.
    gbc.gridwidth=2;
    expertPanel.add(sep,gbc);

    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx=0;
    gbc.gridx=0;
    gbc.gridy++;
    // Resets width and weight after the separator so the following label/control rows take one
    // column each and gain no extra width.
    gbc.gridwidth=1;

    gbc.fill = GridBagConstraints.HORIZONTAL;
    expertPanel.add(iCTRL_ReverseTrapDirectionLabel, gbc);

    gbc.gridx = 1;
    expertPanel.add(iCTRL_ReverseTrapDirection, gbc);

    // between reverse trap direction part
    // and the part with other parameters

    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx=0;
    gbc.gridx=0;
    gbc.gridy++;
    gbc.gridwidth=1;

    {
      expertPanel.add(iCTRL_MinInkDiffLabel, gbc);
      gbc.gridx=1;
      expertPanel.add(iCTRL_MinInkDiff,gbc);

      gbc.gridx=0;
      gbc.gridy++;
    }

    expertPanel.add(iCTRL_CTDirectionLabel,gbc);
    gbc.gridx=1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    expertPanel.add(iCTRL_CTDirection,gbc);

    gbc.fill = GridBagConstraints.NONE;
    gbc.gridx=0;
    gbc.gridy++;
    expertPanel.add(iCTRL_CTTrapTypeLabel, gbc);
    gbc.gridx=1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    expertPanel.add(iCTRL_CTTrapType, gbc);

    // Adds one extra row only when the detail controls were created in Build under the same flag.
    if ( iDeskPackMode  )
    {
      gbc.gridx=0;
      gbc.gridy++;
      expertPanel.add(iCTRL_CTTrapDetailLabel,gbc);
      gbc.gridx=1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      expertPanel.add(iCTRL_CTTrapDetail,gbc);
    }
    gbc.gridy++;
    gbc.gridx=0;
    expertPanel.add(iCTRL_ComplexTrapTypeLabel,gbc);
    gbc.gridx=1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    expertPanel.add(iCTRL_ComplexTrapType,gbc);

    gbc.gridx=0;
    gbc.gridy++;
    // The ink opacity checkbox spans both columns, because it carries its own caption and has no
    // separate label.
    gbc.gridwidth = 2;
    expertPanel.add(iCTRL_InkOpacityMode,gbc);

    // Restores single-column width after the last row of the expert panel.
    gbc.gridwidth=1;

    JPanel pullbackPanel = new JPanel(new GridBagLayout());
    pullbackPanel.setBorder(new TitledBorder(Loc.translate("t2k.caption.experttab.pullbackpanel")));

    // checkboxes
    iCTRL_SuggestCTPullback = new JCheckBox(Loc.translate("t2k.caption.experttab.suggestctpullback"));
    iCTRL_IgnoreLuminanceForPullback = new JCheckBox(
                                       Loc.translate("t2k.caption.experttab.ignoreluminanceforpullback"));

    iCTRL_SuggestCTPullback.addItemListener(listener);
    iCTRL_IgnoreLuminanceForPullback.addItemListener(listener);

    GridBagConstraints c = new GridBagConstraints();
    TGC_TLabel forLabel = new TGC_TLabel(Loc.translate("t2k.caption.scantab.ignore"));
    c.anchor = GridBagConstraints.WEST;
    c.gridy = 0;
    c.insets = new Insets(2,2,2,2);
    // Both checkboxes go in column 1, one per row, starting at row 0.
    c.gridx = 1;
    pullbackPanel.add(iCTRL_SuggestCTPullback, c);
    c.gridy++;
    pullbackPanel.add(iCTRL_IgnoreLuminanceForPullback, c);

    gbc = new GridBagConstraints();
    gbc.insets = new Insets(2,2,2,2);
    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.NONE;
    // The expert panel is placed at column 0, row 0 of this panel, anchored top-left and not
    // stretched.
    add(expertPanel, gbc);

    gbc.gridy = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    add(pullbackPanel, gbc);

    // The filler takes all spare width and height at column 1, row 1, which keeps the two titled
    // panels packed into the top-left corner.
    JPanel fillerPanel = new JPanel();
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weighty = 1;
    gbc.weightx = 1;
    add(fillerPanel, gbc);
  }


  /**
   * Any exception thrown while syncing, including one from setExpertOptions when scanFunctorName
   * is missing, is caught here and printed, so update never throws to its caller.
   */
  public void update()
  {
    try
    {
      iCTRL_ExpertType.update();
      iCTRL_MinInkDiff.update();
      iCTRL_CTDirection.update();
      iCTRL_InkOpacityMode.update();
      iCTRL_CTTrapType.update();
      iCTRL_ComplexTrapType.update();
      iCTRL_ReverseTrapDirection.update();
      if(iDeskPackMode)
        iCTRL_CTTrapDetail.update();

      // A missing option counts as checked: null selects the box, Boolean.FALSE clears it and
      // Boolean.TRUE selects it; a value of any other type throws ClassCastException, which the
      // catch below handles.
      Object val = iModel.getOption("suggestCTPullback");
      if(val!=null && ((Boolean)val).booleanValue()==false)
        iCTRL_SuggestCTPullback.setSelected(false);
      else
        iCTRL_SuggestCTPullback.setSelected(true);

      val = iModel.getOption("ignoreLuminanceForPullback");
      if(val!=null && ((Boolean)val).booleanValue()==false)
        iCTRL_IgnoreLuminanceForPullback.setSelected(false);
      else
        iCTRL_IgnoreLuminanceForPullback.setSelected(true);


      // Visibility and enabled state are recomputed after the controls hold the current model
      // values.
      setExpertOptions();
      checkEnabledControls();
    }
    catch(Exception aExc)
    {
      aExc.printStackTrace();
    }
  }

  /**
   * The two states are complementary: the no-overprint functor shows only the reverse trap
   * direction row, and any other functor name shows min ink diff, ink opacity, trap type, complex
   * trap type and, in DeskPack mode, trap detail.
   */
  public void setExpertOptions()
  {
    Object val = iModel.getOption("scanFunctorName");

    // Casts without a null check, so a model with no scanFunctorName throws NullPointerException
    // here.
    if(((String)val).equals("trp_tpreventoverprintfunctor") )
    {
      iCTRL_InkOpacityMode.setVisible(false);
      iCTRL_MinInkDiffLabel.setVisible(false);
      iCTRL_MinInkDiff.setVisible(false);
      iCTRL_CTTrapTypeLabel.setVisible(false);
      iCTRL_CTTrapType.setVisible(false);
      iCTRL_ComplexTrapTypeLabel.setVisible(false);
      iCTRL_ComplexTrapType.setVisible(false);
      iCTRL_ReverseTrapDirectionLabel.setVisible(true);
      iCTRL_ReverseTrapDirection.setVisible(true);

      if(iDeskPackMode)
      {
        iCTRL_CTTrapDetailLabel.setVisible(false);
        iCTRL_CTTrapDetail.setVisible(false);
      }
    }
    else
    {
      iCTRL_MinInkDiffLabel.setVisible(true);
      iCTRL_MinInkDiff.setVisible(true);
      iCTRL_InkOpacityMode.setVisible(true);
      iCTRL_CTTrapTypeLabel.setVisible(true);
      iCTRL_CTTrapType.setVisible(true);
      iCTRL_ComplexTrapTypeLabel.setVisible(true);
      iCTRL_ComplexTrapType.setVisible(true);
      iCTRL_ReverseTrapDirectionLabel.setVisible(false);
      iCTRL_ReverseTrapDirection.setVisible(false);

      if ( iDeskPackMode  )
      {
        iCTRL_CTTrapDetailLabel.setVisible(true);
        iCTRL_CTTrapDetail.setVisible(true);
      }
    }

  }

  /**
   * The CT direction label and combo are disabled only when the no-overprint functor is active and
   * reverseTrapDirection is 2; every other case enables them, except that a missing
   * reverseTrapDirection leaves them as they were.
   */
  public void checkEnabledControls()
  {
    Object val = iModel.getOption("scanFunctorName");

    if(((String)val).equals("trp_tpreventoverprintfunctor") )
    {
      Object revtraptype = iModel.getOption("reverseTrapDirection");
      if(revtraptype!=null)
      {
        if(((BG_TUInt32)revtraptype).intValue()==2)
        {
          iCTRL_CTDirection.setEnabled(false);
          iCTRL_CTDirectionLabel.setEnabled(false);
        }
        else
        {
          iCTRL_CTDirection.setEnabled(true);
          iCTRL_CTDirectionLabel.setEnabled(true);
        }
      }

    }

    else {
      iCTRL_CTDirection.setEnabled(true);
      iCTRL_CTDirectionLabel.setEnabled(true);
    }
  }


  public class ModelListener implements PropertyChangeListener
  {

    /**
     * A scanFunctorName change reruns both visibility and enabling, while a reverseTrapDirection
     * change affects only enabling; other property names leave the panel as it is.
     */
    public void propertyChange(PropertyChangeEvent a)
    {
      String propName = a.getPropertyName();
      if (propName.equals("scanFunctorName"))
      {
        setExpertOptions();
        checkEnabledControls();
      }

      if(propName.equals("CTTrapType"))
      {
      }

      if(propName.equals("reverseTrapDirection"))
      {
        checkEnabledControls();
      }

    }
  }
}
