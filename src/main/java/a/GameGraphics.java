/*
 * Static graphics and fixed-point math helpers for the game. loadimg opens one packed resource
 * stream, and loadFontData, readExtendedImage, readBytes and readImg then read from it one after
 * another, so they must be called in the order the blocks are stored. Each block starts with a
 * 6-byte little-endian header. DrawStr and drawStrRight draw text into pGame.ExScreenImg from the
 * loaded font, and loadTrigTables calls pGame.progress, so pGame must be set before any of these.
 * Angle and root values use 10 fractional bits, so 1024 means 1.0.
 */
package a;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Sprite;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

public class GameGraphics {

    public static short screenWidth = 104;
    public static short screenHeight = 64;
    public static short reservedSize = 80;
    public static int[] sinTable = null;
    public static int[] cosTable = null;
    public static final byte fontHeight = 5;
    public static short imageWidth;
    public static short imageHeight;
    public static byte PikaScale = 2;
    public static String respath = "resource:a\\res\\";
    public static InputStream instream = null;
    static RMGame pGame = null;
    /**
     * One row of 5 bytes per glyph, for characters 32 up to 90, since only 59 glyphs are loaded; a
     * character outside that range gives an index outside the array.
     */
    public static byte[][] ttfont = null;
    public static short tempValue;
    /**
     * Holds the 5 one-byte rows of the current 8-pixel block and is reused for every block, so
     * drawing is not reentrant.
     */
    static byte[] glyphBuffer = null;

    /**
     * Angles scaled by 1024: 0x1921 is 6433, 0xc90 is 3216, 0x648 is 1608 and 0x324 is 804.
     */
    static int TWO_PI_10 = 0x00001921;
    static int PI_10 = 0x00000c90;
    static int halfPI_10 = 0x00000648;
    static int QUARTER_PI_10 = 0x00000324;
    static int precision = 10;
    /**
     * Ratios between these two limits, that is close to 1024, skip the series and return plus or
     * minus a quarter pi.
     */
    static int SMALL_LIMIT = 1013;
    static int LARGE_LIMIT = 1034;
    static int halfPiOffset = halfPI_10;
    static int negHalfPI_10 = -halfPI_10;

    public GameGraphics() {


    }

    public static void loadimg() {
        try {
            String strOpen = respath + "all.img";

            // Any failure is swallowed and leaves instream null, so every later read then fails
            // silently as well.
            instream = Connector.openInputStream(strOpen);

        } catch (Exception ex) {
        }
    }

    public static void loadFontData() {
        byte[] header = null;
        glyphBuffer = new byte[fontHeight];
        ttfont = new byte[59][fontHeight];
        try {
            // The 6-byte block header is read and ignored; the glyph rows follow directly.
            header = new byte[6];
            instream.read(header, 0, 6);
            byte glyph = 0;
            while (glyph < 59) {
                instream.read(ttfont[glyph], 0, fontHeight);
                glyph = (byte) (glyph + 1);
            }
        } catch (Exception exception1) {
        }
    }

    // Each 8-pixel block packs two 4-pixel-wide glyphs (high nibbles of both characters).
    public static void DrawStr(String str, int x, int y, boolean reverse) {
        String text;
        // x must be a multiple of 8, because each setPixels call writes whole bytes; a misaligned
        // x draws the text BAD X. instead.
        if ((x & 7) != 0) {
            text = "BAD X.";
        } else {
            text = str;
        }
        // Text is consumed two characters at a time, so odd lengths get a trailing blank; len and
        // i are bytes, so text must stay under 128 characters.
        if ((text.length() & 1) != 0) {
            text = text + " ";
        }
        byte len = (byte) text.length();
        if (reverse) {
            byte i = 0;
            while ((int) i < (int) len) {
                byte ch1 = (byte) (text.charAt(i) - 32);
                byte ch2 = (byte) (text.charAt((int) i + 1) - 32);
                short row = 0;
                byte j = 0;
                while ((int) j < fontHeight) {
                    byte b = ttfont[ch1][j];
                    // With reverse set the glyph bits are copied as they are; for example rows
                    // 0xA0 and 0x60 give 0xA6.
                    glyphBuffer[row] = (byte) ((b & 0xf0) | ((ttfont[ch2][j]
                            & 0xf0) >> 4));
                    j = (byte) (j + 1);
                    row+=1;
                }
                pGame.ExScreenImg.setPixels(glyphBuffer, x, y, 8, fontHeight);
                i = (byte) (i + 2);
                x += 8;
            }

        } else {
            byte i = 0;
            while ((int) i < (int) len) {
                byte ch1 = (byte) (text.charAt(i) - 32);
                byte ch2 = (byte) (text.charAt((int) i + 1) - 32);
                short row = 0;
                byte j = 0;
                while ((int) j < fontHeight) {
                    byte b = ttfont[ch1][j];
                    // Without reverse both nibbles are inverted first, so rows 0xA0 and 0x60 give
                    // 0x50 and 0x09, that is 0x59.
                    glyphBuffer[row] = (byte) ((~b & 0xf0) | ((~ttfont[ch2][j]
                            & 0xf0) >> 4));
                    j = (byte) (j + 1);
                    row+=1;
                }
                pGame.ExScreenImg.setPixels(glyphBuffer, x, y, 8, fontHeight);
                i = (byte) (i + 2);
                x += 8;
            }
        }
    }

