package com.ralletor.bg.core.server.taskwrapper;

/**
 * Thrown when a task fails.
 */
public class TW_ETaskException extends Exception
{
    /**
     * Constructs a new TW_ETaskException  with null as its detail message.
     */
    public TW_ETaskException()
    {
        // Checked exception; unlike TW_ETaskRuntimeException it offers no constructor taking a
        // cause.
        super();
    }

    /**
     * Creates a new TW_ETaskException with the specified detail.
     * @param message The message.
     */
    public TW_ETaskException(
        String   message)
    {
        super(message);
    }
}
