/*
 * Swing action that either pops up a ticket pick window just below the component that fired it, or
 * sends a "NewTask" selection event to the listener when there is no input data and input is not
 * the only thing that can change. The window is created on first show and refilled with context
 * from the main object each time a hidden window is shown. Callers then read the chosen ticket
 * through ConsumeSelectedTicket and the Alt state through IsAlt. After BGFree the main reference
 * is null, so the action must not be triggered again.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;

import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listens to "Select ticket" button
 * <p>
 * 
 * Creates popup window with ticket selection over the "Select ticket" button
 * 
 * 
 */
class TGFS_TTicketSelectorWatcher extends AbstractAction implements BG_IFreeable {

  private TGFS_TTicketPickWindow iTicketSelectorWindow;
  private TGFS_TMain iMain;
  /**
   * Alt state of the last event that opened the window; the NewTask path leaves it unchanged.
   */
  private boolean iAlt;
  private ListSelectionListener iListSelectionListener;

  TGFS_TTicketSelectorWatcher(TGFS_TMain aMain) {
    super("");
    iMain = aMain;
    this.putValue(SMALL_ICON, BG_TImageIcon.LoadImageFor("ticket_list"));

    this.putValue(SHORT_DESCRIPTION, Loc.translate("tgf.cap.newtask"));
  }

  public void actionPerformed(ActionEvent ae) {
    boolean alt = (ae.getModifiers() & ActionEvent.ALT_MASK) > 0;

    // Opens the window when there is input data or only input can change; otherwise takes the
    // NewTask path.
    if ((iMain.getDataInput().getData().length > 0) || iMain.IsOnlyInputCanChange()) {
      iAlt = alt;

      JComponent cmp = (JComponent) ae.getSource();
      Point loc = new Point(0, 0);
      // screen position just below the button
      SwingUtilities.convertPointToScreen(loc, cmp);
      // Adding the height moves the point from the button's top-left corner to its bottom edge.
      loc.y += cmp.getHeight();
      ShowTicketSelectorWindow(BGUtilities.FrameForComponent(cmp), loc);

    } else if (iListSelectionListener != null) {
      // no input data: notify the listener of a new task
      ListSelectionEvent e = new ListSelectionEvent("NewTask", -1, -1, false);
      iListSelectionListener.valueChanged(e);
    }
  }

  /**
   * Reaches the window only if set before its first show, since the listener is handed over only
   * when the window is created.
   */
  void SetListSelectionListener(ListSelectionListener aListener) {
    iListSelectionListener = aListener;
  }

  /**
   * gets the name of the selected ticket or null
   * 
   * @return selected ticket name or null
   */
  String ConsumeSelectedTicket() {
    // Stays null when the window was never created.
    String ret = null;
    if (iTicketSelectorWindow != null) {
      ret = iTicketSelectorWindow.ConsumeSelectedTicket();
    }
    return ret;
  }

  boolean IsAlt() {
    return iAlt;
  }

  void HideTicketSelectorWindow() {
    if (iTicketSelectorWindow != null) {
      iTicketSelectorWindow.setVisible(false);
    }
  }

  synchronized void ShowTicketSelectorWindow(Frame aParent, Point aLoc) {
    if (iTicketSelectorWindow == null) {
      iTicketSelectorWindow = new TGFS_TTicketPickWindow(aParent);
      if (iListSelectionListener != null) {
    	  iTicketSelectorWindow.SetListSelectionListener(iListSelectionListener);
      }
    }

    // A window that is already visible keeps its current context and position.
    if (!iTicketSelectorWindow.isVisible()) {
      Vector actions = iMain.getActions().getCurrentAvailableActions();
      BG_TJFRef jobref = iMain.GetCurrJobFolder();

      iTicketSelectorWindow.SetContext(actions, jobref, iMain.getTicketFilterModel().IsIncludeJobT(), iMain.getTicketFilterModel().IsIncludeGlobalT(), iMain.IsIncludeDefaultTickets(), iMain.getTicketFilterModel().IsPublicTicketsOnly());

      int adjust = iTicketSelectorWindow.getWidth();

      // With the button at x=500 and a 300-wide window, x=230; with the button at x=100, x=-170,
      // which becomes 30.
      int x = aLoc.x - adjust + 30; // align right borders
      if (x < 0) {
        x = 30;
      }

      iTicketSelectorWindow.setLocation(new Point(x, aLoc.y));
      iTicketSelectorWindow.setVisible(true);
    }
  }

  public void BGFree() {
    if (iTicketSelectorWindow != null) {
      iTicketSelectorWindow.BGFree();
    }
    iTicketSelectorWindow = null;
    iListSelectionListener = null;
    iMain = null;
  }

}
