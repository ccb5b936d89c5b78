/* Stand-in for the Applitools Eyes SDK type of this name: written from this project's calls only, see README. */
package com.applitools.eyes.visualgrid.model;

public enum ScreenOrientation
{
    PORTRAIT, LANDSCAPE
}
