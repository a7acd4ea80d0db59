/*
 * Builds the tile options panel, binding each input field to a named option of the tile options
 * model and laying them out on a GridBagLayout with labels on the left and fields on the right. A
 * listener on the model re-applies field enabling whenever AddOverlap or Mode changes. update()
 * fills the template names from the config server on its first successful run and passes the
 * model's job id to the template model. It then refreshes every field from the model and finally
 * re-applies enabling. The same T_TName is handed to the die shape table, the marks combo and the
 * template model, so all three share one set of names.
 */
package com.ralletor.bg.pack.step.panel.icut;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMarksComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JSeparator;

/**
 * This panel handles setting options for the tile operation.
 * 
 */
public class ICUT_TTileOptionPanel extends  TGF_TAbstractOptionsPanel
{
  // data model of the options panel
  private ICUT_TTileOptionsModel iModel;
  /**
   * Static, so every panel instance refers to whichever T_TName the most recent constructor
   * created.
   */
  private static T_TName    iTName;
  /**
   * Set only after the template fill succeeds in update(), so a fill that throws is tried again on
   * the next update.
   */
  private boolean iTNamesInitialised = false;  

  private ICUT_TSmartInkTable iDieShape;
  private TGC_TLabel           iDieShapeL;
  private TGC_TComboBox        iUnits;
  private TGC_TLabel           iUnitsL;
  private TGC_TCheckBox        iAddOverlap;
  private TGC_NumericUnitEditField        iOverlapValue;
  private TGC_TLabel           iOverlapValueL;
  private TGC_TComboBox        iMode;
  private TGC_TLabel           iModeL;
  private TGC_TNumericField    iVCount, iHCount;
  private TGC_TLabel           iVCountL, iHCountL;
  private TGC_TFormattedTemplateTextField         iVSize, iHSize;
  private TGC_TLabel           iVSizeL, iHSizeL;
  private TGC_NumericUnitEditField         iScale;
  private TGC_TLabel           iScaleL;
  private TGC_NumericUnitEditField        iBleedValue;
  private JLabel           iBleedValueL;
  private TGC_TLabel           iSmartMarksL;
  private TGC_TMarksComboBox       iSmartMarks;
  private ICUT_TModel       iSNModel;

