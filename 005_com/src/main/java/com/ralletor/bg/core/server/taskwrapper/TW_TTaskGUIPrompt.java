/*
 * An AWT window that shows the controller's task list and lets an operator cancel the selected
 * tasks. In server mode it also has a text field and button that submit a ticket from a file path,
 * plus a button that shuts the controller down. The controller pushes task names in through
 * SetTaskContents, and each button click calls back into the controller. Closing the window, by
 * the user or through Cancel, marks the prompt done and wakes a thread blocked in Join, so a
 * caller can open the window and then Join to wait until it is gone.
 */
package com.ralletor.bg.core.server.taskwrapper;

import java.awt.Button;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

class TW_TTaskGUIPrompt extends Frame implements ActionListener, WindowListener, TW_ITaskPrompt
{
  private List iList;
  private Button iCancelButton;
  private TextField iTicketField; //submit ticket from file
  private Button iTicketButton; //submit ticket from file
  private Button iShutDownButton; //shutdown taskcontroller
  private TW_TTaskController iController;
  /**
   * Set by Done and read by Join under this object's monitor; once true it stays true.
   */
  private boolean iDone;

  /**
   * The captions double as action commands, because an AWT Button with no explicit command reports
   * its label; actionPerformed dispatches by comparing against these strings.
   */
  private static final String sCancelCaption = "Cancel Task";
  private static final String sSendCaption = "Send Ticket";
  private static final String sShutDownCaption = "ShutDown";

  public TW_TTaskGUIPrompt(TW_TTaskController aController, String aTitle)
  {
    super(aTitle);
    this.addWindowListener(this);
    iController = aController;
    iDone = false;
    iList = new List();
    iCancelButton = new Button(sCancelCaption);
    iCancelButton.addActionListener(this);

    // The three server-only controls stay null otherwise; later uses are guarded by the same
    // IsServer test or reached only through their own buttons.
    if (iController.IsServer())
    {
      //only when server
      iTicketField = new TextField();
      iTicketButton = new Button(sSendCaption);
      iTicketButton.addActionListener(this);
      iShutDownButton = new Button(sShutDownCaption);
      iShutDownButton.addActionListener(this);
    }
    else
    {
      iTicketField = null;
      iTicketButton = null;
      iShutDownButton = null;
    }

    //Set up the layout
    GridBagLayout gridbag = new GridBagLayout();
    setLayout(gridbag);

    GridBagConstraints constraints = new GridBagConstraints();

    constraints.gridx = 0;
    constraints.gridy = 0;
    // The list sits in row 0 and takes all extra width and height, so resizing the window grows
    // only the list.
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1;
    constraints.weighty = 1;
    gridbag.setConstraints(iList, constraints);


    constraints = new GridBagConstraints();

    constraints.gridx = 0;
    // RELATIVE puts each control in the row after the previous one, so the controls stack below
    // the list in the order they are added.
    constraints.gridy = GridBagConstraints.RELATIVE;
    constraints.weighty = 0;

    gridbag.setConstraints(iCancelButton, constraints);

    if (iController.IsServer())
    {
      constraints = new GridBagConstraints();

      constraints.gridx = 0;
      constraints.gridy = GridBagConstraints.RELATIVE;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weighty = 0;

      gridbag.setConstraints(iTicketField, constraints);

      constraints = new GridBagConstraints();

      constraints.gridx = 0;
      constraints.gridy = GridBagConstraints.RELATIVE;
      constraints.weighty = 0;

      gridbag.setConstraints(iTicketButton, constraints);


      constraints = new GridBagConstraints();

      constraints.gridx = 0;
      constraints.gridy = GridBagConstraints.RELATIVE;
      constraints.weighty = 0;

      gridbag.setConstraints(iShutDownButton, constraints);
    }

    add(iList);
    add(iCancelButton);

    if (iController.IsServer())
    {
      add(iTicketField);
      add(iTicketButton);
      add(iShutDownButton);
    }

    pack();
  }

  public void actionPerformed(ActionEvent ev)
  {
    String lCommand = ev.getActionCommand();
    if (lCommand.equals(sCancelCaption))
    {
      // The displayed strings are passed to CancelTask as task ids; with nothing selected the loop
      // does nothing.
      String[] lTasks = iList.getSelectedItems();
      for (int i = 0; i < lTasks.length; i++)
        iController.CancelTask(lTasks[i], null);
    }
    else if (lCommand.equals(sSendCaption))
    {
      String lTicketPath = iTicketField.getText().trim();
      // The field is cleared before submission, so a path that fails must be typed again; a blank
      // or whitespace-only entry submits nothing.
      iTicketField.setText("");
      if ((lTicketPath.length() > 0) && iController.SubmitTicketFromFile(lTicketPath))
      {
        // A new worker is started only after a successful submission and only when the controller
        // reports ThreadSafe.
        if (iController.ThreadSafe())
          iController.StartNewWorker();
      }
    }
    else if (lCommand.equals(sShutDownCaption))
    {
      try
      {
        // An exception from ShutDown is ignored so the window still goes through the close path in
        // Cancel.
        iController.ShutDown();
      }
      catch (Exception e)
      {
      }
      this.Cancel();
    }
  }

  public void windowClosing(WindowEvent event)
  {
    boolean lTerminate = true;
    // In server mode a close is refused while the controller still lists tasks, unless it is
    // canceled; a client window always closes. Example: server, not canceled, two tasks listed
    // gives lTerminate false and the window stays open.
    if (iController.IsServer() && !iController.IsCanceled())
    {
      String[] lTasks = iController.ListTasks();
      lTerminate = (lTasks.length == 0);
    }
    if (lTerminate)
    {
      // Done releases a thread waiting in Join; dispose then frees the window's native resources.
      Done(); this.dispose();
    }
  }
  public void windowActivated(WindowEvent event)
  {
  }

  public void windowDeactivated(WindowEvent event)
  {
  }

  public void windowDeiconified(WindowEvent event)
  {
  }

  public void windowClosed(WindowEvent event)
  {
  }

  public void windowIconified(WindowEvent event)
  {
  }

  public void windowOpened(WindowEvent event)
  {
  }

  public void SetTaskContents(String[] aTasks)
  {
    // Clearing and refilling happen under the list's monitor so two concurrent SetTaskContents
    // calls do not interleave their entries.
    synchronized (iList)
    {
      iList.removeAll();
      for (int i = 0; i < aTasks.length; i++)
        iList.add(aTasks[i]);
    }
  }

  public void Cancel()
  {
    // Sends a synthetic WINDOW_CLOSING to this frame's own listeners, so closing from code follows
    // the same rules as the user closing the window.
    processEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
  }

  synchronized public void Done()
  {
    iDone = true;
    notify();
  }

  synchronized public void Join()
  {
    // The loop re-checks the flag after every wake-up; exceptions from wait, interruption
    // included, are ignored and the thread waits again.
    while (!iDone)
      try
      {
        wait();
      }
      catch (Exception e)
      {
      }
  }
}
