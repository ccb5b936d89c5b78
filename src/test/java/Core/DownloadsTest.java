/*
 * Runs one job twice in a new folder and checks the pictures and the JSON report that its download
 * blocks write to out: first for a new test, then for a changed page.
 */
package Core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

public class DownloadsTest
{
    @Test
    public void eachRunWritesItsStepPicturesAndReport() throws Exception
    {
        Path dir = Jobs.folder("page.html", Jobs.PAGE, "job.xml", "<job><batch name=\"b\"><test appname=\"App\" testname=\"T\">"
                + "<configuration>" + Jobs.CHROME + "<viewport width=\"500\" height=\"300\"/>"
                + "<download type=\"diffs\">out</download><download type=\"currents\">out</download>"
                + "<download type=\"baselines\">out</download><download type=\"json report\" name=\"r.json\">out</download>"
                + "</configuration><execute><action type=\"navigate\">file://{{dir}}/page.html</action>"
                + "<action type=\"checkwindow\">page</action></execute></test></batch></job>");
        Jobs.start(dir, "job.xml");
        // A new test has no baseline to show or diff, so only r.json and the current picture,
        // named app_test_environment_step_kind, are written.
        assertArrayEquals(new String[] {"App_T_chrome 500x300_1_current.png", "r.json"}, files(dir));
        // Changing the heading makes the second run differ from the stored baseline.
        Files.writeString(dir.resolve("page.html"), Jobs.PAGE.replace("Hello", "Changed"));
        String printed = Jobs.start(dir, "job.xml");
        assertTrue(printed, printed.contains("Unresolved: App / T [chrome 500x300] steps 1, matches 0, mismatches 1"));
        assertArrayEquals(new String[] {"App_T_chrome 500x300_1_baseline.png", "App_T_chrome 500x300_1_current.png",
            "App_T_chrome 500x300_1_diff.png", "r.json"}, files(dir));
        assertTrue(Files.readString(dir.resolve("out/r.json")).contains("\"status\": \"Unresolved\""));
    }

    /**
     * The names are sorted because File.list gives them in no set order.
     */
    private static String[] files(Path dir)
    {
        String[] names = new File(dir.toFile(), "out").list();
        Arrays.sort(names);
        return names;
    }
}
