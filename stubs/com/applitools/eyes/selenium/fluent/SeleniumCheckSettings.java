/* Stand-in for the Applitools Eyes SDK type of this name: written from this project's calls only, see README. */
package com.applitools.eyes.selenium.fluent;

import com.applitools.ICheckSettings;
import com.applitools.eyes.MatchLevel;
import com.applitools.eyes.Region;
import com.applitools.eyes.visualgrid.model.VisualGridOption;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.openqa.selenium.WebElement;

/**
 * What a check looks at: the window, an element (region or frame) or a pixel region, and the
 * elements whose areas are left out of the comparison. The other settings are kept only.
 */
public class SeleniumCheckSettings implements ICheckSettings
{
    private final WebElement targetElement;
    private final Region targetRegion;
    private final List<WebElement> ignoreElements = new LinkedList<WebElement>();
    private final List<WebElement> layoutElements = new LinkedList<WebElement>();
    private boolean ignoreDisplacements;
    private boolean fully;
    private boolean stitchContent;
    private MatchLevel matchLevel;
    private boolean allLayoutBreakpoints;
    private Integer[] layoutBreakpoints;
    private boolean useDom;
    private boolean enablePatterns;
    private String beforeRenderScreenshotHook;
    private VisualGridOption[] visualGridOptions;

    public SeleniumCheckSettings(WebElement targetElement, Region targetRegion)
    {
        this.targetElement = targetElement;
        this.targetRegion = targetRegion;
    }

    public WebElement getTargetElement()
    {
        return targetElement;
    }

    public Region getTargetRegion()
    {
        return targetRegion;
    }

    public List<WebElement> getIgnoreElements()
    {
        return ignoreElements;
    }

    public SeleniumCheckSettings ignoreDisplacements(boolean ignoreDisplacements)
    {
        this.ignoreDisplacements = ignoreDisplacements;
        return this;
    }

    public SeleniumCheckSettings fully(boolean fully)
    {
        this.fully = fully;
        return this;
    }

    public SeleniumCheckSettings fully()
    {
        return fully(true);
    }

    public void setStitchContent(boolean stitchContent)
    {
        this.stitchContent = stitchContent;
    }

    public SeleniumCheckSettings matchLevel(MatchLevel matchLevel)
    {
        this.matchLevel = matchLevel;
        return this;
    }

    /**
     * Adds to this object and returns it, so a settings object used for several checks keeps the
     * earlier ignore elements; the SDK's fluent methods return a changed copy instead.
     */
    public SeleniumCheckSettings ignore(WebElement... elements)
    {
        ignoreElements.addAll(Arrays.asList(elements));
        return this;
    }

    /**
     * Only stored here, so these elements are still compared pixel by pixel, where the SDK
     * compares them by layout.
     */
    public SeleniumCheckSettings layout(WebElement... elements)
    {
        layoutElements.addAll(Arrays.asList(elements));
        return this;
    }

    public SeleniumCheckSettings layoutBreakpoints(boolean all)
    {
        this.allLayoutBreakpoints = all;
        return this;
    }

    public SeleniumCheckSettings layoutBreakpoints(Integer... breakpoints)
    {
        this.layoutBreakpoints = breakpoints;
        return this;
    }

    @Override
    public ICheckSettings useDom(boolean useDom)
    {
        this.useDom = useDom;
        return this;
    }

    @Override
    public ICheckSettings enablePatterns()
    {
        this.enablePatterns = true;
        return this;
    }

    @Override
    public ICheckSettings beforeRenderScreenshotHook(String hook)
    {
        this.beforeRenderScreenshotHook = hook;
        return this;
    }

    @Override
    public ICheckSettings visualGridOptions(VisualGridOption... options)
    {
        this.visualGridOptions = options;
        return this;
    }
}
