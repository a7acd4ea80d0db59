/*
 * Checked exception for output failures that keeps its own explanation and an optional cause,
 * joined in toString.
 */
package com.ralletor.bg.core.server.gen.xsl_fo;

public class XSLFO_EOutputException extends Exception
{
    private Throwable iException;
    private String iExplanation;

    public XSLFO_EOutputException(String inExplanation, Throwable inException)
    {
        iExplanation = inExplanation;
        iException = inException;

    }

    public String toString()
    {
        if (iException == null)
        {
            return iExplanation;
        }
        // Example: "Print failed" with a cause message "no paper" gives "Print failed -- no
        // paper".
        return(iExplanation + " -- " + iException.getMessage()); 
    }
}
