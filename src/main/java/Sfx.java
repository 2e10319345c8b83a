import com.nokia.mid.sound.Sound;

/**
 * Nine effects and eight music tracks are read in that order from GameGraphics.resourceStream.
 * Their byte lengths come from dataValues[24..32] and dataValues[33..40].
 */
final class Sfx 
{
    static byte[][] sfxData = new byte[9][];
    static Sound[] sfxPlayers = new Sound[9];
    
    public static byte[][] musicData = new byte[8][];
    static Sound[] musicPlayers = new Sound[8];
    
    /**
     * Reads in the audio resources from the resource file.
     * @return true if the loading succeeded, false if it failed
     */
   static final boolean load() 
   {
        try 
        {
            final byte platform = RaymanGolf.platformCode();
          
            for (int resourceIndex = 0, index = 24; index < 33; index++) 
            {
                // Maps stream entries 24..32 to slots 0..8.
                resourceIndex = index - 24;
              
                Sfx.sfxData[ resourceIndex ] = new byte[ GameGraphics.dataValues[ index ] ];
                         
                // Load resource data
                for ( int i = 0; i < GameGraphics.dataValues[ index ]; i++ )
                {
                    // At end of stream read returns -1, which is stored as byte -1 without any
                    // error.
                    Sfx.sfxData[ resourceIndex ][ i ] = (byte)GameGraphics.resourceStream.read();
                }
                
                // Create sound players
                Sfx.sfxPlayers[ resourceIndex ] = new Sound( sfxData[ resourceIndex ], 5 );                
                // Type 5 is Sound.FORMAT_WAV; the music players below use 1, Sound.FORMAT_TONE.
                Sfx.sfxPlayers[ resourceIndex ].init( sfxData[ resourceIndex ], 5 );
                
                // Adjust audio gain per platform
                if ( platform == 3 )
                {
                    // Platform 3 gets gain 175 and platform 5 keeps the player default; every
                    // other code gets 96.
                    Sfx.sfxPlayers[ resourceIndex ].setGain( 175 );
                }
                else if ( platform != 5 )
                {
                    Sfx.sfxPlayers[ resourceIndex ].setGain(96);
                }
            }
          
            for ( int i = 33; i < 41; i++ )
            {
                // i - 9 - 24 maps entries 33..40 to slots 0..7.
                Sfx.musicData[ i - 9 - 24 ] = new byte[ GameGraphics.dataValues[ i ] ];              

                // Load resource data
                for ( int j = 0; j < GameGraphics.dataValues[ i ]; j++ )
                {
                    Sfx.musicData[ i - 9 - 24 ][ j ] = (byte)GameGraphics.resourceStream.read();
                }
                
                // Create audio players
                Sfx.musicPlayers[ i - 9 - 24 ] = new Sound( Sfx.musicData[ i - 9 - 24 ], 1 );                
                Sfx.musicPlayers[ i - 9 - 24 ].init( Sfx.musicData[ i - 9 - 24 ], 1 );
                
                // Adjust audio gain per platform
                if ( platform == 3 )
                {
                    Sfx.musicPlayers[ i - 9 - 24 ].setGain(175);
                }
                else if ( platform != 5 ) 
                {
                    Sfx.musicPlayers[ i - 9 - 24 ].setGain(96);
                }
          }
          
          // Close resource file
          GameGraphics.resourceStream.close();
          // The stream is closed and cleared only on success. On any exception it stays open,
          // later slots stay null, and false is returned.
          GameGraphics.resourceStream = null;
          
          return true;
        } 
        catch ( final Exception err ) 
        {
            System.out.println("exceptie load sounds");
            return false;
        }
    }
    
    /**
     * Plays a sound effect.
     * @param index the ordinal number of the effect to be played
     */
    static final void playSfx(final int index) 
    {
        // musicOn gates effects as well as music.
        if ( !GolfCanvas.musicOn )
        {
            return;
        }
        
        // Check if sound effects aren't currently playing
        for ( int i = 0; i < 9; i++ )
        {
            // State 0 is Sound.SOUND_PLAYING. While any effect or track plays, the request is
            // dropped, not queued. These checks sit outside the try, so a null slot left by a
            // failed load throws NullPointerException here.
            if ( Sfx.sfxPlayers[ i ].getState() == 0 )
            {
                return;
            }
        }
        
        // Check if musics aren't playing
        for ( int i = 0; i < 8; i++ )
        {
            if ( Sfx.musicPlayers[ i ].getState() == 0 )
            {
                return;
            }
        }

        // Play the required effect once
        try 
        {
            // Stop the sound effect if it is still playing
            if ( Sfx.sfxPlayers[ index ].getState() == 0)
            {
                Sfx.sfxPlayers[ index ].stop();
            }
          
            // Plays once. Any exception from the player is swallowed, and the effect is silently
            // skipped.
            Sfx.sfxPlayers[ index ].play( 1 );
        } 
        catch (final Exception err) 
        {
        }
    }

    /**
     * Plays a piece of music once.
     * @param index the ordinal number of the music to be played
     */
    static final void playMusic( final int index ) 
    {
        if ( !GolfCanvas.musicOn )
        {
            return;
        }
        
        // Check if sound effects aren't currently playing
        for ( int i = 0; i < 9; i++ )
        {
            // Same gate as playSfx: a new track never interrupts a playing effect or track.
            if ( Sfx.sfxPlayers[ i ].getState() == 0 )
            {
                return;
            }
        }
        
        // If a music is already playing, do not stop it or start a new one
        for ( int i = 0; i < 8; i++ )
        {
            if ( Sfx.musicPlayers[ i ].getState() == 0 )
            {
                return;
            }
        }

        try 
        {
            // Stop the music if it is still playing
            if ( Sfx.musicPlayers[ index ].getState() == 0 )
            {
                Sfx.musicPlayers[ index ].stop();
            }

            Sfx.musicPlayers[ index ].play( 1 );
        } 
        catch (final Exception err) 
        {
        }
    }
}
