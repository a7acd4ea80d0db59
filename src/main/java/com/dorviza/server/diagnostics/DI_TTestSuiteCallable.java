package com.dorviza.server.diagnostics;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs one suite of a factory: creates it, runs its tests in order and answers each test's result
 * under the test's name, in the order they ran. A test whose dependency ended in ERROR or SKIPPED
 * is not run; its result is SKIPPED. A test that throws gets an ERROR result with the exception.
 * A suite the factory does not know gives an empty map.
 */
public class DI_TTestSuiteCallable implements Callable<Map<String, DI_IResult>> {

    private final String iTestSuiteName;
    private final DI_ITestSuiteFactory iFactory;

    public DI_TTestSuiteCallable(String testSuiteName, DI_ITestSuiteFactory factory) {
        iTestSuiteName = testSuiteName;
        iFactory = factory;
    }

    public Map<String, DI_IResult> call() throws Exception {
        LinkedHashMap<String, DI_IResult> results = new LinkedHashMap<String, DI_IResult>();
        DI_ITestSuite suite = iFactory.createTestSuite(iTestSuiteName);
        if (suite == null) {
            return results;
        }

        IdentityHashMap<DI_ITest, DI_IResult> done = new IdentityHashMap<DI_ITest, DI_IResult>();
        DI_ITest[] tests = suite.getTests();
        for (int i = 0; tests != null && i < tests.length; i++) {
            DI_IResult result = runTest(tests[i], done);
            // two tests of one name keep both results: the second gets "#2"
            String key = tests[i].getName();
            for (int n = 2; results.containsKey(key); n++) {
                key = tests[i].getName() + "#" + n;
            }
            results.put(key, result);
        }
        return results;
    }

    /**
     * Runs a test once per run: the results so far are in done. Dependencies not run yet are run
     * first.
     */
    static DI_IResult runTest(DI_ITest test, Map<DI_ITest, DI_IResult> done) {
        DI_IResult result = done.get(test);
        if (result != null) {
            return result;
        }
        // guards against a test that depends on itself through others
        done.put(test, skipped(test, test));

        for (DI_ITest dependency : test.getDependencies()) {
            if (dependency == null) {
                continue;
            }
            DI_IResult dependencyResult = runTest(dependency, done);
            if (dependencyResult.getStatus() == DI_IResult.Status.ERROR
                    || dependencyResult.getStatus() == DI_IResult.Status.SKIPPED) {
                result = skipped(test, dependency);
                done.put(test, result);
                return result;
            }
        }

        try {
            result = test.execute();
        }
        catch (Throwable t) {
            DI_TResultBuilder builder = new DI_TResultBuilder();
            builder.setStatus(DI_IResult.Status.ERROR);
            builder.setDetails(new DI_TLocalizedString("diagnostics.details.EXCEPTION", test.getLocalizedName(), t.toString()));
            builder.setException(t);
            result = builder.toResult();
        }
        if (result == null) {
            result = new DI_TResultBuilder().toResult();
        }
        done.put(test, result);
        return result;
    }

    private static DI_IResult skipped(DI_ITest test, DI_ITest failedDependency) {
        DI_TResultBuilder builder = new DI_TResultBuilder();
        builder.setStatus(DI_IResult.Status.SKIPPED);
        builder.setDetails(new DI_TLocalizedString("diagnostics.details.DEPENDENCY_FAILED", test.getLocalizedName(), failedDependency.getLocalizedName()));
        builder.addMessage("Not run: " + failedDependency.getName() + " failed.");
        return builder.toResult();
    }
}
