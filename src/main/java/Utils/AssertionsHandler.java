/*
 * A singleton whose methods lock on it, so runs on several threads can add assertions. The report
 * lists each assertion with its outcome, followed by the counts.
 */
package Utils;

import java.util.LinkedList;

/** Gathers the assertions of all runs for the report printed at the end of the job. */
public class AssertionsHandler
{
    private static final AssertionsHandler instance = new AssertionsHandler();
    private final LinkedList<ASTRAssertion> assertions = new LinkedList<ASTRAssertion>();

    public static AssertionsHandler getInstance()
    {
        return instance;
    }

    public synchronized void addAssertion(ASTRAssertion assertion)
    {
        assertions.add(assertion);
    }

    public synchronized String getAssertionsReport()
    {
        StringBuilder report = new StringBuilder("Assertions report:");
        int passed = 0;
        for (ASTRAssertion assertion : assertions)
        {
            // The markers are padded to the same width so the messages line up.
            report.append("\n").append(assertion.getValue() ? "[TRUE]  " : "[FALSE] ").append(assertion.getMessage());
            if (assertion.getValue())
                passed++;
        }
        // With 3 assertions, 2 of them true, the report ends "Assertions: 3, true: 2, false: 1".
        return report.append("\nAssertions: ").append(assertions.size()).append(", true: ").append(passed)
                .append(", false: ").append(assertions.size() - passed).toString();
    }
}
