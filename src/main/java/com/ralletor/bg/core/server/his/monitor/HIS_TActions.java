/*
 * Builds the fixed set of Swing actions for the history monitor and routes each one to the
 * controller. The constructor fills an array indexed by the sAc constants, then starts a
 * background thread that asks BG_TPerm whether the current user is an administrator. Until that
 * thread finishes, the admin flag reads false. All actions share one actionPerformed that picks a
 * controller call from the event's command string. The delete action also consults the admin flag,
 * both when it is enabled and when it fires.
 */
package com.ralletor.bg.core.server.his.monitor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class HIS_TActions implements BG_IFreeable
{
   /**
    * Slot indices into the array returned by getActions; each value must match the position
    * createActions assigns, and sNROFACTIONS sizes the array.
    */
   static final int sAcOpenTask          = 0;
   static final int sAcReport            = 1;
   static final int sAcArchive           = 2;
   static final int sAcImport            = 3;
   static final int sAcSelectAll         = 4;
   static final int sAcToolbar           = 5;
   static final int sAcColumns           = 6;
   static final int sAcRefresh           = 7;
   static final int sAcCancel            = 8;
   static final int sAcShowRelatedWFTasks= 9;
   static final int sAcRestartSrv        = 10;
   static final int sAcDelete            = 11;
   static final int sAcManageFilters     = 12;
   static final int sNROFACTIONS         = 13;

   /**
    * Shared by the delete handling in HISAction and by DeleteAction, so both see the same
    * administrator result.
    */
   private CheckAdminWorker   iCheckAdmin = new CheckAdminWorker();
   private Action[]        iActions;
   private HIS_TController iController;

   HIS_TActions(HIS_TController pController)
   {
      iController = pController;

      // The array must exist before createActions writes slots 0 through 12.
      iActions = new Action[sNROFACTIONS];
      createActions ();
      // Determine administrator rights in the background
      Thread lRunner = new Thread(iCheckAdmin);
      // As a daemon thread the permission check does not keep the JVM running if the application
      // exits first.
      lRunner.setDaemon(true);
      lRunner.start();
   }

   /**
    * Drops the controller, actions and admin worker so this object no longer holds them;
    * getActions returns null afterwards.
    */
   public void BGFree ()
   {
      iController = null;
      iActions = null;
      iCheckAdmin = null;
   }

   protected Action [] getActions()
   {
      return(iActions);
   }

   protected void createActions()
   {
      // Every action is created with a null icon path, so none gets a SMALL_ICON; open, report and
      // related-task actions start disabled.
      iActions[0] = new HISAction(Loc.translate("his.action.opentask"),
                                  null,
                                  "open");
      iActions[0].putValue(Action.SHORT_DESCRIPTION,Loc.translate("his.toolbar.opentask"));
      iActions[0].setEnabled(false);
      iActions[1] = new HISAction(Loc.translate("his.action.report"),
                                  null,
                                  "report");
      iActions[1].putValue(Action.SHORT_DESCRIPTION,Loc.translate("his.toolbar.report"));
      iActions[1].setEnabled(false);
      iActions[2] = new HISAction(Loc.translate("his.action.archive"),
                                  null,
                                  "archive");
      iActions[3] = new HISAction(Loc.translate("his.action.import"),
                                  null,
                                  "import");
      iActions[4] = new HISAction(Loc.translate("his.action.selectall"),
                                  null,
                                  "select");
      iActions[5] = new HISAction(Loc.translate("his.action.toolbar"),
                                  null,
                                  "toolbar");
      iActions[6] = new HISAction(Loc.translate("his.action.columns"),
                                  null,
                                  "columns");
      iActions[7] = new HISAction(Loc.translate("his.action.refresh"),
                                  null,
                                  "refresh");
      iActions[8] = new HISAction(Loc.translate("his.action.cancel"),
                                  null,
                                  "cancel");
      iActions[9] = new HISAction(Loc.translate("his.action.showrelatedtasks"),
                                  null,
                                  "wftasks");
      iActions[9].setEnabled(false);
      iActions[10] = new HISAction(Loc.translate("his.action.restartsrv"),
                                   null,
                                   "restart");
      // The delete slot uses DeleteAction so that enabling it depends on the administrator check.
      iActions[11] = new DeleteAction(Loc.translate("his.action.delete"),
                                  null,
                                  "delete");
      iActions[12] = new HISAction(Loc.translate("his.action.managefilters"),
                                   null,
                                   "managefilters");
   }

   private class HISAction extends AbstractAction
   {
      public HISAction (String pName ,
                        String pIconPath ,
                        String pActionCommandKey)
      {
         super (pName);
         // The icon is loaded only when a path is given.
         if (pIconPath != null) putValue (Action.SMALL_ICON ,BG_TImageIcon.LoadImageFor(pIconPath));
         // Buttons and menu items bound to this action report this key as the event's action
         // command, which actionPerformed dispatches on.
         putValue (Action.ACTION_COMMAND_KEY ,pActionCommandKey);
      }// constructor

      public void actionPerformed (ActionEvent pEvent)
      {
         String  lACK = pEvent.getActionCommand();

         // Delete is tested first and only reaches the controller for an administrator; for any
         // other user the click does nothing.
         if (lACK.equals("delete"))
         {
            if (iCheckAdmin.IsAdmin()) iController.delete();
         } else if (lACK.equals("open"))
         {
            // Open, select-all and related-task commands go through the controller's panel rather
            // than the controller itself.
            iController.getPanel().showTaskDialog();
         } else if (lACK.equals("report"))
         {
            iController.report();
         } else if (lACK.equals("archive"))
         {
            iController.archive();
         } else if (lACK.equals("import"))
         {
            iController.importXml();
         } else if (lACK.equals("select"))
         {
            iController.getPanel().getTable().selectAll();
         } else if (lACK.equals("refresh"))
         {
            iController.refresh();
         } else if (lACK.equals("columns"))
         {
            iController.selectColumns();
         } else if (lACK.equals("cancel"))
         {
            iController.cancelQuery();
         }else if (lACK.equals("wftasks"))
         {
            iController.getPanel().showRelatedWFTasks();
         }else if (lACK.equals("restart"))
         {
             iController.restartHistoryServer();
         }else if (lACK.equals("delete"))
         {
             iController.delete();
         }else if (lACK.equals("managefilters"))
         {
             iController.manageFilters();
         }
      }// actionPerformed
   }

   private class DeleteAction extends HISAction
   {
      public DeleteAction (String pName ,
                           String pIconPath ,
                           String pActionCommandKey)
      {
         super(pName,pIconPath, pActionCommandKey);
      }

      /**
       * Only requests to enable are filtered: setEnabled(true) for a non-administrator, or before
       * the background check has finished, leaves the action disabled, while setEnabled(false)
       * always disables it.
       */
      public void setEnabled(boolean pState)
      {
         if (pState)
         {
            super.setEnabled(iCheckAdmin.IsAdmin());
         }else
         {
            super.setEnabled(pState);
         }
      }
   }

   private class CheckAdminWorker implements Runnable
   {
      /**
       * Starts as FALSE, so any IsAdmin call made before run completes treats the user as a
       * non-administrator.
       */
      private Boolean   iAdmin = Boolean.FALSE;

      public void run()
      {
         synchronized(iAdmin)
         {
            // The permission query runs once, on the background thread started by the constructor,
            // and its result replaces the flag.
            if (BG_TPerm.IsAdministrator())
            {
               iAdmin = Boolean.TRUE;
            }else
            {
               iAdmin = Boolean.FALSE;
            }
         }
      }

      /**
       * Returns the stored flag without querying permissions again, so delete checks stay cheap on
       * the UI thread.
       */
      public boolean IsAdmin()
      {
         synchronized(iAdmin)
         {
            return iAdmin.booleanValue();
         }
      }

   }


}
