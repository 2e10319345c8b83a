/*
 * Moves a cursor value back and forth between minValue and maxValue by step, one step each time
 * delay milliseconds have passed, and places sprite at that value on row rowOffset; Game draws the
 * sprite, while draw here paints a fixed pixel section at originX, originY. Once pause stops the
 * cursor exactly on target, the Sequencer built by loadPixels is animated by update and painted by
 * draw in place of the hidden sprite.
 */
package golf;

import com.nokia.mid.ui.DeviceControl;

public class AnimatedPixels {
    public short originY;
    public short originX;
    public short rowOffset;
    public short minValue;
    public short maxValue;
    public short value;
    public short target;
    public short period;
    public short delay;
    public byte step;
    public byte[] pixels = null;
    public byte width;
    public byte height;
    public PixelImage sprite = null;
    public long lastTick;
    GolfCanvas view;
    Sequencer meter = null;
    boolean paused = false;

    /**
     * El cursor va y vuelve entre minValue y maxValue.
     */
    public AnimatedPixels(GolfCanvas view, boolean visible, short originX, short originY,
                          short rowOffset, short minValue, short maxValue, short target,
                          short period, byte step) {
        this.view = view;
        this.pixels = GameData.readSection(null);
        this.width  = (byte) GameData.imageHeight;
        this.height = (byte) GameData.imageWidth;
        this.sprite = GameData.readImage(visible, 1);
        this.originX   = originX;
        this.originY   = originY;
        this.rowOffset = rowOffset;
        this.minValue  = minValue;
        this.maxValue  = maxValue;
        this.target    = target;
        this.period    = period;
        this.step      = step;
        // Calling reset here makes step negative, so every cursor starts at maxValue moving toward
        // minValue.
        reset();
    }

    /**
     * Crea la animacion que se muestra cuando el cursor queda fijado en target.
     */
    public boolean loadPixels(short delay, byte x, byte y, byte frameCount, String file) {
        // meter stays null until this runs, yet update and draw use it once the cursor is paused
        // on target, so this must be called before pause can be reached.
        this.meter = new Sequencer(true);
        return this.meter.configure(true, delay, true, (byte)0, x, y, frameCount, false);
    }

    public void reset() {
        this.value = this.maxValue;
        // With lastTick at 0 the first unpaused update steps at once.
        this.lastTick = 0L;
        if (this.step > 0) this.step *= -1;
        this.sprite.setOffset(this.value, (int) this.rowOffset);
        this.paused = false;
        this.sprite.visible = true;
    }

    /**
     * El cursor se detiene; si queda justo en target se oculta el sprite.
     */
    public void pause() {
        this.paused = true;
        if (this.value == this.target) {
            this.sprite.visible = false;
        }
    }

    /** El retardo entre pasos es period / factor. */
    public void setDelay(byte factor) {
        // Integer division: inkBar's period 130 with factor 2 gives 65 ms. A factor of 0 throws
        // ArithmeticException, and a negative factor gives a negative delay that lets every call
        // step.
        this.delay = (short) (this.period / (int) factor);
    }

    /** Mueve el indicador. Llamar una vez por frame.                    */
    public void update() {
        DeviceControl.stopVibra();
        
        long now = System.currentTimeMillis();
        
        if (this.paused) {
            
            if (this.value == this.target) {
                this.meter.advanceLoop(now);
            }
            return;
        }
        
        if (!this.paused && now - this.lastTick >= (long)this.delay) {
            
            this.lastTick = now;
            // Trace for inkBar (min 50, max 82, step -8): 82, 74, 66, 58, 50, where step flips to
            // +8 and the cursor climbs back. Target 66 lies on that path because 82 - 66 is a
            // multiple of 8.
            this.value = (short)(this.value + step);
            
            
            if (this.value <= this.minValue) {
                this.step *= -1;
                this.value = this.minValue;
            } else if (this.value >= this.maxValue) {
                this.step *= -1;
                this.value = this.maxValue;
            }
            // The sprite is placed after clamping, so it is never drawn past minValue or maxValue.
            this.sprite.setOffset(this.value, (int) this.rowOffset);
        }
    }

  

    public void draw() {
        // The constructor stored the sizes crosswise, so passing height as scan length and draw
        // width, and width as draw height, paints GameData.imageWidth columns by
        // GameData.imageHeight rows.
        this.view.directGraphics.drawPixels(this.pixels, null, 0, (int) this.height,(int)  this.originX,(int)  this.originY, (int) this.height, (int) this.width, 0, -1);
        if (this.paused && (this.value == this.target)) {
            this.meter.draw(this.view.directGraphics);
        }
    }
}
