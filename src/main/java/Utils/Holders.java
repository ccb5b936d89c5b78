package Utils;

import java.util.HashSet;

/** The job-wide holders, filled by load files and by the command line. */
public class Holders
{
    /**
     * Static, so every load file and every run share the same holders.
     */
    private static final VariablesHolder actionBlocksHolder = new VariablesHolder();
    private static final VariablesHolder configurationNodesHolder = new VariablesHolder();
    private static final VariablesHolder configurationGroupsHolder = new VariablesHolder();
    /**
     * Filled in main before the job runs, e.g. "java -jar astr.jar job.xml smoke" gives {"smoke"}.
     */
    private static final HashSet<String> executionTagsHolder = new HashSet<String>();

    public static VariablesHolder getActionBlocksHolder()
    {
        return actionBlocksHolder;
    }

    public static VariablesHolder getConfigurationNodesHolderInstance()
    {
        return configurationNodesHolder;
    }

    public static VariablesHolder getConfigurationGroupsHolder()
    {
        return configurationGroupsHolder;
    }

    /** The tags given on the command line: when any is given, only tests tagged with one of them run. */
    public static HashSet<String> getExecutionTagsHolder()
    {
        return executionTagsHolder;
    }
}
