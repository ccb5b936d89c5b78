/* Stand-in for the Applitools Eyes SDK type of this name: written from this project's calls only, see README. */
package com.applitools.eyes;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * What both Eyes share: a test session per environment, whose step pictures are compared pixel by
 * pixel with the baselines kept in a local store folder (store/app/test/environment/STEP.png).
 * The store is the folder "eyes-store" in the working directory, or the system property eyes.store.
 */
public abstract class EyesBase
{
    private String apiKey;
    private String serverUrl;
    private BatchInfo batch;
    private final LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
    private boolean saveFailedTests;
    /**
     * The match level is only stored here: diff compares every pixel whatever the level, whereas
     * the SDK applies the match level, for example Layout, to the comparison.
     */
    private MatchLevel matchLevel = MatchLevel.STRICT;
    private String appName;
    private String testName;
    /** The steps of each environment of the open test, in order; null when closed. */
    private LinkedHashMap<String, List<Step>> sessions;

    private static class Step
    {
        final BufferedImage image;
        final List<Rectangle> ignoreRegions;

        Step(BufferedImage image, List<Rectangle> ignoreRegions)
        {
            this.image = image;
            this.ignoreRegions = ignoreRegions;
        }
    }

    public static File getStore()
    {
        return new File(System.getProperty("eyes.store", "eyes-store"));
    }

    public static String toFileName(String name)
    {
        return name.replaceAll("[^A-Za-z0-9._() -]", "_").replaceAll("^\\.+", "_");
    }

    /**
     * The key is stored and never read in this stub; the SDK uses it to authenticate with the
     * Applitools server.
     */
    public void setApiKey(String apiKey)
    {
        this.apiKey = apiKey;
    }

    public void setServerUrl(String serverUrl)
    {
        this.serverUrl = serverUrl;
    }

    public void setBatch(BatchInfo batch)
    {
        this.batch = batch;
    }

    public void addProperty(String name, String value)
    {
        properties.put(name, value);
    }

    public void setSaveFailedTests(boolean saveFailedTests)
    {
        this.saveFailedTests = saveFailedTests;
    }

    public void setMatchLevel(MatchLevel matchLevel)
    {
        this.matchLevel = matchLevel;
    }

    public boolean getIsOpen()
    {
        return sessions != null;
    }

    protected void openSessions(String appName, String testName, List<String> environments)
    {
        if (getIsOpen())
            throw new IllegalStateException("Eyes are already open");
        this.appName = appName;
        this.testName = testName;
        sessions = new LinkedHashMap<String, List<Step>>();
        for (String environment : environments)
            sessions.put(environment, new LinkedList<Step>());
    }

    protected List<String> getEnvironments()
    {
        if (!getIsOpen())
            throw new IllegalStateException("Eyes are not open");
        return new LinkedList<String>(sessions.keySet());
    }

    protected void addStep(String environment, BufferedImage image, List<Rectangle> ignoreRegions)
    {
        sessions.get(environment).add(new Step(image, ignoreRegions));
    }

    /** Ends the test: one result for each environment. */
    public List<TestResults> close() throws IOException
    {
        // Gives one result per environment and throws nothing for a new or differing test, unlike
        // the SDK's close, which returns a single TestResults and by default throws in those
        // cases.
        List<TestResults> results = new LinkedList<TestResults>();
        getEnvironments();
        for (Map.Entry<String, List<Step>> session : sessions.entrySet())
            results.add(closeSession(session.getKey(), session.getValue()));
        sessions = null;
        return results;
    }

    private TestResults closeSession(String environment, List<Step> steps) throws IOException
    {
        File folder = new File(getStore(), toFileName(appName) + "/" + toFileName(testName) + "/" + toFileName(environment));
        boolean isNew = !folder.isDirectory();
        folder.mkdirs();
        TestResults results = new TestResults(testName, appName, environment, batch, properties, folder);
        for (int i = 0; i < steps.size(); i++)
        {
            Step step = steps.get(i);
            File baselineFile = new File(folder, (i + 1) + ".png");
            BufferedImage baseline = baselineFile.isFile() ? ImageIO.read(baselineFile) : null;
            BufferedImage diff = baseline != null ? diff(baseline, step.image, step.ignoreRegions) : null;
            if (baseline == null || (diff != null && saveFailedTests))
                ImageIO.write(step.image, "png", baselineFile);
            results.addStep(baseline, step.image, diff);
        }
        results.setStatus(isNew ? "New" : results.getMismatches() > 0 ? "Unresolved" : "Passed");
        return results;
    }

    /** A picture marking in red the pixels that differ, or null when none does. */
    private static BufferedImage diff(BufferedImage baseline, BufferedImage current, List<Rectangle> ignoreRegions)
    {
        BufferedImage a = blank(baseline, ignoreRegions);
        BufferedImage b = blank(current, ignoreRegions);
        int width = Math.max(a.getWidth(), b.getWidth());
        int height = Math.max(a.getHeight(), b.getHeight());
        BufferedImage diff = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        boolean differs = false;
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
            {
                boolean inBoth = x < a.getWidth() && y < a.getHeight() && x < b.getWidth() && y < b.getHeight();
                if (inBoth && a.getRGB(x, y) == b.getRGB(x, y))
                    diff.setRGB(x, y, (b.getRGB(x, y) & 0xfefefe) >> 1);
                else
                {
                    diff.setRGB(x, y, Color.RED.getRGB());
                    differs = true;
                }
            }
        return differs ? diff : null;
    }

    private static BufferedImage blank(BufferedImage image, List<Rectangle> regions)
    {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = copy.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        graphics.setColor(Color.BLACK);
        for (Rectangle region : regions)
            graphics.fill(region);
        graphics.dispose();
        return copy;
    }
}
