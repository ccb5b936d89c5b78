/* Stand-in for the Applitools Eyes SDK type of this name: written from this project's calls only, see README. */
package com.applitools.eyes.selenium;

/** Desktop browsers of a grid; the stand-in renders each with the run's own browser. */
public enum BrowserType
{
    CHROME, FIREFOX, SAFARI, EDGE
}
