/*
 * Console loop that prints the controller's task names, reads one line from standard input, and
 * then either stops or passes the line to CancelTask before repeating. Join blocks until run
 * reaches its quit case and calls Done. SetTaskContents and Cancel do nothing, so the prompt stops
 * only on the typed word exit or at end of input.
 */
package com.ralletor.bg.core.server.taskwrapper;

/**
 * CLI prompt, to show the contents of the task list, and to be able to cancel this tasks.
 *
 */

class TW_TTaskPrompt implements Runnable, TW_ITaskPrompt
{
    private TW_TTaskController iController;
    private java.io.BufferedReader iInputSource;
    private int iCmd;
    private boolean iDone;
    public static final int sQuit         = 0;
    public static final int sCancelTask   = 1;
    public static final int sUnknown      = 3;

    public TW_TTaskPrompt(
        TW_TTaskController aController)
    {
        iController = aController;
        iInputSource = new java.io.BufferedReader(new java.io.InputStreamReader(
            System.in));
        iDone = false;
    }

    private void ToStdOut(
        String aString)
    {
        System.out.println(aString);
    }

    /**
     * Does nothing.
     * @param p the Strings to display
     */
    public void SetTaskContents(
        String[] p)
    {}

    /**
     * Cancel the prompt; does nothing here.
     */
    public void Cancel()
    {}

    /**
     * Mark the prompt as stopped and wake up the waiting thread.
     */
    public synchronized void Done()
    {
        iDone = true;
        notify();
    }

    /**
     * Wait for the prompt to stop
     */
    public synchronized void Join()
    {
        while (!iDone)
            try
            {
                wait();
            }
            catch (Exception e)
            {}
    }

    public void run()
    {
        String str = null;
        java.lang.String strQuit = new String("exit");
        while (true)
        {
            ToStdOut("");
            ToStdOut("Running Tasks:");
            String tasks[] = iController.ListTasks();
            for (int i = 0; i < tasks.length; i++)
                ToStdOut(tasks[i]);
            ToStdOut("");
            ToStdOut("Type a task-id followed by ENTER to cancel that task.");
            ToStdOut("Type ENTER to refresh the tasklist.");
            ToStdOut("Type exit to exit the controller.");
            ToStdOut(">>>");
            try
            {
                str = iInputSource.readLine();
                // End of input (null) is treated like exit, so a closed stdin ends the loop; any
                // other line, including an empty one, is treated as a task name.
                if (str == null || str.compareTo(strQuit) == 0)
                    iCmd = sQuit;
                else
                    iCmd = sCancelTask;
            }
            catch (java.io.IOException e)
            {
                // iCmd is not reset here, so after an IOException the switch uses the value from
                // the previous pass; on the first pass that is the field default 0, which is
                // sQuit.
                e.printStackTrace();
            }
            try
            {
                switch (iCmd)
                {
                    case sQuit:
                        // Done wakes any thread in Join before run returns.
                        Done();
                        return;
                    case sCancelTask:
                        {
                            // Surrounding spaces are trimmed, and an empty line still reaches
                            // CancelTask with an empty name before the list is printed again.
                            iController.CancelTask(str.trim());
                            break;
                        }
                    default:
                        {ToStdOut("euh ??");}
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
