package com.ralletor.bg.core.server.elm;

/**
 * this Exception is thrown when a service request cannot be serviced.
 */
public class ELM_ENotServicingException extends ELM_EException
{
    /**
     * Adds no state; both constructors only forward to ELM_EException.
     */
    public ELM_ENotServicingException()
    {
        super();
    }

    public ELM_ENotServicingException(String pMessage)
    {
        super(pMessage);
    }
}
