package com.ralletor.bg.core.server.ui.pilot2.tools;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrame;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TClassLoader;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JFrame;

/**
 * Managenent class for the plugin tool windows (used with Tools menu of pilot frame). This class keeps all currently
 * opened tool windows and gives access to options from the tools to other gui componets. This is just a wrapper around
 * a list of PL_TToolDialogs.
 * 
 */
public class PL_TToolHandler implements BG_IFreeable
{
   /**
    * PL_TToolHandler instance.
    */
   static private PL_TToolHandler sInstance;
   /**
    * Open tool dialogs keyed by tool name, so there is at most one entry per name. A dialog's
    * entry is removed when its window is closed.
    */
   private Hashtable<String, PL_TToolDialog> iToolDialogs = new Hashtable<String, PL_TToolDialog>(5);
   /**
    * Preferences keyed by tool name. This stays null until set from outside, or until a dialog
    * first yields preferences.
    */
   private Hashtable<String, Object> iUserPreferences; // user preferences

   /**
    * GetInstance method for PL_TToolHandler.
    */
   static public PL_TToolHandler GetInstance()
   {
      if (sInstance == null)
         sInstance = new PL_TToolHandler();

      return sInstance;
   }

   /**
    * Tell the handler user preferences to use
    * 
    * @param aPrefs
    */
   public void SetUserPreferences(Hashtable<String, Object> aPrefs)
   {
      // Stores the given table itself. Later calls to GetUserPreferences and windowClosing write
      // into it.
      iUserPreferences = aPrefs;
   }

   /**
    * Get all user preferences (as stored in the tool windows)
    * 
    * @return - user preferences, PluginName => Object (preferences)
    */
   public Hashtable<String, Object> GetUserPreferences()
   {
      // Merges the preferences of open dialogs into the stored table, overwriting entries with the
      // same name. Entries of tools closed earlier stay. The result is null if nothing was ever
      // stored.
      for (Map.Entry<String, PL_TToolDialog> entry : iToolDialogs.entrySet())
      {
         PL_TToolDialog toolDialog = entry.getValue();
         if (toolDialog.getPlugin() != null && toolDialog.GetUserPreferences() != null)
         {
            if (iUserPreferences == null)
               iUserPreferences = new Hashtable<String, Object>(5);
            String plugInName = entry.getKey();
            iUserPreferences.put(plugInName, toolDialog.GetUserPreferences());
         }
      }
      return iUserPreferences;
   }

   /**
    * Called when a tool menu item is selected
    */
   public PL_TToolDialog toolselected(Component aSource, String aToolName, String aToolClass, String aToolLabel, Action aNewWindowAction, PL_TFrameContext aContext)
   {
      // This frame parents the busy state and the error message. If the source has no frame, the
      // first displayable pilot frame is used.
      Frame frame = BGUtilities.FrameForComponent(aSource);
      if (frame == null)
         frame = getLastWindow();

      // Access an existing tool window
      if (aNewWindowAction == null)
      {
         // if it is open - return it
         if (iToolDialogs.containsKey(aToolName))
         {

            PL_TToolDialog tDialog = iToolDialogs.get(aToolName);

            // Stored preferences are applied again on each reuse. Null is passed when none are
            // stored for this tool.
            if ((iUserPreferences != null) && iUserPreferences.containsKey(aToolName))
            {
               tDialog.SetUserPreferences(iUserPreferences.get(aToolName));
            }
            else
            {
               tDialog.SetUserPreferences(null);
            }

            // Get the dialog's window to the front
            tDialog.toFront();
            // toFront alone leaves an iconified window minimized, so it is restored to NORMAL
            // here.
            if (tDialog.getExtendedState() == JFrame.ICONIFIED)
               tDialog.setExtendedState(JFrame.NORMAL);

            return tDialog;
         }
      }
      // The finally block switches the busy state off on every exit, including the null-panel
      // return and failures.
      BGUtilities.setGlobalBusyOn(((JFrame) frame).getContentPane());
      // if not - create a new one
      PL_IPlugin tTool = null;

      try
      {
         tTool = getTool(aToolClass, aContext.getClassLoader());
         tTool.init(aContext);

         // A plugin without a panel gets no dialog and no table entry, and the caller receives
         // null.
         if (tTool.getPanel() == null)
         {
            System.out.println("The plugin does not return a panel so the dialog is not shown (giving message to the user is up to the plugin writer!");
            return null;
         }

         PL_TToolDialog tToolDialog = new PL_TToolDialog(aToolName, tTool, aToolLabel);
         if (aNewWindowAction != null)
         {
            tToolDialog.SetNewWindowAction(aNewWindowAction);
         }
         // The dialog is registered before it is shown, so WindowHandler can find it by name when
         // it closes.
         iToolDialogs.put(aToolName, tToolDialog);
         if ((iUserPreferences != null) && iUserPreferences.containsKey(aToolName))
         {
            tToolDialog.SetUserPreferences(iUserPreferences.get(aToolName));
         }
         else
         {
            tToolDialog.SetUserPreferences(null);
         }
         tToolDialog.addWindowListener(new WindowHandler(aToolName));

         // Set the preferred size of the dialog.
         tToolDialog.setPreferredSize(new Dimension(700, 525));

         // show the dialog
         tToolDialog.setVisible(true);
         return tToolDialog;

      }
      catch (Exception x)
      {
         x.printStackTrace();
         Msg.error(frame, Loc.translate("pilot2.error.toolserror", x.getMessage()), x);
         if (tTool != null)
            tTool.destroy();
         return null;
      }
      finally
      {
         BGUtilities.setGlobalBusyOff(((JFrame) frame).getContentPane());
      }

   }

