package com.siemens.mp.game;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens game API's ExtendedImage, built on MIDP 2.0: a mutable Image that takes
 * 1-bit pixels (row-major, high bit leftmost, 1 black, 0 white) and is put on the phone's screen
 * by blitToScreen.
 */
public class ExtendedImage
{
    private final Image image;
    private final Graphics g;

    public ExtendedImage(Image image)
    {
        this.image = image;
        this.g = image.getGraphics();
    }

    public Image getImage()
    {
        return image;
    }

    /** Fills the image: 0 white, any other colour black. */
    public void clear(byte color)
    {
        g.setColor(color == 0 ? 0xffffff : 0);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    /** Draws width x height 1-bit pixels at x, y; each row starts on a new byte. */
    public void setPixels(byte[] pixels, int x, int y, int width, int height)
    {
        draw(g, image, toRGB(pixels, 0, width, height, null, 0), x, y, width, height, false);
    }

    /**
     * Puts the image on the screen at x, y, the way the phone writes it to its display: drawn into
     * the emulator's display image, which the game's empty paint leaves as it is. The emulator is
     * reached through the class loader of the MIDP classes, since the MIDlet's own class loader
     * holds fresh copies of the emulator's classes.
     */
    public void blitToScreen(int x, int y)
    {
        try
        {
            ClassLoader host = Image.class.getClassLoader();
            Object device = host.loadClass("org.microemu.device.DeviceFactory").getMethod("getDevice").invoke(null);
            Object display = host.loadClass("org.microemu.device.Device").getMethod("getDeviceDisplay").invoke(device);
            Class type = host.loadClass("org.microemu.device.DeviceDisplay");
            Method screen = type.getMethod("getDisplayImage");
            Method repaint = type.getMethod("repaint", new Class[] {int.class, int.class, int.class, int.class});
            if (screen.invoke(display) == null)
            {
                repaint.invoke(display, new Object[] {new Integer(0), new Integer(0), new Integer(1), new Integer(1)});
            }
            ((Image) screen.invoke(display)).getGraphics().drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            repaint.invoke(display, new Object[] {new Integer(x), new Integer(y), new Integer(image.getWidth()),
                    new Integer(image.getHeight())});
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    /** Draws ARGB pixels at x, y, cut to the target image (drawRGB takes no pixels outside it). */
    static void draw(Graphics g, Image target, int[] rgb, int x, int y, int width, int height, boolean alpha)
    {
        int left = Math.max(x, 0);
        int top = Math.max(y, 0);
        int right = Math.min(x + width, target.getWidth());
        int bottom = Math.min(y + height, target.getHeight());
        if (left < right && top < bottom)
        {
            g.drawRGB(rgb, (top - y) * width + (left - x), width, left, top, right - left, bottom - top, alpha);
        }
    }

    /**
     * ARGB pixels of one 1-bit picture from offset; with a mask (1 opaque) the others are
     * transparent.
     */
    static int[] toRGB(byte[] pixels, int offset, int width, int height, byte[] mask, int maskOffset)
    {
        int stride = (width + 7) / 8;
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                int bit = 0x80 >> (col & 7);
                int i = row * stride + (col >> 3);
                boolean black = pixels != null && offset + i < pixels.length && (pixels[offset + i] & bit) != 0;
                boolean opaque = mask == null || (maskOffset + i < mask.length && (mask[maskOffset + i] & bit) != 0);
                rgb[row * width + col] = opaque ? (black ? 0xff000000 : 0xffffffff) : 0;
            }
        }
        return rgb;
    }
}
