/*
 * Runs a whole job twice, in its own JVM, through Jobs.start. A load file defines the
 * configurations and a group, the job picks tests by tag, and the second run is compared with the
 * baselines the first one stored. The test then checks the printed log, the JSON report, the batch
 * records in the store, and a job that holds only a consequent script.
 */
package Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class EndToEndTest
{
    /**
     * Configuration A has two viewports and B has one, so the group both yields three
     * environments.
     */
    private static final String LOAD = "<load>"
            + "<configuration name=\"A\"><applitools>applitools.xml</applitools>" + Jobs.CHROME
            + "<viewport width=\"800\" height=\"600\"/><viewport width=\"640\" height=\"480\"/><download type=\"json report\">reports</download></configuration>"
            + "<configuration name=\"B\"><applitools>applitools.xml</applitools>" + Jobs.CHROME
            + "<viewport width=\"700\" height=\"500\"/><download type=\"json report\">reports</download></configuration>"
            + "<group name=\"both\" configurations=\"A, B\"/></load>";

    /**
     * Greeting runs in every environment of both; Untagged is tagged slow only, and the Open batch
     * is marked dontClose.
     */
    private static final String JOB = "<job concurrent_runs=\"2\"><load>load.xml</load>"
            + "<batch name=\"Nightly\" id=\"b-1\" notifyOnCompletion=\"true\">"
            + "<test appname=\"Demo\" testname=\"Greeting\" tags=\"smoke web\"><configurations groups=\"both\"/>"
            + "<property name=\"team\" value=\"web\"/><execute>"
            + "<action type=\"navigate\">file://{{dir}}/page.html</action>"
            + "<action type=\"sendkeys\" by=\"id\" selector=\"name\">World</action>"
            + "<action type=\"click\" by=\"id\" selector=\"go\"/>"
            + "<action type=\"checkwindow\">greeted</action>"
            + "<action type=\"executejs\" OutputVariable=\"out\">return document.getElementById('out').textContent</action>"
            + "<action type=\"assertion\" value=\"{{out}}\" messageOnTrue=\"greeted\" messageOnFalse=\"said {{out}}\"/>"
            + "</execute></test>"
            + "<test appname=\"Demo\" testname=\"Untagged\" tags=\"slow\"><configurations names=\"B\"/>"
            + "<execute><action type=\"navigate\">file://{{dir}}/other.html</action></execute></test></batch>"
            + "<batch name=\"Open\" id=\"b-2\" dontClose=\"true\"><test appname=\"Demo\" testname=\"Kept\" tags=\"smoke\">"
            + "<configurations names=\"B\"/><execute><action type=\"navigate\">file://{{dir}}/page.html</action></execute></test>"
            + "</batch></job>";

    @Test
    public void runsTheJobOfEachConfigurationAndViewportThenPassesAgainstItsBaselines() throws Exception
    {
        Path dir = Jobs.folder("page.html", Jobs.PAGE, "load.xml", LOAD, "job.xml", JOB,
                "applitools.xml", "<applitools><stitchmode>css</stitchmode></applitools>");

        // The argument smoke selects tests by tag, so Greeting runs three times and Untagged,
        // tagged slow, never runs.
        String first = Jobs.start(dir, "job.xml", "smoke");
        // One per environment: 800x600 and 640x480 from A, and 700x500 from B.
        assertEquals(first, 3, Jobs.count(first, "Sending keys \"World\" to element: -> id: name"));
        assertEquals(first, 3, Jobs.count(first, "Performing a window check: greeted"));
        assertEquals(first, 3, Jobs.count(first, "Test results - New: Demo / Greeting"));
        assertTrue(first, first.contains("[chrome 640x480]") && first.contains("[chrome 800x600]") && first.contains("[chrome 700x500]"));
        // The assertion's value is the text Hi World, which reports FALSE with its messageOnFalse
        // and {{out}} filled in.
        assertTrue(first, first.contains("Assertions report:") && first.contains("[FALSE] said Hi World"));
        assertFalse(first, first.contains("other.html"));

        // The same job run again passes in all three environments against the first run's
        // baselines.
        String second = Jobs.start(dir, "job.xml", "smoke");
        assertEquals(second, 3, Jobs.count(second, "Test results - Passed: Demo / Greeting"));

        String report = Files.readString(dir.resolve("reports/report.json"));
        assertTrue(report, report.contains("\"team\": \"web\"") && report.contains("\"batchId\": \"b-1\""));
        assertEquals(report, 3, Jobs.count(report, "\"name\": \"Greeting\""));
        // This is the record that BatchInfo.close writes for the batch id b-1.
        assertEquals("name=Nightly\nid=b-1\nnotifyOnCompletion=true\nclosed=true\n",
                Files.readString(dir.resolve("eyes-store/batches/b-1.txt")));
        // The dontClose batch is never closed, so it leaves no record.
        assertFalse(Files.exists(dir.resolve("eyes-store/batches/b-2.txt")));
        // A job with a consequentScript and no tests prints an empty assertions summary, then the
        // script's output, and exits with status 0.
        Files.writeString(dir.resolve("script.xml"), "<job consequentScript=\"echo script ran\"/>");
        assertTrue(Jobs.start(dir, "script.xml").endsWith("Assertions: 0, true: 0, false: 0\nscript ran\nexit 0"));
    }
}
