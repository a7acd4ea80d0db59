/*
 * AWT window that lists the controller's task names and forwards user actions to that controller.
 * The cancel button is always present; when the controller is a server, a text field, a send
 * button and a shutdown button are added below it. Button presses reach actionPerformed, which
 * tells them apart by their captions. Join blocks a thread until windowClosing accepts a close and
 * calls Done, so Cancel, which fires a closing event, ends a Join only when that close is
 * accepted.
 */
package com.ralletor.bg.core.server.taskwrapper;

/**
 * GUI display class, which in turn dislays the running tasks.
 *
 */

class TW_TTaskGUIPrompt extends java.awt.Frame implements java.awt.event.ActionListener, java.awt.event.WindowListener, TW_ITaskPrompt
{
    /**
     * Holds the task names; SetTaskContents replaces its items while holding the list's own
     * monitor.
     */
    private java.awt.List iList;
    private java.awt.Button iCancelButton;
    private java.awt.TextField iTicketField;
    private java.awt.Button iTicketButton;
    private java.awt.Button iShutDownButton;
    private TW_TTaskController iController;
    /**
     * Set by Done and waited on by Join, both synchronized on this frame.
     */
    private boolean iDone;

    /**
     * A button's label is its default action command, so these captions are also what
     * actionPerformed compares against; changing one changes which branch a button reaches.
     */
    private static final String sCancelCaption = "Cancel Task";
    private static final String sSendCaption = "Send Ticket";
    private static final String sShutDownCaption = "ShutDown";

    /**
     * Make Trace Window.
     * @param aController the controller whose tasks are shown.
     * @param aTitle the title of the window to be created.
     */
    public TW_TTaskGUIPrompt(
        TW_TTaskController aController,
        String aTitle)
    {
        super(aTitle);
        addWindowListener(this);
        iController = aController;
        iDone = false;
        iList = new java.awt.List();
        iCancelButton = new java.awt.Button(sCancelCaption);
        iCancelButton.addActionListener(this);
		// The server-only widgets stay null otherwise, and their branches in actionPerformed are
		// reached only through their own buttons.
		if(iController.IsServer()){
        iTicketField = new java.awt.TextField();
        iTicketButton = new java.awt.Button(sSendCaption);
        iTicketButton.addActionListener(this);
        iShutDownButton = new java.awt.Button(sShutDownCaption);
        iShutDownButton.addActionListener(this);
		}
		else {iTicketField= null; iTicketButton = null; iShutDownButton = null;}

        java.awt.GridBagLayout aLayout = new java.awt.GridBagLayout();
        setLayout(aLayout);
        java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
        // The list sits in the first cell and takes all extra space in both directions.
        c.gridx = 0;
        c.gridy = 0;
        c.fill = java.awt.GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        aLayout.setConstraints(iList, c);

        java.awt.GridBagConstraints c1 = new java.awt.GridBagConstraints();
        c1.gridx = 0;
        // RELATIVE puts each component in the row after the one added before it, so the add order
        // below fixes the vertical order.
        c1.gridy = java.awt.GridBagConstraints.RELATIVE;
        c1.weighty = 0.0;
        aLayout.setConstraints(iCancelButton, c1);

		if(iController.IsServer()){
        java.awt.GridBagConstraints c2 = new java.awt.GridBagConstraints();
        c2.gridx = 0;
        c2.gridy = java.awt.GridBagConstraints.RELATIVE;
        c2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        c2.weighty = 0.0;
        aLayout.setConstraints(iTicketField, c2);

        java.awt.GridBagConstraints c3 = new java.awt.GridBagConstraints();
        c3.gridx = 0;
        c3.gridy = java.awt.GridBagConstraints.RELATIVE;
        c3.weighty = 0.0;
        aLayout.setConstraints(iTicketButton, c3);

        java.awt.GridBagConstraints c4 = new java.awt.GridBagConstraints();
        c4.gridx = 0;
        c4.gridy = java.awt.GridBagConstraints.RELATIVE;
        c4.weighty = 0.0;
        aLayout.setConstraints(iShutDownButton, c4);

		}

        add(iList);
        add(iCancelButton);
		if(iController.IsServer()){
        add(iTicketField);
        add(iTicketButton);
        add(iShutDownButton);
		}
        // pack sizes the frame to its components' preferred sizes; the frame is not made visible
        // here.
        pack();
    }

