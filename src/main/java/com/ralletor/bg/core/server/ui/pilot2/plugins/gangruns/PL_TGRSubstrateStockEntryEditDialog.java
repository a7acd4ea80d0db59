/*
 * Shows a modal dialog that adds or edits one substrate stock entry. The title depends on whether
 * the substrate type is "P" and on whether an existing entry was passed in. editStockEntry blocks
 * until the dialog closes, then returns the panel's entry if the dialog ended with Yes, or null
 * otherwise. On Yes, the dialog rejects an empty name and asks before accepting a name that
 * already exists in the model. The model itself is never changed here.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.dorviza.server.snd.clt.SD_TStockEntry;

import java.awt.Dimension;
import java.awt.Window;

public final class PL_TGRSubstrateStockEntryEditDialog extends BG_TOptionDialog
{

   private PL_TGRSubstrateStockEntriesModel iStockEntriesModel;

   private String iSubstrateType;

   private SD_TStockEntry iOriginalStockEntry;
   private SD_TStockEntry iStockEntry;

   private PL_TGRSubstrateStockEntryEditPanel iStockEntryEditPanel;

   /**
    * setVisible blocks because initialize makes the dialog modal, so the option is read only after
    * the dialog closes. Any option other than YES gives null.
    */
   public static SD_TStockEntry editStockEntry( Window pParent, PL_TGRSubstrateStockEntriesModel pStockEntriesModel, SD_TStockEntry pStockEntry, String pSubstrateType )
   {
      PL_TGRSubstrateStockEntryEditDialog pEditDlg = new PL_TGRSubstrateStockEntryEditDialog( pParent, pStockEntriesModel, pStockEntry, pSubstrateType );
      pEditDlg.setVisible( true );

      if( pEditDlg.getOption().equals( BG_TOptionPane.Option.YES ) )
      {
         return pEditDlg.getStockEntry();
      }

      return null;
   }

   @Override
   public void yes()
   {
      SD_TStockEntry stockentry = iStockEntryEditPanel.getStockEntry();
      // A null or empty name shows a warning and returns before super.yes(), so the dialog stays
      // open for correction.
      if( stockentry.getName() == null || stockentry.getName().isEmpty() )
      {
         Msg.warning( this, "gangruns.substratequeue.size.name.notfilledin.message" );
         return;
      }

      // The entry is stored before the duplicate check. If the user then declines, the option is
      // never set to YES, so editStockEntry still returns null.
      iStockEntry = stockentry;

      // The check is skipped only when editing and the name is unchanged under a case-sensitive
      // compare. Renaming "a4" to "A4" still runs the lookup, and because the lookup ignores case
      // it finds the original entry.
      if( iOriginalStockEntry == null || !iOriginalStockEntry.getName().equals( iStockEntry.getName() ) )
      {
         int indexOfStockEntry = iStockEntriesModel.getIndexOfStockEntry( iStockEntry );
         if( indexOfStockEntry != -1 )
         {
            String infoMessage;

            if( "P".equals( iSubstrateType ) )
            {
               infoMessage = Loc.translate( "gangruns.substratequeue.size.plano.alreadyexists.info" );
            }
            else
            {
               infoMessage = Loc.translate( "gangruns.substratequeue.size.roto.alreadyexists.info" );
            }

            int response = Msg.yesc( this, Loc.translate( "gangruns.substratequeue.size.alreadyexists.message", iStockEntry.getName() ), infoMessage, Loc.translate( "gangruns.substratequeue.size.alreadyexists.replace" ) );
            // A response of 2 returns and leaves the dialog open. Any other response falls through
            // and accepts the entry.
            if( response == 2 )
            {
               return;
            }
         }
      }

      super.yes();
   }

   private PL_TGRSubstrateStockEntryEditDialog( Window pParent, PL_TGRSubstrateStockEntriesModel pStockEntriesModel, SD_TStockEntry pStockEntry, String pSubstrateType )
   {
      super( pParent );
      initialize( pStockEntriesModel, pStockEntry, pSubstrateType );
   }

   private SD_TStockEntry getStockEntry()
   {
      return iStockEntry;
   }

   private void initialize( PL_TGRSubstrateStockEntriesModel pStockEntriesModel, SD_TStockEntry pStockEntry, String pSubstrateType )
   {
      iStockEntriesModel = pStockEntriesModel;
      // A null entry means add mode. The original is kept so yes() can compare names.
      iOriginalStockEntry = pStockEntry;
      iSubstrateType = pSubstrateType;

      if( "P".equals( pSubstrateType ) )
      {
         if( pStockEntry != null )
         {
            setTitle( Loc.translate( "gangruns.substratequeue.size.plano.edit" ) );
         }
         else
         {
            setTitle( Loc.translate( "gangruns.substratequeue.size.plano.add" ) );
         }
      }
      else
      {
         if( pStockEntry != null )
         {
            setTitle( Loc.translate( "gangruns.substratequeue.size.roto.edit" ) );
         }
         else
         {
            setTitle( Loc.translate( "gangruns.substratequeue.size.roto.add" ) );
         }
      }

      setModal( true );
      setResizable( false );

      iStockEntryEditPanel = new PL_TGRSubstrateStockEntryEditPanel( pSubstrateType );
      setContent( iStockEntryEditPanel );

      iStockEntryEditPanel.setStockEntry( pStockEntry );

      getYesButton().setVisible( true );
      getCancelButton().setVisible( true );

      pack();
      // pack must run first so the preferred size reflects the panel. The width then gets 20 extra
      // pixels.
      setMinimumSize( new Dimension( getPreferredSize().width + 20, getPreferredSize().height ) );
      // Passing null centres the dialog on the screen.
      setLocationRelativeTo( null );
   }
}
