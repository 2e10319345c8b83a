package com.nokia.mid.ui;

/**
 * Device stand-in for the Nokia UI API's DeviceControl: the emulated phone has no lights or
 * vibrator, so these calls change nothing.
 */
public class DeviceControl
{
    public static void setLights(int num, int level)
    {
    }

    public static void startVibra(int freq, long duration)
    {
    }

    public static void stopVibra()
    {
    }
}
