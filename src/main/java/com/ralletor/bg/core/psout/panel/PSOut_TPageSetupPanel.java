/*
 * Manages a titled page-setup box with four controls: paper size, orientation, alignment and
 * number of copies. Each control is bound to a model option: paper, rotation, alignment or copies.
 * Paper choices are rebuilt from the PPD "papers" list on update() and whenever the printer
 * property changes. A paper change copies that paper's dimensions from the PPD "PaperSizes" table
 * into the model. Tiling switched on disables orientation and alignment, and the "job" paper
 * disables alignment. Orientation choices are rebuilt each time auto-rotation is allowed or
 * disallowed.
 */
package com.ralletor.bg.core.psout.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

class PSOut_TPageSetupPanel extends JPanel
{
  //
  // Members
  //

  private PSOut_TOptionsModel iModel;

  private TGC_TComboBox iCoB_paperSize;
  private TGC_TComboBox iCoB_orientation;
  private TGC_TComboBox iCoB_alignment;
  private TGC_TNumericField iNE_copies;
  private TGC_TLabel iL_paperSize;
  private TGC_TLabel iL_orientation;
  private TGC_TLabel iL_alignment;
  private TGC_TLabel iL_copies;
  
  /**
   * Set to true by the constructor, which also builds the first orientation choice list through
   * setAutoRotationAllowed.
   */
  private boolean iAutoRotationAllowed; // whether the automatic rotation choice is offered

  //
  // Constructor
  //

  PSOut_TPageSetupPanel(PSOut_TOptionsModel thePrinterOptionsModel)
  {
    super(new BorderLayout(5,5));

    iModel = thePrinterOptionsModel;

    iModel.addPropertyChangeListener(new ModelListener());

    // Compile the choices for Alignment
    String[] ltA_AlignmentDescr = new String[5];
    ltA_AlignmentDescr[0] = Loc.translate("apdlout.ps.caption.general.alignment.bottomLeft");
    ltA_AlignmentDescr[1] = Loc.translate("apdlout.ps.caption.general.alignment.topLeft");
    ltA_AlignmentDescr[2] = Loc.translate("apdlout.ps.caption.general.alignment.topRight");
    ltA_AlignmentDescr[3] = Loc.translate("apdlout.ps.caption.general.alignment.bottomRight");
    ltA_AlignmentDescr[4] = Loc.translate("apdlout.ps.caption.general.alignment.centered");

    // Values pair with the descriptions above by index: bottom-left 1, top-left 2, top-right 3,
    // bottom-right 4, centered 0. Both lists must keep the same length and order.
    Vector ltV_AlignmentVal = new Vector(5);
    ltV_AlignmentVal.addElement(new BG_TUInt32(1L));
    ltV_AlignmentVal.addElement(new BG_TUInt32(2L));
    ltV_AlignmentVal.addElement(new BG_TUInt32(3L));
    ltV_AlignmentVal.addElement(new BG_TUInt32(4L));
    ltV_AlignmentVal.addElement(new BG_TUInt32(0L));

    // Init
    iCoB_paperSize = new TGC_TComboBox(iModel, "paper",
                                        new Vector(0),
                                        new String[0]);
    // The paper and orientation combo boxes start with no choices. updateRotation and
    // updatePaperSize fill them later.
    iCoB_orientation = new TGC_TComboBox(iModel, "rotation",
                                        new Vector(0),
                                        new String[0]);
    iCoB_alignment = new TGC_TComboBox(iModel, "alignment",
                                        ltV_AlignmentVal,
                                        ltA_AlignmentDescr);
    // Copies are edited as a BG_TUInt32 in a four-column field, and the minimum is set to 1 below.
    iNE_copies = new TGC_TNumericField(iModel, "copies", 4, BG_TUInt32.class);

    iL_paperSize = new TGC_TLabel(Loc.translate("apdlout.ps.caption.general.paperSize"));
    iL_paperSize.setLabelFor(iCoB_paperSize);

    iL_orientation = new TGC_TLabel(Loc.translate("apdlout.ps.caption.general.orientation"));
    iL_orientation.setLabelFor(iCoB_orientation);

    iL_alignment = new TGC_TLabel(Loc.translate("apdlout.ps.caption.general.alignment") );
    iL_alignment.setLabelFor(iCoB_alignment);

    iL_copies = new TGC_TLabel(Loc.translate("apdlout.ps.caption.general.numberOfCopies"));
    iL_copies.setLabelFor(iNE_copies);

    // Must come after iCoB_orientation is created, because updateRotation calls SetChoices on it.
    setAutoRotationAllowed(true);

    iNE_copies.setMin(1);

    layoutOnPanel();
  }

