package com.dorviza.server.diagnostics;

/**
 * One diagnostic check. It is identified by its name (unique within its suite, used as the key of
 * its result), shown with its localized name, and may depend on other tests: a runner skips it
 * when one of those failed.
 */
public interface DI_ITest {

    /** The internal (english, not translated) name, e.g. "DiskSpace-TemporaryFolder". */
    String getName();

    DI_TLocalizedString getLocalizedName();

    DI_TLocalizedString getDescription();

    /** The suite this test belongs to, or null. */
    DI_ITestSuite getTestSuite();

    /** The tests that must succeed before this one makes sense; never null. */
    DI_ITest[] getDependencies();

    /** Runs the check. Implementations report failures in the result rather than throwing. */
    DI_IResult execute();
}
