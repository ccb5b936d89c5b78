/*
 * Checks the crawl action over the sitemap Browser serves and over links found in page elements:
 * index selection, domain filtering, separate tests for crawled pages, and the errors for bad
 * index syntax and for smart split without separate tests. Results are read from printed output,
 * counted with Jobs.count, and from the steps of closed tests.
 */
package Actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Core.ApplitoolsSeleniumTestRunner;
import Core.Jobs;

import com.applitools.eyes.selenium.Eyes;

import org.junit.Test;

public class CrawlTest
{
    /**
     * Uses the given runner so a test can supply one with its own smart split state.
     */
    private static String failureOf(ApplitoolsSeleniumTestRunner runner, String actions) throws Exception
    {
        return Browser.failureOf(Browser.handler(runner, runner.generateSeleniumEyesInstance()), actions);
    }

    @Test
    public void crawlsTheSelectedIndexesOfASitemap() throws Exception
    {
        // Indexes count from 1 over the four sitemap entries, so "1, 3-4" visits index, frame and
        // two?3, three pages, with {{url}} set to each in turn.
        String printed = Browser.run(Browser.handler(), "<action type=\"crawl\" from=\"sitemap.xml file\" select=\"indexes:1, 3-4\">{{base}}/sitemap.xml"
                + "<foreach><action type=\"executecommand\" executor=\"echo\" command=\"visiting {{url}}\"/></foreach></action>");
        assertEquals(printed, 3, Jobs.count(printed, "\nvisiting "));
        // Each command's output is followed directly by the next "Executing Command:" line, which
        // shows frame then two?3 in sitemap order.
        assertTrue(printed, printed.contains("visiting " + Browser.base() + "/frame.html\nExecuting Command:echo visiting " + Browser.base() + "/two.html?3"));
        Eyes eyes = Browser.runner().generateSeleniumEyesInstance();
        // The checks "a" and "b" bracket a crawl with createSeparateTests, so the runner's own
        // test is expected to hold only those 2 steps.
        Browser.run(Browser.handler(Browser.runner(), eyes), "<action type=\"checkwindow\">a</action><action type=\"crawl\" from=\"sitemap.xml file\""
                + " select=\"indexes:2\" createSeparateTests=\"true\">{{base}}/sitemap.xml<foreach><action type=\"checkwindow\"/></foreach></action><action type=\"checkwindow\">b</action>");
        assertEquals("the run's test keeps its steps around a separate crawl", 2, Browser.runner().closeEyes(eyes).get(0).getSteps());
    }

    @Test
    public void crawlsTheLinksOfElementsOfTheSelectedDomains() throws Exception
    {
        // The escaped text becomes three links in #out; the body also holds the page's own "Next
        // page" link to /two.html earlier in the document.
        String printed = Browser.run(Browser.handler(), "<action type=\"executejs\">document.getElementById('out').innerHTML = "
                + "'&lt;a href=\"http://localhost:1/x\"&gt;x&lt;/a&gt;&lt;a href=\"/frame.html\"&gt;f&lt;/a&gt;&lt;a href=\"/two.html\"&gt;t&lt;/a&gt;'</action>"
                + "<action type=\"crawl\" from=\"links in elements\" select=\"domains:127.0.0.1\"><element by=\"tagname\" selector=\"body\"/></action>");
        int two = printed.indexOf("window check: " + Browser.base() + "/two.html"), skipped = printed.indexOf("URL http://localhost:1/x was skipped");
        assertTrue(printed, two >= 0 && two < skipped && skipped < printed.indexOf("window check: " + Browser.base() + "/frame.html"));
        // Only 2 window checks, so the second link to two.html is not checked again.
        assertEquals(printed, 2, Jobs.count(printed, "Performing a window check"));
    }

    @Test
    public void reportsBadIndexesAndASmartSplitWithoutSeparateTests() throws Exception
    {
        String crawl = "<action type=\"crawl\" from=\"sitemap.xml file\" %s>{{base}}/sitemap.xml<foreach/></action>";
        // A non-numeric index and a malformed range each fail with their own message.
        assertEquals("java.lang.IllegalArgumentException: Wrong indexes syntax detected.", failureOf(Browser.runner(), String.format(crawl, "select=\"indexes:1,x\"")));
        assertEquals("java.lang.IllegalArgumentException: Wrong range syntax detected.", failureOf(Browser.runner(), String.format(crawl, "select=\"indexes:1--2\"")));
        // A separate runner keeps the smart split index and sitemap variable away from the shared
        // runner.
        ApplitoolsSeleniumTestRunner split = Browser.runner("Split");
        split.addSmartSplitIndex(1);
        split.addLocalVariable("SmartSplitSitemapPath", "sitemap.xml");
        String message = failureOf(split, String.format(crawl, "").replace("<foreach/>", "<foreach><action type=\"checkwindow\"/></foreach>"));
        assertTrue(message, message.startsWith("java.rmi.UnexpectedException: Smart split requires the flag 'createSeparateTests'"));
    }
}