  /*
  ** Layout the components on this panel.
  */
  private void layoutOnPanel()
  {
    JPanel ltP_panel;
    JPanel ltP_filler;
    GridBagConstraints ltGBC_con;
    GridBagLayout ltGBL_con;

    ltGBL_con = new GridBagLayout();

    ltP_panel = new JPanel(ltGBL_con);
    add(ltP_panel);
    ltP_panel.setBorder(BorderFactory.createTitledBorder(Loc.translate("apdlout.ps.caption.general.pageSetup")));

    // One constraints object is reused for every component. GridBagLayout.setConstraints stores a
    // copy, so later edits do not affect components already added. Fill and weights carry over,
    // however: HORIZONTAL stays in force until the copies field resets it to NONE.
    ltGBC_con = new GridBagConstraints();
    ltGBC_con.weightx = 1;
    ltGBC_con.weighty = 1;
    ltGBC_con.fill = GridBagConstraints.NONE;
    ltGBC_con.anchor = GridBagConstraints.WEST;
    ltGBC_con.insets = new Insets(0,5,3,3);

    ltGBC_con.gridx = 0;
    ltGBC_con.gridy = 0;
    ltGBL_con.setConstraints(iL_paperSize, ltGBC_con);
    ltP_panel.add(iL_paperSize);

    ltGBC_con.gridx = 0;
    ltGBC_con.gridy = 1;
    ltGBL_con.setConstraints(iL_orientation, ltGBC_con);
    ltP_panel.add(iL_orientation);

    ltGBC_con.gridx = 0;
    ltGBC_con.gridy = 2;
    ltGBL_con.setConstraints(iL_alignment, ltGBC_con);
    ltP_panel.add(iL_alignment);

    ltGBC_con.gridx = 0;
    ltGBC_con.gridy = 3;
    ltGBL_con.setConstraints(iL_copies, ltGBC_con);
    ltP_panel.add(iL_copies);


    ltGBC_con.gridx = 1;
    ltGBC_con.gridy = 0;
    ltGBC_con.fill = GridBagConstraints.HORIZONTAL;
    ltGBL_con.setConstraints(iCoB_paperSize, ltGBC_con);
    ltP_panel.add(iCoB_paperSize);

    ltGBC_con.gridx = 1;
    ltGBC_con.gridy = 1;
    ltGBC_con.fill = GridBagConstraints.HORIZONTAL;
    ltGBL_con.setConstraints(iCoB_orientation, ltGBC_con);
    ltP_panel.add(iCoB_orientation);

    ltGBC_con.gridx = 1;
    ltGBC_con.gridy = 2;
    ltGBC_con.fill = GridBagConstraints.HORIZONTAL;
    ltGBL_con.setConstraints(iCoB_alignment, ltGBC_con);
    ltP_panel.add(iCoB_alignment);

    ltGBC_con.gridx = 1;
    ltGBC_con.gridy = 3;
    ltGBC_con.fill = GridBagConstraints.NONE;
    ltGBL_con.setConstraints(iNE_copies, ltGBC_con);
    ltP_panel.add(iNE_copies);

    //
    // Add filler panels that take up the spare space
    //

    ltP_filler = new JPanel(ltGBL_con);
    ltGBC_con.gridx = 0;
    ltGBC_con.gridy = 4;
    ltGBC_con.weightx = 1;
    // Weights of 1000 against 1 send nearly all spare height to the filler row below copies, and
    // nearly all spare width to the filler column to the right of the controls.
    ltGBC_con.weighty = 1000;
    ltGBL_con.setConstraints(ltP_filler,ltGBC_con);
    ltP_panel.add(ltP_filler);

    ltP_filler = new JPanel(ltGBL_con);
    ltGBC_con.gridx = 2;
    ltGBC_con.gridy = 0;
    ltGBC_con.weightx = 1000;
    ltGBC_con.weighty = 1;
    ltGBL_con.setConstraints(ltP_filler,ltGBC_con);
    ltP_panel.add(ltP_filler);
  }

  /*
  ** Some panels may choose to modify the model
  */
  void launch()
  {
  }

  /*
  ** SetAutoRotationAllowed
  */
  void setAutoRotationAllowed(boolean aboolean)
  {
    iAutoRotationAllowed = aboolean;
    updateRotation();
  }

  /**
   * Called through the output panel's setEnabledRotation; it toggles the orientation label
   * together with its combo box.
   */
  void setEnabledRotation(boolean aboolean)
  {
    iL_orientation.setEnabled(aboolean);
    iCoB_orientation.setEnabled(aboolean);
  }

