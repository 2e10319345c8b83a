/*
 * Shows a four-page tutorial drawn into the canvas buffer with Graphics and Nokia DirectGraphics.
 * start must be called first, to take the canvas graphics and reset the page. After that,
 * handleKey moves frame forward or back, and onTick repaints the current page on each tick. A
 * frame of -1 marks the tutorial as finished: an exit key, stepping past the last page, or any key
 * while restartPending is set all lead there. Every page shares a framed white panel, a black
 * title strip and bitmap key icons, with labels written through GameData.drawText.
 */
package golf;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

class TutorialScreen {
   /**
    * Page shown before the last key press; recorded on every key handled while restartPending is
    * false.
    */
   static byte prevFrame = 0;
   public static boolean restartPending = false;
   static Graphics graphics = null;
   static DirectGraphics directGraphics = null;
   public static byte frame = 0;
   static boolean vibrationOn = false;
   public static byte frameCount = 4;
   /**
    * Small bitmaps passed to drawPixels; its rotation argument of 90, 180 or 270 turns
    * triangleIcon and chevronIcon to point different ways.
    */
   static byte[] triangleIcon = new byte[]{16, 48, Byte.MAX_VALUE, -1, Byte.MAX_VALUE, 48, 16, 0};
   static byte[] chevronIcon = new byte[]{32, Byte.MAX_VALUE, -1, Byte.MAX_VALUE, 32, 0, 0, 0};
   /**
    * Drawn 16 by 16 and passed as its own mask, so only its set pixels cover the panel.
    */
   static byte[] arcIcon = new byte[]{-8, -4, -2, -1, -1, -1, -1, -1, -2, -4, -8, 0, 0, 0, 0, 0, 0, 1, 3, 7, 7, 7, 7, 7, 3, 1, 0, 0, 0, 0, 0, 0};

   public static void start(GolfCanvas canvas) {
      prevFrame = 0;
      frame = 0;
      graphics = canvas.bufferGraphics;
      directGraphics = canvas.directGraphics;
      restartPending = false;
   }

   public static void handleKey(int keyCode) {
      if (restartPending) {
         frame = -1;
         restartPending = false;
      } else {
         prevFrame = frame;
         // Down and keys 6 and 8 advance, up and keys 2 and 4 go back, and keys 5 and 7 end the
         // tutorial; codes 50 to 56 are the character codes of the digits 2 to 8.
         if (keyCode != -2 && keyCode != 54 && keyCode != 56) {
            if (keyCode == -1 || keyCode == 50 || keyCode == 52) {
               if (frame > 0) {
                  --frame;
               }
            } else if (keyCode == 55 || keyCode == 53) {
               frame = -1;
            }
         } else {
            ++frame;
            // Stepping past the last page ends the tutorial: from page 3 with frameCount 4, frame
            // becomes 4 and then -1.
            if (frame >= frameCount) {
               frame = -1;
            }
         }

      }
   }

   public static void onTick() {
      DeviceControl.stopVibra();
      byte current = frame;
      // Nothing is drawn for -1 or for any frame at or beyond frameCount.
      if (current >= 0 && frameCount > current) {
         System.gc();
         paintFrame(frame);
         System.gc();
      }
   }

   public static void paintFrame(byte index) {
      graphics.setColor(0);
      // The fill sits one pixel inside each edge of the 61 by 60 outline, so the border survives;
      // an index outside 0 to 3 leaves just this empty panel.
      graphics.drawRect(17, 2, 61, 60);
      graphics.setColor(16777215);
      graphics.fillRect(18, 3, 60, 59);
      switch (index) {
         case 0:
            paintView();
            break;
         case 1:
            paintAim();
            break;
         case 2:
            paintPower();
            break;
         case 3:
            paintTrees();
      }

   }

   public static void paintView() {
      graphics.setColor(0);
      graphics.fillRect(17, 2, 61, 8);
      graphics.drawLine(17, 48, 78, 48);
      directGraphics.drawPixels(triangleIcon, null, 0, 8, 30, 14, 8, 8, 180, -1);
      directGraphics.drawPixels(triangleIcon, null, 0, 8, 61, 37, 8, 8, 0, -1);
      directGraphics.drawPixels(arcIcon, arcIcon, 0, 16, 44, 14, 16, 16, 0, -1);
      directGraphics.drawPixels(arcIcon, arcIcon, 0, 16, 44, 34, 16, 16, 0, -1);
      directGraphics.drawPixels(arcIcon, arcIcon, 0, 16, 23, 50, 16, 16, 0, -1);
      // drawText packs two 4-pixel glyphs into each 8-pixel block, so these 14 characters cover 56
      // pixels; a leading space, as in " VER RECORRIDO" below, shifts the text right by one glyph.
      GameData.drawText("VER  RECORRIDO", 21, 4, true);
      GameData.drawText("2", 48, 17, true);
      GameData.drawText("8", 48, 37, true);
      GameData.drawText("5", 27, 53, true);
      graphics.setColor(16777215);
      graphics.drawLine(55, 13, 55, 43);
      graphics.drawLine(34, 53, 34, 58);
      // With false, drawText draws the inverted glyph rows.
      GameData.drawText(" VER RECORRIDO", 19, 27, false);
      GameData.drawText(" SIGUIENTE", 35, 50, false);
      GameData.drawText(" FASE", 45, 56, false);
   }

