/*
 * Logging callbacks that take a format pattern with arguments, an explicit level, or a throwable;
 * implementations do the formatting.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

public interface MessageLogger {
    void info(String pPattern, Object... pArgs);

    void warn(String pPattern, Object... pArgs);

    void error(String pPattern, Object... pArgs);

    void log(int pLogLevel, String pPattern, Object... pArgs);

    void log(int pLogLevel, String pArg1, Throwable pArg2);

    void log(Throwable pArg);
}
