/*
 * Splits a job driven by a sitemap into runs of at most two URLs, two of them running at a time.
 * It checks that a failing group is retried without revisiting the URLs that already passed, and
 * that a split lacking its attributes is refused.
 */
package Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.junit.Test;

public class SmartSplitTest
{
    @Test
    public void eachGroupOfTheSitemapRunsOnItsOwnAndRetriesWithoutRepeats() throws Exception
    {
        StringBuilder sitemap = new StringBuilder("<urlset>");
        // The second URL has no go button, so the click on it, with no implicit wait, fails.
        for (String page : new String[] {"page.html?1", "bad.html", "page.html?3", "page.html?4", "page.html?5"})
            sitemap.append("<url><loc>file://{{dir}}/").append(page).append("</loc></url>");
        Path dir = Jobs.folder("page.html", Jobs.PAGE, "bad.html", "<html></html>", "sitemap.xml", sitemap + "</urlset>",
                "job.xml", "<job concurrent_runs=\"2\"><batch name=\"b\"><test appname=\"App\" testname=\"Split\"><configuration>" + Jobs.CHROME
                + "</configuration><smartsplit to=\"sitemap url groups\" max=\"2\" path=\"sitemap.xml\" maxAttempts=\"2\"/><execute>"
                + "<action type=\"crawl\" from=\"sitemap.xml file\" path=\"sitemap.xml\" createSeparateTests=\"true\"><foreach>"
                + "<action type=\"navigate\">{{url}}</action><action type=\"click\" by=\"id\" selector=\"go\" implicit_wait=\"0\"/>"
                + "</foreach></action></execute></test></batch></job>");
        String printed = Jobs.start(dir, "job.xml");
        // Five URLs with max 2 give the groups 1-2, 3-4 and 5-5.
        assertTrue(printed, printed.contains("Group:1-2 was created.\nGroup:3-4 was created.\nGroup:5-5 was created.\n"));
        for (String visited : new String[] {"page.html?1", "page.html?3", "page.html?4", "page.html?5"})
            assertEquals(printed, 1, Jobs.count(printed, "Navigating to file://" + dir + "/" + visited + "\n"));
        // bad.html is visited on both attempts.
        assertEquals(printed, 2, Jobs.count(printed, "Navigating to file://" + dir + "/bad.html"));
        assertEquals(printed, 1, Jobs.count(printed, "failed (attempt 2 of 2)"));
        // The failure of the last attempt sets exit status 1.
        assertTrue("a failed run fails the start", printed.endsWith("\nexit 1"));
        // With createSeparateTests each URL is its own test, named with the URL in parentheses.
        assertTrue(printed, printed.contains("New: App / Split (file://" + dir + "/page.html?5)"));
    }

    @Test
    public void aSmartSplitNeedsItsCriteria() throws Exception
    {
        String split = "<configuration/><smartsplit to=\"sitemap url groups\" %s/>";
        // The attributes are checked in the order to, max, path, and each message names the first
        // one missing.
        assertEquals("Smart split criteria (attribute 'to') is not defined", JobConfigurationTest.failureOf("<configuration/><smartsplit/>"));
        assertEquals("Smart split maximum criteria (attribute 'max') is not defined", JobConfigurationTest.failureOf(String.format(split, "")));
        assertEquals("Smart split criteria (attribute 'path') is not defined", JobConfigurationTest.failureOf(String.format(split, "max=\"2\"")));
    }
}
