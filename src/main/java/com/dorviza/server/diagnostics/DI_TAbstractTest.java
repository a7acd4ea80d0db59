package com.dorviza.server.diagnostics;

import java.util.HashMap;

/**
 * Base of the tests. What identifies a test is kept as client properties under the keys
 * "name", "localizedName", "description", "testSuite" and "dependencies", so a test made without
 * arguments (e.g. from an XML description) can be given them afterwards with putClientProperty.
 * Other keys (e.g. "category") are free for the callers.
 */
public abstract class DI_TAbstractTest implements DI_ITest {

    public static final String NAME = "name";
    public static final String LOCALIZED_NAME = "localizedName";
    public static final String DESCRIPTION = "description";
    public static final String TEST_SUITE = "testSuite";
    public static final String DEPENDENCIES = "dependencies";

    private static final DI_ITest[] NO_TESTS = new DI_ITest[0];

    private final HashMap<String, Object> iClientProperties = new HashMap<String, Object>();

    /**
     * For tests whose properties are put afterwards.
     */
    protected DI_TAbstractTest() {
    }

    /**
     * @param id            the internal name, unique within the suite
     * @param name          the name shown to the user
     * @param description   what the test checks
     * @param parent        the suite the test belongs to
     * @param prerequisites the tests that must not have failed before this one runs
     */
    public DI_TAbstractTest(String id,
                            DI_TLocalizedString name,
                            DI_TLocalizedString description,
                            DI_ITestSuite parent,
                            DI_ITest[] prerequisites) {
        putClientProperty(NAME, id);
        putClientProperty(LOCALIZED_NAME, name);
        putClientProperty(DESCRIPTION, description);
        putClientProperty(TEST_SUITE, parent);
        putClientProperty(DEPENDENCIES, prerequisites);
    }

    /**
     * A null value removes the property.
     */
    public void putClientProperty(String key, Object value) {
        synchronized (iClientProperties) {
            if (value == null) {
                iClientProperties.remove(key);
            }
            else {
                iClientProperties.put(key, value);
            }
        }
    }

    public Object getClientProperty(String key) {
        synchronized (iClientProperties) {
            return iClientProperties.get(key);
        }
    }

    /**
     * Falls back to the class name when no name was given.
     */
    public String getName() {
        Object name = getClientProperty(NAME);
        return name != null ? name.toString() : getClass().getSimpleName();
    }

    /**
     * Falls back to the internal name, as a lookup name, when no localized name was given.
     */
    public DI_TLocalizedString getLocalizedName() {
        Object name = getClientProperty(LOCALIZED_NAME);
        return name instanceof DI_TLocalizedString ? (DI_TLocalizedString) name : new DI_TLocalizedString(getName());
    }

    public DI_TLocalizedString getDescription() {
        Object description = getClientProperty(DESCRIPTION);
        return description instanceof DI_TLocalizedString ? (DI_TLocalizedString) description : null;
    }

    public DI_ITestSuite getTestSuite() {
        Object suite = getClientProperty(TEST_SUITE);
        return suite instanceof DI_ITestSuite ? (DI_ITestSuite) suite : null;
    }

    public DI_ITest[] getDependencies() {
        Object dependencies = getClientProperty(DEPENDENCIES);
        return dependencies instanceof DI_ITest[] ? (DI_ITest[]) dependencies : NO_TESTS;
    }

    public abstract DI_IResult execute();

    @Override
    public String toString() {
        return getName();
    }
}
