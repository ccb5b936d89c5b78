/* Stand-in for the Applitools Eyes SDK type of this name: written from this project's calls only, see README. */
package com.applitools.eyes;

/** Kept on the settings; the stand-in compares pixel by pixel at every level. */
public enum MatchLevel
{
    EXACT, STRICT, LAYOUT, CONTENT
}
