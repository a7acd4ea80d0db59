package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.table.TM_TTable;
import com.ralletor.bg.core.server.monitor.application.view.TM_TDetailsGUI;
import com.ralletor.bg.core.server.ui.general.BG_TFree;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** 
 * Window that shows the details of the selected task
 */
class TDetailsDlg extends JDialog implements com.ralletor.bg.core.server.ui.general.BG_IFreeable, ListSelectionListener
{

    /**
     * The details panel
     */
    private TM_TDetailsGUI iDetailsPanel;

    /**
     * The table of which the task details is show
     */
    private TM_TTable iTable;
    
    
    /**
     * True if the task is set 
     */
    private boolean iTaskSet = false;

   /**
    * Inner class for closing this window
    */
   private class CloseWindowAction extends AbstractAction
   {

      /**
       * Performs the action of closing the details window
       */
      @Override
      public void actionPerformed(ActionEvent e)
      {
         // Sending WINDOW_CLOSING instead of calling dispose lets the default close operation and
         // any window listeners run as for the title-bar close button.
         dispatchEvent(new WindowEvent(TDetailsDlg.this, WindowEvent.WINDOW_CLOSING));
      }
   }

   /** 
    * Creates a new TDetailsDlg dialog
    * @param pTable The task table from which the details will be shown
    * @param pOwner The frame of which this dialog is owner
    */
   TDetailsDlg(TM_TTable pTable, java.awt.Frame pOwner)
   {
      super(pOwner);
      iTable = pTable;
      setTitle(Loc.translate("monitor.title.details")); //translate

      setModal(false);
      Build();

      // Menu shortcut key plus W, so Command-W on macOS and Ctrl-W elsewhere;
      // WHEN_IN_FOCUSED_WINDOW makes it work whichever child has focus.
      KeyStroke closeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_W, java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
      getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(closeStroke, "close");
      getRootPane().getActionMap().put("close", new CloseWindowAction());
      // getLocationOnScreen throws IllegalComponentStateException when the table is not showing,
      // so the table must be on screen when this dialog is created.
      setLocation(iTable.getLocationOnScreen());
   }

   /**
    * BGFrees this Dialog
    */
   @Override
   public void BGFree()
   {
      dispose();
   }

   /**
    * Cleans up the resources of this dialog
    */
   @Override
   public void dispose()
   {
      // After this iTable is null, so the dialog cannot be shown again: setVisible(true) and
      // calculateLocation dereference it.
      if (iTable != null)
      {
         iTable.getSelectionModel().removeListSelectionListener(this);
      }
      BG_TFree.BGFree(getContentPane());
      iDetailsPanel = null;
      iTable = null;
      super.dispose();
   }

   /**
    * Returns the prefered size of this dialog, iTable.width * 300
    * @return The prefered size of this dialog
    */
   @Override
   public Dimension getPreferredSize()
   {
      // getSize returns a new Dimension, so changing its height does not touch the table; a table
      // 800 wide gives a preferred size of 800 x 300.
      Dimension d = iTable.getSize();
      d.height = 300;
      return d;
   }

   /**
    * Builds the gui
    */
   private void Build()
   {
      iDetailsPanel = new TM_TDetailsGUI(true);
      //prepare the panel
      iDetailsPanel.init(null);
      Container contentPane = getContentPane();
      contentPane.setLayout(new BorderLayout(5, 5));


      contentPane.add("Center", iDetailsPanel);
      pack();
   }

   /**
    * Shows or hides this window
    * @param pVisible <code>true</code> if window has to be shown, else <code>false</code>
    */
   @Override
   public void setVisible(boolean pVisible)
   {
      if (pVisible)
      {
         // calculateLocation reads getSize, which here is still the packed or previously set size,
         // not the 300 height applied on the next line.
         setLocation(calculateLocation());
         setSize(getPreferredSize());

         // The listener is added on every show, so each show needs a matching hide to avoid
         // receiving every selection event twice.
         iTable.getSelectionModel().addListSelectionListener(this);
      }
      else if (iTable != null)
      {
         // iTable is null after dispose, so hiding a disposed dialog skips the listener removal.
         iTable.getSelectionModel().removeListSelectionListener(this);
      }
      super.setVisible(pVisible);
   }

