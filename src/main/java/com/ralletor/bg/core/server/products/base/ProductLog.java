/*
 * Routes log calls to SLF4J, choosing the logger on every call from the stack frame of whoever
 * called ProductLog. Each public method calls getLoggerName itself, looks the logger up by that
 * name, then forwards the message and throwable at the matching level. No state is kept, so each
 * call repeats the stack walk and lookup.
 */
package com.ralletor.bg.core.server.products.base;

import org.slf4j.LoggerFactory;

/**
 * Static SLF4J facade that names each logger after the caller's simple class name.
 */
public class ProductLog {

    /**
     * No instances are made; all access goes through the static methods.
     */
    private ProductLog() {
    }

    private static String getLoggerName() {
        // Frame 0 is getStackTrace, 1 getLoggerName, 2 the ProductLog method and 3 its caller.
        // This holds only while getLoggerName is called directly from the logging method.
        final String cls = Thread.currentThread().getStackTrace()[3].getClassName();
        // Only the simple name is kept, so classes with the same simple name in different packages
        // share one logger and its level settings.
        final int idx = cls.lastIndexOf('.');
        // "a.b.Foo" gives "Foo"; a name without a package gives idx -1 and stays whole.
        return cls.substring(idx + 1);
    }

    public static void debug(final String str, final Throwable t) {
        LoggerFactory.getLogger(getLoggerName()).debug(str, t);
    }

    public static void debug(final String str) {
        LoggerFactory.getLogger(getLoggerName()).debug(str);
    }

    public static void debug(final Throwable t) {
        // With only a throwable, its message becomes the log text; a throwable whose getMessage
        // returns null logs a null message with its stack trace.
        LoggerFactory.getLogger(getLoggerName()).debug(t.getMessage(), t);
    }

    public static void error(final String str, final Throwable t) {
        LoggerFactory.getLogger(getLoggerName()).error(str, t);
    }

    public static void error(final String str) {
        LoggerFactory.getLogger(getLoggerName()).error(str);
    }

    public static void error(final Throwable t) {
        LoggerFactory.getLogger(getLoggerName()).error(t.getMessage(), t);
    }

    public static void info(final String str, final Throwable t) {
        LoggerFactory.getLogger(getLoggerName()).info(str, t);
    }

    public static void info(final String str) {
        LoggerFactory.getLogger(getLoggerName()).info(str);
    }

    public static void info(final Throwable t) {
        LoggerFactory.getLogger(getLoggerName()).info(t.getMessage(), t);
    }

    /**
     * SLF4J has no fatal level, so fatal logs at error.
     */
    public static void fatal(final String str, final Throwable t) {
        LoggerFactory.getLogger(getLoggerName()).error(str, t);
    }

    public static void fatal(final String str) {
        LoggerFactory.getLogger(getLoggerName()).error(str);
    }

    public static void fatal(final Throwable t) {
        LoggerFactory.getLogger(getLoggerName()).error(t.getMessage(), t);
    }

    public static void warn(final String str, final Throwable t) {
        LoggerFactory.getLogger(getLoggerName()).warn(str, t);
    }

    public static void warn(final String str) {
        LoggerFactory.getLogger(getLoggerName()).warn(str);
    }

    public static void warn(final Throwable t) {
        LoggerFactory.getLogger(getLoggerName()).warn(t.getMessage(), t);
    }

    public static void trace(final String str, final Throwable t) {
        LoggerFactory.getLogger(getLoggerName()).trace(str, t);
    }

    public static void trace(final String str) {
        LoggerFactory.getLogger(getLoggerName()).trace(str);
    }

    public static void trace(final Throwable t) {
        LoggerFactory.getLogger(getLoggerName()).trace(t.getMessage(), t);
    }

    /**
     * The level is read from the calling class's logger, so a guard like if (isDebug()) matches
     * the logger a following debug call from the same class would use.
     */
    public static boolean isDebug() {
        return LoggerFactory.getLogger(getLoggerName()).isDebugEnabled();
    }

    /**
     * Same lookup as isDebug, checked at info level.
     */
    public static boolean isInfo() {
        return LoggerFactory.getLogger(getLoggerName()).isInfoEnabled();
    }
}
