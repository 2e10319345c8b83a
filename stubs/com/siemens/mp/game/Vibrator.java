package com.siemens.mp.game;

/**
 * Device stand-in for the Siemens game API's Vibrator: does nothing.
 */
public class Vibrator
{
    public static void triggerVibrator(int duration)
    {
    }
}
