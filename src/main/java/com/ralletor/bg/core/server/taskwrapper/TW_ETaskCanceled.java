package com.ralletor.bg.core.server.taskwrapper;

/**
 * Thrown when tasks cancel themselves.
 */

public class TW_ETaskCanceled extends TW_ETaskRuntimeException
{
    /**
     * Creates a new TW_ETaskCanceled with null as its detail message.
     */
    public TW_ETaskCanceled()
    {
        // Unchecked, so it can be thrown from task code whose signatures declare no exceptions.
        super();
    }

    /**
     *  Constructs a new TW_ETaskCanceled with the specified detail message
     *  and cause.
     * @param message The message.
     * @param cause The cause.
     *
     */
    public TW_ETaskCanceled(
        String   message,
        Throwable cause)
    {
        // Keeps the original failure as cause, so its stack trace is printed with this one.
        super(message, cause);
    }

    /**
     * Creates a new TW_ETaskCanceled with the specified detail.
     * @param message The message.
     */
    public TW_ETaskCanceled(
        String   message)
    {
        super(message);
    }

    /**
     * Constructs a new TW_ETaskCanceled with the specified cause.
     * @param cause The cause.
     */
    public TW_ETaskCanceled(
        Throwable cause)
    {
        // The detail message becomes cause.toString(), or null when cause is null.
        super(cause);
    }
}
