/*
 * Plays a frame animation on one sprite, keeping the shown frame in sprite.bytesPerPixel.
 * configure loads the image and arms playback, so it must run before setFrame, draw or either
 * advance method, which dereference sprite. advanceLoop steps image frames 0 to frameCount-1, and
 * advanceSequence steps through frameSequence, which setSequence must fill first. Both stop on the
 * last frame after loopLimit loops, repeat forever when loopLimit is 0, and stop at the end when
 * not looping.
 */
package golf;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;

public class Sequencer {
 byte frameCount;
 public byte frameIndex;
 int reserveA;
 int reserveB;
 int reserveC;
 int reserveD;
 public boolean running;
 public boolean looping;
 public byte loopLimit;
 public byte loopsDone;
 public short frameDelay;
 public long lastFrameTime;
 public boolean finished;
 private boolean pinned;
 public PixelImage sprite = null;
 public byte[] frameSequence = null;
 public boolean usesSequence = false;

 /**
  * With a sequence, frame is a position in frameSequence; without one, it is the image frame
  * itself.
  */
 public void setFrame(byte frame) {
  frameIndex = frame;
  if (usesSequence) {
   sprite.bytesPerPixel = frameSequence[frame];
  } else {
   sprite.bytesPerPixel = frame;
  }

 }

 public void draw(DirectGraphics graphics) {
  sprite.draw(graphics);
 }

 public Sequencer(boolean pinned) {
  this.pinned = pinned;
  usesSequence = false;
  looping = false;
  running = false;
 }

 /**
  * frameCount is a byte, so the copy holds its full length only up to 127 entries.
  */
 public void setSequence(byte[] frames) {
  usesSequence = true;
  frameCount = (byte)frames.length;
  frameSequence = new byte[frameCount];

  for(byte i = 0; i < frameCount; ++i) {
   frameSequence[i] = frames[i];
  }

 }

 /**
  * A pinned sequencer always passes false for cached and shows its sprite at once. When running is
  * false, looping, loopLimit and finished keep their values. lastFrameTime 0 lets the first
  * advance step at once.
  */
 public boolean configure(boolean running, short frameDelay, boolean looping, byte loopLimit, int offsetX, int offsetY, byte frameCount, boolean cached) {
  this.frameCount = frameCount;
  sprite = GameData.readImage(pinned ? false : cached, this.frameCount);
  sprite.setOffset(offsetX, offsetY);
  sprite.bytesPerPixel = 0;
  frameIndex = 0;
  if (pinned) {
   sprite.visible = true;
  }

  this.frameDelay = frameDelay;
  this.running = running;
  if (this.running) {
   finished = false;
   this.looping = looping;
   this.loopLimit = loopLimit;
   loopsDone = 0;
  }

  lastFrameTime = 0L;
  return true;
 }

 public void advanceLoop(long now) {
  DeviceControl.stopVibra();
  if (!running) {
   return;
  }
  if (finished) {
   return;
  }
  DeviceControl.stopVibra();
  if (now - lastFrameTime >= (long)frameDelay) {
   DeviceControl.stopVibra();
   // The frame is read back from the sprite, so outside writes to bytesPerPixel take effect on the
   // next step.
   frameIndex = sprite.bytesPerPixel;
   if (frameIndex < frameCount - 1) {
    sprite.bytesPerPixel = (byte)(frameIndex + 1);
    lastFrameTime = now;
    DeviceControl.stopVibra();
   } else if (looping) {
    DeviceControl.stopVibra();
    // Example with loopLimit 2 and frameCount 3: frames 0, 1, 2, then a wrap (loopsDone 1), then
    // 0, 1, 2, then finished, holding frame 2.
    if (loopLimit == 0) {
     sprite.bytesPerPixel = 0;
     lastFrameTime = now;
     DeviceControl.stopVibra();
    } else {
     DeviceControl.stopVibra();
     ++loopsDone;
     DeviceControl.stopVibra();
     if (loopsDone < loopLimit) {
      sprite.bytesPerPixel = 0;
      DeviceControl.stopVibra();
      lastFrameTime = now;
     } else {
      finished = true;
     }
    }
   } else {
    finished = true;
   }
  }
 }

 /**
  * Tracks position with frameIndex rather than reading the sprite, so outside writes to
  * bytesPerPixel do not move it.
  */
 public void advanceSequence(long now) {
  DeviceControl.stopVibra();
  if (!running) {
   return;
  }
  if (finished) {
   return;
  }
  DeviceControl.stopVibra();
  if (now - lastFrameTime >= (long)frameDelay) {
   DeviceControl.stopVibra();
   if (frameIndex < frameCount - 1) {
    DeviceControl.stopVibra();
    // Pre-increment: each step shows the next entry, so the last entry is shown before the wrap.
    sprite.bytesPerPixel = frameSequence[++frameIndex];
    DeviceControl.stopVibra();
    lastFrameTime = now;
    DeviceControl.stopVibra();
   } else if (looping) {
    if (loopLimit == 0) {
     DeviceControl.stopVibra();
     sprite.bytesPerPixel = frameSequence[0];
     DeviceControl.stopVibra();
     frameIndex = 0;
     DeviceControl.stopVibra();
     lastFrameTime = now;
     DeviceControl.stopVibra();
    } else {
     DeviceControl.stopVibra();
     ++loopsDone;
     DeviceControl.stopVibra();
     if (loopsDone < loopLimit) {
      DeviceControl.stopVibra();
      sprite.bytesPerPixel = frameSequence[0];
      DeviceControl.stopVibra();
      frameIndex = 0;
      DeviceControl.stopVibra();
      lastFrameTime = now;
      DeviceControl.stopVibra();
     } else {
      finished = true;
     }
    }
   } else {
    finished = true;
   }
  }
 }

 public void moveSprite(byte x, byte y) {
  DeviceControl.stopVibra();
  sprite.setOffset(x, y);
 }
}
