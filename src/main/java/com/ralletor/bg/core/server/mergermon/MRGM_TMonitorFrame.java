/*
 * Builds the monitor's top-level window: the title and icon are loaded once and shared by all
 * frames, an MRGM_TMonitor panel fills the centre, and Swing or AWT menus are built from that
 * panel. Construction runs in a fixed order: panel init, menus, pack, then panel start. OnQuit
 * stops the kernel and fires the quit event with true, which exits the process. dispose frees the
 * panel and unregisters the frame.
 */
package com.ralletor.bg.core.server.mergermon;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.mergermon.kernel.MRGM_TMonitorKernel;
import com.ralletor.bg.core.server.ui.general.BG_TApplet;
import com.ralletor.bg.core.server.ui.general.BG_TAppletFrame;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuBar;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 BG__DOC
 * Title:        MRGM_TMonitorFrame
 * Description:  Merger Monitor frame class
 * BG__ENDDOC
 */

public class MRGM_TMonitorFrame extends JFrame
{
   /**
    * Class-wide caches: the first frame fills them, and later frames reuse them without
    * translating again or reloading the icon.
    */
   static String sTitle = null;
   static Image sIcon = null;

   private MRGM_TMonitor iMainPanel;

   /**
    * Creates a new <code> MRGM_TMonitorFrame </code> instance.
    */
   MRGM_TMonitorFrame()
   {
      if ( sTitle == null )
      {
         sTitle = Loc.translate ("mergermon.title.MERGERMONITOR");
      }
      
      if ( sIcon == null )
      {
         sIcon = new BG_TImageIcon ("f_mergermonitor_16").getImage();
      }

      setTitle (sTitle);
      setIconImage (sIcon);

      // set main panel
      iMainPanel = new MRGM_TMonitor ();
      Container cp = getContentPane();
      cp.setLayout (new BorderLayout());
      cp.add("Center", iMainPanel);
      
      // The panel is initialised after it is placed in the content pane and before menus are built
      // from it; start is deferred until after pack.
      iMainPanel.init ();

      //Create the menu bar.
      if (! BG_TUtils.RunningOnMac9())
      {
         JMenu [] menus = MRGM_TAction.CreateJMenus (iMainPanel);
         JMenuBar jmenubar = new JMenuBar();
         
         for (int i = 0; i < menus.length; i++)
            jmenubar.add( menus[i]);
         
         setJMenuBar (jmenubar);
         BG_TApplet.AddHelpAboutMenu(this, jmenubar, sTitle);
      }
      else
      {
         Menu[] menus = MRGM_TAction.CreateMenus (iMainPanel);
         MenuBar mbar = new MenuBar();
         
         for (int i = 0; i < menus.length; i++)
         mbar.add( menus[i]);
         setMenuBar (mbar);
      }

      pack();
      // Closing the window runs the overridden dispose below, not OnQuit, so closing alone does
      // not stop the kernel.
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);

      iMainPanel.start();
      BG_TAppletFrame.CallMacLinkMethod ("Register", this);
   } //MRGM_TMonitorFrame

   /**
    * About method
    */
   public void About()
   {
      MRGM_TApplet.DoAbout (this);
   }

   /**
    * Quit method
    */
   public void OnQuit()
   {
      // The kernel is stopped first, because firing with true ends by calling System.exit and
      // nothing after that call runs.
      MRGM_TMonitorKernel.GetInstance().StopOnUsrRequest();
      MRGM_TTimeToQuitSupport.GetInstance().fireTimeToQuit(true);
   }

   /**
    * Disposes this object
    */
   public void dispose()
   {
      // Content-pane components are freed before the panel reference is dropped and the Mac link
      // is unregistered; JFrame then releases its native resources.
      BG_TFree.BGFree(getContentPane());
      iMainPanel = null;
      BG_TAppletFrame.CallMacLinkMethod ("UnRegister", this);
      super.dispose();
      System.out.println ("TMonitorFrame disposed...");
   }
} //MRGM_TMonitorFrame
