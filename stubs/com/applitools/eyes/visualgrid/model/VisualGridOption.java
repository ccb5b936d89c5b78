/* Stand-in for the Applitools Eyes SDK type of this name: written from this project's calls only, see README. */
package com.applitools.eyes.visualgrid.model;

/** A rendering option of the grid; kept on the check settings. */
public class VisualGridOption
{
    private final String key;
    private final Object value;

    public VisualGridOption(String key, Object value)
    {
        this.key = key;
        this.value = value;
    }
}
