/**
 * Animates a gauge position that sweeps between min and max by step and reverses at each end.
 * update moves it at most once per update × interval ms and copies pos and fixed into
 * spriteInfo[4] and [5]. stop freezes it, and if it froze exactly on rest, the Pointer animation
 * then runs and is drawn over the frame, so initPointer must run before such a stop. interval is 0
 * until setInterval runs, so until then every update call steps.
 */
public final class Meter
{
    boolean stopped = false;
   
    public short duration;
    public short interval;
    public short x;
    public short y;
    public short min;
    public short max;
    public byte step;
   
    public short pos;
    public short fixed;
    public short rest;

    public long lastTime;
   
    public short[] rect = null;
    public short[] spriteInfo = null;
   
    public final void draw() 
    {
        GameGraphics.drawSprite(this.rect, this.x, this.y, GameGraphics.images[9]);

        if ( this.stopped ) 
        {
            // The pointer appears only when the meter was stopped exactly on rest; any other stop
            // position shows the bare frame.
            if ( this.pos == this.rest )
            {
                this.pointer.draw( this.canvas.bufferGraphics, GameGraphics.images[9] );
            }
        }
    }

    public final void reset() 
    {
        this.pos = this.max;
        // lastTime 0 makes the first update after a reset step at once, because the elapsed time
        // then equals the whole clock value.
        this.lastTime = 0L;
        
        if ( this.step > 0 )
        {
            // A positive step is negated so the sweep starts downward from max; a negative step is
            // kept. Example: min 0, max 10, step 3 gives 10, 7, 4, 1, then -2 clamped to 0 with
            // step +3, rising to 9, then 12 clamped to 10.
            this.step *= -1;
        }
        
        this.spriteInfo[4] = this.pos;
        this.spriteInfo[5] = this.fixed;

        this.stopped = false;
        this.spriteInfo[6] = 1;
    }
   
    public final void stop() 
    {
        this.stopped = true;
        
        if ( this.pos == this.rest )
        {
            // spriteInfo[6] is 1 after reset and drops to 0 only when stopped on rest.
            this.spriteInfo[6] = 0;
        }
    }

    public final void update( final int update )
    {
        // get timer
        final long currentTime = System.currentTimeMillis();

        if ( this.stopped )
        {        
            if ( this.pos == this.rest )
            {
                // Update meter animation
                this.pointer.advance( currentTime );
            }
        }
        else
        {
            // The threshold in ms is update × interval; update 2 with interval 75 steps at most
            // once every 150 ms, and pos moves by one step per call however long the gap.
            if ( this.stopped == false && currentTime - this.lastTime >= update * this.interval )
            {
                // Update timer
                this.lastTime = currentTime;
                
                // Update position
                this.pos += this.step;

                this.spriteInfo[4] = this.pos;
                this.spriteInfo[5] = this.fixed;

                if ( this.pos <= this.min ) 
                {
                    // Update direction
                    this.step *= -1;
                    this.pos = this.min;
                    this.spriteInfo[4] = this.pos;
                    return;
                }

                if ( this.pos >= this.max ) 
                {
                    // Update direction
                    this.step *= -1;
                    this.pos = this.max;
                    this.spriteInfo[4] = this.pos;
                }
            }
        }
    }
   
   Pointer pointer = null;
   GolfCanvas canvas = null;
         
   public Meter( final GolfCanvas client, final boolean breakable, final short x, final short y , final short iX, final short iY, final short iWidth, final short iHeight, final short defaultState, final short minState, final short maxState, final short restState, final short duration, final byte step, final short ix, final short iy, final short iwidth, final short iheight ) 
   {
        this.canvas = client;
        
        this.x = x;
        this.y = y;
    
        this.rect = GameGraphics.makeRect( iX, iY, iWidth, iHeight );
        this.spriteInfo = GameGraphics.makeSpriteInfo( ix, iy, iwidth, iheight );
    
        this.fixed = defaultState;
    
        this.min = minState;
        this.max = maxState;
        this.rest = restState;
        this.duration = duration;
        this.step = step;
    
        // reset writes into spriteInfo, so spriteInfo must be built above this call; it also puts
        // pos at max.
        this.reset();
    }
   
    /**
     * The pointer is configured active, looping with loops 0, so it repeats forever.
     */
    public final boolean initPointer( final short delay, final short xPos, final short yPos, final byte frameCount, final String animation, final short xOffset, final short yOffset, final byte width, final byte height, final byte columns, final byte rows )
    {
        this.pointer = new Pointer(true);
        return this.pointer.configure(true, delay, true, (byte)0, xPos, yPos, frameCount, false, xOffset, yOffset, width, height, columns, rows );
    }

    public final void setInterval( final byte divideFactor )
    {
        // Integer division: duration 300 with factor 4 gives 75, and duration 10 with factor 4
        // gives 2; factor 0 throws ArithmeticException.
        this.interval = (short)( this.duration / divideFactor );
    }
}
