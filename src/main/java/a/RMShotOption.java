/*
 * Runs a shot gauge: a flag sprite sweeps between minX and maxX by step pixels every interval ms
 * until finish stops it. If it stops exactly on targetX, the sprite is hidden and a looping strip
 * animation from startAnimation is shown and stepped instead. The constructor reads a pixel block
 * and then the sprite from GameGraphics in that order, and reset sets the sweep going from maxX
 * toward minX. draw paints the pixel block into pGame.ExScreenImg on each call.
 */
package a;

import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;

public class RMShotOption {
    public Sprite spOptionFlag=null;
    public byte[] pixelData=null;
    public short minX;
    public short maxX;
    public short totalTime;
    public short cx;
    public short cy;
    public short targetX;
    public byte step;
    public short interval;
    public long lastTime;
    public byte pixelHeight;
    public byte pixelWidth;
    public short pixelX;
    public short pixelY;
    
    public void computeInterval(byte steps){  	
        // Integer division drops the remainder: totalTime 300 over 7 steps gives 42 ms.
        interval = (short)(totalTime / steps);
    }
    
    // Swings the flag between minX and maxX until finished, then animates it at the target
    public void update(){
    	long pTime=System.currentTimeMillis();
    	if(finished)
    	{
    		if(cx==targetX)
    		{
    			// The animation exists only after startAnimation, which must run before a stop on
    			// targetX is updated or drawn.
    			animation.chgFrame(pTime);
    		}
    	}
    	else if(!finished)
    	{
    		if (pTime - lastTime >= interval)
            {
    			lastTime = pTime;
            	cx += step;
                // The sprite is placed before clamping, so it can sit one step past a bound until
                // the next tick: from cx 12 with step -4 and minX 10 it is placed at 8, then cx
                // becomes 10 and step becomes 4.
                spOptionFlag.setPosition(cx, cy);
                if (cx <= minX)
                {
                    step *= -1;
                    cx=minX;
            	} 
                else if (cx >= maxX)
                {
                    step = (byte)(step *-1);
                    cx=maxX;
                }
            }
    	}
    }
    RMAnimation animation=null;
    RMGame pGame;
    boolean finished=false;
    public RMShotOption(RMGame pg,boolean hasAlpha,short pixelX,short pixelY,short posy,short minX,short maxX,short targetX,short span,byte step){
        pGame=pg;
    	pixelData=GameGraphics.readBytes(null);
        // Passed to setPixels as the height (pixelHeight) and the width (pixelWidth).
        pixelHeight=(byte)GameGraphics.imageHeight;
        pixelWidth=(byte)GameGraphics.imageWidth;
        spOptionFlag=GameGraphics.readImg(hasAlpha, 1);
    	this.pixelX=pixelX;
    	this.pixelY=pixelY;
        this.cy=posy;
        this.minX=minX;
        this.maxX=maxX;
        this.targetX=targetX;
        this.totalTime=span;
	    this.step=step;
	    reset();
    }
    
    public void Add2Gom(GraphicObjectManager objman){
        objman.addObject(spOptionFlag);
    }
    public boolean startAnimation(short frameTime,byte x,byte y,byte frameCount){
        animation = new RMAnimation(true);
    	// Strip mode, shown at once, looping with loopCount 0, so it repeats until the option is
    	// reset.
    	return animation.init(true,frameTime,true,(byte)0,x,y,frameCount,false);
    }
    public void reset(){
        cx=maxX;
        lastTime=0;
        // Forces a negative step so every sweep starts from maxX moving toward minX.
        if(step>0)
        	step*=-1;
        spOptionFlag.setPosition(cx,cy);
        finished=false;
        spOptionFlag.setVisible(true);
    }
    public void finish()
    {
    	finished=true;
    	// The flag is hidden only on an exact stop at targetX, where the animation takes its
    	// place.
    	if(cx==targetX)
    		spOptionFlag.setVisible(false);
    }
    public void draw() {
        pGame.ExScreenImg.setPixels(pixelData, pixelX, pixelY, pixelWidth, pixelHeight);
        if(finished)
        	if(cx==targetX)
        		animation.drawimg(pGame.exg);
  }
}
