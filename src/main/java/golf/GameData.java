package golf;

import java.io.DataInputStream;
import java.io.InputStream;

public class GameData {
   public static short boardWidth = 96;
   public static short boardHeight = 64;
   public static int[] sinTable = null;
   public static int[] cosTable = null;
   public static final byte glyphRows = 5;
   public static int imageWidth = 0;
   public static int imageHeight = 0;
   public static byte fontScale = 2;
   public static String resourcePath = "/a/res/";
   public static DataInputStream resourceStream = null;
   static GolfCanvas canvas = null;
   public static byte[][] glyphData = null;
   public static short gameState = 0;
   static byte[] rowBuffer = null;
   static int twoPi = 6433;
   static int pi = 3216;
   static int halfPi = 1608;
   static int quarterPi = 804;
   static int epsilon = 10;
   static int tanLimitLow = 1013;
   static int tanLimitHigh = 1034;
   static int tanOffsetPos = halfPi;
   static int tanOffsetNeg = -halfPi;

   public static void loadImages() {
      Object anchor = new Object();

      try {
         resourceStream = new DataInputStream(anchor.getClass().getResourceAsStream(String.valueOf(String.valueOf(resourcePath)).concat("all.img")));
      } catch (Exception ex) {
         ;
      }
   }

   public static void loadGlyphs() {
      byte[] header = null;
      rowBuffer = new byte[5];
      glyphData = new byte[59][5];

      try {
         // skip the 6-byte header, then read 59 glyphs of 5 rows each
         header = new byte[6];
         resourceStream.readFully(header, 0, 6);

         for (byte glyph = 0; glyph < '\u003b'; glyph = (byte)(glyph + 1)) {
            resourceStream.readFully(glyphData[glyph], 0, 5);
         }
      } catch (Exception ex) {
         ;
      }
   }

   public static void drawText(String text, int x, int y, boolean normal) {
      if ((text.length() & 1) != 0) {
         text = String.valueOf(String.valueOf(text)).concat(" ");
      }

      int column = 0;
      byte length = (byte)text.length();
      int row = 0;
      if (normal) {
         byte index = 0;

         while (true) {
            if (index >= length) {
               return;
            }

            byte left = (byte)(text.charAt(index) - ' ');
            byte right = (byte)(text.charAt(index + 1) - ' ');
            short offset = 0;

            // two 4-pixel-wide glyphs are packed into each 8-pixel row
            for (byte line = 0; line < '\u0005'; offset++) {
               rowBuffer[offset] = (byte)(glyphData[left][line] & 240 | (glyphData[right][line] & 240) >> 4);
               line++;
            }

            canvas.directGraphics.drawPixels(rowBuffer, null, 0, 8, x, y, 8, 5, 0, 1);
            index += 2;
            x += 8;
         }
      } else {
         byte index = 0;

         while (true) {
            if (index >= length) {
               return;
            }

            byte left = (byte)(text.charAt(index) - ' ');
            byte right = (byte)(text.charAt(index + 1) - ' ');
            short offset = 0;

            for (byte line = 0; line < '\u0005'; offset++) {
               rowBuffer[offset] = (byte)(~glyphData[left][line] & 240 | (~glyphData[right][line] & 240) >> 4);
               line++;
            }

            canvas.directGraphics.drawPixels(rowBuffer, null, 0, 8, x, y, 8, 5, 0, 1);
            index += 2;
            x += 8;
         }
      }
   }

   public static void drawTextBackward(String text, int x, int y, boolean normal) {
      x -= 8;
      if ((x & 7) != 0) {
         text = "BAD X.";
      }

      if ((text.length() & 1) != 0) {
         text = " ".concat(String.valueOf(String.valueOf(text)));
      }

      int column = 0;
      byte length = (byte)text.length();
      int row = 0;
      int index;
      short offset;
      byte line;
      byte left;
      byte right;
      if (normal) {
         for (index = length - 2; index >= 0; x -= 8) {
            left = (byte)(text.charAt(index) - ' ');
            right = (byte)(text.charAt(index + 1) - ' ');
            offset = 0;

            for (line = 0; line < '\u0005'; offset++) {
               rowBuffer[offset] = (byte)(glyphData[left][line] & 240 | (glyphData[right][line] & 240) >> 4);
               line++;
            }

            canvas.directGraphics.drawPixels(rowBuffer, null, 0, 8, x, y, 8, 5, 0, 1);
            index -= 2;
         }
      } else {
         for (index = length - 2; index >= 0; x -= 8) {
            left = (byte)(text.charAt(index) - ' ');
            right = (byte)(text.charAt(index + 1) - ' ');
            offset = 0;

            for (line = 0; line < '\u0005'; offset++) {
               rowBuffer[offset] = (byte)(~glyphData[left][line] & 240 | (~glyphData[right][line] & 240) >> 4);
               line++;
            }

            canvas.directGraphics.drawPixels(rowBuffer, null, 0, 8, x, y, 8, 5, 0, 1);
            index -= 2;
         }
      }
   }

   public static void loadTrigTables() {
      sinTable = new int[360];
      cosTable = new int[360];
      Object anchor = new Object();

      try {
         InputStream in = anchor.getClass().getResourceAsStream(String.valueOf(String.valueOf(resourcePath)).concat("trig.bin"));
         DataInputStream data = new DataInputStream(in);
         canvas.advanceLoading();

         for (int index = 0; index < 360; index++) {
            sinTable[index] = data.readInt();
         }

         canvas.advanceLoading();

         for (int index = 0; index < 360; index++) {
            cosTable[index] = data.readInt();
         }

         data.close();
      } catch (Exception ex) {
         ;
      }
   }

