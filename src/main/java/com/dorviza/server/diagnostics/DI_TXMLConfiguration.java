package com.dorviza.server.diagnostics;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The test suites described in an XML file (e.g. dat/diagnostics/serverdiagnostics.xml):
 * <pre>
 * &lt;diagnostics&gt;
 *   &lt;testsuite name="Databases"&gt;
 *     &lt;test name="TasksDatabase" class="com.example.TasksDatabaseTest"
 *           localizedName="servertests.name.TASKS_DB" description="servertests.desc.TASKS_DB"
 *           dependencies="OtherTest AnotherTest"&gt;
 *       &lt;property name="category" value="Databases"/&gt;
 *       &lt;dbkey&gt;Servers/TaskManager/Properties/tm.resource.database&lt;/dbkey&gt;
 *     &lt;/test&gt;
 *   &lt;/testsuite&gt;
 * &lt;/diagnostics&gt;
 * </pre>
 * The root element's name is not checked. A test needs a class; its name defaults to the class's
 * simple name, its localized name to its name. Dependencies name earlier tests of the same suite,
 * separated by blanks or commas. Suites and tests keep the order of the file. The &lt;test&gt;
 * element itself, with whatever else it holds (e.g. the &lt;dbkey&gt; of a database test), is
 * given to the test as its configuration.
 */
public class DI_TXMLConfiguration {

    private final LinkedHashMap<String, XMLTestSuiteInfo> iTestSuites = new LinkedHashMap<String, XMLTestSuiteInfo>();

    /**
     * Reads the file at once. A null URL gives a configuration without suites.
     */
    public DI_TXMLConfiguration(URL url) throws Exception {
        if (url == null) {
            return;
        }
        Document document;
        InputStream is = url.openStream();
        try {
            document = newParser().parse(is, url.toString());
        }
        finally {
            is.close();
        }
        read(document.getDocumentElement());
    }

    public String[] getTestSuiteNames() {
        return iTestSuites.keySet().toArray(new String[iTestSuites.size()]);
    }

    /**
     * @return the suite's description, or null when the file has no suite of that name
     */
    public XMLTestSuiteInfo getTestSuite(String name) {
        return iTestSuites.get(name);
    }

    private void read(Element root) throws Exception {
        for (Element suiteElement : children(root, "testsuite")) {
            String suiteName = suiteElement.getAttribute("name");
            if (suiteName.isEmpty()) {
                throw new Exception("testsuite without a name in diagnostics configuration");
            }
            ArrayList<XMLTestInfo> tests = new ArrayList<XMLTestInfo>();
            for (Element testElement : children(suiteElement, "test")) {
                String clazz = testElement.getAttribute("class").trim();
                if (clazz.isEmpty()) {
                    throw new Exception("test without a class in testsuite " + suiteName);
                }
                String name = testElement.getAttribute("name").trim();
                if (name.isEmpty()) {
                    name = clazz.substring(clazz.lastIndexOf('.') + 1);
                }
                String localizedName = testElement.getAttribute("localizedName").trim();
                if (localizedName.isEmpty()) {
                    localizedName = name;
                }
                String description = testElement.getAttribute("description").trim();
                String dependencies = testElement.getAttribute("dependencies").trim();
                LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
                for (Element property : children(testElement, "property")) {
                    properties.put(property.getAttribute("name"), property.getAttribute("value"));
                }
                tests.add(new XMLTestInfo(name, clazz, localizedName,
                        description.isEmpty() ? null : description,
                        dependencies.isEmpty() ? new String[0] : dependencies.split("[\\s,]+"),
                        properties, testElement));
            }
            iTestSuites.put(suiteName, new XMLTestSuiteInfo(suiteName, tests));
        }
    }

    private static List<Element> children(Element parent, String tagName) {
        ArrayList<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
                if (tagName.equals(name)) {
                    result.add((Element) node);
                }
            }
        }
        return result;
    }

    private static DocumentBuilder newParser() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setValidating(false);
        try {
            // no external entities or DTDs are loaded
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (Exception e) {
            // a parser without these features still reads the file
        }
        return dbf.newDocumentBuilder();
    }

    /**
     * One &lt;testsuite&gt;.
     */
    public static class XMLTestSuiteInfo {
        private final String iName;
        private final List<XMLTestInfo> iTests;

        XMLTestSuiteInfo(String name, List<XMLTestInfo> tests) {
            iName = name;
            iTests = Collections.unmodifiableList(tests);
        }

        public String getName() {
            return iName;
        }

        public List<XMLTestInfo> getTests() {
            return iTests;
        }
    }

    /**
     * One &lt;test&gt;.
     */
    public static class XMLTestInfo {
        private final String iName;
        private final String iClazz;
        private final String iLocalizedName;
        private final String iDescription;
        private final String[] iDependencies;
        private final Map<String, String> iProperties;
        private final Element iConfig;

        XMLTestInfo(String name, String clazz, String localizedName, String description,
                    String[] dependencies, Map<String, String> properties, Element config) {
            iName = name;
            iClazz = clazz;
            iLocalizedName = localizedName;
            iDescription = description;
            iDependencies = dependencies;
            iProperties = Collections.unmodifiableMap(properties);
            iConfig = config;
        }

        public String getName() {
            return iName;
        }

        /** The fully qualified name of the test's class. */
        public String getClazz() {
            return iClazz;
        }

        /** The lookup name of the test's localized name. */
        public String getLocalizedName() {
            return iLocalizedName;
        }

        /** The lookup name of the description, or null. */
        public String getDescription() {
            return iDescription;
        }

        /** The names of the tests this one depends on. */
        public String[] getDependencies() {
            return iDependencies.clone();
        }

        /** The &lt;property&gt; elements, by name. */
        public Map<String, String> getProperties() {
            return iProperties;
        }

        /** The &lt;test&gt; element. */
        public Element getConfig() {
            return iConfig;
        }
    }
}
