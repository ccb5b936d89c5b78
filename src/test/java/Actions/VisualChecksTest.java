/*
 * Runs visual check actions through a Selenium runner and reads their verdicts against baselines
 * kept in the Eyes store. The statements inside a test therefore depend on their order: a first
 * run is New, a repeat passes, and a changed page is Unresolved. check runs a script and then
 * actions on one Eyes instance and returns the closed test's results; failureOf gives the text an
 * action list fails with.
 */
package Actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Core.ApplitoolsSeleniumTestRunner;
import Core.Jobs;

import com.applitools.eyes.EyesBase;
import com.applitools.eyes.TestResults;
import com.applitools.eyes.selenium.Eyes;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

public class VisualChecksTest
{
    /**
     * Eight check steps in all: one checkwindow, a window, region and frame check, three
     * checkregion actions and one checkframe. The full-page window check ignores the element out,
     * so of the two window steps only the plain checkwindow can see text written there.
     */
    private static final String CHECKS = "<action type=\"checkwindow\">window</action>"
            + "<action type=\"check\" target=\"window\" stepname=\"settings\" matchlevel=\"layout\" fullpage=\"true\" stitchmode=\"css\""
            + " ignoreDisplacementDiffs=\"true\" useDom=\"true\" enablePatterns=\"true\" beforeRenderScreenshotHook=\"1\">"
            + "<add type=\"ignoreregion\" by=\"id\" selector=\"out\"/><add type=\"ignoreregions\" by=\"id\" selector=\"hover\"/>"
            + "<add type=\"layoutregion\" by=\"id\" selector=\"go\"/><add type=\"layoutregions\" by=\"tagname\" selector=\"li\"/>"
            + "<add type=\"visualgridoption\" key=\"k\" value=\"v\"/></action>"
            + "<action type=\"check\" target=\"region\" by=\"id\" selector=\"list\" stepname=\"list\">"
            + "<add type=\"gridlayoutbreakpoints\" viewportWidthValue=\"500\"/></action>"
            + "<action type=\"check\" target=\"frame\" by=\"id\" selector=\"frame\" stepname=\"frame\"/>"
            + "<action type=\"checkregion\" by=\"region\" left=\"0\" top=\"0\" width=\"100\" height=\"20\">pixels</action>"
            + "<action type=\"checkregion\" by=\"id\" selector=\"q\" stitchContent=\"false\">field</action>"
            + "<action type=\"checkregion\" by=\"id\" selector=\"q\">stitched field</action>"
            + "<action type=\"checkframe\" name=\"frame\">frame by name</action>";

    /** Runs the actions on the index page after the script, then closes the test. */
    private static List<TestResults> check(ApplitoolsSeleniumTestRunner runner, String script, String actions) throws Exception
    {
        // One Eyes instance serves both the handler and closeEyes, so the results belong to the
        // test these actions built.
        Eyes eyes = runner.generateSeleniumEyesInstance();
        ActionsHandler handler = Browser.handler(runner, eyes);
        Browser.js(script);
        Browser.run(handler, actions);
        return runner.closeEyes(eyes);
    }

    private static String failureOf(String actions) throws Exception
    {
        return Browser.failureOf(Browser.handler(), actions);
    }

    /**
     * All runs share the runner named Checks, so later runs compare with baselines stored by
     * earlier ones.
     */
    @Test
    public void everyCheckComparesWithItsBaselineLeavingIgnoredRegionsOut() throws Exception
    {
        ApplitoolsSeleniumTestRunner runner = Browser.runner("Checks");
        // No baseline exists yet, so the test is New with all eight steps.
        TestResults first = check(runner, "", CHECKS).get(0);
        assertEquals("New", first.getStatus());
        assertEquals(8, first.getSteps());
        TestResults second = check(runner, "", CHECKS).get(0);
        assertEquals("Passed", second.getStatus());
        assertEquals(8, second.getMatches());
        // Text in out makes one step mismatch, while the window check that ignores out still
        // matches.
        TestResults third = check(runner, "out('only the window shows this')", CHECKS).get(0);
        assertEquals("Unresolved", third.getStatus());
        assertEquals(1, third.getMismatches());
        // Typed text in the field q differs in five of the eight steps.
        assertEquals(5, check(runner, "q.value = 'typed'", CHECKS).get(0).getMismatches());
        // The text before the first colon is the exception class.
        assertEquals("check a target that is no window, region or frame",
                "java.lang.NullPointerException", failureOf("<action type=\"check\" target=\"page\"/>").split(":")[0]);
    }

    @Test
    public void separateTestsOverrideTheirBaselinesAndAreDeletedOnFinish() throws Exception
    {
        String check = "<action type=\"checkwindow\" createSeparateTest=\"true\" testname=\"Separate\" matchlevel=\"exact\" %s>s</action>";
        assertTrue(Browser.run(Browser.handler(), String.format(check, "")).contains("New: Tests / Separate"));
        // executejs writes other into out, so the overriding run still reports Unresolved.
        String overriding = Browser.run(Browser.handler(), "<action type=\"executejs\">out('other')</action>" + String.format(check, "overridebaseline=\"true\""));
        assertTrue(overriding, overriding.contains("Unresolved: Tests / Separate"));
        // Passing here shows that the override stored the changed page as the baseline; deleteOn
        // finish then removes the test's folder from the store.
        assertTrue(Browser.run(Browser.handler(), "<action type=\"executejs\">out('other')</action>" + String.format(check, "deleteOn=\"finish\""))
                .contains("Passed: Tests / Separate"));
        assertFalse(new File(EyesBase.getStore(), "Tests/Separate").exists());
        String frame = Browser.run(Browser.handler(), "<action type=\"checkframe\" name=\"frame\" createSeparateTest=\"true\" testname=\"Frame\">f</action>");
        assertTrue(frame, frame.contains("New: Tests / Frame [") && frame.contains("] steps 1,"));
        // Without a testname the check fails, and the message asks for one.
        assertTrue(failureOf("<action type=\"checkwindow\" createSeparateTests=\"true\">s</action>").contains("requires a \"testName\""));
    }

