/* Stand-in for the Applitools Eyes SDK type of this name: written from this project's calls only, see README. */
package com.applitools.eyes;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** The outcome of one test in one environment, with the pictures of its steps. */
public class TestResults
{
    private final String name;
    private final String appName;
    private final String environment;
    private final BatchInfo batch;
    private final Map<String, String> properties;
    private final File folder;
    private String status;
    private int matches;
    private int mismatches;
    private final List<BufferedImage> baselines = new LinkedList<BufferedImage>();
    private final List<BufferedImage> currents = new LinkedList<BufferedImage>();
    private final List<BufferedImage> diffs = new LinkedList<BufferedImage>();

    TestResults(String name, String appName, String environment, BatchInfo batch, Map<String, String> properties, File folder)
    {
        this.name = name;
        this.appName = appName;
        this.environment = environment;
        this.batch = batch;
        this.properties = new LinkedHashMap<String, String>(properties);
        this.folder = folder;
    }

    void addStep(BufferedImage baseline, BufferedImage current, BufferedImage diff)
    {
        baselines.add(baseline);
        currents.add(current);
        diffs.add(diff);
        if (diff != null)
            mismatches++;
        else if (baseline != null)
            matches++;
    }

    void setStatus(String status)
    {
        this.status = status;
    }

    public String getName()
    {
        return name;
    }

    public String getAppName()
    {
        return appName;
    }

    public String getEnvironment()
    {
        return environment;
    }

    public BatchInfo getBatch()
    {
        return batch;
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }

    /** New, Passed or Unresolved. */
    public String getStatus()
    {
        // This stub returns a string, where the SDK returns a TestResultsStatus value.
        return status;
    }

    public int getSteps()
    {
        return currents.size();
    }

    public int getMatches()
    {
        return matches;
    }

    public int getMismatches()
    {
        return mismatches;
    }

    /** A picture a step; null where the step had no baseline. */
    public List<BufferedImage> getBaselineImages()
    {
        return baselines;
    }

    public List<BufferedImage> getCurrentImages()
    {
        return currents;
    }

    /** A picture a step; null where the step matched or had no baseline. */
    public List<BufferedImage> getDiffImages()
    {
        return diffs;
    }

    /** Removes this test's baselines from the store. */
    public void delete() throws IOException
    {
        // This stub deletes the local baseline folders; the SDK's delete removes the test's
        // results from the Applitools server instead.
        try (Stream<Path> paths = Files.walk(folder.toPath()))
        {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
                Files.delete(path);
        }
        folder.getParentFile().delete();
    }

    @Override
    public String toString()
    {
        return status + ": " + appName + " / " + name + " [" + environment + "] steps " + getSteps()
                + ", matches " + matches + ", mismatches " + mismatches;
    }
}
