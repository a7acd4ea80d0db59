package com.ralletor.bg.core.server.taskwrapper;

/**
 * The Interface of the class that interacts with the user,
 * displays running tasks.
 *
 */

interface TW_ITaskPrompt
{

    /**
     * Set the tasklist contents.
     * @param aContents strings to display.
     */
    public void SetTaskContents(
        String[] aContents);

    /**
     * Cancel the task prompt.
     */
    public void Cancel();

    /**
     * Wait for the task prompt to return.
     */
    public void Join();
}
