package com.ralletor.bg.core.server.monitor.application.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.view.TM_TDetailsGUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * DetailsDialog has all details of a TM_TTask. It is a
 * non-modal Dialog.
 * This makes it easy to have list of open Detail displays.
 * Contract:
 *   Use ShowDialog to show a Details Dialog.
 *   Use getDialog for later references to this dialog.
 *
 */
public class DetailsDialog extends JDialog
{
  /** danger !!! never stop without removing this static Hashtable !!! */
  private static Hashtable<ArrayList<Object>, DetailsDialog> sDialogs = new Hashtable<ArrayList<Object>, DetailsDialog>();
  /**
   * Its unique ID is half of the sDialogs key; line 285 rebuilds the key from it.
   */
  private TM_TTask mTask;

  /**
   * getDialog
   * get a reference to a DetailsDialog that is created for this Dialog.
   *
   * @param pFrame   : Owner of the Dialog
   * @param pDetails : Details of the TM_TTask to shown.
   * @return DetailsDialog : current instance.
   * @throws Exception
   */
  public static DetailsDialog getDialog(Frame pFrame, Hashtable<String, Object> pDetails) throws Exception
  { TM_TTask task = new TM_TTask(pDetails);
    // ArrayList equality compares elements, so a fresh list of [frame, unique ID] finds the entry
    // stored by ShowDialog. Returns null when no dialog is open for that pair.
    ArrayList<Object> key = (new ArrayList<Object>(2));
    key.add(pFrame);
    key.add(task.GetUniqueID());
    return sDialogs.get(key);
  }

  /**
   * showDialog
   * create a new DetailsDialog, for this Frame.
   *
   * @param pFrame
   * @param pDetails
   * @return DetailsDialog
   * @throws Exception
   */
  public static DetailsDialog ShowDialog(Frame pFrame, Hashtable<String, Object> pDetails) throws Exception
  { DetailsDialog dialog = new DetailsDialog(pFrame, new TM_TTask(pDetails));
    Point center = pFrame.getLocation();
    Dimension size = pFrame.getSize();
    // Centres the dialog over the frame and clamps to 0. Frame at x=100, width 800, dialog 700
    // gives 100+50=150. Frame at x=0, width 500 gives -100, clamped to 0.
    int x = center.x + (size.width - dialog.getSize().width) / 2;
    if (x < 0) x = 0;
    int y = center.y + (size.height - dialog.getSize().height) / 2;
    if (y < 0) y = 0;
    dialog.setLocation(x, y);
    ArrayList<Object> key = (new ArrayList<Object>(2));
    key.add(pFrame);
    key.add(dialog.mTask.GetUniqueID());
    sDialogs.put(key, dialog);
    // windowClosed fires only after dispose, which DISPOSE_ON_CLOSE gives. Only then is the entry
    // removed from sDialogs.
    dialog.addWindowListener(new WindowClosedHandler());
    dialog.setVisible(true);
    return dialog;
  }

  /**
   * Constructor
   *
   * @param pFrame
   * @param pTask
   */
  private DetailsDialog(Frame pFrame, TM_TTask pTask)
  { super(pFrame, false); // non-modal dialog
    mTask = pTask;
    setTitle(Loc.translate("monitor.title.details"));
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

    TM_TDetailsGUI details = new TM_TDetailsGUI(true);
    details.init(null);
    details.SetTask(pTask);

    getContentPane().setLayout(new BorderLayout(5, 5));
    getContentPane().add(details, BorderLayout.CENTER);

    setSize(700, 400);

    /*
       * Close dialog with menu shortcut key + W
       */
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
        "close");

    // The action dispatches WINDOW_CLOSING, so Menu+W takes the same dispose path as the title-bar
    // close.
    getRootPane().getActionMap().put("close",
                                     new CloseWindowAction());

  }

  /**
   * close a DetailsDialog window
   */
  private class CloseWindowAction extends AbstractAction
  { public void actionPerformed(ActionEvent e)
    { dispatchEvent(new WindowEvent(DetailsDialog.this, WindowEvent.WINDOW_CLOSING));
    }
  }

  /**
   * Window listener
   * Remove a DetailsDialog from the list from open Dialogs after closing.
   */
  private static class WindowClosedHandler extends WindowAdapter
  { public void windowClosed(WindowEvent ev)
    { if (ev.getSource() instanceof DetailsDialog)
      { DetailsDialog dd = (DetailsDialog)ev.getSource();
        ArrayList<Object> key = (new ArrayList<Object>(2));
        // getOwner() is the pFrame passed to super, so this key matches the one built in
        // ShowDialog.
        key.add(dd.getOwner());
        key.add(dd.mTask.GetUniqueID());
        sDialogs.remove(key);
      }
    }
  }

}
