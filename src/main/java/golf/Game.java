/*
 * Drives one shot as a state machine held in state. onKey moves it from 0 through 2 (fillBar
 * running) and 3 (inkBar running) to 6, and updateFrame then plays the swing animation in state 5
 * and calls applyShot. State 1 then plays timingMeter and swingMeter until control returns to the
 * hole view with state back at 0, while state 4 handles the first-swing hint or opens the
 * tutorial. All data sits in static fields shared by these methods, and renderScene draws whatever
 * state and swingStep call for.
 */
package golf;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class Game {
    public static final byte ZONE_START = (byte) 0;
    public static final byte ZONE_1 = (byte) 1;
    public static final byte ZONE_2 = (byte) 2;
    public static final byte ZONE_3 = (byte) 3;
    public static final byte ZONE_4 = (byte) 4;
    public static final byte ZONE_5 = (byte) 5;
    public static final byte ZONE_6 = (byte) 6;
    /**
     * 0 waits for key 5, 2 runs fillBar, 3 runs inkBar, 6 waits for any message to close, 5 plays
     * the swing animation, 1 follows the launched shot, 4 handles hints or the tutorial.
     */
    public static byte state = 0;
    public static boolean finished;
    static AnimatedPixels inkBar = null;
    static AnimatedPixels fillBar = null;
    /**
     * Indexed by swingStep from 0 to 6: swingX places swingSprite and the right edge of the black
     * box in renderScene, and hitX places the right edge of hitSprite and the box's left edge.
     */
    static short[] swingX = new short[]{(short) 0, (short) 40, (short) 80, (short) 96, (short) 96, (short) 96, (short) 96};
    static short[] hitX = new short[]{(short) 0, (short) 0, (short) 0, (short) 24, (short) 64, (short) 96, (short) 140};
    static long lastStepTime;
    static byte swingStep;
    static PixelImage swingSprite = null;
    static PixelImage hitSprite = null;
    static byte hitSpriteWidth;
    static PixelImage markerLow;
    static PixelImage markerHigh;
    static int startX;
    static int startY;
    static int endX;
    static int endY;
    private static byte setupMode;
    public static Sequencer timingMeter = null;
    public static Sequencer cheerAnimation = null;
    public static Sequencer treeAnimation = null;
    public static Sequencer waterAnimation = null;
    public static Sequencer pendulumMeter = null;
    public static Sequencer swingMeter = null;
    public static Sequencer finalMeter = null;
    /**
     * shotFired and warned make the two timingMeter sounds of state 1 play once per round;
     * resetRound clears both.
     */
    public static boolean shotFired;
    public static boolean warned;
    public static Size ballSize = null;
    public static PixelImage fieldSprite = null;
    /**
     * In state 1 swingMeter's sprite moves once every swingDelay milliseconds, timed from
     * lastSwingTime.
     */
    public static long lastSwingTime;
    public static short swingDelay;
    private static GolfCanvas view;
    /**
     * Power factor per fillBar stop in 16.16 fixed point, from 0 at maxValue up to 65536 (1.0) at
     * minValue; stays null if loadResources returns early.
     */
    private static int[] powerCurve = null;
    public static PixelImage resultSprite = null;
    /**
     * Sine and cosine of 0 to 180 degrees in 30 degree steps, scaled by 65535, so drawFan can work
     * in integers.
     */
    private static int[] fanSin = new int[]{0, 32767, 56754, 65535, 56754, 32767, 0};
    private static int[] fanCos = new int[]{65535, 56754, 32767, 0, -32767, -56754, -65535};
    /**
     * Scratch point buffers overwritten by every drawFan call.
     */
    private static int[] fanX = new int[7];
    private static int[] fanY = new int[7];
    /**
     * Counts key 5 presses during the first swing, capped at 3. showHint picks the scroll text
     * from it, and onKey drops other keys until it reaches 3.
     */
    static byte hintStep;

    /**
     * Builds both bars with the view stored by initGame, so initGame has to run first. If either
     * loadPixels fails the method returns and powerCurve stays null.
     */
    public static void loadResources() {

        // inkBar: cursor from 82 down to 50 in steps of 8 with target 66 in the middle, base
        // period 130 ms.
        inkBar = new AnimatedPixels(view, true, (short) 48, (short) 54, (short) 55, (short) 50, (short) 82, (short) 66, (short) 130, (byte) 8);
        if (!inkBar.loadPixels((short) 200, (byte) 65, (byte) 56, (byte) 2, "tinta.bin")) {
            return;
        }
        // fillBar: cursor from 42 down to 2 in steps of 4, base period 100 ms; target 2 equals
        // minValue, the stop that gives full power in applyShot.
        fillBar = new AnimatedPixels(view, true, (short) 0, (short) 54, (short) 54, (short) 2, (short) 42, (short) 2, (short) 100, (byte) 4);
        if (!fillBar.loadPixels((short) 200, (byte) 0, (byte) 54, (byte) 2, "fill.bin")) {
            return;
        }
        // One entry per cursor stop. The constructor's reset has already made step -4, so |(42 -
        // 2) / -4| + 1 = 11. Indices up to 10 are written below, so the bar limits and step must
        // keep at least 11 stops.
        powerCurve = new int[((int) GameData.absLong((long) ((fillBar.maxValue - fillBar.minValue) / fillBar.step))) + 1];
        powerCurve[0] = 0;
        powerCurve[1] = 22000;
        powerCurve[2] = 31000;
        powerCurve[3] = 37000;
        powerCurve[4] = 43000;
        powerCurve[5] = 48000;
        powerCurve[6] = 52000;
        powerCurve[7] = 56000;
        powerCurve[8] = 60000;
        powerCurve[9] = 63500;
        powerCurve[10] = 65536;
    }

    /**
     * Stores the canvas that every other method uses and builds the meters and sprites; each
     * failed configure returns at once, leaving the later fields null.
     */
    public static void initGame(GolfCanvas canvas) {
        view = canvas;
        setupMode = (byte) 2;
        timingMeter = new Sequencer(true);
        if (!timingMeter.configure(true, (short) 100, false, (byte) 0, 32, 8, (byte) 4, false)) {
            return;
        }
        byte[] seq = new byte[7];
        seq[0] = (byte) 0;
        seq[1] = (byte) 1;
        seq[2] = (byte) 2;
        seq[3] = (byte) 2;
        seq[4] = (byte) 0;
        seq[5] = (byte) 3;
        seq[6] = (byte) 3;
        // Frame order for timingMeter in state 1; updateFrame and renderScene react to its
        // frameIndex values 2, 4 and frameCount - 2.
        timingMeter.setSequence(seq);
        ballSize = new Size((short) 57, (short) 30);
        swingMeter = new Sequencer(false);
        if (!swingMeter.configure(true, (short) 275, false, (byte) 0, 0, 0, (byte) 3, true)) {
            return;
        }
        // swingMeter starts finished and stays still until state 1 clears the flag when
        // timingMeter reaches its firing frame.
        swingMeter.finished = true;
        pendulumMeter = new Sequencer(false);
        if (!pendulumMeter.configure(true, (short) 230, false, (byte) 0, (byte) ballSize.width, (byte) ballSize.height, (byte) 5, true)) {
            return;
        }
        pendulumMeter.finished = true;
        fieldSprite = GameData.readImage(true, 1);
        shotFired = false;
        warned = false;
        cheerAnimation = new Sequencer(true);
        if (!cheerAnimation.configure(true, (short) 150, false, (byte) 0, 34, 9, (byte) 5, false)) {
            return;
        }
        seq = new byte[12];
        seq[0] = (byte) 0;
        seq[1] = (byte) 1;
        seq[2] = (byte) 2;
        seq[3] = (byte) 3;
        seq[4] = (byte) 4;
        seq[5] = (byte) 3;
        seq[6] = (byte) 4;
        seq[7] = (byte) 3;
        seq[8] = (byte) 4;
        seq[9] = (byte) 2;
        seq[10] = (byte) 1;
        seq[11] = (byte) 0;
        cheerAnimation.setSequence(seq);
        treeAnimation = new Sequencer(true);
        if (!treeAnimation.configure(true, (short) 150, false, (byte) 0, 34, 9, (byte) 4, false)) {
            return;
        }
        seq = new byte[10];
        seq[0] = (byte) 3;
        seq[1] = (byte) 3;
        seq[2] = (byte) 3;
        seq[3] = (byte) 3;
        seq[4] = (byte) 3;
        seq[5] = (byte) 3;
        seq[6] = (byte) 0;
        seq[7] = (byte) 1;
        seq[8] = (byte) 2;
        seq[9] = (byte) 3;
        treeAnimation.setSequence(seq);
        waterAnimation = new Sequencer(true);
        if (!waterAnimation.configure(true, (short) 125, false, (byte) 0, 34, 9, (byte) 6, false)) {
            return;
        }
        seq = new byte[11];
        seq[0] = (byte) 5;
        seq[1] = (byte) 5;
        seq[2] = (byte) 5;
        seq[3] = (byte) 5;
        seq[4] = (byte) 5;
        seq[5] = (byte) 0;
        seq[6] = (byte) 1;
        seq[7] = (byte) 2;
        seq[8] = (byte) 3;
        seq[9] = (byte) 4;
        seq[10] = (byte) 5;
        waterAnimation.setSequence(seq);
        swingSprite = GameData.readImage(true, 1);
        hitSprite = GameData.readImage(true, 1);
        // Read right after hitSprite is loaded; state 5 subtracts it from hitX so the sprite's
        // right edge sits at hitX.
        hitSpriteWidth = (byte) GameData.imageWidth;
        hitSprite.setOffset(-20, 0);
        markerLow = GameData.readImage(true, 1);
        markerHigh = GameData.readImage(true, 1);
        markerLow.visible = true;
        markerHigh.visible = true;
        startX = 16;
        startY = 18;
        endX = 16;
        endY = 28;
        finalMeter = new Sequencer(false);
        if (!finalMeter.configure(true, (short) 100, true, (byte) 0, 0, 0, (byte) 2, true)) {
            return;
        }
        resultSprite = GameData.readImage(true, 1);
        resultSprite.visible = false;
        resultSprite.setOffset(48, 27);
        // 216 ms between swingMeter sprite moves in state 1.
        swingDelay = (short) 216;
        lastSwingTime = 0;
    }

    public static void resetRound(Size size) {
        // Refreshing lastKeyTime restarts the ten-second idle prompt checked in updateFrame.
        view.lastKeyTime = System.currentTimeMillis();
        timingMeter.finished = false;
        timingMeter.setFrame((byte) 0);
        pendulumMeter.finished = true;
        pendulumMeter.sprite.setOffset(ballSize.width, ballSize.height);
        pendulumMeter.setFrame((byte) 0);
        swingMeter.sprite.visible = false;
        swingMeter.finished = true;
        swingMeter.sprite.setOffset(ballSize.width, ballSize.height);
        swingMeter.setFrame((byte) 0);
        inkBar.reset();
        fillBar.reset();
        shotFired = false;
        warned = false;
        state = (byte) 0;
        swingSprite.visible = false;
    }

    /**
     * inkBar and fillBar are drawn without a null check, so loadResources must have built them;
     * the other sprites are skipped while null.
     */
    public static void drawSprites(DirectGraphics dG) {
        if (swingSprite != null) {
            swingSprite.draw(dG);
        }
        if (hitSprite != null) {
            hitSprite.draw(dG);
        }
        inkBar.sprite.draw(dG);
        fillBar.sprite.draw(dG);
        if (swingMeter != null) {
            swingMeter.sprite.draw(dG);
        }
        if (resultSprite != null) {
            resultSprite.draw(dG);
        }
    }

    /**
     * Draws the hole view first, then overlays what the current state needs. State 1, and state 5
     * with swingStep above 3, share the same white disc, timingMeter, swingMeter and black
     * outline.
     */
    public static void renderScene() {
        HoleScreen.renderFrame();
        if (!GolfGame.onGreen) {
            if (state == (byte) 5) {
                DeviceControl.stopVibra();
                view.bufferGraphics.setColor(0);
                DeviceControl.stopVibra();
                // Black box behind the swing animation, from hitX - 16 to swingX + 16. At
                // swingStep 3 that is x 8, width 96 - 24 + 32 = 104, rows 17 to 38, with white
                // lines along rows 18 and 37.
                view.bufferGraphics.fillRect(hitX[swingStep] - 16, 17, swingX[swingStep] - hitX[swingStep] + 32, 22);
                DeviceControl.stopVibra();
                view.bufferGraphics.setColor(16777215);
                view.bufferGraphics.drawLine(hitX[swingStep] - 16, 18, swingX[swingStep] + 16, 18);
                DeviceControl.stopVibra();
                view.bufferGraphics.drawLine(hitX[swingStep] - 16, 37, swingX[swingStep] + 16, 37);
                DeviceControl.stopVibra();
                view.bufferGraphics.setColor(0);
                // Steps 2 and 3 each show one fixed marker image; from step 4 on, the disc and
                // meters take their place.
                if (swingStep == (byte) 2) {
                    DeviceControl.stopVibra();
                    markerLow.setOffset(32, 15);
                    DeviceControl.stopVibra();
                    markerLow.draw(view.directGraphics);
                    DeviceControl.stopVibra();
                } else if (swingStep == (byte) 3) {
                    DeviceControl.stopVibra();
                    markerHigh.setOffset(32, 12);
                    DeviceControl.stopVibra();
                    markerHigh.draw(view.directGraphics);
                    DeviceControl.stopVibra();
                } else if (swingStep > (byte) 3) {
                    DeviceControl.stopVibra();
                    drawFan(49, 28, 24, 16777215);
                    DeviceControl.stopVibra();
                    timingMeter.draw(view.directGraphics);
                    DeviceControl.stopVibra();
                    swingMeter.sprite.visible = true;
                    DeviceControl.stopVibra();
                    swingMeter.sprite.draw(view.directGraphics);
                    DeviceControl.stopVibra();
                    view.bufferGraphics.setColor(0);
                    DeviceControl.stopVibra();
                    // Black circle in the 47 by 47 box at 25, 4, around the disc of radius 24 that
                    // drawFan fills at 49, 28.
                    view.bufferGraphics.drawArc(25, 4, 47, 47, 0, 360);
                    DeviceControl.stopVibra();
                }
            } else if (state == (byte) 1) {
                DeviceControl.stopVibra();
                drawFan(49, 28, 24, 16777215);
                DeviceControl.stopVibra();
                timingMeter.draw(view.directGraphics);
                DeviceControl.stopVibra();
                swingMeter.sprite.visible = true;
                DeviceControl.stopVibra();
                swingMeter.sprite.draw(view.directGraphics);
                DeviceControl.stopVibra();
                view.bufferGraphics.setColor(0);
                DeviceControl.stopVibra();
                view.bufferGraphics.drawArc(25, 4, 47, 47, 0, 360);
                DeviceControl.stopVibra();
            }
        }
        DeviceControl.stopVibra();
        fillBar.draw();
        DeviceControl.stopVibra();
        inkBar.draw();
        DeviceControl.stopVibra();
        if (!GolfGame.onGreen) {
            // With no message showing, state 1 draws swingMeter again after the bars so it stays
            // above them; on the green it is hidden instead.
            if (state == (byte) 1 && !view.messageActive) {
                DeviceControl.stopVibra();
                swingMeter.sprite.visible = true;
                DeviceControl.stopVibra();
                swingMeter.sprite.draw(view.directGraphics);
                DeviceControl.stopVibra();
            }
        } else {
            swingMeter.sprite.visible = false;
        }
        drawSprites(view.directGraphics);
        DeviceControl.stopVibra();
        // These visibility changes come after drawSprites has run, so resultSprite appears or
        // disappears on the next frame, shown while timingMeter sits on frame index 4.
        if (!GolfGame.onGreen) {
            if (state == (byte) 1) {
                if (timingMeter.frameIndex == (byte) 4) {
                    resultSprite.visible = true;
                } else {
                    resultSprite.visible = false;
                }
            }
        }
    }

    /**
     * Restarts timingMeter from frame 0 and holds swingMeter, so state 1 begins with the meter
     * sequence; club 0 also plays sound 15.
     */
    public static void stopSwing() {
        timingMeter.finished = false;
        timingMeter.setFrame((byte) 0);
        swingMeter.finished = true;
        if (view.selectedClub == 0) {
            GolfCanvas.playSound((byte) 15);
        }
    }

    /**
     * Called once per frame: handles the idle prompt, waits for the aim cursor, advances the
     * current state and ends in renderScene.
     */
    public static void updateFrame(Graphics g) {
        DeviceControl.stopVibra();
        
        long now = System.currentTimeMillis();
        // After 10 s without lastKeyTime changing in states 0, 2 or 3, the key 5 prompt is shown;
        // resetting lastKeyTime repeats it every 10 s.
        if (now - view.lastKeyTime >= 10000 && (state == (byte) 0 || state == (byte) 2 || state == (byte) 3)) {
            view.lastKeyTime = now;
            view.setMessage("PULSAR 5");
            view.setMessageLine1("PARA DISPARAR");
        }
        // Outside states 1, 4 and 5, nothing advances and the bars stay frozen until
        // HoleScreen.scroll.height matches HoleScreen.aimCursor.height.
        if (HoleScreen.scroll.height != HoleScreen.aimCursor.height && state != (byte) 1 && state != (byte) 5 && state != (byte) 4) {
            HoleScreen.moveAimCursor();
            renderScene();
            return;
        }
        switch (state) {
            case (byte) 1:
                // Both bars are already paused here; updating them only keeps a meter animating
                // for a bar stopped on target.
                fillBar.update();
                inkBar.update();
                // After the shot fires, or at once on the green, control returns to the hole view
                // when swingMeter reports finished. Until then its sprite climbs 1 pixel per
                // swingDelay for club 0 and 4 for the others.
                if (shotFired || GolfGame.onGreen) {
                    if (swingMeter.finished || GolfGame.onGreen) {
                        view.state = GolfCanvas.STATE_HOLE;
                        if (GolfGame.terrain == (byte) 4) {
                            finalMeter.sprite.visible = false;
                        }
                        // GolfGame's timers restart from this frame before the hole view takes
                        // over.
                        GolfGame.rollStartTime = System.currentTimeMillis();
                        GolfGame.lastUpdateTime = System.currentTimeMillis();
                        GolfGame.elapsed = 0;
                        state = (byte) 0;
                        break;
                    } else if (now - lastSwingTime >= ((long) swingDelay)) {
                        lastSwingTime = now;
                        if (view.selectedClub == 0) {
                            swingMeter.sprite.setOffset(swingMeter.sprite.offsetX, swingMeter.sprite.offsetY - 1);
                        } else {
                            swingMeter.sprite.setOffset(swingMeter.sprite.offsetX, swingMeter.sprite.offsetY - 4);
                        }
                    }
                }
                // frameIndex 2 plays sound 11 once per round; warned blocks repeats while the
                // frame stays at 2.
                if (timingMeter.frameIndex == (byte) 2 && !warned) {
                    warned = true;
                    GolfCanvas.playSound((byte) 11);
                }
                // Two frames before the end of timingMeter the shot fires: sound 4 plays,
                // swingMeter starts from now, and its sprite jumps up 1 or 3 pixels; shotFired
                // makes this happen once.
                if (timingMeter.frameIndex == timingMeter.frameCount - 2 && !shotFired) {
                    GolfCanvas.playSound((byte) 4);
                    shotFired = true;
                    swingMeter.finished = false;
                    swingMeter.lastFrameTime = now;
                    lastSwingTime = now;
                    if (view.selectedClub == 0) {
                        swingMeter.sprite.setOffset(swingMeter.sprite.offsetX, swingMeter.sprite.offsetY - 1);
                    } else {
                        swingMeter.sprite.setOffset(swingMeter.sprite.offsetX, swingMeter.sprite.offsetY - 3);
                    }
                }
                // While a message is showing, timingMeter and swingMeter hold their frame.
                if (!view.messageActive) {
                    timingMeter.advanceSequence(now);
                    swingMeter.advanceLoop(now);
                }
                break;
            // State 2 moves only fillBar. State 3 also moves inkBar, while fillBar's update then
            // just animates its meter if it stopped on target.
            case (byte) 2:
                fillBar.update();
                break;
            case (byte) 3:
                fillBar.update();
                inkBar.update();
                break;
            // Every branch ends in break, so control never falls into case 5. On the first swing
            // it waits for any message, then either returns to 0 or starts the fire prompt with
            // hintStep at 0. Otherwise, unless paused, it opens the tutorial with STATE_SHOT as
            // the return state.
            case (byte) 4:
                if (view.firstSwing) {
                    if (view.messageActive) {
                        break;
                    } else if (HoleScreen.tutorialDone) {
                        state = (byte) 0;
                        break;
                    } else {
                        hintStep = (byte) 0;
                        view.startScrollText("    PULSA 5 PARA DISPARAR.         ");
                        state = (byte) 0;
                        break;
                    }
                } else if (!view.paused) {
                    if (view.messageActive) {
                        break;
                    } else {
                        state = (byte) 0;
                        view.returnState = GolfCanvas.STATE_SHOT;
                        TutorialScreen.frame = (byte) 2;
                        view.state = GolfCanvas.STATE_TUTORIAL;
                        TutorialScreen.restartPending = true;
                        view.paused = true;
                        view.updateHudVisibility();
                        break;
                    }
                } else {
                    state = (byte) 0;
                    break;
                }
            case (byte) 5:
                fillBar.update();
                inkBar.update();
                if (GolfGame.onGreen) {
                    stopSwing();
                    applyShot();
                    state = (byte) 1;
                    break;
                } else if (swingStep == (byte) 6) {
                    stopSwing();
                    applyShot();
                    state = (byte) 1;
                    break;
                } else if (now - lastStepTime > (long) ((short) 20)) {
                    lastStepTime = now;
                    swingStep = (byte) (swingStep + 1);
                    // swingSprite follows swingX at steps 1 and 2 and hides from step 3. hitSprite
                    // hides at step 4; at steps 1 and 2 it sits at -hitSpriteWidth, which
                    // PixelImage.draw clips away entirely.
                    if (swingStep < (byte) 3) {
                        swingSprite.setOffset(swingX[swingStep], 17);
                    } else {
                        swingSprite.visible = false;
                    }
                    if (swingStep == (byte) 4) {
                        hitSprite.visible = false;
                        break;
                    }
                    hitSprite.setOffset(hitX[swingStep] - hitSpriteWidth, 17);
                    hitSprite.visible = true;
                    break;
                }
                break;
            // Waits for any message to close, then starts the swing animation at step 0; on the
            // green the animation is skipped and the shot is applied at once.
            case (byte) 6:
                fillBar.update();
                inkBar.update();
                if (GolfGame.onGreen) {
                    stopSwing();
                    applyShot();
                    finalMeter.sprite.visible = false;
                    HoleScreen.aimSprite.visible = false;
                    state = (byte) 1;
                    break;
                } else if (view.messageActive) {
                    break;
                } else {
                    state = (byte) 5;
                    lastStepTime = System.currentTimeMillis();
                    swingStep = (byte) 0;
                    swingSprite.setOffset(swingX[swingStep], 17);
                    swingSprite.visible = true;
                    break;
                }
            default:
                break;
        }
        
        renderScene();
    }

    /**
     * Turns both bar positions into the shot: inkBar's distance from target bends GolfGame.angle,
     * and fillBar's stop picks a powerCurve factor that scales the selected club's value.
     */
    public static void applyShot() {
        // Example: inkBar stopped at 74 gives -(74 - 66) = -8, at 58 it gives +8, and on target 0.
        short stretch =(short) ((-1) * (inkBar.value - inkBar.target));
        int shotAngle = GameData.normalizeAngle(GolfGame.angle + stretch);
        GolfGame.scrollToBall();
        HoleScreen.gameState = 3;
        int scaledPower = 0;
        // fillBar.value always lies a whole number of steps from maxValue, so frame runs from 0 to
        // 10: value 22 gives (42 - 22) / 4 = 5.
        int frame = (int) ((fillBar.maxValue - fillBar.value) / GameData.absLong((long) fillBar.step));
        
        try {
        // The product is taken in long and shifted by 16: club value 100 with powerCurve[5] =
        // 48000 gives 4800000 >> 16 = 73.
        scaledPower = (int) ((((long) view.clubs[view.selectedClub].value) * ((long) powerCurve[frame])) >> 16);
        } catch (Exception e) {
			// sin tabla de potencia el golpe sale con potencia 0
		}
        
        GolfGame.startShot(scaledPower, (short) shotAngle);
        HoleScreen.strokes++;
        // Takes GolfGame.onGreen as it stands after startShot.
        finished = GolfGame.onGreen;
    }

    protected static void onKey(int key) {
        // Keys are ignored entirely in states 1 and 5. Codes 48 and 53 are the MIDP number keys 0
        // and 5.
        if (state != (byte) 1 && state != (byte) 5) {
            // During the first-swing hints, every key but 5 is dropped until hintStep reaches 3.
            if (view.firstSwing && !HoleScreen.tutorialDone && hintStep < (byte) 3 && key != 53) {
                return;
            }
            // Runs before the state change, so each key 5 press shows the hint for the phase it
            // starts: power at the first press, direction at the second, none at the third.
            showHint(key);
            switch (key) {
                case 48:
                    // Key 0 opens the tutorial at frame 2 with the current view state as the
                    // return state; inside the tutorial it does nothing.
                    if (view.state != GolfCanvas.STATE_TUTORIAL) {
                        view.returnState = view.state;
                        TutorialScreen.frame = (byte) 2;
                        TutorialScreen.restartPending = true;
                        view.state = GolfCanvas.STATE_TUTORIAL;
                        return;
                    }
                    return;
                case 53:
                    switch (state) {
                        case (byte) 0:
                            // Both cursors get their speed from the barSpeed factor of the current
                            // terrain type before the power phase starts.
                            fillBar.setDelay(GolfGame.barSpeed[HoleScreen.getTerrainType()]);
                            inkBar.setDelay(GolfGame.barSpeed[HoleScreen.getTerrainType()]);
                            state = (byte) 2;
                            return;
                        case (byte) 2:
                            state = (byte) 3;
                            fillBar.pause();
                            GolfCanvas.playSound((byte) 9);
                            return;
                        case (byte) 3:
                            // Key 5 in state 3 stops inkBar and ends aiming.
                            inkBar.pause();
                            if (inkBar.value == inkBar.target) {
                                // When inkBar stops on target, its meter takes fillBar's frame and
                                // timing, so the two meters continue from the same point.
                                inkBar.meter.frameIndex = fillBar.meter.frameIndex;
                                inkBar.meter.lastFrameTime = fillBar.meter.lastFrameTime;
                            }
                            // Only both cursors on target give the praise message and sound 0; any
                            // other result plays sound 10.
                            if (fillBar.value == fillBar.target && inkBar.value == inkBar.target) {
                                view.setMessage("\u00a1Gran Swing!");
                                GolfCanvas.playSound((byte) 0);
                            } else {
                                GolfCanvas.playSound((byte) 10);
                            }
                            state = (byte) 6;
                            return;
                        default:
                            return;
                    }
                case -7:
                    // Key -7 is passed on to OptionsMenu, and STATE_SHOT is recorded as the state
                    // to return to from the game menu.
                    view.returnState = GolfCanvas.STATE_SHOT;
                    OptionsMenu.handleKey(key);
                    view.state = GolfCanvas.STATE_GAME_MENU;
                    OptionsMenu.menuVisible = true;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Fills a disc as a 12-sided polygon. It computes 7 points on the upper half circle, then for
     * each x between neighbouring points draws a vertical line from the upper edge down to its
     * mirror below centerY.
     */
    public static void drawFan(int centerX, int centerY, int radius, int fillColor) {
        int i;
        for (i = 0; i <= 6; i++) {
            // y is negated because screen y grows downward. For radius 24 the x offsets are 23,
            // 20, 11, 0, -12, -21, -24, since the shift floors negatives. A radius as small as 1
            // makes neighbours equal, and the divisions below throw ArithmeticException.
            fanX[i] = ((fanCos[i] * radius) >> 16) + centerX;
            fanY[i] = centerY + (-((fanSin[i] * radius) >> 16));
        }
        view.bufferGraphics.setColor(fillColor);
        for (i = 6; i >= 1; i--) {
            // Line through points i and i-1 as y = slope * x + offset, both scaled by 65535 and
            // read back with >> 16.
            int slope = ((fanY[i] - fanY[i - 1]) * 65535) / (fanX[i] - fanX[i - 1]);
            int offset = (((fanX[i] * fanY[i - 1]) - (fanX[i - 1] * fanY[i])) * 65535) / (fanX[i] - fanX[i - 1]);
            for (int pX = fanX[i]; pX <= fanX[i - 1]; pX++) {
                int pY = (slope * pX) + offset;
                // Mirrors the upper edge across centerY to give the lower half of the disc.
                int pY2 = (2 * centerY) - (pY >> 16);
                view.bufferGraphics.drawLine(pX, pY >> 16, pX, pY2);
            }
        }
    }

    static void showHint(int key) {
        // Only acts during the first swing before the tutorial is done, and only for key 5.
        if (!view.firstSwing || HoleScreen.tutorialDone) {
            return;
        }
        if (key == 53) {
            // hintStep stops at 3, so later presses keep reaching case 3 and just stop the scroll
            // text again.
            if (hintStep < (byte) 3) {
                hintStep = (byte) (hintStep + 1);
            }
            switch (hintStep) {
                case (byte) 1:
                    view.startScrollText("    PULSA 5 PARA ADQUIRIR POTENCIA. SUELTA EL CURSOR EN LA IZQDA PARA UN GOLPE MAS POTENTE.");
                    return;
                case (byte) 2:
                    view.startScrollText("    PULSA 5 PARA FIJAR LA DIRECCION. SUELTA EL CURSOR EN EL CENTRO PARA CONSEGUIR UN GOLPE MAS DIRIGIDO.");
                    return;
                case (byte) 3:
                    view.stopScrollText();
                    return;
                default:
                    return;
            }
        }
    }
}
