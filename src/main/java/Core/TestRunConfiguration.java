/*
 * Mutable settings of one run, filled through setters and add methods. clone gives run variants
 * their own copies of the collections, while the viewport, grid configuration and driver node stay
 * shared references.
 */
package Core;

import Utils.ViewPort;

import com.applitools.eyes.selenium.Configuration;

import java.util.HashSet;
import java.util.LinkedList;

import org.w3c.dom.Node;

/** The settings of one run: driver, Applitools config file, viewport, grid, labels and downloads. */
public class TestRunConfiguration implements Cloneable
{
    private HashSet<String> labels = new HashSet<String>();
    private ViewPort viewportSize;
    private Configuration gridConfiguration;
    private String applitoolsConfigFile;
    /**
     * The driver XML node, read by DriverConfigurator.createDriver when a run starts.
     */
    private Node driverConfigurator;
    private LinkedList<String> downloadDiffsLocations = new LinkedList<String>();
    private LinkedList<String> downloadCurrentsLocations = new LinkedList<String>();
    private LinkedList<String> downloadBaselinesLocations = new LinkedList<String>();
    /**
     * Each entry is {folder, file name}.
     */
    private LinkedList<String[]> jsonReportLocations = new LinkedList<String[]>();

    /** A copy whose labels and downloads can change without changing this one. */
    @Override
    public TestRunConfiguration clone()
    {
        try
        {
            // super.clone copies every field as a reference; the lines below replace the
            // collections with copies.
            TestRunConfiguration copy = (TestRunConfiguration) super.clone();
            copy.labels = new HashSet<String>(labels);
            copy.downloadDiffsLocations = new LinkedList<String>(downloadDiffsLocations);
            copy.downloadCurrentsLocations = new LinkedList<String>(downloadCurrentsLocations);
            copy.downloadBaselinesLocations = new LinkedList<String>(downloadBaselinesLocations);
            copy.jsonReportLocations = new LinkedList<String[]>(jsonReportLocations);
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public void addLables(HashSet<String> labels)
    {
        // Labels form a set, so repeated labels are kept once.
        this.labels.addAll(labels);
    }

    public HashSet<String> getLabels()
    {
        return labels;
    }

    /** The viewport's labels join the run's labels. */
    public void setViewportSize(ViewPort viewportSize)
    {
        this.viewportSize = viewportSize;
        // Labels are only ever added, so a second viewport keeps the first one's labels. A null
        // viewport throws here.
        addLables(viewportSize.getLabels());
    }

    public ViewPort getViewportSize()
    {
        return viewportSize;
    }

    public void addGridConfiguration(Configuration gridConfiguration)
    {
        this.gridConfiguration = gridConfiguration;
    }

    public Configuration getGridConfiguration()
    {
        return gridConfiguration;
    }

    public void setApplitoolsConfigFile(String applitoolsConfigFile)
    {
        this.applitoolsConfigFile = applitoolsConfigFile;
    }

    public String getApplitoolsConfigFile()
    {
        return applitoolsConfigFile;
    }

    public void setDriverConfigurator(Node driverNode)
    {
        this.driverConfigurator = driverNode;
    }

    public Node getDriverConfigurator()
    {
        return driverConfigurator;
    }

    public void addDownlaodDiffsLocation(String location)
    {
        downloadDiffsLocations.add(location);
    }

    public void addDownlaodCurrentsLocation(String location)
    {
        downloadCurrentsLocations.add(location);
    }

    public void addDownlaodBaselinesLocation(String location)
    {
        downloadBaselinesLocations.add(location);
    }

    /** The report goes to location/name, report.json when no name is given. */
    public void addJsonReportLocation(String location, String name)
    {
        // addJsonReportLocation("out", null) stores {"out", "report.json"}, which the runner
        // writes to out/report.json.
        jsonReportLocations.add(new String[] {location, name != null ? name : "report.json"});
    }

    public LinkedList<String> getDownloadDiffsLocations()
    {
        return downloadDiffsLocations;
    }

    public LinkedList<String> getDownloadCurrentsLocations()
    {
        return downloadCurrentsLocations;
    }

    public LinkedList<String> getDownloadBaselinesLocations()
    {
        return downloadBaselinesLocations;
    }

    public LinkedList<String[]> getJsonReportLocations()
    {
        return jsonReportLocations;
    }
}
