package com.nokia.mid.sound;

/**
 * Device stand-in for the Nokia UI API's Sound: it takes the clip and its type, plays nothing and
 * never blocks the game; a clip is stopped again as soon as play returns.
 */
public class Sound
{
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    private int state = SOUND_UNINITIALIZED;

    public Sound(byte[] data, int type)
    {
        init(data, type);
    }

    public void init(byte[] data, int type)
    {
        if (data == null)
        {
            throw new NullPointerException();
        }
        if (type != FORMAT_TONE && type != FORMAT_WAV)
        {
            throw new IllegalArgumentException();
        }
        state = SOUND_STOPPED;
    }

    public void play(int loop)
    {
        if (loop < 0)
        {
            throw new IllegalArgumentException();
        }
    }

    public void stop()
    {
    }

    public int getState()
    {
        return state;
    }

    public void setGain(int gain)
    {
    }
}
