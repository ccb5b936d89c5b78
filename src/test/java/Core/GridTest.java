/*
 * Checks that a Visual Grid block turns one check into one result per grid entry, and that bad
 * grid entries fail the job with a message naming the fault.
 */
package Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.Test;

public class GridTest
{
    /**
     * Four entries: two desktop browsers with sizes, a device in landscape, and an iOS device with
     * no orientation.
     */
    private static final String GRID = "<visualgrid><browser type=\"chrome\" width=\"640\" height=\"400\"/>"
            + "<browser type=\"firefox\" width=\"500\" height=\"300\"/><device name=\"Galaxy_S5\" orientation=\"LANDSCAPE\"/>"
            + "<iosdevice name=\"iPhone_X\"/></visualgrid>";

    @Test
    public void aCheckGivesOneResultForEachGridEntry() throws Exception
    {
        Path dir = Jobs.folder("page.html", Jobs.PAGE, "job.xml", "<job><batch name=\"b\"><test appname=\"App\" testname=\"Grid\">"
                + "<configuration>" + Jobs.CHROME + "<viewport width=\"700\" height=\"500\"/>" + GRID
                + "<download type=\"json report\">out</download><download type=\"currents\">out</download></configuration><execute>"
                + "<action type=\"navigate\">file://{{dir}}/page.html</action><action type=\"checkwindow\">page</action>"
                + "</execute></test></batch></job>");
        String printed = Jobs.start(dir, "job.xml");
        // Browsers print their type in capitals with their size; the iOS device without an
        // orientation prints as PORTRAIT.
        for (String entry : new String[] {"CHROME 640x400", "FIREFOX 500x300", "Galaxy_S5 LANDSCAPE", "iPhone_X PORTRAIT"})
            assertEquals(printed, 1, Jobs.count(printed, "New: App / Grid [" + entry + "] steps 1"));
        // The report holds four results, one per entry.
        assertEquals(4, Jobs.count(Files.readString(dir.resolve("out/report.json")), "\"name\": \"Grid\""));
        // The device's picture is 700 wide, the run's viewport width, and not a size of the
        // device.
        assertEquals("a device at the run's viewport", 700, ImageIO.read(dir.resolve("out/App_Grid_Galaxy_S5 LANDSCAPE_1_current.png").toFile()).getWidth());
    }

    @Test
    public void badGridConfigurationsAreReported() throws Exception
    {
        // The grid allows only a single viewport; two viewports fail with this message.
        assertTrue(JobConfigurationTest.failureOf("<configuration><viewport width=\"1\" height=\"1\"/><viewport width=\"2\" height=\"2\"/>"
                + GRID + "</configuration>").startsWith("When Visual Grid rendering is used, only a single viewport size is allowed."));
        // Each pair is a bad entry and the part of the message that names the fault: an unknown
        // browser type, a width that is no number, a missing height, unknown device names, and an
        // iOS device with this orientation.
        String[][] entries = {{"<browser type=\"opera\" width=\"1\" height=\"1\"/>", "'type'"},
            {"<browser type=\"chrome\" width=\"wide\" height=\"1\"/>", "'width'"}, {"<browser type=\"chrome\" width=\"1\"/>", "'height'"},
            {"<device name=\"Phone\"/>", "'name' attribute"}, {"<chromedeviceemulation name=\"Pixel_2\" orientation=\"up\"/>", "'name' attribute"},
            {"<iosdevice name=\"iPhone_X\" orientation=\"portrait\"/>", "'name' or 'orientation'"}};
        for (String[] entry : entries)
            assertTrue(entry[0], JobConfigurationTest.failureOf("<configuration><visualgrid>" + entry[0] + "</visualgrid></configuration>")
                    .contains(entry[1]));
    }
}