    /**
     * Called by AWT when a button is pressed. The cancel button cancels
     * the selected tasks, the send button submits the ticket file named in
     * the text field, and the shutdown button shuts the controller down and
     * closes the prompt.
     * @param e the event that occured.
     */
    public void actionPerformed(
        java.awt.event.ActionEvent e)
    {
        String comm = e.getActionCommand();
        if (comm.equals(sCancelCaption))
        {
            // Every selected task name is passed to CancelTask; with nothing selected nothing
            // happens.
            String selected[] = iList.getSelectedItems();
            for (int i = 0; i < selected.length; i++)
            {
                iController.CancelTask(selected[i]);
            }
        }
        else if (comm.equals(sSendCaption))
        {

            String text =   iTicketField.getText().trim();
            // The field is cleared before the submit, so the typed file name is gone whether or
            // not the submit succeeds.
            iTicketField.setText("");
            if (text.length() > 0)
            {
                if (iController.SubmitTicketFromFile(text))
                {
                    // A new worker is started only after a successful submit, and only for a
                    // thread-safe controller.
                    if (iController.ThreadSafe())
                        iController.StartNewWorker();
                }
            }
        }
        else if (comm.equals(sShutDownCaption))
        {
            try
            {
                // Any exception from ShutDown is ignored, so the prompt still goes on to close
                // through Cancel.
                iController.ShutDown();
            }
            catch (Exception ex)
            {}
            Cancel();
        }
    }

    public void windowClosing(
        java.awt.event.WindowEvent e)
    {
        // A server window whose controller is not canceled refuses to close while ListTasks
        // reports any task; a client window, or one whose controller is canceled, closes at once.
        boolean ok = true;
        if(iController.IsServer()){
            if (!iController.IsCanceled()){
                ok = iController.ListTasks().length <= 0;
            }
        }
        if (ok)
        {
            // Done runs before dispose, so a thread waiting in Join is woken.
            Done();
            dispose();
        }
    }

    public void windowActivated(
        java.awt.event.WindowEvent e)
    {}

    public void windowDeactivated(
        java.awt.event.WindowEvent e)
    {}

    public void windowDeiconified(
        java.awt.event.WindowEvent e)
    {}

    public void windowClosed(
        java.awt.event.WindowEvent e)
    {}

    public void windowIconified(
        java.awt.event.WindowEvent e)
    {}

    public void windowOpened(
        java.awt.event.WindowEvent e)
    {}

    /**
     * Set the tasklist contents.
     * @param aContents strings to display.
     */
    public void SetTaskContents(
        String[] aContents)
    {

        synchronized (iList)
        {
            iList.removeAll();
            for (int i = 0; i < aContents.length; i++)
            {
                iList.add(aContents[i]);
            }
        }
    }

    /**
     * Cancel the task prompt.
     */
    public void Cancel()
    {
        // processEvent delivers the closing event on the calling thread, so windowClosing runs
        // with its usual checks and may still keep the window open.
        processEvent(new java.awt.event.WindowEvent(
            this, java.awt.event.WindowEvent.WINDOW_CLOSING));
    }

    /**
     * Mark the prompt as done and wake up the waiting thread.
     */
    public synchronized void Done()
    {
        iDone = true;
        notify();
    }

    /**
     * Wait for the task prompt to return.
     */
    public synchronized void Join()
    {
        // iDone is rechecked after every wakeup and interrupts are ignored, so Join returns only
        // after Done has run.
        while (!iDone)
            try
            {
                wait();
            }
            catch (Exception e)
            {}
    }
}