    public static void drawStrRight(String str, int x, int y, boolean reverse) {
        String text;
        // x is the right edge, so the last block starts 8 pixels to its left; the alignment test
        // still works because x and x - 8 share their low 3 bits.
        x -= 8;
        if ((x & 7) != 0) {
            text = "BAD X.";
        } else {
            text = str;
        }
        if ((text.length() & 1) != 0) {
            // Padding goes in front here so that the last character stays against the right edge.
            text = " " + text;
        }

        byte len = (byte) text.length();
        if (reverse) {
            // Pairs are drawn from the end leftwards; for example AB C at x 40 draws its last two
            // characters at 32 and AB at 24.
            byte i = (byte) (len - 2);
            while ((int) i >= 0) {
                byte char1 = (byte) (text.charAt(i) - 32);
                byte char2 = (byte) (text.charAt((int) i + 1) - 32);
                short row = 0;
                byte j = 0;
                while ((int) j < fontHeight) {
                    byte b = ttfont[char1][j];
                    glyphBuffer[row] = (byte) ((b & 0xf0) | ((ttfont[char2][j]
                            & 0xf0) >> 4));
                    j = (byte) (j + 1);
                    row+=1;
                }
                pGame.ExScreenImg.setPixels(glyphBuffer, x, y, 8, fontHeight);
                i = (byte) (i - 2);
                x -= 8;
            }

        } else {
            byte i = (byte) (len - 2);
            while ((int) i >= 0) {
                byte char1 = (byte) (text.charAt(i) - 32);
                byte char2 = (byte) (text.charAt((int) i + 1) - 32);
                short row = 0;
                byte j = 0;
                while ((int) j < fontHeight) {
                    byte b = ttfont[char1][j];
                    glyphBuffer[row] = (byte) ((~b & 0xf0) | ((~ttfont[char2][j]
                            & 0xf0) >> 4));
                    j = (byte) (j + 1);
                    row+=1;
                }
                pGame.ExScreenImg.setPixels(glyphBuffer, x, y, 8, fontHeight);
                i = (byte) (i - 2);
                x -= 8;
            }
        }
    }

    public static void loadTrigTables() {
        InputStream stream;
        // Both tables have 360 entries, matching the 0 to 359 range CorrectDegree returns.
        sinTable = new int[360];
        cosTable = new int[360];
        try {
            stream = Connector.openInputStream(respath + "trig.bin");
            DataInputStream data = new DataInputStream(stream);
            // Progress is reported before each of the two 360-int reads.
            pGame.progress();
            for (int i = 0; i < 360; i++) {
                sinTable[i] = data.readInt();
            }
            pGame.progress();
            for (int j = 0; j < 360; j++) {
                cosTable[j] = data.readInt();
            }

            data.close();
        } catch (Exception ex) {
        }
    }

