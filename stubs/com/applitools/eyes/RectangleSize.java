/* Stand-in for the Applitools Eyes SDK type of this name: written from this project's calls only, see README. */
package com.applitools.eyes;

public class RectangleSize
{
    private final int width;
    private final int height;

    public RectangleSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    @Override
    public String toString()
    {
        return width + "x" + height;
    }
}
