/*
 * Plays a frame animation by clipping a sprite sheet. draw narrows the clip to a frameWidth x
 * frameHeight window at (clipX, clipY) and shifts the image so that the wanted frame lands inside
 * it. configure sets geometry and timing, setFrames can substitute an explicit frame sequence, and
 * advance or step moves on one frame after delay ms, wrapping or finishing as loop and loops
 * decide. Meter drives it through advance and draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Pointer 
{
    public byte[] frames = null;
    boolean visible;
    byte frameCount;
    public byte frame;
   
    public short delay;
    public long frameTime;
   
    public boolean active;
    public boolean finished;
    public boolean loop;
    public boolean useFrames = false;
  
    int frameWidth;
    int frameHeight;
    
    /**
     * Set once by the constructor; when true, configure marks the pointer visible.
     */
    private boolean keepLast;
  
    public byte loops;
    public byte loopsDone;
  
    short offsetX;
    short offsetY;
   
    byte stepX;
    byte stepY;
   
    int clipX;
    int clipY;
    
    public final void draw( final Graphics graphics, final Image image )
    {
        // The clip is reset to the full 176x208 area and then narrowed to the frame window. The
        // image goes at the window origin minus the offset minus index × frame size × step: with
        // clipX 50, offsetX 0, frameWidth 10, stepX 1 and index 2, the image starts at x 30 and
        // its columns 20..29 show at 50..59. Anchor 20 is TOP|LEFT.
        graphics.setClip( 0, 0, 176, 208 );
        graphics.clipRect( this.clipX, this.clipY, this.frameWidth, this.frameHeight );
        
        if ( this.frame <= this.frameCount )
        {
            if ( this.useFrames == true )
            {
                // With a frame sequence, the sheet index is frames[frame] rather than frame
                // itself.
                graphics.drawImage( image, this.clipX - this.offsetX - this.frames[ this.frame ] * this.frameWidth * this.stepX, 
                                    this.clipY - this.offsetY - this.frames[ this.frame ] * this.frameHeight * this.stepY, 20 );
            }
            else
            {
                graphics.drawImage( image, this.clipX - this.offsetX - this.frame * this.frameWidth * this.stepX, 
                                    this.clipY - this.offsetY - this.frame * this.frameHeight * this.stepY, 20 );
            }
        }
        
        // Restores the full-screen clip so that later drawing on the same Graphics is not cut to
        // the frame window.
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
    }
    
    public Pointer( final boolean saveLast )
    {
        this.keepLast = saveLast;        
        this.useFrames = false;
        this.loop = false;
        this.active = false;
    }

    /**
     * Copies sequence and sets frameCount to its length. configure overwrites frameCount but
     * leaves useFrames and frames, so this call must come after configure. A null sequence throws
     * NullPointerException.
     */
    public final void setFrames( final byte[] sequence ) 
    {
        this.useFrames = true;
        
        this.frameCount = (byte)sequence.length;
        this.frames = new byte[ this.frameCount ];        
        
        for ( byte i = 0; i < this.frameCount; i++ )
        {
            this.frames[ i ] = sequence[ i ];
        }
    }
    
    public final void advance( final long currentTime )
    {
        if ( !this.active )
        {
            return;
        }
        
        if ( this.finished )
        {
            return;
        }

        // At most one frame per call, however far delay was exceeded. Example with frameCount 3,
        // loop true and loops 2: frames 0, 1, 2, then a wrap with loopsDone 1, then 0, 1, 2 again,
        // after which loopsDone 2 sets finished and the frame stays at 2. loops 0 wraps forever,
        // and loop false finishes on the last frame.
        if ( currentTime - this.frameTime >= this.delay )
        {
            if ( this.frame < this.frameCount - 1 )
            {
                // Increment frame
                ++this.frame;
                this.frameTime = currentTime;
            }
            else if ( this.loop )
            {
                if ( this.loops == 0 )
                {
                    // Reset frame
                    this.frame = 0;
                    this.frameTime = currentTime;
                }
                else 
                {
                    ++this.loopsDone;
                    
                    if ( this.loopsDone < this.loops )
                    {
                        // Reset frame
                        this.frame = 0;
                        this.frameTime = currentTime;
                    }
                    else
                    {
                        this.finished = true;     
                    }
                }
            }
            else
            {
                this.finished = true;
            }
        }
    }
    
    /**
     * Applies exactly the same rules as advance to the same fields.
     */
    public final void step( final long currentTime )
    {
        if ( !this.active )
        {
            return;
        }
        
        if ( this.finished )
        {
            return;
        }

        if ( currentTime - this.frameTime >= this.delay )
        {
            if ( this.frame < this.frameCount - 1 )
            {
                // Increment frame
                ++this.frame;
                this.frameTime = currentTime;
            }
            else if ( this.loop )
            {
                if ( this.loops == 0 )
                {
                    // Reset frame
                    this.frame = 0;
                    this.frameTime = currentTime;
                }
                else 
                {
                    ++this.loopsDone;
                    
                    if ( this.loopsDone < this.loops )
                    {
                        // Reset frame
                        this.frame = 0;
                        this.frameTime = currentTime;
                    }
                    else
                    {
                        this.finished = true;     
                    }
                }
            }
            else
            {
                this.finished = true;
            }
        }
    }
    
    /**
     * Moves the frame window only; frame, timing and loop state are kept.
     */
    public final void setPosition( final int xPos, final int yPos )
    {
        this.clipX = xPos;
        this.clipY = yPos;
    }
    
    /**
     * loop, loops, loopsDone and finished change only when active is true; an inactive call keeps
     * their previous values. visible is set from keepLast and never cleared here. Always returns
     * true.
     */
    public final boolean configure( final boolean active, final short delay, final boolean loop, final byte loops, final int xPos, final int yPos, final byte frameCount, final boolean useHighlight, final short xOffset, final short yOffset, final byte frameWidth, final byte frameHeight, final byte columns, final byte rows )
    {
        this.frameCount = frameCount; // number of pointer images
        
        this.offsetX = xOffset;
        this.offsetY = yOffset;
        this.stepX = columns;
        this.stepY = rows;
        this.clipX = xPos;
        this.clipY = yPos;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // frame 0 and frameTime 0 make the next advance step at once for any clock reading of at
        // least delay.
        this.frame = 0;
        
        if ( this.keepLast ) 
        {
            this.visible = true;
        }
        
        this.delay = delay;
        this.active = active;
        
        if ( this.active )
        {
            this.finished = false;
            this.loop = loop;
            this.loops = loops;
            this.loopsDone = 0;
        }
        
        this.frameTime = 0;
        
        return true;
    }
}
