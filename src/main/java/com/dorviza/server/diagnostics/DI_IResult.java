package com.dorviza.server.diagnostics;

/**
 * The outcome of one test run: a status, localized details for the user, plain messages for the
 * log and the exception that made the test fail, if any.
 */
public interface DI_IResult {

    /**
     * Declared from least to most severe, so ordinal() orders them: OK, SKIPPED, UNKNOWN,
     * WARNING_INFO, WARNING, ERROR.
     */
    enum Status {
        /** the checked item is fine */
        OK,
        /** the test did not apply or could not run because a test it depends on failed */
        SKIPPED,
        /** the test ran but could not decide */
        UNKNOWN,
        /** worth knowing, but no action is needed */
        WARNING_INFO,
        /** should be looked at */
        WARNING,
        /** the checked item does not work */
        ERROR
    }

    Status getStatus();

    /** Never null for results made by DI_TResultBuilder. */
    DI_TLocalizedString getDetails();

    /** Never null; empty when the test added no messages. */
    String[] getMessages();

    /** The exception the test caught or threw, or null. */
    Throwable getException();
}
