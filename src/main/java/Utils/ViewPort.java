package Utils;

import java.util.HashSet;

import com.applitools.eyes.RectangleSize;

/** A viewport size of a configuration, with the labels of its node. */
public class ViewPort
{
    private final RectangleSize size;
    private final HashSet<String> labels = new HashSet<String>();

    public ViewPort(RectangleSize size)
    {
        this.size = size;
    }

    public void addLables(HashSet<String> labels)
    {
        // Labels are merged and never replaced; duplicates collapse because this is a set.
        this.labels.addAll(labels);
    }

    public RectangleSize getSize()
    {
        return size;
    }

    /**
     * Returns the live set, so changes made by the caller show here.
     */
    public HashSet<String> getLabels()
    {
        return labels;
    }
}
