package Logs;

/** The runner's log, written to the standard output. */
public class ApplitoolsSimpleTestRunnerLogger
{
    /**
     * One shared instance. Each message is built first and printed with one println, so lines from
     * parallel runs do not mix.
     */
    private static final ApplitoolsSimpleTestRunnerLogger instance = new ApplitoolsSimpleTestRunnerLogger();

    public static ApplitoolsSimpleTestRunnerLogger getInstance()
    {
        return instance;
    }

    public void log(String message)
    {
        System.out.println("[LOG] " + message);
    }
}
