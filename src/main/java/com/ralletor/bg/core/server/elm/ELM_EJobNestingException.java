package com.ralletor.bg.core.server.elm;

/**
 * this Exception is thrown when a job is to be created inside another job
 */
public class ELM_EJobNestingException extends ELM_EException
{
    /**
     * Adds no state; both constructors only forward to ELM_EException.
     */
    public ELM_EJobNestingException()
    {
        super();
    }

    public ELM_EJobNestingException(String pMessage)
    {
        super(pMessage);
    }
}