  //---- TTileOptionPanel ----------------------------------------------------
  public ICUT_TTileOptionPanel()
  {
    // getModel() returns the model passed to super, cast back so the panel can reach
    // GetProxyProvider and GetJID.
    super(new ICUT_TTileOptionsModel());
    iModel = (ICUT_TTileOptionsModel) getModel();
  
    // iTName must exist before iSNModel, the die shape table and the marks combo are built,
    // because each of them is given it.
    iTName = new T_TName();
    iSNModel = new ICUT_TModel(iTName);      
      
     
    // Registers the icut translation database before any of the icut.* keys below are translated.
    Loc.addDatabase("icut");
    
    // add listener to model to be able to enable/disable fields
    iModel.addPropertyChangeListener( new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        String lName = evt.getPropertyName();
        // Only these two options affect enabling; a change to any other option leaves the enabled
        // states as they are.
        if (lName.equals("AddOverlap") || lName.equals("Mode")) {
          enableDisableFields();
        }
      }
    });

    
    char[] lSeparators = {'\n', '\t'};
    
    // die shape
    iDieShape = new ICUT_TSmartInkTable( iModel, "DieShape", iTName);
    iDieShapeL = new TGC_TLabel(Loc.translate("icut.caption.dieshape")+":");    
    
    // add overlap
    iAddOverlap = new TGC_TCheckBox(iModel, Loc.translate("icut.caption.addoverlap"), "AddOverlap");
    
    // overlap value field
    String[] lArrayTypes = {"mm", "cm", "mil", "inch"};
    // Overlap and bleed share this unit list and default to mm.
    iOverlapValue = new TGC_NumericUnitEditField(
        iModel,
        "OverlapDistance",
        null,
        lArrayTypes,
        "mm",
        true,
        false);
    iOverlapValueL = new TGC_TLabel(Loc.translate("icut.caption.overlapdist")+":");    
    iOverlapValueL.setLabelFor(iOverlapValue);
    // Scale accepts only a percent unit.
    String[] lArrayType = {"percent"};
    iScale = new TGC_NumericUnitEditField(
        iModel,
        "Scale",
        null,
        lArrayType,
        "percent",
        true,
        false);
    iScaleL = new TGC_TLabel(Loc.translate("icut.caption.scale")+":");    
    iScaleL.setLabelFor(iScale);
    
    // Each value pairs with the name at the same index: 0 is fixed size, 1 is fixed number and 2
    // is max size. enableDisableFields relies on index 1 being the count-driven mode.
    Vector lValues = new Vector();
    lValues.add(Integer.valueOf(0));
    lValues.add(Integer.valueOf(1));
    lValues.add(Integer.valueOf(2));

    String[] lNames = new String[3];
    lNames[0] = Loc.translate("icut.caption.mode.fixedsize");
    lNames[1] = Loc.translate("icut.caption.mode.fixednumber");
    lNames[2] = Loc.translate("icut.caption.mode.maxsize");
    
    iMode = new TGC_TComboBox(iModel, "Mode", lValues, lNames);
    iModeL = new TGC_TLabel(Loc.translate("icut.caption.tilemode")+":");    
    iModeL.setLabelFor(iMode);
    
    iVCount = new TGC_TNumericField( iModel, "TileVCount", 3, Integer.class);
    iHCount = new TGC_TNumericField( iModel, "TileHCount", 3, Integer.class);
    
    // A tile count can't drop below 1; the fields are three columns wide.
    iVCount.setMin(1);
    iHCount.setMin(1);
    
    iVCountL = new TGC_TLabel(new BG_TImageIcon("step_vcount"));
    iVCountL.setDisplayName(Loc.translate("icut.parameter.tilevcount"));
    iHCountL = new TGC_TLabel(new BG_TImageIcon("step_hcount"));
    iHCountL.setDisplayName(Loc.translate("icut.parameter.tilehcount"));

    // One format object serves both size fields, holding entries in mm between 0 and 10000.
    SN_TUnitFormat lUnitFormat = new SN_TUnitFormat("mm","mm", Loc.translate("tgc.units.mm"));    
    lUnitFormat.setMinimumValue(0);
    lUnitFormat.setMaximumValue(10000);

    // The size fields write TileHeight and TileWidth and are given iSNModel along with the model.
    iVSize = new TGC_TFormattedTemplateTextField( true, iModel, "TileHeight", iSNModel, 0);
    iVSize.setTypeInfo( new AT_TUnitType(AT_TUnitType.Unit.MM, true));
    iVSize.setFormat(lUnitFormat);
    
    iHSize = new TGC_TFormattedTemplateTextField( true, iModel, "TileWidth", iSNModel, 0);
    iHSize.setTypeInfo( new AT_TUnitType(AT_TUnitType.Unit.MM, true));
    iHSize.setFormat(lUnitFormat);
    
    iVSizeL = new TGC_TLabel( new BG_TImageIcon("mc_vsize"));
    iVSizeL.setDisplayName(Loc.translate("icut.parameter.tilevsize"));
    iHSizeL = new TGC_TLabel( new BG_TImageIcon("mc_hsize"));
    iHSizeL.setDisplayName(Loc.translate("icut.parameter.tilehsize"));

    iVSizeL.setLabelFor(iVSize);

    //---- bleed value
    iBleedValue = new TGC_NumericUnitEditField(
        iModel,
        "Bleed",
        null,
        lArrayTypes,
        "mm",
        true,
        false);
    iBleedValueL = new TGC_TLabel(Loc.translate("icut.caption.bleed")+":");    
    iBleedValueL.setLabelFor(iBleedValue);
    
    //---- smart marks
    iSmartMarks = new TGC_TMarksComboBox("GMF", iModel, iTName );
    iSmartMarksL = new TGC_TLabel(Loc.translate("icut.caption.marks")+":");    
    iSmartMarksL.setLabelFor(iSmartMarks);

    // build panel
    setLayout( new GridBagLayout() );
    // The first pass places the labels in column 0, right-aligned. The second pass places the
    // fields from column 1 onward on matching rows.
    GridBagConstraints c = new GridBagConstraints();
    
    c.gridx      = 0;
    c.gridy      = 0;
    c.gridwidth  = 1;
    c.weightx    = 1;
    c.weighty    = 0;
    c.fill       = GridBagConstraints.NONE;
    c.anchor     = GridBagConstraints.NORTHEAST;
    // Only the first row gets the larger top inset of 8; later rows reset it to 5.
    c.insets     = new Insets(8,5,5,5);
    
    add( iDieShapeL, c);

    c.gridy++;
    c.insets     = new Insets(5,5,5,5);
    c.anchor     = GridBagConstraints.EAST;
    add( iScaleL, c);

    c.gridy++;
    add( iModeL, c);

    c.gridy++;
    c.gridx   = 0;
    add( iVSizeL, c);
    c.gridy++;
    add( iVCountL, c);
    
    // Steps back to row 3 so each horizontal label sits beside its vertical counterpart. Vertical
    // labels take column 0, and horizontal labels take column 2 in rows 3 and 4.
    c.gridy--;
    c.gridx += 2;
    add( iHSizeL, c);
    c.gridy++;
    add( iHCountL, c);

    c.gridx = 0;
    // Jumps from row 4 to row 7, skipping the separator row 5 and the checkbox row 6, so this
    // label lines up with the overlap value field.
    c.gridy  +=3;
    c.gridwidth = 1;
    add( iOverlapValueL, c);

    // Each further +2 skips a separator row: the bleed label lands on row 9 and the marks label on
    // row 11, matching their fields.
    c.gridy += 2;
    add( iBleedValueL, c);

    c.gridy += 2;
    add( iSmartMarksL, c);
    
    // The die shape table spans columns 1 to 3 with weighty 1, so it takes spare vertical height.
    c.gridx     = 1;
    c.gridy     = 0;
    c.weightx   = 1;
    c.weighty   = 1;
    c.anchor     = GridBagConstraints.WEST;
    c.fill      = GridBagConstraints.BOTH;
    c.gridwidth = 3;

    add( iDieShape, c);

    c.gridwidth = 1;
    c.gridy ++;
    c.weighty = 0;
    c.fill = GridBagConstraints.HORIZONTAL;
    add( iScale, c);

    
    c.gridy ++;
    // The mode combo spans columns 1 and 2. The size and count fields below sit in column 1 and,
    // after gridx += 2, in column 3.
    c.gridwidth = 2;
    add( iMode, c);
    
    c.gridy ++;
    c.gridwidth = 1;
    add( iVSize, c);
    c.gridy ++;
    add( iVCount, c);
    
    c.gridy --;
    c.gridx  += 2;
    add( iHSize, c);
    c.gridy ++;
    add( iHCount, c);
    
    c.weightx = 1;
    c.gridy++;
    c.gridx   = 0;
    c.gridwidth  = 5;
    // Row 5: the separator spans all five columns before the overlap group.
    add( new JSeparator(JSeparator.HORIZONTAL), c);
    
    // overlap
    c.gridx = 1;
    c.gridwidth  = 1;
    c.gridy ++;
    c.gridwidth  = 2;
    // The checkbox sits on row 6 and the value field on row 7, which is the row the overlap label
    // was given.
    add( iAddOverlap, c);
    
    c.gridy ++;
    c.gridwidth  = 1;
    add( iOverlapValue, c);

    
    c.gridx = 0;
    c.gridy ++;
    c.gridwidth  = 5;
    add( new JSeparator(JSeparator.HORIZONTAL), c);
    c.gridwidth  = 1;
    
    // bleed value
    c.gridy ++;
    c.gridx  = 1;
    add( iBleedValue, c);
    
    // smart marks
    c.gridx = 0;
    c.gridy ++;
    c.gridwidth  = 5;
    // Row 10 separator. The marks combo then fills columns 1 to 4 on row 11.
    add( new JSeparator(JSeparator.HORIZONTAL), c);
    c.gridwidth  = 1;
    
    c.gridy ++;
    c.gridx  = 1;
    c.gridwidth  = 4;
    add( iSmartMarks, c);
    
    
    c.gridy ++;
    c.gridx    = 4;
    c.gridwidth = 1;
    c.weighty = 1;
    c.weightx = 1;
    c.fill = GridBagConstraints.BOTH;
    // An empty label on row 12, column 4 with both weights 1 takes the leftover space, keeping the
    // fields packed toward the top left.
    add( new JLabel(), c);
  }

  private void FillTName( CFS_TProxy  pCFSProxy) throws Exception
  {
    String lServerTree = pCFSProxy.GetServerTreeName().toLowerCase();
    T_TCFS.FillTempl( iTName, pCFSProxy, lServerTree, null, null, null);
  }

  private CMS_TProxy getCMSProxy()
  {
    // Returns the proxy registered under "CMS_TProxy", or creates one for the provider's host and
    // registers it so later calls reuse it. If construction throws, the trace is printed and null
    // is returned.
    PL_TProxyProvider lProxyProvider = iModel.GetProxyProvider();
    
    CMS_TProxy lCMSProxy = (CMS_TProxy)lProxyProvider.GetResource("CMS_TProxy");
    if (lCMSProxy == null)
    {
      try
      {
        lCMSProxy = new CMS_TProxy(lProxyProvider.GetHost());
        lProxyProvider.RegisterResource("CMS_TProxy", lCMSProxy);
      }
      catch(Throwable t)
      {
        t.printStackTrace();
      }
    }
    return lCMSProxy;
  }  
  
  public void update()
  {
    try
    {
      // Filling is guarded so the config server is queried only until one fill succeeds.
      if(!iTNamesInitialised)
      {
        CFS_TProxy lProxy =  iModel.GetProxyProvider().GetConfigServerProxy();
        iSNModel.FillTName(lProxy);
        iTNamesInitialised = true;
      }
    }
    catch( Exception  t)
    {
      t.printStackTrace();
    }
    
    try
    {
      // This runs in its own try so the job id is still set when the template fill fails.
      iSNModel.SetJID( this.iModel.GetJID());
    }
    catch( Exception  t)
    {
      t.printStackTrace();
    }

    
    // Each field re-reads its option from the model, picking up values set elsewhere.
    iDieShape.update();
    iAddOverlap.update();
    iOverlapValue.update();
    iMode.update();
    iVCount.update();
    iHCount.update();
    iVSize.update();
    iHSize.update();
    iScale.update();
    iBleedValue.update();
    iSmartMarks.update();
    // Enabling runs last so it reflects the Mode and AddOverlap values the fields just loaded.
    enableDisableFields();
  }

    /**
     * Enables the overlap field only when overlap is selected, and the
     * count or size fields depending on the tile mode.
     */
    private void enableDisableFields()
  {
    // The overlap label follows the field's state, so both look disabled together when the
    // checkbox is cleared.
    iOverlapValue.setEnabled( iAddOverlap.isSelected());
    iOverlapValueL.setEnabled( iAddOverlap.isSelected());
    
    // Index 1, fixed number, makes both count fields editable and disables both size fields.
    // Indices 0 and 2 do the reverse, so with index 2 selected, TileHeight and TileWidth can be
    // edited but the counts cannot.
    int lMotivoMode = iMode.getSelectedIndex();      
    iVCount.setEnabled( lMotivoMode == 1);
    iVSize.setEnabled( lMotivoMode != 1);
    iHCount.setEnabled( lMotivoMode == 1);
    iHSize.setEnabled( lMotivoMode != 1);
  }
}
