/*
 * Signals a missing user access right and offers static helpers that report such failures in
 * dialogs. On first use it lazily loads, through the configuration-server proxy, a table mapping
 * right names to translated labels, so setCFSProxy has to be called before the first Msg call.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class BG_EUARException extends Exception
{
  /**
   * Read only in Initialize; if it is still null there, the failure is caught and the table stays
   * empty.
   */
  private static CFS_TProxy sCFSProxy;

  public static void setCFSProxy(CFS_TProxy proxy)
  {
    sCFSProxy = proxy;
  }
  /**
   * Set before loading starts, so a failed load is never retried.
   */
  private static boolean sInitialized = false;
  /**
   * Maps right names to translated text; never null once Initialize has run.
   */
  private static Hashtable<String, String> sLoc;

  public BG_EUARException()
  {
    super("?");
  }

  public BG_EUARException(String message)
  {
    super(message);
  }

  /**
   * Treats the exception message as a right name and shows its translation, or the raw message
   * when the right is unknown.
   */
  public static void Msg(Component component, BG_EUARException exception)
  {
    Initialize();
    String right = (String)sLoc.get(exception.getMessage());
    if (right == null)
      right = exception.getMessage();
    Msg.err(component, Loc.translate("appl.uar.message.NO_UAR"), Loc.translate("appl.uar.info.NO_UAR", right));
  }

  /**
   * Shows the error, then sets the "NV" client property on the root pane of the enclosing JFrame,
   * if there is one.
   */
  public static void ApplOnlyForAdmin(Component component)
  {
    Msg.error(component, "appl.uar.MUSTBEADMIN");
    if (component != null)
    {
      JFrame frame = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, component);
      if (frame != null)
        frame.getRootPane().putClientProperty("NV", Boolean.TRUE);
    }
  }

  private static void Initialize()
  {
    if (sInitialized)
      return;
    sInitialized = true;
    try
    {
      // Each child of the node is registered as a Loc database before the right keys below are
      // translated.
      String[] databases = ((BG_TTree)sCFSProxy.Get("Resources/Localization/uar")).GetChildrenList();
      if (databases != null)
        for (int i = 0; i < databases.length; i++)
          Loc.addDatabase(databases[i]);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    try
    {
      BG_TTree tree = (BG_TTree)sCFSProxy.Get("Resources/UserAccessRights");
      String[] rights = tree.GetChildrenList();
      sLoc = new Hashtable(rights.length + 1);
      for (int i = 0; i < rights.length; i++)
      {
        // Only the text before the first comma is used as the key, for example "a.b,x" gives
        // "a.b". A null entry throws and ends the loop, but rights loaded up to then are kept.
        String data = (String)tree.GetDataOfChild(rights[i], 47);
        int comma = data.indexOf(',');
        String key = comma >= 0 ? data.substring(0, comma) : data;
        sLoc.put(rights[i], Loc.translate(key));
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Falls back to an empty table so Msg can still do lookups.
      if (sLoc == null)
        sLoc = new Hashtable(1);
    }
  }
}
