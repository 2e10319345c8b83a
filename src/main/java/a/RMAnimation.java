/*
 * Plays a frame animation in one of two modes fixed by the constructor flag: a vertical
 * ExtendedImage strip that drawimg shows through a clip (true), or a Sprite whose frame is set
 * directly (false). init loads the image through GameGraphics and resets the loop state. The
 * caller then calls chgFrame or chgFrameIndexed with the current time, and each call moves at most
 * one frame once chgFrameTimer ms have passed since the last change. After the last frame it wraps
 * forever when loopCount is 0, wraps until loopCount passes are done, or sets finished.
 */
package a;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;

import javax.microedition.lcdui.Graphics;

public class RMAnimation {
  public Sprite spAnimation;
  public ExtendedImage eximg;
  public short chgFrameTimer;
  public byte curFrame;
  public boolean useFrameTable;
  public byte[] frameTable;
  public boolean displaying;
  public boolean loop;
  public boolean finished;
  public byte loopCount;
  public byte loopsDone;
  int ax;
  int ay;
  byte frameCount;
  int awd;
  int ahi;
  public long lastTime;
  private boolean typeExImg;

  /**
   * In strip mode only curFrame changes; in sprite mode the sprite's frame changes and curFrame is
   * left alone until chgFrame reads it back.
   */
  public void setCurFrame(byte frame) {
    if (typeExImg)
      curFrame = frame;
    else
      spAnimation.setFrame(frame);
  }

  public void drawimg(Graphics g) {
    g.setClip(ax, ay, awd, ahi);
    // Frames are stacked vertically, so the image is shifted up by frame times frame height and
    // the clip shows one frame: with ahi 15 and curFrame 2 it is drawn at ay - 30. Anchor 20 is
    // TOP|LEFT.
    if (useFrameTable) g.drawImage(eximg.getImage(), ax, ay - frameTable[curFrame] * ahi, 20);
    else g.drawImage(eximg.getImage(), ax, ay - curFrame * ahi, 20);
    // Restores the clip to the full width and reservedSize height so later drawing is not cut to
    // this frame.
    g.setClip(0, 0, GameGraphics.screenWidth, GameGraphics.reservedSize);
  }


  public RMAnimation(boolean animtype) {
    spAnimation = null;
    eximg = null;
    frameTable = null;
    typeExImg = animtype;
    useFrameTable = false;
    loop = false;
    displaying = false;
  }

  public void setFrameTable(byte[] pFrameTable) {
    useFrameTable = true;
    // frameCount now follows the table length, but a later init call overwrites it with its own
    // argument, so call this after init.
    frameCount = (byte) pFrameTable.length;
    frameTable = new byte[frameCount];
    for (byte i = 0; i < frameCount; i++)
      frameTable[i] = pFrameTable[i];
  }

  public boolean init(boolean bDisplay, short pFrameTime, boolean bLoop, byte animLoopCount, int x, int y,
                      byte frameCount, boolean hasAlpha) {

    this.frameCount = frameCount;
    if (typeExImg) {
      RMLocation loc = new RMLocation();
      eximg = GameGraphics.readExtendedImage(loc);
      awd = loc.x;
      ahi = loc.y;
      // Per-frame height comes from the total height: a 60-pixel strip with 4 frames gives 15.
      ahi = ahi / this.frameCount;
      curFrame = 0;
      ax = x;
      ay = y;
    } else {
      spAnimation = GameGraphics.readImg(hasAlpha, this.frameCount);
      spAnimation.setFrame(0);
      spAnimation.setPosition(x, y);
    }

    chgFrameTimer = pFrameTime;
    displaying = bDisplay;
    // Loop settings and finished are reset only when the animation starts displayed; otherwise
    // they keep their previous values.
    if (displaying) {
      finished = false;
      loop = bLoop;
      loopCount = animLoopCount;
      loopsDone = 0;
    }
    // With lastTime at 0, the first chgFrame call with a clock time changes the frame at once.
    lastTime = 0;
    return true;
  }

  public void Add2Gom(GraphicObjectManager objman) {
    objman.addObject(spAnimation);
  }

  /**
   * Only drawimg reads ax and ay, so this moves strip mode only; sprite position is set through
   * the sprite.
   */
  public void setpos(byte x, byte y) {
    ax = x;
    ay = y;
  }

  public void chgFrame(long pTime) {
    if (!displaying)
      return;
    if (finished)
      return;
    if (pTime - lastTime >= chgFrameTimer) {
      // Reads the sprite's frame back so curFrame tracks changes made through setCurFrame.
      if (!typeExImg)
        curFrame = (byte) spAnimation.getFrame();
      if (curFrame < frameCount - 1) {
        if (typeExImg)
          curFrame++;
        else spAnimation.setFrame(curFrame + 1);
        lastTime = pTime;
      } else if (loop) {
        if (loopCount == 0) {
          if (typeExImg)
            curFrame = 0;
          else spAnimation.setFrame(0);
          lastTime = pTime;
        } else {
          // With loopCount 3 the animation wraps after its first and second pass and sets finished
          // at the end of the third.
          loopsDone++;
          if (loopsDone < loopCount) {
            if (typeExImg)
              curFrame = 0;
            else spAnimation.setFrame(0);
            lastTime = pTime;
          } else finished = true;
        }
      } else finished = true;
    }
  }

  /**
   * Like chgFrame, but in sprite mode curFrame is a position in frameTable and the sprite shows
   * the frame stored there: a table {0, 2, 1} shows frames 0, 2, 1. In strip mode curFrame still
   * steps, and drawimg maps it through the table when useFrameTable is set.
   */
  public void chgFrameIndexed(long pTime) {
    if (!displaying)
      return;
    if (finished)
      return;
    if (pTime - lastTime >= chgFrameTimer) {
      if (curFrame < frameCount - 1) {
        if (typeExImg)
          curFrame++;
        else spAnimation.setFrame(frameTable[++curFrame]);
        lastTime = pTime;
      } else if (loop) {
        if (loopCount == 0) {
          if (typeExImg)
            curFrame = 0;
          else spAnimation.setFrame(frameTable[curFrame = 0]);
          lastTime = pTime;
        } else {
          loopsDone++;
          if (loopsDone < loopCount) {
            if (typeExImg)
              curFrame = 0;
            else spAnimation.setFrame(frameTable[curFrame = 0]);
            lastTime = pTime;
          } else finished = true;
        }
      } else finished = true;
    }
  }
}
