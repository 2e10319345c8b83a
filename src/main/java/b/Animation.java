package b;
/*
	This class represents an animation built from frames
	of a spritesheet.
	Each frame has a position inside the spritesheet,
	this position is what is necessary for the drawing
	of the current frame.
*/
public final class Animation
{	
	// posições das frames disponiveis na folha de sprites
	short 	x;
	short 	y;
	byte 	offsetX;
	byte 	offsetY;
	boolean flag;

	public  byte 	frameIndex;
	byte 	frameCount;

	int 	frameWidth;
	int 	frameHeight;
	int 	screenX;
	int 	screenY;

	// outras propriedades da animação
	public boolean 	active, looping;
	public byte 	loopCount, loopsDone; // number of loops that the animation will execute before stopping (0 loops forever).
	public short 	frameDelay;
	public long 	lastFrameTime;

	public boolean 	finished;

	public byte[] 	frameSequence = null;
	public boolean 	hasSequence = false;

	/**
	 * The frame offset is index * size * offset. For example, index 2, width 16, offsetX 1 and
	 * offsetY 0 draws at x+32 with y unchanged.
	 */
	public final void draw(byte slot, GameScreen canvas)
	{
		if (frameIndex < frameCount)
		{
			if (hasSequence == true)
			{
				// screenX and screenY are passed as bytes, so drawing is skipped when screenY is 128 or
				// more.
				if (screenY < 128)
					canvas.drawSprite(x + (frameSequence[frameIndex] * frameWidth * offsetX), y + (frameSequence[frameIndex] * frameHeight * offsetY), frameWidth, frameHeight, (byte)screenX, (byte)screenY, slot);
			}
			else
			{
				if (screenY < 128)
					canvas.drawSprite(x + (frameIndex * frameWidth * offsetX), y + (frameIndex * frameHeight * offsetY), frameWidth, frameHeight, (byte)screenX, (byte)screenY, slot);
			}
		}
	}
	
	public Animation()
	{
		hasSequence = false;
		looping = false;
		active = false;
	}
	
	/**
	 * The array is copied, so later changes to seq do not affect it. frameCount is cast to byte.
	 */
	public final void setSequence(byte[] seq)
	{
		hasSequence = true;
		frameCount = (byte)seq.length;
		frameSequence = new byte[frameCount];
					
		for (byte i = 0; i < frameCount; i++)
			frameSequence[i] = seq[i];				
	}

	public final void advance(long currentTime)
	{
		if (!active)
			return;

		if (finished)
			return;

		// frameIndex stays on the last frame once finished. With loopCount 2, the frames play
		// through twice.
		if (currentTime - lastFrameTime >= frameDelay)
		{
			if (frameIndex < frameCount - 1) 
			{ 
				frameIndex += 1; 
				lastFrameTime = currentTime; 
			}
			else if (looping)
			{
				if (loopCount == 0) 
				{ 
					frameIndex = 0; 
					lastFrameTime = currentTime; 
				}
				else
				{
					loopsDone++;
					if (loopsDone < loopCount) 
					{ 
						frameIndex = 0; 
						lastFrameTime = currentTime; 
					}
					else 
						finished = true; 
				}
			}
			else
				finished = true;	
		}
	}

	/**
	 * Same logic as advance.
	 */
	public final void step(long currentTime)
	{
		if (!active)
			return;

		if (finished)
			return;

		if (currentTime - lastFrameTime >= frameDelay)
		{
			if (frameIndex < frameCount - 1) 
			{ 
				frameIndex += 1; 
				lastFrameTime = currentTime; 
			}
			else if (looping)
			{
				if (loopCount == 0) 
				{ 
					frameIndex = 0; 
					lastFrameTime = currentTime; 
				}
				else
				{
					loopsDone++;
					if (loopsDone < loopCount) 
					{ 
						frameIndex = 0; 
						lastFrameTime = currentTime; 
					}
					else 
						finished = true; 
				}
			}
			else
				finished = true;	
		}
	}

	/**
	 * Sets the screen position the frames are drawn at.
	 */
	public final void setPosition(short posX, short posY)
	{
		screenX = posX;
		screenY = posY;
	}

	/**
	 * Loop settings are applied only when active. lastFrameTime 0 lets the first advance fire
	 * immediately.
	 */
	public final boolean configure(boolean isActive, short delay, 
									 boolean loops, byte loopTimes, 
									 int drawX, int drawY, byte totalFrames,
									 boolean useFrameCount,
									 short xi, short yi,
									 byte spriteWidth, byte spriteHeight,
									 byte offsetXi, byte offsetYi)
	{
		frameCount =  totalFrames;
		x = xi;
		y = yi;
		offsetX = offsetXi;
		offsetY = offsetYi;
		screenX = drawX;
		screenY = drawY;
		frameWidth = spriteWidth;
		frameHeight = spriteHeight;
		frameIndex = 0;

		flag = true;

		frameDelay = delay;
		active = isActive;

		if (active)
		{
			finished = false;
			looping = loops;
			loopCount = loopTimes;
			loopsDone = 0;
		}

		lastFrameTime = 0;
		return true;
	}
}
