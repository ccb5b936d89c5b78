/*
 * Runs one test's execute block under one run configuration and retries failed attempts. Each
 * attempt reads the optional Applitools config, creates the driver, sets the viewport, and passes
 * the execute element's children to an ActionsHandler built around a TestUtils that refers back to
 * this runner. It then closes the Eyes. Every Eyes made here gets the config settings, the job's
 * shared batch and the properties. closeEyes gathers results that writeDownloads turns into PNG
 * files and JSON reports. Because writeDownloads runs in the finally block, this happens even when
 * an attempt fails. The static reports map lets runners on parallel threads add to the same report
 * file.
 */
package Core;

import Actions.ActionsHandler;

import Logs.ApplitoolsSimpleTestRunnerLogger;

import Utils.ASTRConsts;
import Utils.BatchConfiguration;
import Utils.BatchesHandler;
import Utils.TestUtils;

import com.applitools.eyes.EyesBase;
import com.applitools.eyes.RectangleSize;
import com.applitools.eyes.TestResults;
import com.applitools.eyes.selenium.Eyes;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.openqa.selenium.WebDriver;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One run of a test's execute block with one run configuration: it makes the driver, sets the
 * viewport, runs the actions with the test's Eyes, closes the Eyes and writes the downloads.
 */
public class ApplitoolsSeleniumTestRunner implements Runnable
{
    private final TestRunConfiguration runConfiguration;
    private final BatchConfiguration batchConfiguration;
    private final String appName;
    private final String testName;
    private final Node executeNode;
    private final HashMap<String, String> properties;
    private final HashMap<String, String> localVariables = new HashMap<String, String>();
    /**
     * Stays null until addSmartSplitIndex is first called, which is how "no smart split" is told
     * apart from an empty list.
     */
    private LinkedList<Integer> smartSplitIndexes = null;
    /**
     * Defaults to 1, which means a failure is not retried.
     */
    private int maxAttempts = 1;
    private EyesConfigurator eyesConfigurator;
    /** The results of every test closed during the run, written out by the downloads. */
    private final LinkedList<TestResults> results = new LinkedList<TestResults>();
    /** Each JSON report file of the job, by path, with the results of every run that names it. */
    private static final Map<String, JSONArray> reports = new HashMap<String, JSONArray>();

    public ApplitoolsSeleniumTestRunner(TestRunConfiguration runConfiguration, BatchConfiguration batchConfiguration,
            String appName, String testName, Node executeNode, HashMap<String, String> properties)
    {
        this.runConfiguration = runConfiguration;
        this.batchConfiguration = batchConfiguration;
        this.appName = appName;
        this.testName = testName;
        this.executeNode = executeNode;
        this.properties = properties;
    }

    /** A run that throws is run again, up to maxAttempts in all; the last failure is thrown. */
    @Override
    public void run()
    {
        // The loop has no condition; it ends by return on success or by throwing. With maxAttempts
        // 3, attempts 1 and 2 are logged and retried, and a failure of attempt 3 is thrown wrapped
        // in a RuntimeException.
        for (int attempt = 1; ; attempt++)
        {
            try
            {
                runOnce();
                return;
            }
            catch (Throwable e)
            {
                System.out.println("Run of test '" + testName + "' failed (attempt " + attempt + " of " + maxAttempts + "): " + e);
                e.printStackTrace(System.out);
                if (attempt >= maxAttempts)
                    throw new RuntimeException(e);
            }
        }
    }

    private void runOnce() throws Exception
    {
        // The config file is read again on each attempt; without one, eyesConfigurator stays null
        // and configureEyes skips it.
        if (runConfiguration.getApplitoolsConfigFile() != null)
            eyesConfigurator = new EyesConfigurator(runConfiguration.getApplitoolsConfigFile());
        WebDriver driver = DriverConfigurator.createDriver(runConfiguration.getDriverConfigurator());
        try
        {
            // With no viewport configured, the browser keeps its own window size.
            if (getViewportSize() != null)
                Eyes.setViewportSize(driver, getViewportSize());
            Eyes eyes = generateSeleniumEyesInstance();
            ActionsHandler actionsHandler = new ActionsHandler(new TestUtils(eyes, driver, this), runConfiguration.getLabels());
            NodeList actions = executeNode.getChildNodes();
            // Every child node is handed on in document order, text nodes included.
            for (int i = 0; i < actions.getLength(); i++)
                actionsHandler.handle(actions.item(i));
            // Reached only when every action returned normally; a thrown action skips the close
            // and goes to the retry handling.
            closeEyes(eyes);
        }
        finally
        {
            // With KEEP_ENVS set, the browser stays open after the run.
            if (!ASTRConsts.KEEP_ENVS)
                driver.quit();
            // Writes whatever results were gathered, even after a failed attempt. An exception
            // thrown here replaces the one from the actions.
            writeDownloads();
        }
    }

    private void configureEyes(EyesBase eyes)
    {
        if (eyesConfigurator != null)
            eyesConfigurator.configure(eyes);
        // The same BatchConfiguration object always gives the same BatchInfo, so all runs of a
        // batch report into it.
        eyes.setBatch(BatchesHandler.getInstance().getBatch(batchConfiguration));
        for (Map.Entry<String, String> property : properties.entrySet())
            eyes.addProperty(property.getKey(), property.getValue());
    }