   // Square root in 10-bit fixed point by Newton iteration.
   static int sqrtFixed(long value) {
      if (value <= 1L) {
         return (int)value;
      } else {
         long scaled = value << 20;
         long guess = 1024L;
         long delta = 0L;
         long tolerance = 10L;
         long diff = 0L;
         long spare = 0L;
         int iterations = 0;

         long next;
         do {
            next = (guess * guess + scaled) / (guess * 2L);
            diff = next - guess;
            long absDiff;
            if (diff >= 0L) {
               absDiff = diff;
            } else {
               diff = -diff;
               absDiff = diff;
            }

            delta = absDiff;
            guess = next;
         } while (delta > tolerance && iterations++ < 30);

         int result = (int)next;
         if (result < 0) {
            result = -result;
         }

         return result;
      }
   }

   public static int combineBytes(byte high, byte low) {
      return (low & 255) + ((high & 255) << 8);
   }

   public static byte[] readSection(byte[] target) {
      byte[] result = null;
      Object spare = null;
      int reserved = 0;

      try {
         byte[] header = new byte[7];
         resourceStream.readFully(header, 0, 7);
         imageWidth = combineBytes(header[1], header[2]);
         imageHeight = combineBytes(header[3], header[4]);
         int length = combineBytes(header[5], header[6]);
         if (target == null) {
            result = new byte[length];
            resourceStream.readFully(result, 0, length);
         } else {
            resourceStream.readFully(target, 0, length);
         }
      } catch (Exception ex) {
         ;
      }

      if (target == null) {
         return result;
      } else {
         return null;
      }
   }

   public static PixelImage readImage(boolean hasMask, int kind) {
      byte[] pixels = null;
      byte[] mask = null;
      Object spare = null;
      PixelImage image = null;
      int reserved = 0;
      int width = 0;
      int height = 0;

      try {
         byte[] header = new byte[7];
         resourceStream.readFully(header, 0, 7);
         width = combineBytes(header[1], header[2]);
         height = combineBytes(header[3], header[4]);
         int length = combineBytes(header[5], header[6]);
         Object pending = null;
         pixels = new byte[length];
         resourceStream.readFully(pixels, 0, length);
         if (hasMask) {
            mask = new byte[length];
            resourceStream.readFully(mask, 0, length);
         }
      } catch (Exception ex) {
         ;
      }

      image = new PixelImage(pixels, mask, width, height, kind);
      return image;
   }

   // Angle of the vector (x, y) in 10-bit fixed-point radians, from 0 to twoPi.
   static int atan2Fixed(int y, int x) {
      if (x == 0) {
         if (y < 0) {
            return 3 * halfPi;
         } else {
            return y > 0 ? halfPi : 0;
         }
      } else if (y == 0) {
         if (x < 0) {
            return pi;
         } else {
            return x > 0 ? 0 : 0;
         }
      } else {
         long scaledY = y << 10;
         long scaledX = x;
         if (scaledY < 0L) {
            scaledY = -scaledY;
         }

         if (scaledX < 0L) {
            scaledX = -scaledX;
         }

         long angle = sinFixed(scaledY / scaledX);
         if (x < 0 && y > 0) {
            angle = pi - angle;
         }

         if (x < 0 && y < 0) {
            angle = pi + angle;
         }

         if (x > 0 && y < 0) {
            angle = twoPi - angle;
         }

         return (int)angle;
      }
   }

   static long absLong(long value) {
      if (value < 0L) {
         value = -value;
      }

      return value;
   }

   // Arctangent of a 10-bit fixed-point value by series expansion.
   static long sinFixed(long value) {
      if (absLong(value) < (long)tanLimitLow) {
         long sum = 1024L;
         long square = value * value >> 10;
         long divisor = 1L;
         long power = sum;
         long term;
         do {
            long oddPower = power * square >> 10;
            long evenPower = oddPower * square >> 10;
            power = evenPower;
            long oddDivisor = divisor + 2;
            long oddTerm = oddPower / oddDivisor;
            divisor = oddDivisor + 2;
            term = evenPower / divisor;
            sum = sum - oddTerm + term;
         } while (term > (long)epsilon);

         return value * sum >> 10;
      } else if (absLong(value) > (long)tanLimitHigh) {
         // large values use atan(x) = +-pi/2 - atan(1/x)
         long sum = -1024L;
         long inverse = 1048576L / value;
         long square = inverse * inverse >> 10;
         long divisor = 1L;
         long power = 1024L;
         long term;
         do {
            long oddPower = power * square >> 10;
            long evenPower = oddPower * square >> 10;
            power = evenPower;
            long oddDivisor = divisor + 2;
            long oddTerm = oddPower / oddDivisor;
            divisor = oddDivisor + 2;
            term = evenPower / divisor;
            sum = sum + oddTerm - term;
         } while (term > (long)epsilon);

         if (inverse > 0L) {
            return (sum * inverse >> 10) + (long)tanOffsetPos;
         }

         return (sum * inverse >> 10) + (long)tanOffsetNeg;
      } else {
         return value < 0L ? (long)(-quarterPi) : (long)quarterPi;
      }
   }

   static int normalizeAngle(int angle) {
      while (angle >= 360) {
         angle -= 360;
      }

      while (angle < 0) {
         angle += 360;
      }

      return angle;
   }
}
