/*
 * Carries a failed parameter-path lookup: the optional path and the container it was looked up in
 * ride along with the usual message and cause, and toString puts them in front of the standard
 * exception text.
 */
package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

public class AT_TParameterNotFoundException extends Exception {
    private Object iContainer      ;
    private AT_TParameterPath iPath           ;

    public AT_TParameterNotFoundException() {
        super();
    }
    public AT_TParameterNotFoundException(String msg) {
        super(msg);
    }
    public AT_TParameterNotFoundException(Throwable cause) {
        super(cause);
    }
    public AT_TParameterNotFoundException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * These constructors leave the message null, so the trailing super.toString() part is just the
     * class name.
     */
    public AT_TParameterNotFoundException (Object aContainer, AT_TParameterPath aPath) {
        iContainer = aContainer ;
        iPath      = aPath ;
    }

    public AT_TParameterNotFoundException (String msg, Object aContainer, AT_TParameterPath aPath) {
        super (msg) ;
        iContainer = aContainer ;
        iPath      = aPath ;
    }

    public AT_TParameterNotFoundException (Throwable cause, Object aContainer, AT_TParameterPath aPath) {
        super (cause) ;
        iContainer = aContainer ;
        iPath      = aPath ;
    }

    public AT_TParameterNotFoundException (String msg, Throwable cause, Object aContainer, AT_TParameterPath aPath) {
        super (msg, cause) ;
        iContainer = aContainer ;
        iPath      = aPath ;
    }

    public Object getContainer() {
        return iContainer;
    }

    public AT_TParameterPath getPath() {
        return iPath;
    }

    public String toString() {
        return toString (false) ;
    }

    /**
     * With withContainer the container is rendered through BG_THumanReadableOutputStream.AsString.
     * A null path prints as 'null', because it is joined by string concatenation.
     */
    public String toString (boolean withContainer) {
        String ret ;
        if (withContainer) {
            ret = "Path '" + getPath() + "' not found in Container '" +
                BG_THumanReadableOutputStream.AsString(getContainer()) + "'\n" ;
        } else {
            ret = "Path '" + getPath() + "' not found\n" ;
        }
        // The line break separates the path sentence from the class name and message that
        // Throwable.toString appends.
        ret = ret + super.toString() ;
        return ret ;
    }
}