   /**
    * Sets the task for which the details are shown be iDetailspanel
    * @param pTask The new task
    */
   void setTask(TM_TTask pTask){
      iDetailsPanel.SetTask(pTask);
      // Only this method sets iTaskSet; selection changes handled in valueChanged update the panel
      // but not this flag.
      iTaskSet = (pTask != null);
   }

   /** 
    * Called when the row selection changes
    * @param e ListSelectionEvent
    */
   @Override
   public void valueChanged(ListSelectionEvent e)
   {
      // Events fired while the selection is still being dragged are skipped, so the panel is
      // refreshed once per settled selection.
      if (!e.getValueIsAdjusting()){
         iDetailsPanel.SetTask(iTable.getSelectedTask());
      }
   }
   
   /**
    * Calculates the point on the screen on which this dialog will appear optimal.<br>
    * The details dialog will try to show directly under the table, then directly above
    * the table and as last solution try to show underneath the selected task in the table.
    * @return The location on the screen of this dialog
    */
   private Point calculateLocation(){

      Dimension dialogSize = getSize();
      Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
      // Two levels above the table, normally the scroll pane around the viewport; its bounds, not
      // the table's, decide the room above and below.
      Dimension tableParentSize = iTable.getParent().getParent().getSize();
      Point tableLocation = iTable.getParent().getParent().getLocationOnScreen();

      Point resultLocation = new Point(tableLocation.x, tableLocation.y);

      // Example: screen height 1000, table area at y 400 and 500 high leaves 100 below; a 300-high
      // dialog does not fit, so topToLong is true.
      boolean topToLong =             //the dialog is too high to show below the table
      (screenSize.height - (tableLocation.y + tableParentSize.height) < dialogSize.height);

      boolean underToLong =           //the dialog is too high to show above the table
      (tableLocation.y < dialogSize.height);

      if (!topToLong)
      { //if the size of the dialog is not higher than remaing height below the table
         resultLocation.y = tableLocation.y + tableParentSize.height;
      }
      else if (!underToLong)
      { //if the size of the dialog is not higher than the remaing height above the table
         resultLocation.y = tableLocation.y - dialogSize.height;
      }
      else if (iTaskSet) //only if this dialog is connected to a task in the table
      {

         Container tmp = iTable.getParent();
         if (tmp instanceof JViewport)
         {
            JViewport viewport = (JViewport) tmp;

            Rectangle taskRect = iTable.getCellRect(iTable.getSelectedRow(), 0, true); //get the location at which the task occurs in the table
            Point p = viewport.getViewPosition();

            // taskRect and the view position are both in table coordinates, so this tests whether
            // the row top lies inside the visible part.
            if (taskRect.y < p.y || taskRect.y > p.y + viewport.getHeight()){ //if the task is not visible, scroll the viewport (and update Point p)
               viewport.setViewPosition(taskRect.getLocation());
               p = viewport.getViewPosition();
            }

            /* the y position of the task on the screen */
            int taskYPosOnScreen = (taskRect.y - p.y) + viewport.getLocationOnScreen().y;

            // Row position on screen, for example: row at table y 600, view scrolled to 500,
            // viewport top at screen y 200 gives 300.
            if (screenSize.height - (taskYPosOnScreen + taskRect.height) >= dialogSize.height)
            { //if the size of the dialog is not higher than remaing height below the task row
               resultLocation.y = taskYPosOnScreen + taskRect.height;
            }
            else if (taskYPosOnScreen >= dialogSize.height)
            { //if the size of the dialog is not higher than remaing height above the task row
               resultLocation.y = taskYPosOnScreen - dialogSize.height;
            }
         }
      }
      // When no placement fits, or no task is set, this stays at the table area's top-left corner
      // and the dialog covers the table.
      return resultLocation;

   }
}//end class TDetailsDlg
