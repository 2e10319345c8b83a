package com.siemens.mp.game;

/**
 * Device stand-in for the Siemens game API's MelodyComposer: takes a tempo and notes and hands
 * out a (silent) Melody.
 */
public class MelodyComposer
{
    public MelodyComposer()
    {
    }

    public void resetMelody()
    {
    }

    public void setBPM(int bpm)
    {
    }

    public void appendNote(int note, int length)
    {
    }

    public Melody getMelody()
    {
        return new Melody();
    }
}