   /**
    * BGFree method for PL_TToolHandler.
    */
   public void BGFree()
   {
      //close all tool dialogs
      if (iToolDialogs != null)
      {
         // Each dialog gets WINDOW_CLOSING before its entry is removed, because windowClosing
         // looks the dialog up by name to save its preferences. The iterator's remove keeps the
         // loop valid.
         Iterator<PL_TToolDialog> it = iToolDialogs.values().iterator();
         while (it.hasNext())
         {
            try
            {
               PL_TToolDialog dialog = it.next();
               dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
               it.remove();
            }
            catch (Exception ignored)
            {
               ignored.printStackTrace();
            }
         }
         // Entries whose close threw an exception are still in the table, so they are dropped
         // here.
         if (!iToolDialogs.isEmpty())
         {
            iToolDialogs.clear();
         }
      }
   }

   /**
    * Constructor for PL_TToolHandler.
    */
   private PL_TToolHandler()
   {}

   /**
    * Return a new tool (plugin).
    */
   private PL_IPlugin getTool(String aToolClass, ClassLoader aLoader) throws Exception
   {
      // A loaded class that is not a PL_IPlugin is reported with its class name and the created
      // object.
      Object tObject = PL_TClassLoader.LoadObject4Class(aLoader, aToolClass);
      if (!(tObject instanceof PL_IPlugin))
         throw new Exception(Loc.translate("pl.message.EXC_PLUGIN_UNEXPCLS", aToolClass, tObject));
      return (PL_IPlugin) tObject;
   }

   /**
    * Get the first displayable Pilot frame.
    */
   private PL_TFrame getLastWindow()
   {
      // Returns the first PL_TFrame in Frame.getFrames order that is still displayable, or null if
      // there is none.
      Frame[] list = Frame.getFrames();
      for (Frame f : list)
      {
         if (f instanceof PL_TFrame)
         {
            if (f.isDisplayable())
               return (PL_TFrame) f;
         }

      }
      return null;
   }

   /**
    * private class to listen to Windows events.
    */
   private class WindowHandler extends WindowAdapter
   {
      private String mName;

      /**
       * Constructor for method.
       */
      public WindowHandler(String aName)
      {
         mName = aName;
      }

      /**
       * WindowClosed method. Remove the tool name from the table when the tool dialog is closed.
       */
      public void windowClosed(WindowEvent aEvent)
      {
         // Once the entry is removed, the next selection of this tool creates a new dialog.
         iToolDialogs.remove(mName);
      }

      /**
       * WindowClosing method. Save the user preferences.
       */
      public void windowClosing(WindowEvent aEvent)
      {
         // Preferences are saved while the window closes. If the dialog yields null, an earlier
         // stored entry for this name is kept.
         PL_TToolDialog tDialog = iToolDialogs.get(mName);
         if (tDialog != null)
         {
            Object tPrefs = tDialog.GetUserPreferences();
            if (tPrefs != null)
            {
               if (iUserPreferences == null)
                  iUserPreferences = new Hashtable<String, Object>(5);

               iUserPreferences.put(mName, tPrefs);
            }
         }
      }
   }
}
