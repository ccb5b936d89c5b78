/* Stand-in for the Applitools Eyes SDK type of this name: written from this project's calls only, see README. */
package com.applitools.eyes.selenium.fluent;

import org.openqa.selenium.WebElement;

public class Target
{
    public static SeleniumCheckSettings window()
    {
        return new SeleniumCheckSettings(null, null);
    }

    public static SeleniumCheckSettings region(WebElement element)
    {
        return new SeleniumCheckSettings(element, null);
    }

    /** The frame's area as it shows in the viewport. */
    public static SeleniumCheckSettings frame(WebElement frameElement)
    {
        return new SeleniumCheckSettings(frameElement, null);
    }
}
