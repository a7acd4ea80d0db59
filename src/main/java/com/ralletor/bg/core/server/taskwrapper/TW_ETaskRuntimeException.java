package com.ralletor.bg.core.server.taskwrapper;

/**
 * Unchecked exception thrown when a task fails.
 */
public class TW_ETaskRuntimeException extends RuntimeException
{

    /**
     * Constructs a new TW_ETaskRuntimeException  with null as its detail message.
     */
     public TW_ETaskRuntimeException()
    {
        super();
    }

    /**
     * Creates a new TW_ETaskRuntimeException with the specified detail.
     * @param message The message.
     */
    public TW_ETaskRuntimeException(
        String   message)
    {
        super(message);
    }
     /**
      * The detail message becomes cause.toString(), or null when cause is null.
      */
     public TW_ETaskRuntimeException(Throwable cause)
    {
        super(cause);
    }
    /**
     * Keeps both the given message and the cause.
     */
    public TW_ETaskRuntimeException(String message,
                                    Throwable cause)
    {
        super(message, cause);
    }
}
