/*
 * Checks configuration rules by running a JobExecutor in this JVM and reading the message of the
 * exception it throws. It also checks that a load file fills the shared holders.
 */
package Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Utils.Holders;

import java.nio.file.Path;

import org.junit.Test;
import org.w3c.dom.Node;

/** Configuration rules that JobExecutor checks before any run starts. */
public class JobConfigurationTest
{
    /** Runs a job whose test uses the configuration given, and gives the message it failed with. */
    static String failureOf(String configuration) throws Exception
    {
        // The test has appname A, the configuration given, and an empty execute block.
        Path dir = Jobs.folder("job.xml", "<job><batch name=\"b\"><test appname=\"A\">" + configuration
                + "<execute/></test></batch></job>");
        try
        {
            new JobExecutor(dir.resolve("job.xml").toString()).execute();
        }
        catch (Exception e)
        {
            // Only the message is kept, since callers compare its text.
            return e.getMessage();
        }
        fail("the job ran");
        // Never reached, because fail throws; the method still needs a return.
        return null;
    }

    @Test
    public void loadFileFillsTheHolders() throws Exception
    {
        // The root element's name does not matter; the configuration, group and action blocks are
        // found inside it.
        Path dir = Jobs.folder("load.xml", "<anything><configuration name=\"C1\" labels=\"x\"/>"
                + "<group name=\"G1\" configurations=\"C1, C2\"/><actionblocks><login user=\"demo\"/></actionblocks></anything>");
        // The constructor alone fills the holders, which are read back through the static getters
        // of Holders.
        new ExternalLoadFilesExtractor(dir.resolve("load.xml").toString());
        assertEquals("x", ((Node) Holders.getConfigurationNodesHolderInstance().getVariableValue("C1")).getAttributes().getNamedItem("labels").getNodeValue());
        assertEquals("C1, C2", Holders.getConfigurationGroupsHolder().getVariableValue("G1"));
        // An action block is held under its element name, login.
        assertEquals("login", ((Node) Holders.getActionBlocksHolder().getVariableValue("login")).getNodeName());
    }

    @Test
    public void aConfigurationTakesOneDriverAndOneApplitoolsBlock() throws Exception
    {
        assertEquals("There is a Driver configuration conflict",
                failureOf("<configuration>" + Jobs.CHROME + Jobs.CHROME + "</configuration>"));
        assertEquals("There is an Applitools configuration conflict",
                failureOf("<configuration><applitools>a.xml</applitools><applitools>b.xml</applitools></configuration>"));
    }

    @Test
    public void namesOrGroupsTakeNoChildBlocks() throws Exception
    {
        // A configurations block that names configurations may hold no configuration of its own.
        assertTrue(failureOf("<configurations names=\"C1\"><configuration/></configurations>").startsWith("Configuration block is not properly defined"));
    }
}
