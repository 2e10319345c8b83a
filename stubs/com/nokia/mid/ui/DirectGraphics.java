package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, built on MIDP 2.0: image manipulations become
 * drawRegion transforms and pixel arrays become RGB images. Only the members the programs call.
 */
public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_BYTE_1_GRAY = 1;
    public static final int TYPE_BYTE_1_GRAY_VERTICAL = -1;
    public static final int TYPE_USHORT_444_RGB = 444;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    /** The MIDP transform for a manipulation; rotations run counter-clockwise. */
    private static int transform(int manipulation)
    {
        switch (manipulation)
        {
            case FLIP_HORIZONTAL: return Sprite.TRANS_MIRROR;
            case FLIP_VERTICAL:   return Sprite.TRANS_MIRROR_ROT180;
            case ROTATE_90:       return Sprite.TRANS_ROT270;
            case ROTATE_180:      return Sprite.TRANS_ROT180;
            case ROTATE_270:      return Sprite.TRANS_ROT90;
            default:              return Sprite.TRANS_NONE;
        }
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
    }

    private void drawRgb(int[] argb, int x, int y, int width, int height, int manipulation)
    {
        Image image = Image.createRGBImage(argb, width, height, true);
        g.drawRegion(image, 0, 0, width, height, transform(manipulation), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 1-bit pixels, 1 black and 0 white; a mask bit 0 leaves the screen pixel. TYPE_BYTE_1_GRAY
     * keeps eight pixels of a row in a byte, leftmost in the high bit; TYPE_BYTE_1_GRAY_VERTICAL
     * keeps eight pixels of a column in a byte, topmost in the low bit, scanlength bytes a band.
     * Offset and scanlength count pixels in both formats (offset = first row * scanlength + column).
     */
    public void drawPixels(byte[] pixels, byte[] mask, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format)
    {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                int index;
                int bit;
                if (format == TYPE_BYTE_1_GRAY_VERTICAL)
                {
                    int y0 = offset / scanlength + row;
                    index = (y0 >> 3) * scanlength + offset % scanlength + col;
                    bit = 1 << (y0 & 7);
                }
                else
                {
                    int pixel = offset + row * scanlength + col;
                    index = pixel >> 3;
                    bit = 0x80 >> (pixel & 7);
                }
                if (mask == null || (mask[index] & bit) != 0)
                {
                    argb[row * width + col] = (pixels[index] & bit) != 0 ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
        }
        drawRgb(argb, x, y, width, height, manipulation);
    }

    /**
     * 16-bit pixels: TYPE_USHORT_444_RGB (0x0RGB, opaque) or TYPE_USHORT_4444_ARGB (0xARGB, whose
     * alpha counts only when transparency is set).
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format)
    {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                int p = pixels[offset + row * scanlength + col];
                int a = format == TYPE_USHORT_4444_ARGB && transparency ? (p >> 12) & 15 : 15;
                argb[row * width + col] = (a * 17) << 24 | ((p >> 8) & 15) * 17 << 16
                        | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
            }
        }
        drawRgb(argb, x, y, width, height, manipulation);
    }
}