   public static void paintAim() {
      directGraphics.drawPixels(chevronIcon, null, 0, 8, 20, 11, 8, 8, 270, -1);
      directGraphics.drawPixels(chevronIcon, null, 0, 8, 67, 7, 8, 8, 90, -1);
      directGraphics.drawPixels(chevronIcon, null, 0, 8, 20, 42, 8, 8, 270, -1);
      directGraphics.drawPixels(chevronIcon, null, 0, 8, 67, 38, 8, 8, 90, -1);
      directGraphics.drawPixels(arcIcon, arcIcon, 0, 16, 24, 16, 16, 16, 0, -1);
      directGraphics.drawPixels(arcIcon, arcIcon, 0, 16, 24, 30, 16, 16, 0, -1);
      directGraphics.drawPixels(arcIcon, arcIcon, 0, 16, 60, 16, 16, 16, 0, -1);
      directGraphics.drawPixels(arcIcon, arcIcon, 0, 16, 60, 30, 16, 16, 0, -1);
      directGraphics.drawPixels(arcIcon, arcIcon, 0, 16, 23, 50, 16, 16, 0, -1);
      graphics.setColor(0);
      graphics.fillRect(17, 2, 61, 8);
      GameData.drawText("APUNTAR", 34, 4, true);
      GameData.drawText("1", 28, 19, true);
      GameData.drawText("4", 28, 33, true);
      GameData.drawText("3", 64, 19, true);
      GameData.drawText("6", 64, 33, true);
      GameData.drawText("5", 27, 53, true);
      graphics.drawLine(17, 48, 78, 48);
      graphics.drawLine(17, 28, 78, 28);
      graphics.setColor(16777215);
      graphics.drawLine(35, 19, 35, 23);
      graphics.drawLine(35, 33, 35, 37);
      graphics.drawLine(71, 19, 71, 23);
      graphics.drawLine(71, 33, 71, 37);
      graphics.drawLine(34, 53, 34, 58);
      GameData.drawText(" SIGUIENTE", 35, 50, false);
      GameData.drawText(" FASE", 45, 56, false);
      GameData.drawText("PALO", 40, 11, false);
      GameData.drawText("APUNTAR", 34, 42, false);
   }

   public static void paintPower() {
      graphics.setColor(0);
      graphics.fillRect(17, 2, 61, 8);
      graphics.drawLine(17, 48, 78, 48);
      GameData.drawText("=LANZAR!", 32, 4, true);
      directGraphics.drawPixels(arcIcon, arcIcon, 0, 16, 28, 50, 16, 16, 0, -1);
      GameData.drawText("5", 32, 53, true);
      AnimatedPixels fill = Game.fillBar;
      // The fill bar's height is used as the scan length and the drawn width, and its width as the
      // drawn height.
      directGraphics.drawPixels(fill.pixels, null, 0, fill.height, 24, 17, fill.height, fill.width, 0, -1);
      AnimatedPixels ink = Game.inkBar;
      // Only a 44 by 9 area of the ink bar is shown, and the fillRect below paints its top two
      // rows white.
      directGraphics.drawPixels(ink.pixels, null, 0, ink.height, 27, 32, 44, 9, 0, -1);
      graphics.setColor(16777215);
      graphics.drawLine(39, 53, 39, 58);
      // Zero-length lines plot single white pixels at x 24, y 17 and y 26.
      graphics.drawLine(24, 17, 24, 17);
      graphics.drawLine(24, 26, 24, 26);
      graphics.fillRect(27, 32, 44, 2);
      graphics.setColor(0);
      graphics.drawLine(72, 18, 72, 25);
      graphics.drawLine(28, 23, 28, 30);
      GameData.drawText("=LANZAR!", 44, 53, false);
      GameData.drawText("POTENCIA", 32, 11, false);
      GameData.drawText(" MAX. POTENCIA", 19, 28, false);
      GameData.drawText("DIRECCION", 31, 42, false);
   }

   public static void paintTrees() {
      graphics.setColor(0);
      graphics.fillRect(17, 2, 61, 8);
      graphics.drawLine(17, 48, 78, 48);
      GameData.drawText("ARBOLES", 34, 4, true);
      directGraphics.drawPixels(arcIcon, arcIcon, 0, 16, 23, 50, 16, 16, 0, -1);
      GameData.drawText("5", 27, 53, true);
      graphics.setColor(16777215);
      graphics.drawLine(34, 53, 34, 58);
      GameData.drawText(" SIGUIENTE", 34, 50, false);
      GameData.drawText(" FASE", 44, 56, false);
      GameData.drawText("UTILIZAR", 32, 17, false);
      GameData.drawText("7I, 8I, 9I", 29, 25, false);
      // Eleven characters, so drawText appends a space and draws six blocks, 48 pixels wide.
      GameData.drawText("PARA EVITAR", 27, 33, false);
      GameData.drawText("LOS ARBOLES", 27, 41, false);
   }
}
