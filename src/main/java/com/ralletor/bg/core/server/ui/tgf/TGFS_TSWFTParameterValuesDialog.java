/*
 * Keeps at most one parameter-values dialog per owner window and wraps a
 * TGFS_TSWFTParameterValuesPanel that holds the table. showSWFTParameterValuesDialog either builds
 * a dialog, gives it the main handler and then the current handler, and registers it in the static
 * map, or reuses the registered dialog and swaps only the current handler. Size and position are
 * stored in JVM system properties on dispose and read back at the end of the constructor. A dialog
 * reopened later in the same process therefore gets the previous one's size and position.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class TGFS_TSWFTParameterValuesDialog extends BG_TDialog
{
  /**
   * Keyed by owner window; the windowClosed listener removes the entry, so the next show call for
   * that owner builds a new dialog.
   */
  private static Map<Window,TGFS_TSWFTParameterValuesDialog> sDialogs = new Hashtable<Window,TGFS_TSWFTParameterValuesDialog>();

  private TGFS_TSWFTParameterValuesPanel iMainPanel;

  // -----------
  // - Methods -
  // -----------

  public static TGFS_TSWFTParameterValuesDialog getSWFTParameterValuesDialog(Window aWindow)
  {
    return sDialogs.get(aWindow);
  }

  public static void showSWFTParameterValuesDialog(final Window aOwner, TGFS_TSWFTHandler aMainSWFTHandler, String aMainWorkflowPath, String aMainWorkflowName, TGFS_TSWFTHandler aSWFTHandler, String aWorkflowPath, String aWorkflowName)
  {
    TGFS_TSWFTParameterValuesDialog lDialog = getSWFTParameterValuesDialog(aOwner);

    if (lDialog == null)
    {
      lDialog = new TGFS_TSWFTParameterValuesDialog(aOwner);
      // The main handler has to be set first, because setSWFTHandler refreshes the panel and that
      // refresh reads the main handler's parameters.
      lDialog.setMainSWFTHandler(aMainSWFTHandler, aMainWorkflowPath, aMainWorkflowName);
      lDialog.setSWFTHandler(aSWFTHandler, aWorkflowPath, aWorkflowName);
      sDialogs.put(aOwner, lDialog);
      lDialog.addWindowListener(new WindowAdapter()
      {
        public void windowClosed(WindowEvent evt)
        {
          sDialogs.remove(aOwner);
        }
      });
    }
    else if (aSWFTHandler != lDialog.getSWFTHandler())
    {
      lDialog.setSWFTHandler(aSWFTHandler, aWorkflowPath, aWorkflowName);
    }

    if (!lDialog.isVisible())
      lDialog.setVisible(true);

    lDialog.toFront();
  }

  public void setMainSWFTHandler(TGFS_TSWFTHandler aSWFTHandler, String aWorkflowPath, String aWorkflowName)
  {
    iMainPanel.setMainSWFTHandler(aSWFTHandler, aWorkflowPath, aWorkflowName);
  }

  public void setSWFTHandler(TGFS_TSWFTHandler aSWFTHandler, String aWorkflowPath, String aWorkflowName)
  {
    // The refresh runs right after the switch so the table reflects the new handler's selection
    // rather than the old one's.
    iMainPanel.setSWFTHandler(aSWFTHandler, aWorkflowPath, aWorkflowName);
    iMainPanel.refresh();
  }

  public TGFS_TSWFTHandler getSWFTHandler()
  {
    return iMainPanel.getSWFTHandler();
  }

  public void refresh()
  {
    iMainPanel.refresh();
  }

  public void dispose()
  {
    // Geometry is saved before super.dispose, so the next dialog created in this JVM opens with
    // this size and position.
    saveSettings();
    super.dispose();
  }

  private TGFS_TSWFTParameterValuesDialog(Window aOwner)
  {
    super(aOwner);

    setTitle(Loc.translate("tgf.wfp.title.workflowparametervalues"));
    getRootPane().putClientProperty("Window.style", "small");

    int lDefaultShortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    // Escape and the platform menu shortcut plus W both go to the same close action.
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), "defaultCancelAction");
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W,lDefaultShortcutKeyMask), "defaultCancelAction");
    getRootPane().getActionMap().put("defaultCancelAction", new DefaultCancelAction());

    iMainPanel = new TGFS_TSWFTParameterValuesPanel();

    this.setLayout(new BorderLayout());
    this.add(iMainPanel);
    this.pack();
    // The packed size becomes the minimum, so the dialog can grow but not shrink below its
    // content's preferred size.
    this.setMinimumSize(this.getSize());

    Rectangle lRect = getScreenBounds(this);
    // The default position is the top-right corner of the screen. With bounds x=0 and width=1920
    // and a dialog 400 pixels wide, x is 1520 and y is the top of the screen.
    this.setLocation(lRect.x+lRect.width-this.getSize().width, lRect.y);

    // This runs last so stored values override the packed size and default position. Each pair is
    // applied only when both values exist, and a non-numeric value makes Integer.valueOf throw out
    // of the constructor.
    loadSettings();
  }

  private void saveSettings()
  {
    Dimension lSize = getSize();
    Point lLocation = getLocation();
    System.setProperty("pilot.wfpvalues.dialog.width",  Integer.toString(lSize.width));
    System.setProperty("pilot.wfpvalues.dialog.height", Integer.toString(lSize.height));
    System.setProperty("pilot.wfpvalues.dialog.x", Integer.toString(lLocation.x));
    System.setProperty("pilot.wfpvalues.dialog.y", Integer.toString(lLocation.y));
  }

  private void loadSettings()
  {
    String lWidth  = System.getProperty("pilot.wfpvalues.dialog.width");
    String lHeight = System.getProperty("pilot.wfpvalues.dialog.height");
    String lX = System.getProperty("pilot.wfpvalues.dialog.x");
    String lY = System.getProperty("pilot.wfpvalues.dialog.y");
    if (lWidth != null && lHeight != null)
    {
      setSize(new Dimension(Integer.valueOf(lWidth),Integer.valueOf(lHeight)));
    }
    if (lX != null && lY != null)
    {
      setLocation(new Point(Integer.valueOf(lX),Integer.valueOf(lY)));
    }
  }

  private void closeWindow()
  {
    // It posts WINDOW_CLOSING instead of disposing, so the shortcut goes through the same closing
    // path as the window's close button.
    dispatchEvent(new WindowEvent(TGFS_TSWFTParameterValuesDialog.this, WindowEvent.WINDOW_CLOSING));
  }

  private static Rectangle getScreenBounds(Window aWindow)
  {
    // If neither this window nor its owner has a graphics configuration, the toolkit's full screen
    // size placed at 0,0 is used.
    GraphicsConfiguration lConfig = aWindow.getGraphicsConfiguration();

    if (lConfig == null)
    {
      Window lOwner = aWindow.getOwner();
      if (lOwner != null) lConfig = lOwner.getGraphicsConfiguration();
    }

    if (lConfig != null) return lConfig.getBounds();

    Dimension lScreenSize = aWindow.getToolkit().getScreenSize();
    return new Rectangle(lScreenSize);
  }

  // ------------------------------
  // - DefaultCancelAction Class -
  // ------------------------------

  private class DefaultCancelAction extends AbstractAction
  {
    public void actionPerformed(ActionEvent evt)
    {
      closeWindow();
    }
  }
}
