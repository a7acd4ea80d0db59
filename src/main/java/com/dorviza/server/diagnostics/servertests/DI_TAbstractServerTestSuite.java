package com.dorviza.server.diagnostics.servertests;

import com.dorviza.server.diagnostics.DI_ITestSuite;

/**
 * Abstract class for server test suites.
 * Specifies the accessor methods {@link #setServerTestHelper(DI_TServerTestHelper)} and {@link #getServerTestHelper()} for a test helper object
 * which helps the tests access server resources.
 */
public abstract class DI_TAbstractServerTestSuite implements DI_ITestSuite {

    private DI_TServerTestHelper iServerTestHelper;

    /**
     * Assign the object that helps this suite's tests access server resources.
     * @param iServerTestHelper a test helper
     */
    public void setServerTestHelper(DI_TServerTestHelper iServerTestHelper) {
        this.iServerTestHelper = iServerTestHelper;
    }

    /**
     * Returns null until setServerTestHelper has been called, so the helper must be assigned
     * before any server lookups.
     */
    protected DI_TServerTestHelper getServerTestHelper() {
        return iServerTestHelper;
    }
}
