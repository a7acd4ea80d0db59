package com.ralletor.bg.core.server.elm;

/**
 *<p/>
 * this Exception is thrown when a Directory couldnot be Created for any reason
 */
public class ELM_EDirCreationException extends ELM_EException
{
    /**
     * Adds no state; both constructors only forward to ELM_EException.
     */
    public ELM_EDirCreationException()
    {
        super();
    }

    public ELM_EDirCreationException(String pMessage)
    {
        super(pMessage);
    }
}
