package com.dorviza.server.diagnostics;

/**
 * A named group of tests, run in the order getTests() gives.
 */
public interface DI_ITestSuite {

    /** The internal (english only) name, e.g. "Disks". */
    String getName();

    DI_ITest[] getTests();
}
