package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens game API's Sprite: 1-bit frames stacked from top to bottom, an
 * optional mask (1 opaque), a position and the frame shown.
 */
public class Sprite extends GraphicObject
{
    private final int[][] frames;
    private final int width;
    private final int height;
    private int frame;
    private int x;
    private int y;

    /** height is the height of one frame; the pixels hold numFrames of them. */
    public Sprite(byte[] pixels, int pixelOffset, int width, int height, byte[] mask, int maskOffset,
            int numFrames)
    {
        this.width = width;
        this.height = height;
        int frameBytes = (width + 7) / 8 * height;
        frames = new int[numFrames][];
        for (int i = 0; i < numFrames; i++)
        {
            frames[i] = ExtendedImage.toRGB(pixels, pixelOffset + i * frameBytes, width, height, mask,
                    maskOffset + i * frameBytes);
        }
    }

    public void setFrame(int frame)
    {
        this.frame = frame;
    }

    public int getFrame()
    {
        return frame;
    }

    public void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public int getXPosition()
    {
        return x;
    }

    public int getYPosition()
    {
        return y;
    }

    void paint(Graphics g, Image target, int dx, int dy)
    {
        if (frame >= 0 && frame < frames.length)
        {
            ExtendedImage.draw(g, target, frames[frame], x + dx, y + dy, width, height, true);
        }
    }
}
