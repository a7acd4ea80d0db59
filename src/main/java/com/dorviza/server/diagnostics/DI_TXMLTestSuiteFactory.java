package com.dorviza.server.diagnostics;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Makes the suites an XML file describes (see DI_TXMLConfiguration). The test objects come from an
 * XMLTestFactory, which knows how to build and equip the classes the file names; this factory then
 * gives each test its name, localized name, description, suite, dependencies, the file's
 * properties and its &lt;test&gt; element as client properties. The file is read on first use,
 * and once.
 */
public class DI_TXMLTestSuiteFactory implements DI_ITestSuiteFactory {

    /**
     * Builds the test object for one &lt;test&gt; of the file.
     */
    public interface XMLTestFactory {
        XMLTest createXMLTestInstance(DI_TXMLConfiguration.XMLTestInfo info) throws Exception;
    }

    /**
     * Base of the tests an XML file names: made without arguments, given their identity and
     * their &lt;test&gt; element (client property "config") afterwards.
     */
    public abstract static class XMLTest extends DI_TAbstractTest {
        public static final String CONFIG = "config";

        public XMLTest() {
            super();
        }

        /**
         * The test's &lt;test&gt; element, or null for a test not made from a file.
         */
        protected Element getConfig() {
            Object config = getClientProperty(CONFIG);
            return config instanceof Element ? (Element) config : null;
        }
    }

    private final URL iUrl;
    private final XMLTestFactory iTestFactory;
    private DI_TXMLConfiguration iConfiguration;

    /**
     * @param url         the XML file; null gives a factory without suites
     * @param testFactory builds the tests
     */
    public DI_TXMLTestSuiteFactory(URL url, XMLTestFactory testFactory) {
        iUrl = url;
        iTestFactory = testFactory;
    }

    public String[] getTestSuiteNames() throws Exception {
        return getConfiguration().getTestSuiteNames();
    }

    public DI_ITestSuite createTestSuite(String name) throws Exception {
        DI_TXMLConfiguration.XMLTestSuiteInfo info = getConfiguration().getTestSuite(name);
        if (info == null) {
            return null;
        }

        XMLTestSuite suite = new XMLTestSuite(name);
        LinkedHashMap<String, XMLTest> byName = new LinkedHashMap<String, XMLTest>();
        for (DI_TXMLConfiguration.XMLTestInfo testInfo : info.getTests()) {
            XMLTest test = iTestFactory.createXMLTestInstance(testInfo);

            ArrayList<DI_ITest> dependencies = new ArrayList<DI_ITest>();
            for (String dependency : testInfo.getDependencies()) {
                XMLTest other = byName.get(dependency);
                if (other == null) {
                    throw new Exception("Test " + testInfo.getName() + " of suite " + name
                            + " depends on " + dependency + ", which is no earlier test of the suite");
                }
                dependencies.add(other);
            }

            for (Map.Entry<String, String> property : testInfo.getProperties().entrySet()) {
                test.putClientProperty(property.getKey(), property.getValue());
            }
            test.putClientProperty(DI_TAbstractTest.NAME, testInfo.getName());
            test.putClientProperty(DI_TAbstractTest.TEST_SUITE, suite);
            test.putClientProperty(DI_TAbstractTest.LOCALIZED_NAME, new DI_TLocalizedString(testInfo.getLocalizedName()));
            if (testInfo.getDescription() != null) {
                test.putClientProperty(DI_TAbstractTest.DESCRIPTION, new DI_TLocalizedString(testInfo.getDescription()));
            }
            test.putClientProperty(XMLTest.CONFIG, testInfo.getConfig());
            test.putClientProperty(DI_TAbstractTest.DEPENDENCIES, dependencies.toArray(new DI_ITest[dependencies.size()]));

            byName.put(testInfo.getName(), test);
            suite.iTests.add(test);
        }
        return suite;
    }

    private synchronized DI_TXMLConfiguration getConfiguration() throws Exception {
        if (iConfiguration == null) {
            iConfiguration = new DI_TXMLConfiguration(iUrl);
        }
        return iConfiguration;
    }

    private static class XMLTestSuite implements DI_ITestSuite {
        private final String iName;
        private final ArrayList<DI_ITest> iTests = new ArrayList<DI_ITest>();

        XMLTestSuite(String name) {
            iName = name;
        }

        public String getName() {
            return iName;
        }

        public DI_ITest[] getTests() {
            return iTests.toArray(new DI_ITest[iTests.size()]);
        }
    }
}