    // Newton iteration square root in 10-bit fixed point.
    static int sqrtFixed(long value) {
        if (value <= 1) {
            return (int) value;
        }
        // Shifting by 20 makes the root come out scaled by 1024, since the square root of v times
        // 2 to the 20th is the root of v times 1024.
        value <<= 20;
        long guess = 1024L;
        long error = 0L;
        long maxError = (long) 10;
        long nextGuess = 0L;
        int steps = 0;
        while (true) {
            // Newton step g' = (g*g + V) / 2g; for value 4 it goes 1024, 2560, 2099, 2048, 2048,
            // and returns 2048, that is 2.0.
            nextGuess = (guess * guess + value) / (guess << 1);
            error = nextGuess - guess;

            if (error < 0L) {
                error = -error;
            }
            guess = nextGuess;
            // Stops once a step changes the guess by 10 or less, or after 31 steps at most.
            if (error <= maxError) {
                break;
            }
            if (steps >= 30) {
                break;
            }
            steps++;
        }
        nextGuess = nextGuess < 0L ? -nextGuess : nextGuess;

        return (int) nextGuess;
    }

    public static int readUnsigned16(byte hi, byte lo) {
        int highPart = hi < 0 ? (int) hi + 256 : (int) hi;
        int lowPart = lo < 0 ? (int) lo + 256 : (int) lo;
        // Example: hi 0x01 and lo 0xF4 read as -12 become 1 and 244, giving 500.
        return highPart * 256 + lowPart;
    }

    public static ExtendedImage readExtendedImage(RMLocation outSize) {
        byte[] data = null;
        ExtendedImage extImage = null;
        byte[] header = null;
        try {
            header = new byte[6];
            instream.read(header, 0, 6);
            // The header holds the width, height and data length, each as low byte then high byte.
            int width = readUnsigned16(header[1], header[0]);
            int height = readUnsigned16(header[3], header[2]);
            if (outSize != null) {
                outSize.x = (short) width;
                outSize.y = (short) height;
            }
            int dataSize = readUnsigned16(header[5], header[4]);
            data = new byte[dataSize];
            instream.read(data, 0, dataSize);
            Image image = Image.createImage(width, height);
            extImage = new ExtendedImage(image);
            extImage.setPixels(data, 0, 0, width, height);
        } catch (Exception exception1) {
        }
        header = null;
        // Returns null if reading fails before the image is created.
        return extImage;
    }

    public static byte[] readBytes(byte[] existingBuffer) {
        byte[] allData = null;
        byte[] headers = null;
        try {
            headers = new byte[6];
            instream.read(headers, 0, 6);
            // The dimensions are kept in the static fields, where callers read them after the
            // call; the header's length field is not used here.
            imageWidth = (short) readUnsigned16(headers[1], headers[0]);
            imageHeight = (short) readUnsigned16(headers[3], headers[2]);
            headers = null;

            // One bit per pixel; for example a 104 by 64 bitmap takes 832 bytes.
            int byteCount = (imageWidth * imageHeight) / 8;
            if (existingBuffer == null) {
                allData = new byte[byteCount];
                instream.read(allData, 0, byteCount);
            } else {
                instream.read(existingBuffer, 0, byteCount);
            }
        } catch (Exception ex) {
        }
        // When a buffer is supplied it is filled in place and null is returned.
        return existingBuffer == null ? allData : null;
    }

    public static Sprite readImg(boolean hasAlpha, int frames) {
        byte[] pixels = null;
        byte[] mask = null;
        int imgWidth = 0;
        int imgHeight = 0;
        try {
            byte[] tempHeader = null;
            tempHeader = new byte[6];

            instream.read(tempHeader, 0, 6);
            imgWidth = readUnsigned16(tempHeader[1], tempHeader[0]);
            imgHeight = readUnsigned16(tempHeader[3], tempHeader[2]);

            int imageSize = readUnsigned16(tempHeader[5], tempHeader[4]);
            pixels = new byte[imageSize];
            // The pixel block comes first, then the mask block when hasAlpha is set.
            instream.read(pixels, 0, imageSize);

            tempHeader = null;
        } catch (Exception exception1) {
        }
        try {
            if (hasAlpha) {
                byte[] tempHeader = null;
                tempHeader = new byte[6];

                instream.read(tempHeader, 0, 6);
                int maskWidth = readUnsigned16(tempHeader[1], tempHeader[0]);
                int maskHeight = readUnsigned16(tempHeader[3], tempHeader[2]);
                // On a size mismatch the mask header has already been read but its data has not,
                // so the stream is left in the middle of the mask block.
                if (maskWidth != imgWidth || maskHeight != imgHeight) {
                    return null;
                }
                int imageSize = readUnsigned16(tempHeader[5], tempHeader[4]);
                mask = new byte[imageSize];
                instream.read(mask, 0, imageSize);
                tempHeader = null;
            }
        } catch (Exception exception1) {
        }
        // Frames are stacked vertically, so frames must be nonzero and should divide the height.
        // mask stays null when there is no mask.
        Sprite sprite = new Sprite(pixels, 0, imgWidth, imgHeight/frames, mask, 0, frames);
        pixels = null;
        mask = null;
        return sprite;
    }