    @Test
    public void imageChecksAreSeparateTestsOfAFileOrAnElement() throws Exception
    {
        File image = File.createTempFile("image", ".png");
        // The picture is black, because a new TYPE_INT_RGB image starts with every pixel zero.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", image);
        assertTrue(Browser.run(Browser.handler(), "<action type=\"checkimage\" createSeparateTest=\"true\" testname=\"Image\" path=\""
                + image + "\">file</action>").contains("New: Tests / Image [image]"));
        // The separate image test gets its own result, which leaves the run's test with just the
        // steps a and b.
        assertEquals("the run's test keeps its steps around a separate image test", 2, check(Browser.runner("Around"), "", "<action type=\"checkwindow\">a</action>"
                + "<action type=\"checkimage\" createSeparateTest=\"true\" testname=\"Image\" path=\"" + image + "\">file</action><action type=\"checkwindow\">b</action>").get(0).getSteps());
        String element = Browser.run(Browser.handler(), "<action type=\"executejs\">src.style.cssText += ';position:absolute;left:300px;top:100px'</action>"
                + "<action type=\"checkimage\" createSeparateTest=\"true\" testname=\"Element\" by=\"id\" selector=\"src\" scaleToViewportWidth=\"true\">element</action>");
        assertTrue(element, element.contains("New: Tests / Element [image]"));
        // A new test's step pictures become baselines under store/app/test/environment, numbered
        // from 1.
        BufferedImage cut = ImageIO.read(new File(EyesBase.getStore(), "Tests/Element/image/1.png"));
        // 40 by 40 and red at both corners: the element alone, not the page around it.
        assertTrue("the element's own rectangle", cut.getWidth() == 40 && cut.getHeight() == 40 && cut.getRGB(0, 0) == 0xffff0000 && cut.getRGB(39, 39) == 0xffff0000);
        // Without createSeparateTest an image check is refused, and the message names that
        // attribute.
        assertTrue(failureOf("<action type=\"checkimage\" testname=\"x\" path=\"" + image + "\"/>").contains("createSeparateTest=\"true\""));
        assertTrue(failureOf("<action type=\"checkimage\" createSeparateTest=\"true\" path=\"" + image + "\"/>").contains("requires a 'testname'"));
    }

    @Test
    public void compareShowsTheDifferenceOfTheCurrentPage() throws Exception
    {
        // %s picks the page of the current block; the baseline block always shows index.html.
        String compare = "<action type=\"compare\" testName=\"Compared\"><baseline url=\"{{base}}/index.html\">"
                + "<action type=\"checkwindow\">page</action></baseline><current url=\"{{base}}/%s\"><action type=\"checkwindow\">page</action></current></action>";
        assertTrue(Browser.run(Browser.handler(), String.format(compare, "index.html")).contains("Passed: Tests / Compared"));
        // Line breaks between the actions are accepted, and the other page gives Unresolved.
        assertTrue("written over lines", Browser.run(Browser.handler(), String.format(compare, "two.html").replace("><action", ">\n  <action"))
                .contains("Unresolved: Tests / Compared"));
        assertTrue(failureOf("<action type=\"compare\"/>").contains("(attribure 'testName') must be specified"));
        // A current block with a click ahead of its check, and no baseline block, fails with this
        // message.
        assertTrue(failureOf("<action type=\"compare\" testName=\"t\"><current url=\"{{base}}/two.html\"> <action type=\"click\" by=\"id\" selector=\"go\"/>"
                + "<action type=\"checkwindow\">page</action></current></action>").contains("A visual check point is expected."));
        // Two compares run in one job; {{base}} becomes a file URL of the folder, which
        // Jobs.folder puts in for {{dir}}.
        String twice = String.format(compare + compare, "index.html", "index.html").replace("{{base}}", "file://{{dir}}");
        Path dir = Jobs.folder("index.html", Jobs.PAGE, "job.xml", "<job><batch name=\"Nightly\"><test appname=\"A\"><configuration>" + Jobs.CHROME
                + "<download type=\"json report\">rep</download></configuration><execute>" + twice + "</execute></test></batch></job>");
        Jobs.start(dir, "job.xml");
        String report = Files.readString(dir.resolve("rep/report.json"));
        // Each batch name appears twice: COMPARE BASELINES for the compares and Nightly for the
        // job.
        assertTrue(report, Jobs.count(report, "\"batchName\": \"COMPARE BASELINES\"") == 2 && Jobs.count(report, "\"batchName\": \"Nightly\"") == 2);
        // BatchInfo.close writes one record per closed batch id, so two batches were closed.
        assertEquals(2, dir.resolve("eyes-store/batches").toFile().list().length);
    }
}
