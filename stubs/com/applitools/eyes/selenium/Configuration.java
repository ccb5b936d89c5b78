/* Stand-in for the Applitools Eyes SDK type of this name: written from this project's calls only, see README. */
package com.applitools.eyes.selenium;

import com.applitools.eyes.RectangleSize;
import com.applitools.eyes.visualgrid.model.DeviceName;
import com.applitools.eyes.visualgrid.model.IosDeviceInfo;
import com.applitools.eyes.visualgrid.model.ScreenOrientation;

import java.util.LinkedHashMap;

/**
 * A grid configuration. The stand-in renderer gives one result per entry, each from the run's own
 * browser: desktop entries at their width x height, devices at the current viewport size.
 */
public class Configuration
{
    /** Entry name to its viewport size, null for devices. */
    final LinkedHashMap<String, RectangleSize> entries = new LinkedHashMap<String, RectangleSize>();

    public void addBrowser(int width, int height, BrowserType browserType)
    {
        entries.put(browserType + " " + width + "x" + height, new RectangleSize(width, height));
    }

    public void addBrowser(IosDeviceInfo iosDeviceInfo)
    {
        entries.put(iosDeviceInfo.toString(), null);
    }

    public void addDeviceEmulation(DeviceName deviceName, ScreenOrientation screenOrientation)
    {
        entries.put(deviceName + " " + screenOrientation, null);
    }
}
