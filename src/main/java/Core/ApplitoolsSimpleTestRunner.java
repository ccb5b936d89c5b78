/*
 * Entry point: the first argument is the job file and the rest become execution tags before the
 * job runs.
 */
package Core;

import Utils.Holders;

import java.util.Arrays;

/** The start: java -jar astr.jar JOB.xml [TAG ...] */
public class ApplitoolsSimpleTestRunner
{
    public static void main(String[] args) throws Exception
    {
        // Without a job file, prints the usage and exits with status 1.
        if (args.length == 0)
        {
            System.out.println("Usage: java -jar astr.jar JOB.xml [TAG ...]");
            System.exit(1);
        }
        Holders.getExecutionTagsHolder().addAll(Arrays.asList(args).subList(1, args.length));
        new JobExecutor(args[0]).execute();
    }
}
