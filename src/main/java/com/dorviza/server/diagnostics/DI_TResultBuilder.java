package com.dorviza.server.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Collects a test's status, details, messages and exception while it runs; toResult() freezes them
 * into a DI_IResult. Setters replace what was set before; messages accumulate.
 */
public class DI_TResultBuilder {

    /** Lookup name of the details made when a test sets none; its argument is the status. */
    public static final String DETAILS_VALUE = "diagnostics.details.VALUE";

    /** null until setStatus is called */
    private DI_IResult.Status iStatus;
    private DI_TLocalizedString iDetails;
    private ArrayList<String> iMessages = new ArrayList<String>();
    private Throwable iException;

    public DI_TResultBuilder() {
    }

    public void setStatus(DI_IResult.Status status) {
        iStatus = status;
    }

    /**
     * The status set so far; UNKNOWN while none was set.
     */
    public DI_IResult.Status getStatus() {
        return iStatus != null ? iStatus : DI_IResult.Status.UNKNOWN;
    }

    public void setDetails(DI_TLocalizedString details) {
        iDetails = details;
    }

    public void addMessage(String message) {
        iMessages.add(message);
    }

    public void setException(Throwable exception) {
        iException = exception;
    }

    /**
     * A test that never set a status gets ERROR when it recorded an exception, UNKNOWN otherwise.
     * A test that set no details gets "diagnostics.details.VALUE" with the status as argument.
     */
    public DI_IResult toResult() {
        DI_IResult.Status status = iStatus;
        if (status == null) {
            status = iException != null ? DI_IResult.Status.ERROR : DI_IResult.Status.UNKNOWN;
        }
        DI_TLocalizedString details = iDetails;
        if (details == null) {
            details = new DI_TLocalizedString(DETAILS_VALUE, status.toString());
        }
        return new TResult(status, details, iMessages.toArray(new String[iMessages.size()]), iException);
    }

    private static final class TResult implements DI_IResult, Serializable {

        private static final long serialVersionUID = 1L;

        private final Status iStatus;
        private final DI_TLocalizedString iDetails;
        private final String[] iMessages;
        private final Throwable iException;

        TResult(Status status, DI_TLocalizedString details, String[] messages, Throwable exception) {
            iStatus = status;
            iDetails = details;
            iMessages = messages;
            iException = exception;
        }

        public Status getStatus() {
            return iStatus;
        }

        public DI_TLocalizedString getDetails() {
            return iDetails;
        }

        public String[] getMessages() {
            return iMessages.clone();
        }

        public Throwable getException() {
            return iException;
        }

        @Override
        public String toString() {
            return iStatus + " : " + iDetails;
        }
    }
}
