package b;
/*
Esta classe representa uma sprite animada. Ela guarda
dados do próprio sprite (posição, camada e palette) e
os dados utilizados para o desenho do frame atual.
Quando o sprite é pausado no frame alvo, a animação
associada passa a ser desenhada.
*/
public final class AnimatedSprite
{
	GameScreen 	canvas;

	// variaveis de controle
	boolean 	paused = false;

	// índice do palette para o sprite
	public byte 	paletteIndex;

	// índice da camada na qual o sprite vai ser desenhado
	public byte	layerIndex;

	// dados de configuração da animação do sprite
	public byte	baseY, minFrame, maxFrame, currentFrame, targetFrame;
	public short 	baseDelay, delay;
	public byte 	direction;

	// posições do sprite
	public short[] 	positions = null;
	// dados utilizados para o desenho
	public short[] 	renderData = null;

	// timer
	public long	lastTime;

	// animação desenhada quando o sprite pausa no frame alvo
	Animation 	animation = null;

	/**
	 * The frame moves one step each MILLIS_PER_UPDATE * delay milliseconds. Until setSpeed runs,
	 * delay is 0, so every call advances a frame.
	 */
	public final void update(int MILLIS_PER_UPDATE)
	{        
		long currentTime = System.currentTimeMillis();

		// While paused, only the target-frame animation runs. startAnimation must have been called
		// first, or animation is null.
		if (paused == true)
		{
			if (currentFrame == targetFrame)
				animation.advance(currentTime);			
				
			return;			
		}

		if ((paused == false) && (currentTime - lastTime >= MILLIS_PER_UPDATE * delay))
		{            
			lastTime = currentTime;

			currentFrame += direction;
			renderData[4] = (short)currentFrame;
			renderData[5] = (short)baseY;
                
			// The frame bounces between minFrame and maxFrame. For example, with min 0, max 3 and
			// starting at 3, the frames go 2, 1, 0, then 1, 2, 3.
			if (currentFrame <= minFrame)
			{
				direction *= -1;
				currentFrame = minFrame;
				return;
			}
			else if (currentFrame >= maxFrame)
			{
				direction *= -1;
				currentFrame = maxFrame;
				return;
			}
		}
	}

	/**
	 * renderData layout: 0-1 sheet x/y, 2-3 size, 4 frame, 5 baseY, 6 draw flag. reset must come
	 * last because it reads maxFrame, direction and baseY.
	 */
	public AnimatedSprite(GameScreen canvas, boolean elastici, byte layer, byte mPlt, short spriteCollisionX, short spriteCollisionY, short w, short h, byte baseY, 
						  byte minF, byte maxF, byte targetF, short mDelay, byte mDir, short tempW, short tempH, byte tOffX, byte tOffY)
	{
		this.canvas = canvas;

		this.layerIndex		= layer;
		this.paletteIndex	= mPlt;
		
		positions = new short[4];
		positions[0] = spriteCollisionX;
		positions[1] = spriteCollisionY;
		positions[2] = w;
		positions[3] = h;

		renderData = new short[7];
		renderData[0] = tempW;
		renderData[1] = tempH;
		renderData[2] = (short)tOffX;
		renderData[3] = (short)tOffY;
		// currentFrame and baseY are only for rendering and are set in the reset...

		this.baseY 		= baseY;
		this.minFrame 	= minF;
		this.maxFrame 	= maxF;
		this.targetFrame = targetF;

		this.baseDelay 	= mDelay;
		this.direction 	= mDir;

		this.reset();
	}
	
	/**
	 * Replaces any earlier animation. It loops with loopCount 0, so it never finishes.
	 */
	public final boolean startAnimation(short alarmTime, byte sprites, byte counterMax, byte counterBegin, short x, short y, byte frameWidth, byte frameHeight, byte offX, byte offY)
	{
		animation = new Animation();

		return animation.configure(true, alarmTime, true, (byte)0, sprites, counterMax, counterBegin, false, x, y, frameWidth, frameHeight, offX, offY);
	}

	public final void reset()
	{
		// Forcing direction negative makes the motion run from maxFrame back toward minFrame.
		// lastTime 0 makes the first update fire at once.
		currentFrame = maxFrame; //yes, this is correct, cause the reset operation perform a front-to-back motion
		lastTime = 0;

		if (direction > 0)
			direction *= -1;

		renderData[4] = (short)currentFrame;
		renderData[5] = (short)baseY;

		paused = false;
		renderData[6] = 1;
	}

	public final void pause()
	{
		paused = true;

		if (currentFrame == targetFrame)
			renderData[6] = 0;
	}

	public final void setSpeed(byte mag)
	{
		// This is integer division: baseDelay 10 with mag 3 gives 3. A mag of 0 throws
		// ArithmeticException.
		delay = (short)(baseDelay / mag);
	}
	
	public final void render()
	{
		canvas.drawSprite(positions[0], positions[1], positions[2], positions[3], layerIndex, paletteIndex, (byte)1);	

		if ((paused == true) && (currentFrame == targetFrame))
			animation.draw((byte)1, canvas);
	}
}
