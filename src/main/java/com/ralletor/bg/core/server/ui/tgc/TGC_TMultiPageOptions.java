/*
 * Builds a titled group of radio buttons for one multi-page option, reading and writing it through
 * an adapter over the impose/proof options model. The proof variant shows five stacked choices.
 * The other variant shows three, with a numeric count field and label beside the second choice and
 * a reverse check box below them. update() refreshes every control from the model and then enables
 * the count field only while the second choice is selected, a check the radio listener repeats on
 * each click.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class TGC_TMultiPageOptions extends BG_TGroup
{
   private boolean iProof = false;
   private TGC_TRadioGroup2 iButtons;
   private String iOptionName;
   private String iReverseOptionName;
   private String iObjectsPerFileOptionName;
   private TGC_TCheckBox iReverse = null;
   private TGC_TNumericField iObjectsPerFile;
   private TGC_TLabel iObjectsPerFileLabel;
   private TGC_IImposeProofOptionsModel iModel;

   /**
    * Uses the translated default multi-page caption as the group name.
    */
   public TGC_TMultiPageOptions( final TGC_IImposeProofOptionsModel pModel, final String pOptionName, final String pReverseOptionName, final String pObjectsPerFileOptionName, final boolean pProof )
   {
      this(Loc.translate("tgc.imp.multipage"),pModel,pOptionName,pReverseOptionName,pObjectsPerFileOptionName,pProof);
   }

   public TGC_TMultiPageOptions( final String pName, final TGC_IImposeProofOptionsModel pModel, final String pOptionName, final String pReverseOptionName, final String pObjectsPerFileOptionName, final boolean pProof )
   {
      super(pName);

      iModel = pModel;
      iProof = pProof;
      iOptionName = pOptionName;
      iReverseOptionName = pReverseOptionName;
      iObjectsPerFileOptionName = pObjectsPerFileOptionName;

      setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.NONE;
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.weightx = 1.0;
      
      // Every control gets this adapter, so they all read and write through the impose/proof
      // options model.
      final OptionsModel lModel = new OptionsModel(iModel);
      if( iProof )
      {
         // Values pair with captions and buttons by position, so the fifth button stores 0.
         final BG_TUInt32[] lValues = { new BG_TUInt32(1L), new BG_TUInt32(2L), new BG_TUInt32(3L), new BG_TUInt32(4L),
               new BG_TUInt32(0L) };
         final String[] lCaptions = {Loc.translate("tgc.imp.multipage.OnePerProofSheetSide"),Loc.translate("tgc.imp.multipage.OnePerProofSheet"),Loc.translate("tgc.imp.multipage.OnePerSection"),Loc.translate("tgc.imp.multipage.OnePerBookLet"),Loc.translate("tgc.imp.multipage.OnePerBook")};
         iButtons = new TGC_TRadioGroup2(lModel,iOptionName,lValues,lCaptions);
         final JRadioButton[] lButtons = iButtons.GetRadioButtons();
         for( JRadioButton lButton: lButtons )
         {
            add(lButton,c);
            c.gridy++;
         }
      }
      else
      {
         final BG_TUInt32[] lValues = { new BG_TUInt32(1L), new BG_TUInt32(2L), new BG_TUInt32(0L) };
         // The second button has no caption; the count field and label placed beside it in row 1
         // serve as its text.
         final String[] lCaptions = {Loc.translate("tgc.imp.multipage.OnePerPressSheetSide"),null,Loc.translate("tgc.imp.multipage.AllPressSheets")};
         c.weightx = 0;
         iButtons = new TGC_TRadioGroup2(lModel,iOptionName,lValues,lCaptions);
         final RadioListener lListener = new RadioListener();
         final JRadioButton[] lButtons = iButtons.GetRadioButtons();
         for( JRadioButton lButton: lButtons )
            lButton.addActionListener(lListener);
         add(lButtons[0],c);
         c.gridy++;
         // The first button spans the row, but the second spans one cell so the count field can
         // sit in column 1 of the same row.
         c.gridwidth = 1;
         add(lButtons[1],c);
         c.gridy++;
         c.gridwidth = GridBagConstraints.REMAINDER;
         c.weightx = 1.0;
         add(lButtons[2],c);
         c.gridy++;

         // Count field for the per-file option, three columns wide with a minimum of 1.
         iObjectsPerFile = new TGC_TNumericField(lModel,iObjectsPerFileOptionName,3,BG_TUInt32.class);
         iObjectsPerFile.setMin(1);
         iObjectsPerFileLabel = new TGC_TLabel(Loc.translate("tgc.imp.multipage.SheetsPerFile"));
         iObjectsPerFileLabel.setLabelFor(iObjectsPerFile);

         // Row 1 is revisited for the field and label, then gridy returns to the saved value 3 so
         // the reverse check box goes below the third button.
         final int lSavedY = c.gridy;
         c.gridy = 1;
         c.gridx = 1;
         c.gridwidth = 1;
         c.weightx = 0;
         add(iObjectsPerFile, c);
         c.gridx = 2;
         // Five pixels separate the label from the field.
         c.insets = new Insets(0,5,0,0);
         add(iObjectsPerFileLabel,c);
         c.gridx = 0;
         c.gridy = lSavedY;
         c.gridwidth = GridBagConstraints.REMAINDER;
         c.weightx = 1;
         c.insets = new Insets(2,0,0,0);
         iReverse = new TGC_TCheckBox(lModel,Loc.translate("tgc.imp.reverse"),iReverseOptionName);
         add(iReverse,c);
         c.gridy++;
      }

      // An empty filler with all the vertical weight takes the spare height, keeping the controls
      // at the top.
      c.weighty = 1;
      add(new JPanel(), c);
      
      iButtons.setDisplayName(pName);
   }

   public void setDisplayName( final String pName )
   {
      iButtons.setDisplayName(pName);
   }
   
   /**
    * Controls absent in proof mode are null, hence the checks. checkOptions runs last so it sees
    * the refreshed selection.
    */
   public void update()
   {
      iButtons.update();
      if( iObjectsPerFile != null )
         iObjectsPerFile.update();
      if( iReverse != null )
         iReverse.update();
      
      checkOptions();
   }
   
   /**
    * Only the non-proof layout has the count field, and it is enabled just while the second button
    * is selected.
    */
   private void checkOptions()
   {
      if( !iProof )
      {
         final JRadioButton[] lButtons = iButtons.GetRadioButtons();
         iObjectsPerFile.setEnabled(lButtons[1].isSelected());
      }
   }

   /**
    * Attached to each button in the non-proof layout, so the field's enabled state follows every
    * click.
    */
   private class RadioListener implements ActionListener
   {
      public void actionPerformed( final ActionEvent e )
      {
         checkOptions();
      }
   }

   /**
    * Adapts the impose/proof model to TGF_IOptions by forwarding each call to the matching
    * delegate method.
    */
   private static class OptionsModel implements TGF_IOptions
   {
      private TGC_IImposeProofOptionsModel iDelegate;
      
      private OptionsModel( final TGC_IImposeProofOptionsModel pDelegate )
      {
         iDelegate = pDelegate;
      }
      
      public Object getOption( final String pOptionsName )
      {
         return iDelegate.getImposeProofOption(pOptionsName);
      }

      public TGFS_TPublicParametersModel getPublicParametersModel()
      {
         return iDelegate.getPublicParametersModel();
      }

      public Object setOption( final String pOptionsName, final Object pValue )
      {
         return iDelegate.setImposeProofOption(pOptionsName,pValue);
      }
   }
}
