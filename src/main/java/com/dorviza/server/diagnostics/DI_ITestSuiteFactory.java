package com.dorviza.server.diagnostics;

/**
 * Makes test suites by name.
 */
public interface DI_ITestSuiteFactory {

    String[] getTestSuiteNames() throws Exception;

    /**
     * @return the suite, or null when this factory knows no suite of that name
     */
    DI_ITestSuite createTestSuite(String name) throws Exception;
}
