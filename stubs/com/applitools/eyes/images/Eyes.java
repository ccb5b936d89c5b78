/* Stand-in for the Applitools Eyes SDK type of this name: written from this project's calls only, see README. */
package com.applitools.eyes.images;

import com.applitools.eyes.EyesBase;
import com.applitools.eyes.RectangleSize;

import java.awt.image.BufferedImage;
import java.util.Collections;

/** Checks given images. */
public class Eyes extends EyesBase
{
    public void open(String appName, String testName, RectangleSize viewportSize)
    {
        openSessions(appName, testName, Collections.singletonList("image" + (viewportSize != null ? " " + viewportSize : "")));
    }

    public void checkImage(BufferedImage image)
    {
        addStep(getEnvironments().get(0), image, Collections.emptyList());
    }
}
