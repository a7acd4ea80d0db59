/*
 * Builds diagnostics test suites. Four suites (Containers, Disks, Network, Health) are created in
 * code and given the shared helper; every other name goes to an XML-driven factory that reads
 * suite definitions from a URL, by default a bundled resource. The XML factory calls back into the
 * nested ServerTestFactory, which creates each test class by reflection, injects the helper and
 * the database XML URL, and wraps plain tests in an adapter. One helper serves all suites and
 * tests, so its cache spans a whole run, and close() releases its connections. main runs every
 * suite from the command line, configured through system properties, and prints each result with
 * localized details.
 */
package com.dorviza.server.diagnostics.servertests;

import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_ITest;
import com.dorviza.server.diagnostics.DI_ITestSuite;
import com.dorviza.server.diagnostics.DI_ITestSuiteFactory;
import com.dorviza.server.diagnostics.DI_TLocalizedString;
import com.dorviza.server.diagnostics.DI_TTestSuiteCallable;
import com.dorviza.server.diagnostics.DI_TXMLConfiguration;
import com.dorviza.server.diagnostics.DI_TXMLTestSuiteFactory;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class DI_TServerTestSuiteFactory implements DI_ITestSuiteFactory, AutoCloseable
{
	private DI_TXMLTestSuiteFactory mDelegate;
	private ServerTestFactory mServerTestFactory;
	private DI_TServerTestHelper mServerTestHelper;

	public DI_TServerTestSuiteFactory()
	{
		this(null);
	}

	public DI_TServerTestSuiteFactory(URL url)
	{
		if (url == null) {
			// A null URL selects the bundled server diagnostics definition.
			url = getClass().getResource("/dat/diagnostics/serverdiagnostics.xml");
		}

		// The helper is created before the test factory and the delegate, so that the same
		// instance reaches the built-in suites and every XML-created test.
		mServerTestHelper = new DI_TServerTestHelper();

		mServerTestFactory = new ServerTestFactory();
		mServerTestFactory.setServerTestHelper(mServerTestHelper);

		mDelegate = new DI_TXMLTestSuiteFactory(url, mServerTestFactory);
	}

	public void setDbXmlUrl(URL url)
	{
		mServerTestFactory.setDbXmlUrl(url);
	}

	public void setDataRoot(File dataRoot)
	{
		mServerTestHelper.setDataRoot(dataRoot);
	}

	public void setHost(String host)
	{
		mServerTestHelper.setHost(host);
	}

	public void close() throws Exception
	{
		mServerTestHelper.close();
	}

	@Override
	public DI_ITestSuite createTestSuite(String name) throws Exception
	{
		// mServerTestFactory.mServerTestHelper is the same object as mServerTestHelper, set in the
		// constructor.
		if ("Containers".equals(name)) {
			DI_TContainersTestSuite result = new DI_TContainersTestSuite();
			result.setServerTestHelper(mServerTestFactory.mServerTestHelper);
			return result;
		}
		else if ("Disks".equals(name)) {
			DI_TDisksTestSuite result = new DI_TDisksTestSuite();
			result.setServerTestHelper(mServerTestFactory.mServerTestHelper);
			return result;
		}
		else if ("Network".equals(name)) {
			DI_TNetworkTestSuite result = new DI_TNetworkTestSuite();
			result.setServerTestHelper(mServerTestFactory.mServerTestHelper);
			return result;
		}
		else if ("Health".equals(name)) {
			DI_THealthTestSuite result = new DI_THealthTestSuite();
			result.setServerTestHelper(mServerTestFactory.mServerTestHelper);
			return result;
		}

		return mDelegate.createTestSuite(name);
	}

	@Override
	public String[] getTestSuiteNames() throws Exception
	{
		// The built-in names come first. If the XML defines one of these four names as well, it is
		// listed twice, and both entries resolve to the built-in suite.
		ArrayList<String> result = new ArrayList<String>();
		result.add("Containers");
		result.add("Disks");
		result.add("Network");
		result.add("Health");
		result.addAll(Arrays.asList(mDelegate.getTestSuiteNames()));
		return result.toArray(new String[result.size()]);
	}

	private static class ServerTestFactory implements DI_TXMLTestSuiteFactory.XMLTestFactory
	{
		private URL mDbXmlUrl;
		private DI_TServerTestHelper mServerTestHelper;

		public void setDbXmlUrl(URL url)
		{
			mDbXmlUrl = url;
		}

		public void setServerTestHelper(DI_TServerTestHelper serverTestHelper)
		{
			mServerTestHelper = serverTestHelper;
		}

		@Override
		public DI_TXMLTestSuiteFactory.XMLTest createXMLTestInstance(DI_TXMLConfiguration.XMLTestInfo info)
				throws Exception
		{
			// The class name comes from the XML entry, and the constructor with the fewest
			// parameters is invoked with all arguments null. Example: a class with only a (String)
			// constructor gets one null; a class with no public constructor makes constructors[0]
			// throw ArrayIndexOutOfBoundsException.
			Class<?> clazz = Class.forName(info.getClazz());
			Constructor<?>[] constructors = clazz.getConstructors();
			// constructor with the fewest parameters first
			Arrays.sort(constructors, new Comparator<Constructor<?>>()
			{
				@Override
				public int compare(Constructor<?> o1, Constructor<?> o2)
				{
					return o1.getParameterTypes().length - o2.getParameterTypes().length;
				}
			});

			Object[] emptyParameters = new Object[constructors[0].getParameterTypes().length];
			Arrays.fill(emptyParameters, null);
			Object testInstance = constructors[0].newInstance(emptyParameters);

			// Server tests get the shared helper, so their lookups share one cache and one set of
			// connections.
			if (testInstance instanceof DI_TServerTest) {
				((DI_TServerTest)testInstance).setHelper(mServerTestHelper);
			}

			if (testInstance instanceof DI_TDatabaseTest) {
				// The default database XML is resolved on the first database test and stored, so
				// later tests reuse it.
				if (mDbXmlUrl == null) {
					mDbXmlUrl = getClass().getResource("/dat/br/backuprestore1.xml");
				}

				((DI_TDatabaseTest)testInstance).setDbXmlUrl(mDbXmlUrl);
			}

			if (testInstance instanceof DI_TXMLTestSuiteFactory.XMLTest) {
				return (DI_TXMLTestSuiteFactory.XMLTest)testInstance;
			}

			// An instance that is neither an XMLTest nor a DI_ITest fails here with
			// ClassCastException.
			return new XMLTestAdapter((DI_ITest)testInstance);
		}
	}

	/**
	 * Lets tests that only implement DI_ITest run where the XML factory expects an XMLTest, by
	 * forwarding execute().
	 */
	private static class XMLTestAdapter extends DI_TXMLTestSuiteFactory.XMLTest
	{
		private DI_ITest mTest;

		public XMLTestAdapter(DI_ITest test)
		{
			mTest = test;
		}

		@Override
		public DI_IResult execute()
		{
			return mTest.execute();
		}
	}

	/**
	 * Immutable holder of a database description, key and enabled flag.
	 */
	public static class XMLDatabaseInfo
	{
		private String mDesc;
		private String mKey;
		private boolean mEnabled;

		public XMLDatabaseInfo(String desc, String key, boolean enabled)
		{
			mDesc = desc;
			mKey = key;
			mEnabled = enabled;
		}

		public String getDesc()
		{
			return mDesc;
		}

		public String getKey()
		{
			return mKey;
		}

		public boolean isEnabled()
		{
			return mEnabled;
		}
	}

	private static boolean sVerbose;

	public static void main(String[] args)
	{
		// "-v" anywhere in the arguments turns on printing of exceptions and messages for each
		// result.
		sVerbose = new HashSet<String>(Arrays.asList(args)).contains("-v");

		URL testXmlUrl = null;
		URL dbXmlUrl = null;
		URL localeUrl = null;

		// A malformed URL property is reported and left null, so that the built-in default
		// applies.
		String property = System.getProperty("diagnostics.testxml.url");
		if (property != null) {
			try {
				testXmlUrl = new URL(property);
			}
			catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		property = System.getProperty("diagnostics.dbxml.url");
		if (property != null) {
			try {
				dbXmlUrl = new URL(property);
			}
			catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		property = System.getProperty("diagnostics.locale.url");
		if (property != null) {
			try {
				// URLClassLoader treats a URL that ends in "/" as a directory and any other URL as
				// a JAR file.
				if (!property.endsWith("/")) {
					property += "/";
				}
				localeUrl = new URL(property);
			}
			catch (MalformedURLException e) {
				e.printStackTrace();
			}

		}

		File dataRoot;
		// The DATAROOT property takes precedence over the environment variable. When neither is
		// set, the data root stays null and the helper reads configuration only from the live
		// server.
		property = System.getProperty("DATAROOT");
		if (property == null)  {
			property = System.getenv("BG_DATA_FASTSERVER_V100");
		}
		dataRoot = property != null ? new File(property) : null;

		String host = System.getProperty("diagnostics.host", "localhost");

		// try-with-resources closes the factory, and with it the helper's connections, even when a
		// suite throws. Any such failure stops the remaining suites.
		try (DI_TServerTestSuiteFactory f = new DI_TServerTestSuiteFactory(testXmlUrl)) {
			Localization localization = new Localization();
			localization.load(localeUrl);

			f.setDbXmlUrl(dbXmlUrl);
			f.setDataRoot(dataRoot);
			f.setHost(host);

			for (String suiteName : f.getTestSuiteNames()) {
				runTestSuite(suiteName, f, localization);
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("rawtypes")
	private static void runTestSuite(String testSuite, DI_ITestSuiteFactory factory, Localization localization)
			throws Exception
	{
		DI_TTestSuiteCallable callable = new DI_TTestSuiteCallable(testSuite, factory);
		System.out.println(testSuite + ":");

		// Each entry maps a test name to its result, and each is printed as name and status.
		Iterator it = callable.call().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			System.out.print(entry.getKey() + ": " + ((DI_IResult)entry.getValue()).getStatus().toString());
			// Details are printed only when present and not the plain "diagnostics.details.VALUE"
			// lookup.
			if (((DI_IResult)entry.getValue()).getDetails() != null && !"diagnostics.details.VALUE"
					.equals(((DI_IResult)entry.getValue()).getDetails().getLookupName())) {
				System.out.println( " -- " + localization.translate(((DI_IResult)entry.getValue()).getDetails()));
			}
			else {
				System.out.println();
			}

			if (sVerbose && ((DI_IResult)entry.getValue()).getException() != null) {
				((DI_IResult)entry.getValue()).getException().printStackTrace(System.out);
			}

			if (sVerbose && ((DI_IResult)entry.getValue()).getMessages() != null) {
				for (String message : ((DI_IResult)entry.getValue()).getMessages()) {
					System.out.println(message);
				}
			}
		}

		System.out.println();
	}

	private static class Localization
	{
		private HashMap<String, ResourceBundle> mResourceBundles;

		public Localization()
		{
			mResourceBundles = new HashMap<String, ResourceBundle>();
		}

		public void load(URL localeUrl)
		{
			// Without a URL, bundles come from the classpath under dat.locale; with a URL, bundles
			// of the same base names are loaded from that location.
			if (localeUrl == null) {
				put("servertests", "dat.locale.servertests", null);
				put("sharedtests", "dat.locale.sharedtests", null);
			}
			else {
				@SuppressWarnings("resource")
				URLClassLoader localeLoader = new URLClassLoader(new URL[] { localeUrl });
				put("servertests", "servertests", localeLoader);
				put("sharedtests", "sharedtests", localeLoader);
			}
		}

		/**
		 * A bundle that is not found is left out, so its texts are shown by their keys.
		 */
		private void put(String localeKey, String bundleName, ClassLoader loader)
		{
			try {
				mResourceBundles.put(localeKey, loader == null ? ResourceBundle.getBundle(bundleName)
						: ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader));
			}
			catch (MissingResourceException e) {
				System.err.println("No texts for " + localeKey + ": " + e.getMessage());
			}
		}

		public String translate(DI_TLocalizedString localizedString)
		{
			// Arguments that are themselves localized strings are translated first, recursively,
			// and replaced in the argument array.
			Object[] arguments = localizedString.getArguments();
			for (int i = 0; arguments != null && i < arguments.length; i++) {
				if (arguments[i] instanceof DI_TLocalizedString) {
					arguments[i] = translate((DI_TLocalizedString)arguments[i]);
				}
			}

			return translate(localizedString.getLookupName(), arguments);
		}

		private String translate(String key, Object... args)
		{
			String localeKey = null;

			// the part before the first dot selects the resource bundle
			int pos = key.indexOf('.');
			// Requiring pos > 0 means a key with no dot, or one that starts with a dot, is
			// returned unchanged.
			if (pos > 0) {
				localeKey = key.substring(0, pos);
			}

			if (localeKey == null) {
				return key;
			}

			ResourceBundle bundle = mResourceBundles.get(localeKey);

			if (bundle == null) {
				return key;
			}

			String result = null;
			try {
				result = bundle.getString(key);
			}
			catch (Throwable e) {
			}

			if (result == null) {
				return key;
			}

			// The bundle text is used as a MessageFormat pattern. Example: "Free {0}" with the
			// argument "5 GB" gives "Free 5 GB". A missing bundle or key falls back to the key
			// itself.
			return MessageFormat.format(result, args);
		}
	}
}