  /*
  ** Update rotation
  */
  private void updateRotation()
  {
    String[] ltA_Descr  = null;
    Vector   ltV_Values = null;

    // Rotation values pair with descriptions by index: auto -1, none 0, 90cw 1, 90ccw 3, 180 2.
    // When auto-rotation is not allowed, only the -1 entry is dropped.
    if (iAutoRotationAllowed)
    {
      ltA_Descr = new String[5];
      ltA_Descr[0] = Loc.translate("apdlout.ps.caption.general.orientation.auto");
      ltA_Descr[1] = Loc.translate("apdlout.ps.caption.general.orientation.none");
      ltA_Descr[2] = Loc.translate("apdlout.ps.caption.general.orientation.90cw");
      ltA_Descr[3] = Loc.translate("apdlout.ps.caption.general.orientation.90ccw");
      ltA_Descr[4] = Loc.translate("apdlout.ps.caption.general.orientation.180");

      ltV_Values = new Vector(5);
      ltV_Values.addElement(-1);
      ltV_Values.addElement(0);
      ltV_Values.addElement(1);
      ltV_Values.addElement(3);
      ltV_Values.addElement(2);
    }
    else
    {
      ltA_Descr = new String[4];
      ltA_Descr[0] = Loc.translate("apdlout.ps.caption.general.orientation.none");
      ltA_Descr[1] = Loc.translate("apdlout.ps.caption.general.orientation.90cw");
      ltA_Descr[2] = Loc.translate("apdlout.ps.caption.general.orientation.90ccw");
      ltA_Descr[3] = Loc.translate("apdlout.ps.caption.general.orientation.180");

      ltV_Values = new Vector(4);
      ltV_Values.addElement(0);
      ltV_Values.addElement(1);
      ltV_Values.addElement(3);
      ltV_Values.addElement(2);
    }

    iCoB_orientation.SetChoices(ltV_Values, ltA_Descr);
  }

  /*
  ** Update paper size
  */
  private void updatePaperSize()
  {
    int i = -1;
    // "papers" is a flat list of pairs. Each even index is the key stored in the "paper" option,
    // and the next odd index is the hex-encoded display name, as a BG_TDataBlock or a String. Six
    // elements give three choices, and a trailing unpaired element is ignored.
    Vector theV_PaperSizes = (Vector) iModel.getPPDOption("papers");
    String[] ltA_Descr = new String[theV_PaperSizes.size() / 2];
    Vector ltV_Values = new Vector();

    // Index of the current paper
    int ltI_Id = -1;
    int ltI_A4Id = -1;
    
    //
    // No choice when the PPD offers no paper sizes
    //
    iCoB_paperSize.setEnabled(theV_PaperSizes.size()>0);
    if (iCoB_paperSize.isEnabled())
    {
      for (i = 0; i<theV_PaperSizes.size()/2; i++)
      {
        Object ltObj = theV_PaperSizes.elementAt(i*2+1);
        if (ltObj!=null)
        {
          if (ltObj instanceof BG_TDataBlock)
          {
            BG_TDataBlock ltBDB_Data = (BG_TDataBlock) theV_PaperSizes.elementAt(i*2+1);
            // Display names are decoded through the model's TranslateFromHex. A null name becomes
            // an empty string.
            ltA_Descr[i] = iModel.TranslateFromHex(ltBDB_Data.GetData(),ltBDB_Data.GetSize());
          }
          else
          {
            ltA_Descr[i] = iModel.TranslateFromHex((String)theV_PaperSizes.elementAt(i*2+1));
          }
        }
        else
        {
          ltA_Descr[i]="";
        }
        ltV_Values.addElement(theV_PaperSizes.elementAt(i*2));
      }

      //
      // Swap a leading job paper size with the second entry
      //

      if ("job".equals(ltA_Descr[0]))
      {
        // When the first decoded name is "job", it trades places with the second entry in both the
        // names and the keys, so "job" becomes the second choice.
        String ltS_Temp = ltA_Descr[1];
        ltA_Descr[1] = ltA_Descr[0];
        ltA_Descr[0] = ltS_Temp;

        Object ltObj = ltV_Values.elementAt(1);
        ltV_Values.setElementAt(ltV_Values.elementAt(0),1);
        ltV_Values.setElementAt(ltObj,0);
      }

      for (i=0; i<theV_PaperSizes.size()/2; i++)
      {
        // Calculate the id's
        Object ltObj_CurVal = iModel.getOption("paper");
        // The current "paper" option is matched against keys after the swap, so the index fits the
        // displayed order; the first match wins.
        if ((ltI_Id == -1) && (ltObj_CurVal != null) && ((String) ltObj_CurVal).equals(ltV_Values.elementAt(i)))
        {
          ltI_Id = i;
        }
        // A4 is found by its decoded display name, not by its key.
        if ((ltI_A4Id == -1) && ("A4".equals(ltA_Descr[i])))
        {
          ltI_A4Id = i;
        }
      }
      if (ltI_Id == -1)
      {
        // Fallback when the current paper is not listed: the first entry named A4, or else index
        // 0. For example, no match with A4 at index 2 selects 2, and no A4 at all selects 0.
        ltI_Id = Math.max(ltI_A4Id,0);
      }
    }

    // Runs even when disabled, so a PPD without paper sizes leaves the combo box with empty
    // choices.
    iCoB_paperSize.SetChoices(ltV_Values, ltA_Descr);
    if (iCoB_paperSize.isEnabled())
    {
      iCoB_paperSize.setSelectedIndex(ltI_Id);
    }
    else
    {
      // With no PPD paper sizes, "paper" is written directly as "A4".
      iModel.setOption("paper", "A4");
    }

    // Dimensions and alignment enablement are refreshed in both branches.
    updatePageSettings();
  }

