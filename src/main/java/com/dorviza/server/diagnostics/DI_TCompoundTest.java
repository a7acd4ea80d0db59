package com.dorviza.server.diagnostics;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * A test made of other tests, shown as one row: it runs its tests in the order they were added,
 * skipping one whose dependencies failed, and reports the most severe status among them. The
 * details and exception are those of the test that gave that status (the last one on a tie, so a
 * group of passing tests shows the details of its final check); the messages of all tests are
 * kept, each prefixed with the test's name.
 */
public class DI_TCompoundTest extends DI_TAbstractTest {

    private final ArrayList<DI_ITest> iTests = new ArrayList<DI_ITest>();

    public DI_TCompoundTest(String id,
                            DI_TLocalizedString name,
                            DI_TLocalizedString description,
                            DI_ITestSuite parent) {
        super(id, name, description, parent, new DI_ITest[0]);
    }

    public void addTest(DI_ITest test) {
        iTests.add(test);
    }

    public DI_ITest[] getTests() {
        return iTests.toArray(new DI_ITest[iTests.size()]);
    }

    @Override
    public DI_IResult execute() {
        IdentityHashMap<DI_ITest, DI_IResult> done = new IdentityHashMap<DI_ITest, DI_IResult>();
        DI_TResultBuilder builder = new DI_TResultBuilder();
        DI_IResult worst = null;

        for (DI_ITest test : iTests) {
            DI_IResult result = DI_TTestSuiteCallable.runTest(test, done);
            if (worst == null || result.getStatus().ordinal() >= worst.getStatus().ordinal()) {
                worst = result;
            }
            for (String message : result.getMessages()) {
                builder.addMessage(test.getName() + ": " + message);
            }
        }

        if (worst == null) {
            // nothing to check
            builder.setStatus(DI_IResult.Status.SKIPPED);
            return builder.toResult();
        }
        builder.setStatus(worst.getStatus());
        builder.setDetails(worst.getDetails());
        builder.setException(worst.getException());
        return builder.toResult();
    }
}
