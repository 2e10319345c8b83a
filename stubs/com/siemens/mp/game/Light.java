package com.siemens.mp.game;

/**
 * Device stand-in for the Siemens game API's Light (display backlight): does nothing.
 */
public class Light
{
    public static void setLightOn()
    {
    }

    public static void setLightOff()
    {
    }
}