  /*
  ** Update values that depend on paper size
  */
  private void updatePageSettings()
  {
    String  theS_Paper   = (String)iModel.getOption("paper");
    Hashtable sizes = (Hashtable) iModel.getPPDOption("PaperSizes");
    // Each PaperSizes entry is keyed by paper key. Indices 0 and 1 give width and height, and 4
    // and 5 the imageable width and height. With no entry, or an empty one, the previous values
    // stay in the model.
    Vector ltV_PaperSize = (Vector) sizes.get(theS_Paper);

    if (ltV_PaperSize != null && ltV_PaperSize.size() > 0)
    {
      iModel.setOption("paperwidth", ltV_PaperSize.elementAt(0));
      iModel.setOption("paperheight", ltV_PaperSize.elementAt(1));
      iModel.setOption("imagablewidth", ltV_PaperSize.elementAt(4));
      iModel.setOption("imagableheight", ltV_PaperSize.elementAt(5));
    }

    // Only the "job" paper disables alignment; a null paper leaves it enabled.
    boolean ltB_DoCords = (theS_Paper == null || !theS_Paper.equals("job"));
    iCoB_alignment.setEnabled(ltB_DoCords);
  }

  /*
  ** Enable/disabled orientation
  */
  private void setEnabledOrientation(boolean aB_Enable)
  {
    iL_orientation.setEnabled(aB_Enable);
    iCoB_orientation.setEnabled(aB_Enable);
  }

  /*
  ** Enable/disabled alignment
  */
  void setEnabledAlignment(boolean aB_Enable)
  {
    iCoB_alignment.setEnabled(aB_Enable);
    iL_alignment.setEnabled(aB_Enable);
  }

  /*
  ** Update the page setup values from the model.
  */
  void update()
  {
    // Any exception is printed and ends the refresh. For example, if updatePaperSize throws,
    // orientation and copies are not refreshed.
    try
    {
      // Alignment
      iCoB_alignment.update();

      // Paper size
      updatePaperSize();
      iCoB_orientation.update();

      iNE_copies.update();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  //
  // Overrides
  //

  @Override
  public Dimension getMinimumSize()
  {
    // Reporting the preferred size as the minimum keeps the enclosing GridBagLayout from squeezing
    // this box below its preferred size.
    return getPreferredSize();
  }

  //
  // Inner classes
  //

  /*
  ** Listener for model changes.
  */
  private class ModelListener implements PropertyChangeListener
  {
    @Override
    public void propertyChange(PropertyChangeEvent anEvent)
    {
      String theS_Name = anEvent.getPropertyName();
      if("printer".equals(theS_Name))
      {
        // A new printer brings a new PPD, so the paper list, selection and dimensions are rebuilt.
        updatePaperSize();
      }
      else if ("Tiling".equals(theS_Name))
      {
        // The Tiling option is read as a Boolean. Tiling switched on disables both orientation and
        // alignment.
        Boolean theB_Tiling = (Boolean)iModel.getOption("Tiling");
        setEnabledOrientation(!theB_Tiling.booleanValue());
        setEnabledAlignment(!theB_Tiling.booleanValue());
      }
      else if("paper".equals(theS_Name))
      {
        // A new paper only refreshes the dimensions and alignment enablement; the choice lists
        // stay as they are.
        updatePageSettings();
      }
    }
  }
}
