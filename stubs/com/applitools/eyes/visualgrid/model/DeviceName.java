/* Stand-in for the Applitools Eyes SDK type of this name: written from this project's calls only, see README. */
package com.applitools.eyes.visualgrid.model;

/** Devices that Chrome emulates. */
public enum DeviceName
{
    Galaxy_S5, Pixel_2, Nexus_7, iPhone_X, iPad
}
