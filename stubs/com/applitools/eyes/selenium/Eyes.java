/* Stand-in for the Applitools Eyes SDK type of this name: written from this project's calls only, see README. */
package com.applitools.eyes.selenium;

import com.applitools.ICheckSettings;
import com.applitools.eyes.EyesBase;
import com.applitools.eyes.RectangleSize;
import com.applitools.eyes.Region;
import com.applitools.eyes.selenium.fluent.SeleniumCheckSettings;
import com.applitools.eyes.selenium.fluent.Target;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

import org.openqa.selenium.By;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.HasCapabilities;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;

/** Checks what a WebDriver shows, from its own screenshots. */
public class Eyes extends EyesBase
{
    private WebDriver driver;
    /**
     * The stitch mode is only stored here and check never reads it, since it always crops one
     * viewport screenshot; in the SDK it chooses how full-page captures are stitched.
     */
    private StitchMode stitchMode = StitchMode.SCROLL;
    private Configuration configuration;

    public void setStitchMode(StitchMode stitchMode)
    {
        this.stitchMode = stitchMode;
    }

    public StitchMode getStitchMode()
    {
        return stitchMode;
    }

    /** A grid configuration: each check then gives one step for each of its entries. */
    public void setConfiguration(Configuration configuration)
    {
        this.configuration = configuration;
    }

    /**
     * Returns nothing here, while the SDK's open returns a wrapped WebDriver for the test to use
     * afterwards.
     */
    public void open(WebDriver driver, String appName, String testName)
    {
        this.driver = driver;
        Capabilities capabilities = ((HasCapabilities) driver).getCapabilities();
        String name = capabilities.getBrowserName().isEmpty() ? "" + capabilities.getCapability("platformName") : capabilities.getBrowserName();
        List<String> environments = configuration != null ? new LinkedList<String>(configuration.entries.keySet())
                : Collections.singletonList(name + " " + getViewportSize(driver));
        openSessions(appName, testName, environments);
    }

    public void checkWindow(String tag) throws IOException
    {
        check(tag, Target.window());
    }

    /**
     * The timeout is ignored here and one screenshot is taken; the SDK uses it as a match timeout,
     * taking screenshots again until they match or the time runs out.
     */
    public void checkRegion(Region region, int timeout, String tag) throws IOException
    {
        check(tag, new SeleniumCheckSettings(null, region));
    }

    public void checkRegion(WebElement element, String tag) throws IOException
    {
        check(tag, Target.region(element));
    }

    public void checkFrame(String frameNameOrId, String tag) throws IOException
    {
        check(tag, Target.frame(driver.findElement(By.cssSelector("[name='" + frameNameOrId + "'],[id='" + frameNameOrId + "']"))));
    }

    public void check(ICheckSettings checkSettings) throws IOException
    {
        check(null, checkSettings);
    }

    public void check(String tag, ICheckSettings checkSettings) throws IOException
    {
        SeleniumCheckSettings settings = (SeleniumCheckSettings) checkSettings;
        RectangleSize originalSize = getViewportSize(driver);
        try
        {
            for (String environment : getEnvironments())
            {
                RectangleSize size = configuration != null ? configuration.entries.get(environment) : null;
                if (configuration != null)
                    setViewportSize(driver, size != null ? size : originalSize);
                BufferedImage screenshot = ImageIO.read(new ByteArrayInputStream(((TakesScreenshot) driver).getScreenshotAs(OutputType.BYTES)));
                double scale = screenshot.getWidth() / (double) getViewportSize(driver).getWidth();
                Rectangle area = new Rectangle(0, 0, screenshot.getWidth(), screenshot.getHeight());
                Region region = settings.getTargetRegion();
                if (settings.getTargetElement() != null)
                    area = area.intersection(getRectangle(settings.getTargetElement(), scale));
                else if (region != null)
                    area = area.intersection(scale(new Rectangle(region.getLeft(), region.getTop(), region.getWidth(), region.getHeight()), scale));
                if (area.isEmpty())
                    throw new IllegalStateException("The checked region is outside the viewport");
                List<Rectangle> ignoreRegions = new LinkedList<Rectangle>();
                for (WebElement element : settings.getIgnoreElements())
                {
                    Rectangle ignored = getRectangle(element, scale);
                    ignored.translate(-area.x, -area.y);
                    ignoreRegions.add(ignored);
                }
                addStep(environment, screenshot.getSubimage(area.x, area.y, area.width, area.height), ignoreRegions);
            }
        }
        finally
        {
            if (configuration != null)
                setViewportSize(driver, originalSize);
        }
    }

    /** The element's rectangle in the viewport, in screenshot pixels. */
    private Rectangle getRectangle(WebElement element, double scale)
    {
        List<?> rect = (List<?>) ((JavascriptExecutor) driver).executeScript(
                "var r = arguments[0].getBoundingClientRect(); return [r.left, r.top, r.width, r.height];", element);
        return scale(new Rectangle(((Number) rect.get(0)).intValue(), ((Number) rect.get(1)).intValue(),
                ((Number) rect.get(2)).intValue(), ((Number) rect.get(3)).intValue()), scale);
    }

    private static Rectangle scale(Rectangle rectangle, double scale)
    {
        return new Rectangle((int) (rectangle.x * scale), (int) (rectangle.y * scale),
                (int) (rectangle.width * scale), (int) (rectangle.height * scale));
    }

    /** The viewport's size, or the window's where no script runs (an Appium native or fake webview context). */
    public static RectangleSize getViewportSize(WebDriver driver)
    {
        try
        {
            List<?> size = (List<?>) ((JavascriptExecutor) driver).executeScript("return [window.innerWidth, window.innerHeight];");
            return new RectangleSize(((Number) size.get(0)).intValue(), ((Number) size.get(1)).intValue());
        }
        catch (WebDriverException e)
        {
            Dimension window = driver.manage().window().getSize();
            return new RectangleSize(window.getWidth(), window.getHeight());
        }
    }

    /** Resizes the window until its viewport has the size. */
    public static void setViewportSize(WebDriver driver, RectangleSize size)
    {
        // Gives up silently after three attempts and leaves the window at whatever size it
        // reached; the SDK throws when it cannot set the viewport size.
        for (int attempt = 0; attempt < 3; attempt++)
        {
            RectangleSize viewport = getViewportSize(driver);
            if (viewport.getWidth() == size.getWidth() && viewport.getHeight() == size.getHeight())
                return;
            Dimension window = driver.manage().window().getSize();
            driver.manage().window().setSize(new Dimension(window.getWidth() + size.getWidth() - viewport.getWidth(),
                    window.getHeight() + size.getHeight() - viewport.getHeight()));
        }
    }
}
