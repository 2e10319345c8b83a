package com.siemens.mp.game;

/**
 * Device stand-in for the Siemens game API's Melody: a tune made by MelodyComposer; play and stop
 * make no sound here.
 */
public class Melody
{
    Melody()
    {
    }

    public void play()
    {
    }

    public static void stop()
    {
    }
}