    public Eyes generateSeleniumEyesInstance()
    {
        Eyes eyes = new Eyes();
        configureEyes(eyes);
        // Only Selenium Eyes get the grid configuration; generateImagesEyesInstance does not apply
        // it.
        if (runConfiguration.getGridConfiguration() != null)
            eyes.setConfiguration(runConfiguration.getGridConfiguration());
        return eyes;
    }

    public com.applitools.eyes.images.Eyes generateImagesEyesInstance()
    {
        com.applitools.eyes.images.Eyes eyes = new com.applitools.eyes.images.Eyes();
        configureEyes(eyes);
        return eyes;
    }

    /** Closes a test, prints its results and keeps them for the downloads; Eyes that are not open give none. */
    public LinkedList<TestResults> closeEyes(EyesBase eyes) throws Exception
    {
        LinkedList<TestResults> testResults = new LinkedList<TestResults>();
        // Eyes that are not open, such as Eyes never opened or already closed, add no results and
        // are not closed again.
        if (eyes.getIsOpen())
            testResults.addAll(eyes.close());
        for (TestResults result : testResults)
            System.out.println("Test results - " + result);
        synchronized (results)
        {
            results.addAll(testResults);
        }
        return testResults;
    }

    private void writeDownloads() throws Exception
    {
        for (String folder : runConfiguration.getDownloadDiffsLocations())
            writeImages(folder, "diff", TestResults::getDiffImages);
        for (String folder : runConfiguration.getDownloadCurrentsLocations())
            writeImages(folder, "current", TestResults::getCurrentImages);
        for (String folder : runConfiguration.getDownloadBaselinesLocations())
            writeImages(folder, "baseline", TestResults::getBaselineImages);
        // The static map is shared by runners on other threads, so reading, appending and writing
        // a report file happen under one lock.
        synchronized (reports)
        {
            for (String[] location : runConfiguration.getJsonReportLocations())
            {
                // location[0] is the folder and location[1] the file name, which defaults to
                // report.json.
                File file = new File(location[0], location[1]);
                // Keyed by absolute path, so two relative spellings of the same file share one
                // array.
                JSONArray report = reports.computeIfAbsent(file.getAbsolutePath(), path -> new JSONArray());
                // Adds one entry per result this runner holds, then rewrites the whole file with
                // every entry gathered so far.
                for (TestResults result : results)
                    report.put(new JSONObject().put("name", result.getName()).put("appName", result.getAppName())
                            .put("environment", result.getEnvironment()).put("status", result.getStatus())
                            .put("steps", result.getSteps()).put("matches", result.getMatches())
                            .put("mismatches", result.getMismatches()).put("batchName", result.getBatch().getName())
                            .put("batchId", result.getBatch().getId()).put("properties", result.getProperties()));
                new File(location[0]).mkdirs();
                // The array is written with an indent of 2, replacing the file's previous content.
                Files.writeString(file.toPath(), report.toString(2));
            }
        }
    }

    /** One PNG a step: APP_TEST_ENVIRONMENT_STEP_KIND.png */
    private void writeImages(String folder, String kind, Function<TestResults, List<BufferedImage>> images) throws Exception
    {
        // The folder is created even when there are no results to write.
        new File(folder).mkdirs();
        for (TestResults result : results)
        {
            List<BufferedImage> pictures = images.apply(result);
            // Steps are numbered from 1, and null images are skipped. Step 2's diff of test Login
            // in app Shop gives Shop_Login_ENV_2_diff.png, after EyesBase.toFileName.
            for (int i = 0; i < pictures.size(); i++)
                if (pictures.get(i) != null)
                    ImageIO.write(pictures.get(i), "png", new File(folder, EyesBase.toFileName(
                            result.getAppName() + "_" + result.getName() + "_" + result.getEnvironment() + "_" + (i + 1) + "_" + kind + ".png")));
        }
        ApplitoolsSimpleTestRunnerLogger.getInstance().log("Downloaded " + kind + " images to " + folder);
    }

    public void addSmartSplitIndex(int index)
    {
        // Created on the first add, so getSmartSplitIndexes returns null until an index is added.
        if (smartSplitIndexes == null)
            smartSplitIndexes = new LinkedList<Integer>();
        smartSplitIndexes.add(index);
    }

    /** The sitemap indexes (1-based) this run still has to crawl; null without smart split. */
    public LinkedList<Integer> getSmartSplitIndexes()
    {
        return smartSplitIndexes;
    }

    public void setMaxAttempts(Integer maxAttempts)
    {
        // A null argument throws a NullPointerException when it is unboxed.
        this.maxAttempts = maxAttempts;
    }

    public void addLocalVariable(String name, String value)
    {
        localVariables.put(name, value);
    }

    public HashMap<String, String> getLocalVariables()
    {
        return localVariables;
    }

    public String getTestName()
    {
        return testName;
    }

    public String getAppName()
    {
        return appName;
    }

    public RectangleSize getViewportSize()
    {
        // ViewPort wraps the size together with its labels; only the size is handed to Eyes.
        return runConfiguration.getViewportSize() != null ? runConfiguration.getViewportSize().getSize() : null;
    }

    public BatchConfiguration getBatchConfiguration()
    {
        return batchConfiguration;
    }
}
