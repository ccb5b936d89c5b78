/* Stand-in for the Applitools Eyes SDK type of this name: written from this project's calls only, see README. */
package com.applitools.eyes.visualgrid.model;

public class IosDeviceInfo
{
    private final IosDeviceName deviceName;
    private final ScreenOrientation screenOrientation;

    public IosDeviceInfo(IosDeviceName deviceName, ScreenOrientation screenOrientation)
    {
        this.deviceName = deviceName;
        this.screenOrientation = screenOrientation;
    }

    @Override
    public String toString()
    {
        return deviceName + " " + screenOrientation;
    }
}
