/*
 * Keeps one workflow-parameter management dialog per owner window around a
 * TGFS_TSWFTParametersPanel, which is built with a reference back to this dialog.
 * showSWFTParametersDialog creates and registers the dialog on first use, setting the main handler
 * before the current one. Later calls reuse it and change only the current handler, and only when
 * a different object is passed. Geometry goes to JVM system properties on dispose and is restored
 * at the end of construction.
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

public class TGFS_TSWFTParametersDialog extends BG_TDialog
{
  /**
   * One entry per owner window, removed on windowClosed so a later show call creates a new dialog
   * for that owner.
   */
  private static Map<Window,TGFS_TSWFTParametersDialog> sDialogs = new Hashtable<Window,TGFS_TSWFTParametersDialog>();

  private TGFS_TSWFTParametersPanel iMainPanel;

  // -----------
  // - Methods -
  // -----------

  public static TGFS_TSWFTParametersDialog getSWFTParametersDialog(Window aWindow)
  {
    return sDialogs.get(aWindow);
  }

  public static void showSWFTParametersDialog(final Window aOwner, TGFS_TSWFTHandler aMainSWFTHandler, String aMainWorkflowPath, String aMainWorkflowName, TGFS_TSWFTHandler aSWFTHandler, String aWorkflowPath, String aWorkflowName)
  {
    TGFS_TSWFTParametersDialog lDialog = getSWFTParametersDialog(aOwner);

    if (lDialog == null)
    {
      lDialog = new TGFS_TSWFTParametersDialog(aOwner);
      // The order matters: setSWFTHandler refreshes the panel, which needs the main handler
      // already in place.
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
    iMainPanel.setSWFTHandler(aSWFTHandler, aWorkflowPath, aWorkflowName);
    // The panel is refreshed at once so its table matches the newly set handler.
    iMainPanel.refresh();
  }

  public TGFS_TSWFTHandler getSWFTHandler()
  {
    return iMainPanel.getSWFTHandler();
  }

  public void setSWFTContext(TGFS_ISWFTContext aSWFTContext)
  {
    // Forwarded unchanged; the dialog itself does nothing with the context.
    iMainPanel.setSWFTContext(aSWFTContext);
  }

  public void refresh()
  {
    iMainPanel.refresh();
  }

  public void dispose()
  {
    // Size and location are saved before super.dispose so the next dialog built in this JVM reuses
    // them.
    saveSettings();
    super.dispose();
  }

  private TGFS_TSWFTParametersDialog(Window aOwner)
  {
    super(aOwner);

    setTitle(Loc.translate("tgf.wfp.title.manageworkflowparameters"));
    getRootPane().putClientProperty("Window.style", "small");

    int lDefaultShortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    // Escape and the menu shortcut plus W both trigger the close action.
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), "defaultCancelAction");
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W,lDefaultShortcutKeyMask), "defaultCancelAction");
    getRootPane().getActionMap().put("defaultCancelAction", new DefaultCancelAction());

    iMainPanel = new TGFS_TSWFTParametersPanel(this);

    this.setLayout(new BorderLayout());
    this.add(iMainPanel);
    this.pack();
    // The packed size is the smallest the user can resize to.
    this.setMinimumSize(this.getSize());

    Rectangle lRect = getScreenBounds(this);
    // This places the dialog at the screen's top-right corner: on a screen at x=0 that is 1600
    // wide, a 500-pixel dialog lands at x=1100 and the top edge.
    this.setLocation(lRect.x+lRect.width-this.getSize().width, lRect.y);

    // Stored geometry overrides the defaults only when both values of a pair are present. A
    // non-numeric stored value makes Integer.valueOf throw.
    loadSettings();
  }

  private void saveSettings()
  {
    Dimension lSize = getSize();
    Point lLocation = getLocation();
    System.setProperty("pilot.managewfp.dialog.width",  Integer.toString(lSize.width));
    System.setProperty("pilot.managewfp.dialog.height", Integer.toString(lSize.height));
    System.setProperty("pilot.managewfp.dialog.x", Integer.toString(lLocation.x));
    System.setProperty("pilot.managewfp.dialog.y", Integer.toString(lLocation.y));
  }

  private void loadSettings()
  {
    String lWidth  = System.getProperty("pilot.managewfp.dialog.width");
    String lHeight = System.getProperty("pilot.managewfp.dialog.height");
    String lX = System.getProperty("pilot.managewfp.dialog.x");
    String lY = System.getProperty("pilot.managewfp.dialog.y");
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
    // Closing by WINDOW_CLOSING makes the keyboard shortcut behave like the window's close button.
    dispatchEvent(new WindowEvent(TGFS_TSWFTParametersDialog.this, WindowEvent.WINDOW_CLOSING));
  }

  private static Rectangle getScreenBounds(Window aWindow)
  {
    // The lookup falls back from this window to its owner, and then to the whole toolkit screen at
    // origin 0,0.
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