    /**
     * Works like atan2 and returns an angle from 0 up to 2 pi scaled by 1024; the axis cases are
     * answered directly without dividing.
     */
    static int CalcRadian_10(int y, int x) {
        if (x == 0) {
            if (y < 0) {
                return (3 * halfPI_10);
            } else if (y > 0) {
                return halfPI_10;
            } else {
                return 0;
            }
        } else if (y == 0) {
            if (x < 0) {
                return PI_10;
            } else {
                return 0;
            }
        } else {
            // The ratio of the absolute values is scaled by 1024; the shift is done in int, so y
            // must fit in 21 bits.
            long numerator = (long) (y << 10);
            long denominator = (long) x;
            if (numerator < 0L) {
                numerator = -numerator;
            }

            if (denominator < 0L) {
                denominator = -denominator;
            }

            // atanFixed gives the first-quadrant angle, and the sign tests below move it into the
            // right quadrant; for y -1 and x 1 the ratio 1024 gives 804, then 6433 - 804 = 5629.
            long angle = atanFixed(numerator / denominator);

            if ((x < 0) && (y > 0)) {
                angle = PI_10 - angle;
            }

            if ((x < 0) && (y < 0)) {
                angle = PI_10 + angle;
            }

            if ((x > 0) && (y < 0)) {
                angle = TWO_PI_10 - angle;
            }

            return (int) angle;
        }
    }

    static long absLong(long x) {
        return x < 0L ? -x : x;
    }

    // Arctangent in 10-bit fixed point via its power series; large arguments use atan(1/x).
    static long atanFixed(long ratio) {
        long result0 = 1024L;
        long square;
        long power;
        long term;
        long cnt;
        if (absLong(ratio) < SMALL_LIMIT) {
            cnt = 1L;
            // The loop builds 1 - t squared over 3 + t to the 4th over 5 and so on, two terms per
            // pass, then multiplies by t at the end; for ratio 512 this gives 949 and then 474,
            // close to 0.4636 times 1024.
            square = (ratio * ratio) >> 10;
            power = 1024L;
            do {
                power = ((power * square) >> 10);
                result0 = result0 - (power / (cnt + 2L));
                power = ((power * square) >> 10);
                term = power / (cnt + 2L + 2L);
                result0 = result0 + term;
                cnt += 4L;
            } while (term > precision);
            // The series converges only for small t, which is why ratios above LARGE_LIMIT take
            // the second branch.
            result0 = ratio * result0 >> 10;
            return result0;
        }
        if (absLong(ratio) > LARGE_LIMIT) {
            // The series starts at -1024 so that it ends as minus atan of the inverse before the
            // quarter turn is added.
            result0 = -1024L;
            // 2^20 / ratio is 1/t scaled by 1024; uses atan(t) = +-pi/2 - atan(1/t).
            long inverse = 1048576L / ratio;
            square = inverse * inverse >> 10;
            cnt = 1L;
            power = 1024L;
            do {
                power = (power * square) >> 10;
                result0 = result0 + (power / (cnt + 2L));
                power = ((power * square) >> 10);
                term = power / (cnt + 2L + 2L);
                result0 = result0 - term;
                cnt += 4L;
            } while (term > precision);
            if (inverse > 0L)
            {
                // For ratio 2048 the inverse is 512, the series gives -475, and adding 1608
                // returns 1133, close to atan 2 times 1024.
                return ((result0 * inverse >> 10) + halfPiOffset);
            } else {

                return ((result0 * inverse >> 10) + negHalfPI_10);
            }
        }

        return (ratio < 0L ? -QUARTER_PI_10 : QUARTER_PI_10);

    }

    /**
     * Wraps any angle in degrees into 0 to 359 by whole turns; for example -370 becomes -10 and
     * then 350.
     */
    static int CorrectDegree(int deg)
    {
        while (deg >= 360)
        {
           deg  -= 360;
        }

        while (deg < 0)
        {
           deg += 360;
        }

        return deg;
    }

}
