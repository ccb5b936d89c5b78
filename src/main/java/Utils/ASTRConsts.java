package Utils;

/**
 * Plain static flags shared by the whole job and read by every run.
 */
public class ASTRConsts
{
    /** Print the narration of each action as it is performed. */
    public static boolean NARRATE = true;
    /** Leave the browsers open after the runs (set when the job names a consequent script). */
    public static boolean KEEP_ENVS = false;
}
