/*
 * Groups the processor-core, memory and task health tests into a suite named "Health", and offers
 * a command-line entry point that runs them against one server and prints each result. getTests
 * builds the tests lazily on its first call, gives each test its metadata and the suite's shared
 * helper, and caches the array. The helper must therefore be set before the first call.
 */
package com.dorviza.server.diagnostics.servertests;

import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_ITest;
import com.dorviza.server.diagnostics.DI_TLocalizedString;

import java.util.Vector;

public class DI_THealthTestSuite extends DI_TAbstractServerTestSuite {
	/**
	 * Null until getTests first runs; later calls return the same array.
	 */
	private DI_ITest[] iTests;

	public static void main(String[] args) {
		long timeStarted = System.currentTimeMillis();

		DI_TServerTestHelper helper = new DI_TServerTestHelper();

		// The host comes from the BG_SERVER environment variable and may then be overridden by an
		// argument.
		String serverName = System.getenv("BG_SERVER");
		if(serverName != null){
			helper.setHost(serverName);
		}

		// The loop starts at index 1, so args[0] is never taken as the host; the first later
		// argument not starting with a dash wins.
		for(int i = 1; i < args.length; i++){
			String arg = args[i];
			if(!arg.startsWith("-")){
				helper.setHost(arg);
				break;
			}
		}

		DI_THealthTestSuite healthTestSuite = new DI_THealthTestSuite();
		healthTestSuite.setServerTestHelper(helper);
		DI_ITest[] healthTests = healthTestSuite.getTests();
		for(DI_ITest containmentTest : healthTests){
			// Tests run in order, one output line each: status, details, the messages joined by ";
			// ", and the exception text when there is one.
			DI_IResult testResult = containmentTest.execute();
			System.out.print(testResult.getStatus());
			System.out.print(" : ");
			System.out.print(testResult.getDetails().toString());
			for(String message : testResult.getMessages()){
				System.out.print("; ");
				System.out.print(message);
			}
			if(testResult.getException() != null){
				System.out.println(testResult.getException().toString());
			}
			System.out.println();
		}
	}

	/** @see DI_ITestSuite#getName() */
	public String getName() {
		return ("Health");
	}

	/** @see DI_ITestSuite#getTests() */
	public DI_ITest[] getTests() {
		if (iTests==null) {
			// Create tests
			Vector v = new Vector();

			DI_THealthProcessorCoresTest healthProcessorsTest = new DI_THealthProcessorCoresTest();
			// Each test gets a plain id, its owning suite, localized texts and an empty dependency
			// array.
			healthProcessorsTest.putClientProperty("name", ("HealthProcessorCores"));
			healthProcessorsTest.putClientProperty("testSuite", this);
			healthProcessorsTest.putClientProperty("localizedName", new DI_TLocalizedString("servertests.health.cores.NAME"));
			healthProcessorsTest.putClientProperty("description", new DI_TLocalizedString("servertests.health.cores.DESC"));
			healthProcessorsTest.putClientProperty("dependencies", new DI_ITest[] {});
			// All tests share the suite's helper, which supplies the host and server access.
			healthProcessorsTest.setHelper(getServerTestHelper());
			v.add(healthProcessorsTest);

			DI_THealthMemoryTest healthMemoryTest = new DI_THealthMemoryTest();
			healthMemoryTest.putClientProperty("name", ("HealthMemory"));
			healthMemoryTest.putClientProperty("testSuite", this);
			healthMemoryTest.putClientProperty("localizedName", new DI_TLocalizedString("servertests.health.mem.NAME"));
			healthMemoryTest.putClientProperty("description", new DI_TLocalizedString("servertests.health.mem.DESC"));
			healthMemoryTest.putClientProperty("dependencies", new DI_ITest[] {});
            healthMemoryTest.setHelper(getServerTestHelper());
            v.add(healthMemoryTest);

            DI_THealthTasksTest healthTasksTest = new DI_THealthTasksTest();
            healthTasksTest.putClientProperty("name", ("HealthTasks"));
            healthTasksTest.putClientProperty("testSuite", this);
            healthTasksTest.putClientProperty("localizedName", new DI_TLocalizedString("servertests.health.tasks.NAME"));
            healthTasksTest.putClientProperty("dependencies", new DI_ITest[] {});
            healthTasksTest.setHelper(getServerTestHelper());
            v.add(healthTasksTest);

            iTests = (DI_ITest[])v.toArray(new DI_ITest[v.size()]);
		}
		return (iTests);
	}
}
