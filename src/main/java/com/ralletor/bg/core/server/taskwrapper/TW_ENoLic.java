package com.ralletor.bg.core.server.taskwrapper;

/**
 * Thrown when a ticket has no valid license.
 */

public class TW_ENoLic extends TW_ETaskException
{
    /**
     * Construct an exception without an explanation.
     */
    public TW_ENoLic()
    {
        // Checked, because TW_ETaskException extends Exception; callers must catch or declare it.
        super();
    }

    /**
     * Construct an exception with an explanation.
     * @param comment the explanation.
     */
    public TW_ENoLic(
        String comment)
    {
        super(comment);
    }
}
