/* Stand-in for the Applitools Eyes SDK type of this name: written from this project's calls only, see README. */
package com.applitools;

import com.applitools.eyes.visualgrid.model.VisualGridOption;

public interface ICheckSettings
{
    ICheckSettings useDom(boolean useDom);

    ICheckSettings enablePatterns();

    ICheckSettings beforeRenderScreenshotHook(String hook);

    ICheckSettings visualGridOptions(VisualGridOption... options);
}
