import java.io.InputStream;

import javax.microedition.lcdui.Image;

//------------------------------------------------------------------------------
// Static drawing helpers: image loading, bitmap font text, sprite blitting,
// trigonometric lookup tables and fixed-point math.
//------------------------------------------------------------------------------
public final class GameGraphics
{

        //--------------------------------------------------------------------------
        // Digit cell of image slot 10 for drawDigits (x, y, width, height)
        //--------------------------------------------------------------------------
       public static short clipX;
       /**
        * drawDigits reads these four fields as its digit cell: clipX and clipY locate digit 0 in
        * image slot 10, and each further digit sits clipHeight pixels lower.
        */
       public static short clipY;
       public static short clipWidth;
       public static short clipHeight;

        // Precomputed trigonometric lookup tables (360 entries each)
        public static int[] sinTable = null;
        /**
         * Both tables are filled by loadTrigTables and indexed by whole degrees 0-359, the range
         * normalizeAngle returns.
         */
        public static int[] cosTable = null;
	
        // Reference to the main game canvas for graphics blit operations
        static GolfCanvas gameCanvas = null;

        //--------------------------------------------------------------------------
        // Club identifier strings used for UI display (14 entries).
        //--------------------------------------------------------------------------
        public static String[] clubCodes = {
            "PT",
            "SW",
            "PW",
            "9I",
            "8I",
            "7I",
            "6I",
            "5I",
            "4I",
            "3I",
            "2I",
            "4W",
            "3W",
            "1W"
        };
	
        // Pixel X offset where each glyph of the text font starts
        public static short[] glyphOffsets = { 0, 9, 19, 29, 39, 49, 58, 68, 78, 84, 93, 103, 111, 123, 133,
                                       144, 154, 165, 175, 185, 194, 204, 213, 225, 236, 246, 254, 263, 270, 279,
                                       288, 298, 307, 316, 324, 333, 343, 350, 359, 368, 373, 386, 395, 418, 427
                                     };
	
        /**
         * Glyphs are packed edge to edge in one strip of image slot 17, so offset[i+1] = offset[i]
         * + width[i] (9 + 10 = 19), and every glyph starts at this Y. Index order is A-Z as 0-25,
         * 0-9 as 26-35, then ! + - . @ * # / ' as 36-44.
         */
        public static short glyphSourceY = 0;
	
        // Glyph widths for the text font. Each glyph advances the pen by (width-1).
        public static short[] glyphWidths = { 9, 10, 10, 10, 10, 9, 10, 10, 6, 9, 10, 8, 12, 10, 11,
                                        10, 11, 10, 10, 9, 10, 9, 12, 11, 10, 8, 9, 7, 9,
                                        9, 10, 9, 9, 8, 9, 9, 7, 9, 9, 5, 13, 9, 13, 9, 5, 0, 0,
                                        0, 0, 0, 0, 0, 0, 0
                                      };
	
        // Glyph height of the text font
        public static short glyphHeight = 10;

        //--------------------------------------------------------------------------
        // Glyph pixel offsets and widths for the header font used by
        // drawSmallText (39 glyphs: A-Z, 0-9, symbols).
        //--------------------------------------------------------------------------
        public static short[] smallGlyphOffsets = { 0, 18, 33, 47, 63, 79, 94, 111, 128, 138, 154, 172, 187, 210,
                                       226, 244, 259, 277, 295, 312, 330, 345, 362, 383, 401, 416,
                                       436, 459, 475, 493, 509, 524, 540, 556, 574, 591, 607, 619, 637
                                     };
	
        /**
         * The header font in image slot 16 is packed the same way (0 + 18 = 18, 18 + 15 = 33).
         * Index order is A-Z as 0-25, 0-9 as 26-35, then ! as 36, - as 37 and + as 38, so the last
         * two are in the opposite order from the text font.
         */
        public static short smallGlyphSourceY = 0;
	
        public static short[] smallGlyphWidths = { 18, 15, 14, 16, 16, 15, 17, 17, 10, 16, 18, 15, 23, 16,
                                       18, 15, 18, 18, 17, 18, 15, 17, 21, 18, 15, 20,
                                       23, 16, 18, 16, 15, 16, 16, 18, 17, 16, 12, 18, 19
                                     };
        public static short smallGlyphHeight = 25;

        //--------------------------------------------------------------------------
        // Raw image byte data. Slot 0 is cleared by load().
        //--------------------------------------------------------------------------
        static byte[][] imageData = new byte[24][];
	
        // Loaded Image objects used for all sprite/text rendering.
        public static Image[] images = new Image[24];
	
        // Values read from /g1.dat
        public static int[] dataValues = null;
	
        // Source stream for the .dat resource file
        public static InputStream resourceStream = null;
	
        // Number of data values stored in dataValues array
        public static int dataCount;
	
        // Transformed copies of the cerc image
        public static Image rot180Image = null;   // Rotated 180 degrees
        public static Image flipHImage = null;    // Flipped horizontally
        public static Image flipVImage = null;    // Flipped vertically

        //--------------------------------------------------------------------------
        // Fixed-point arithmetic constants.
        // Format is 22.10 fixed-point (value * 1024 = integer representation).
        // Used in atan2 and atanFixed calculations.
        //--------------------------------------------------------------------------
        static int fixedTwoPi = 6433;      // about 2*pi * 1024
        /**
         * Each value is the one in its trailing comment, so atan2 results run from 0 to 6433 (0 to
         * 2*pi).
         */
        static int fixedPi = 3216;         // about pi * 1024
        static int fixedHalfPi = 1608;     // about pi/2 * 1024
        static int fixedQuarterPi = 804;   // about pi/4 * 1024
        /**
         * 10 is about 0.01 in 22.10, so each series stops once a term drops to that size.
         */
        static int tolerance = 10;         // series stops once a term is no larger than this
        /**
         * 1013 and 1034 bracket 1.0 (1024). Both series converge slowly near 1, so atanFixed
         * answers +-pi/4 directly for tangents in that band.
         */
        static int lowLimit = 1013;        // below: direct series
        static int highLimit = 1034;       // above: series on the reciprocal
        /**
         * Offsets for the reciprocal branch of atanFixed, which uses atan(v) = +-pi/2 - atan(1/v).
         */
        static int halfPiPos = fixedHalfPi;
        static int halfPiNeg = -fixedHalfPi;

        /**
         * Loads the three transformed cerc images and reads the value table
         * from /g1.dat (a count byte followed by 16-bit values).
         *
         * @param canvas the GolfCanvas instance for draw operations
         */
        public static final void load(GolfCanvas canvas)
        {
                // Store the canvas first, because every drawing helper here dereferences
                // gameCanvas.bufferGraphics.
                gameCanvas = canvas;
                byte[] readBuffer = new byte[2];
                imageData[0] = null;
		
                // One catch covers all four resources. If an image fails, the data file is never
                // read and dataValues stays null.
                try
                {
                        rot180Image = Image.createImage("/cerc_rot180.png");
                        flipHImage = Image.createImage("/cerc_flipH.png");
                        flipVImage = Image.createImage("/cerc_flipV.png");
                        // Open the .dat resource; the first byte is the value count
                        resourceStream = new Object().getClass().getResourceAsStream("/g1.dat");
                        // The count is a signed byte, so the file can describe at most 127 values.
                        dataCount = (byte)resourceStream.read();
			
                        // Read all values as signed shorts (big-endian)
                        dataValues = new int[dataCount];
                        for (int idx = 0; idx < dataCount; ++idx)
                        {
                                readBuffer[0] = (byte)resourceStream.read();
                                readBuffer[1] = (byte)resourceStream.read();
                                dataValues[idx] = (readBuffer[0] << 8) + readBuffer[1];
				
                                // The low byte was sign-extended in the sum above, so 256 is added
                                // back: bytes 0x01, 0xF0 give 256 - 16 + 256 = 496. The high byte
                                // keeps its sign, so values are signed 16-bit (0xFF, 0x00 gives
                                // -256).
                                if (readBuffer[1] < 0)
                                {
                                        dataValues[idx] += 256;
                                }
                        }
                }
                catch (Exception ex)
                {
                        System.out.println("failed to open images");
                }
        }

        /**
         * Sets the digit cell that drawDigits reads; no drawing clip is set.
         * @param x left edge
         * @param y top edge
         * @param w width
         * @param h height
         */
        public static final void setDigitCell(short x, short y, short w, short h)
        {
                // Set these before calling drawDigits, which uses them as its cell geometry.
                clipX = x;
                clipY = y;
                clipWidth = w;
                clipHeight = h;
        }

        /**
         * Draws a numeric string from image slot 10.
         * Each digit occupies a clipWidth x clipHeight cell taken at the
         * Y offset corresponding to that digit (0-9).
         *
         * @param digits  string of digit characters
         * @param x       screen X position
         * @param y       screen Y position
         * @param invert  not used
         */
        public static final void drawDigits(String digits, int x, int y, boolean invert)
        {
                short[] numStart = null;
                byte count = (byte)digits.length();
		
                for (byte idx = 0; idx < count; ++idx)
                {
                        byte digit = (byte)(digits.charAt(idx) - 48);
                        // Digits are stacked vertically in the strip: with clipY 0 and clipHeight
                        // 12, digit 3 is read from y = 36.
                        numStart = makeSpriteInfo(GameGraphics.clipX, GameGraphics.clipY + digit * GameGraphics.clipHeight,
                                                  GameGraphics.clipWidth, GameGraphics.clipHeight);
                        // Slots 4 and 5 hold the screen position, and drawSprite is handed the
                        // same values.
                        numStart[4] = (short)x;
                        numStart[5] = (short)y;
                        drawSprite(numStart, numStart[4], numStart[5], GameGraphics.images[10]);
                        x += GameGraphics.clipWidth;
                }
		
                // Leave the buffer clipped to the full 176x208 screen for whatever draws next.
                gameCanvas.bufferGraphics.setClip(0, 0, 176, 208);
                gameCanvas.bufferGraphics.clipRect(0, 0, 176, 208);
        }

        /**
         * Draw text using the font in image slot 17. Supports uppercase A-Z,
         * digits 0-9, and special characters (!, +, -, ., @, *, #, /, ').
         * If x == -1 the text is centered horizontally on screen.
         *
         * @param text    the string to draw
         * @param x       screen X position (-1 for centered)
         * @param y       screen Y position
         */
        public static final void drawText(String text, int x, int y)
        {
                short[] charInfo = null;
                // charIdx is not reset per character. A character outside the supported set is
                // drawn with the previous character's glyph, or with glyph 0 if it comes first.
                byte charIdx = 0;
                byte len = (byte)text.length();
                int totalW = 0;
		
                // Handle auto-centering (x == -1)
                if (x == -1)
                {
                        // Measure with the same advances the draw loop uses, then center with x =
                        // 176 - totalW >> 1. This is (176 - totalW) / 2 because - binds tighter
                        // than >>. For example, 60 pixels of text start at x = 58, and text wider
                        // than 176 starts left of the screen.
                        for (int i = 0; i < len; ++i)
                        {
                                if (text.charAt(i) >= 65 && text.charAt(i) <= 90)
                                {
                                        charIdx = (byte)(text.charAt(i) - 65);
                                }
				
                                if (text.charAt(i) >= 48 && text.charAt(i) <= 57)
                                {
                                        charIdx = (byte)(text.charAt(i) - 48 + 26);
                                }
				
                                if (text.charAt(i) == 33)
                                {
                                        charIdx = 36;
                                }
				
                                if (text.charAt(i) == 43)
                                {
                                        charIdx = 37;
                                }
				
                                if (text.charAt(i) == 45)
                                {
                                        charIdx = 38;
                                }
				
                                if (text.charAt(i) == 46)
                                {
                                        charIdx = 39;
                                }
				
                                if (text.charAt(i) == 64)
                                {
                                        charIdx = 40;
                                }
				
                                if (text.charAt(i) == 42)
                                {
                                        charIdx = 41;
                                }
				
                                if (text.charAt(i) == 35)
                                {
                                        charIdx = 42;
                                }
				
                                if (text.charAt(i) == 47)
                                {
                                        charIdx = 43;
                                }
				
                                if (text.charAt(i) == 39)
                                {
                                        charIdx = 44;
                                }
				
                                if (text.charAt(i) == 32)
                                {
                                        // A space has no glyph and only advances 5 pixels.
                                        totalW += 5;
                                }
                                else
                                {
                                        // Advance one pixel less than the glyph width, so
                                        // neighbouring glyphs overlap by one column.
                                        totalW += glyphWidths[charIdx] - 1;
                                }
                        }
			
                        // Center the text horizontally
                        x = 176 - totalW >> 1;
                }
		
                // Draw the actual glyphs
                for (int i = 0; i < len; ++i)
                {
                        // This mapping must stay identical to the measuring loop, or the centered
                        // position will not match what is drawn.
                        if (text.charAt(i) >= 65 && text.charAt(i) <= 90)
                        {
                                charIdx = (byte)(text.charAt(i) - 65);
                        }
			
                        if (text.charAt(i) >= 48 && text.charAt(i) <= 57)
                        {
                                charIdx = (byte)(text.charAt(i) - 48 + 26);
                        }
			
                        if (text.charAt(i) == 33)
                        {
                                charIdx = 36;
                        }
			
                        if (text.charAt(i) == 43)
                        {
                                charIdx = 37;
                        }
			
                        if (text.charAt(i) == 45)
                        {
                                charIdx = 38;
                        }
			
                        if (text.charAt(i) == 46)
                        {
                                charIdx = 39;
                        }
			
                        if (text.charAt(i) == 64)
                        {
                                charIdx = 40;
                        }
			
                        if (text.charAt(i) == 42)
                        {
                                charIdx = 41;
                        }
			
                        if (text.charAt(i) == 35)
                        {
                                charIdx = 42;
                        }
			
                        if (text.charAt(i) == 47)
                        {
                                charIdx = 43;
                        }
			
                        if (text.charAt(i) == 39)
                        {
                                charIdx = 44;
                        }
			
                        if (text.charAt(i) == 32)
                        {
                                x += 5;
                        }
                        else
                        {
                                // Source rectangle of the glyph inside the font strip. drawSprite
                                // clips to it, so only this glyph shows.
                                charInfo = makeSpriteInfo(glyphOffsets[charIdx], glyphSourceY, glyphWidths[charIdx], glyphHeight);
                                charInfo[4] = (short)x;
                                charInfo[5] = (short)y;
                                drawSprite(charInfo, charInfo[4], charInfo[5], GameGraphics.images[17]);
                                x += glyphWidths[charIdx] - 1;
                        }
                }
        }

        /**
         * Draw text right-aligned from starting X position using the text font.
         * Characters are drawn and x position moves backward (right to left).
         *
         * @param text       the string to draw
         * @param startX     right edge starting X position
         * @param y          screen Y position
         */
        public static final void drawTextRightAligned(String text, int startX, int y)
        {
                short[] charInfo = null;
                byte charIdx = 0;
                byte len = (byte)text.length();
		
                // Walk backwards so startX stays the right edge. Each glyph moves the pen left by
                // (width - 1) before drawing: startX 100 and 'A' (width 9) put the glyph at x =
                // 92.
                for (int i = len - 1; i >= 0; --i)
                {
                        // Only A-Z, 0-9, !, +, -, . and @ are mapped here; other characters keep
                        // the previous index.
                        if (text.charAt(i) >= 65 && text.charAt(i) <= 90)
                        {
                                charIdx = (byte)(text.charAt(i) - 65);
                        }
			
                        if (text.charAt(i) >= 48 && text.charAt(i) <= 57)
                        {
                                charIdx = (byte)(text.charAt(i) - 48 + 26);
                        }
			
                        if (text.charAt(i) == 33)
                        {
                                charIdx = 36;
                        }
			
                        if (text.charAt(i) == 43)
                        {
                                charIdx = 37;
                        }
			
                        if (text.charAt(i) == 45)
                        {
                                charIdx = 38;
                        }
			
                        if (text.charAt(i) == 46)
                        {
                                charIdx = 39;
                        }
			
                        if (text.charAt(i) == 64)
                        {
                                charIdx = 40;
                        }
			
                        if (text.charAt(i) == 32)
                        {
                                startX -= 5;
                        }
                        else
                        {
                                charInfo = makeSpriteInfo(glyphOffsets[charIdx], glyphSourceY, glyphWidths[charIdx], glyphHeight);
                                startX -= glyphWidths[charIdx] - 1;
                                charInfo[4] = (short)startX;
                                charInfo[5] = (short)y;
                                drawSprite(charInfo, charInfo[4], charInfo[5], GameGraphics.images[17]);
                        }
                }
        }

        /**
         * Draws text centered horizontally using the header font in image
         * slot 16. Supports A-Z, 0-9, and special characters (!, +, -, space).
         *
         * @param text  the string to draw
         * @param x     not used; the text is always centered
         * @param y     screen Y position
         */
        public static final void drawSmallText(String text, int x, int y)
        {
                short[] glyphInfo = null;
                // The width is held in a short: 13 per space and width - 2 per glyph.
                short textW = 0;
                byte glyphIdx = 0;
                byte len = (byte)text.length();
		
                // Measure the text width
                for (int i = len - 1; i >= 0; --i)
                {
                        if (text.charAt(i) >= 65 && text.charAt(i) <= 90)
                        {
                                glyphIdx = (byte)(text.charAt(i) - 65);
                        }
			
                        if (text.charAt(i) == 33)
                        {
                                glyphIdx = 36;
                        }
			
                        if (text.charAt(i) == 43)
                        {
                                // '+' and '-' map to 38 and 37 here, matching the header font's
                                // order.
                                glyphIdx = 38;
                        }
			
                        if (text.charAt(i) == 45)
                        {
                                glyphIdx = 37;
                        }
			
                        if (text.charAt(i) == 32)
                        {
                                // A space advances 13 pixels without drawing.
                                textW += 13;
                        }
                        else
                        {
                                if (text.charAt(i) >= 48 && text.charAt(i) <= 57)
                                {
                                        glyphIdx = (byte)(text.charAt(i) - 48 + 26);
                                }
				
                                // Header glyphs overlap by two columns.
                                textW += smallGlyphWidths[glyphIdx] - 2;
                        }
                }
		
                // Right edge of the centered text
                if (textW < 176)
                {
                        // x becomes the right edge of the centered text: textW 100 gives 176 - (76
                        // >> 1) = 138, so the text spans 38 to 138.
                        x = 176 - (176 - textW >> 1);
                }
                else
                {
                        // Text as wide as the screen is anchored at the right edge and runs off
                        // the left.
                        x = 176;
                }
		
                // Draw from the right edge towards the left
                for (int i = len - 1; i >= 0; --i)
                {
                        // This mapping must match the measuring loop above, or the right edge will
                        // not line up with what is drawn.
                        if (text.charAt(i) >= 65 && text.charAt(i) <= 90)
                        {
                                glyphIdx = (byte)(text.charAt(i) - 65);
                        }
			
                        if (text.charAt(i) == 33)
                        {
                                glyphIdx = 36;
                        }
			
                        if (text.charAt(i) == 43)
                        {
                                glyphIdx = 38;
                        }
			
                        if (text.charAt(i) == 45)
                        {
                                glyphIdx = 37;
                        }
			
                        if (text.charAt(i) == 32)
                        {
                                x -= 13;
                        }
                        else
                        {
                                if (text.charAt(i) >= 48 && text.charAt(i) <= 57)
                                {
                                        glyphIdx = (byte)(text.charAt(i) - 48 + 26);
                                }
				
                                glyphInfo = makeSpriteInfo(smallGlyphOffsets[glyphIdx], smallGlyphSourceY, smallGlyphWidths[glyphIdx], smallGlyphHeight);
                                x -= smallGlyphWidths[glyphIdx] - 2;
                                glyphInfo[4] = (short)x;
                                glyphInfo[5] = (short)y;
                                // Draw the glyph clipped to its cell
                                gameCanvas.bufferGraphics.setClip(0, 0, 176, 208);
                                gameCanvas.bufferGraphics.clipRect(glyphInfo[4], glyphInfo[5], glyphInfo[2], glyphInfo[3]);
                                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4).
                                gameCanvas.bufferGraphics.drawImage(GameGraphics.images[16], glyphInfo[4] - glyphInfo[0], glyphInfo[5] - glyphInfo[1], 20);
                                gameCanvas.bufferGraphics.setClip(0, 0, 176, 208);
                                gameCanvas.bufferGraphics.clipRect(0, 0, 176, 208);
                        }
                }
        }

        /**
         * Loads the two 360-entry lookup tables from trig.bin.
         * Each value is a 32-bit integer stored in big-endian format.
         */
        public static final void loadTrigTables()
        {
                // The tables are allocated before the read, so both exist, zero past any failure,
                // even when trig.bin is missing or short.
                sinTable = new int[360];
                cosTable = new int[360];
		
                try
                {
                        // The file holds the sin table and then the cos table, 360 * 4 = 1440
                        // bytes each.
                        InputStream trigStream = new Object().getClass().getResourceAsStream("/trig.bin");
                        byte[] byteBuffer = new byte[4];
			
                        // First table: 360 entries x 4 bytes (big-endian 32-bit)
                        for (int deg = 0; deg < 360; ++deg)
                        {
                                byteBuffer[0] = (byte)trigStream.read();
                                byteBuffer[1] = (byte)trigStream.read();
                                byteBuffer[2] = (byte)trigStream.read();
                                byteBuffer[3] = (byte)trigStream.read();
                                // The top byte carries the sign of the value, and the masks
                                // 0xFF0000, 0xFF00 and 0xFF drop the sign extension of the lower
                                // bytes. Bytes 00 00 04 00 give 1024, and FF FF FF FF gives -1.
                                sinTable[deg] = byteBuffer[0] << 24;
                                sinTable[deg] |= byteBuffer[1] << 16 & 16711680;
                                sinTable[deg] |= byteBuffer[2] << 8 & 65280;
                                sinTable[deg] |= byteBuffer[3] & 255;
                        }
			
                        // Second table: same format
                        for (int deg = 0; deg < 360; ++deg)
                        {
                                byteBuffer[0] = (byte)trigStream.read();
                                byteBuffer[1] = (byte)trigStream.read();
                                byteBuffer[2] = (byte)trigStream.read();
                                byteBuffer[3] = (byte)trigStream.read();
                                cosTable[deg] = byteBuffer[0] << 24;
                                cosTable[deg] |= byteBuffer[1] << 16 & 16711680;
                                cosTable[deg] |= byteBuffer[2] << 8 & 65280;
                                cosTable[deg] |= byteBuffer[3] & 255;
                        }
			
                        // The stream is closed only when all 2880 bytes were read without an
                        // exception.
                        trigStream.close();
                        
                }
                catch (Exception ex) {
                    
                    
                }
        }

        /**
         * Calculates a square root using Newton's method.
         * @param value non-negative value to compute square root of
         * @return square root of value in 22.10 fixed point (value itself if at most 1)
         */
        static final int sqrt(long value)
        {
                // Inputs of 1 or less, negatives included, are returned unscaled, so sqrt(1) is 1
                // while sqrt(2) is about 1448.
                if (value <= 1L)
                {
                        return (int)value;
                }
                else
                {
                        // Shifting by 20 makes the root come out scaled by 1024: value 4 gives
                        // sqrt(4 << 20) = 2048. value must stay below 2^43, or the shift overflows
                        // a long.
                        long fixVal = value << 20;
                        // Newton iteration r' = (r*r + N) / (2r), starting from 1024.
                        long result = 1024L;
                        long quotient = 0L;
                        long diff = 10L;
                        long prevDiff = 0L;
                        int iter = 0;
                        long remainder;
			
                        // Stops once a step changes the estimate by 10 or less, or after about 31
                        // steps.
                        do
                        {
                                prevDiff = result * result;
                                remainder = (prevDiff + fixVal) / (result << 1);
                                prevDiff = remainder - result;
				
                                if (prevDiff < 0L)
                                {
                                        prevDiff = -prevDiff;
                                }
				
                                result = remainder;
                        }
                        while (prevDiff > diff && iter++ < 30);
			
                        int resultInt = (int)remainder;
			
                        if (resultInt < 0)
                        {
                                resultInt = -resultInt;
                        }
			
                        return resultInt;
                }
        }

        /**
         * Reads an unsigned short value from two signed bytes (big-endian).
         * @param high  high byte (signed)
         * @param low   low byte (signed)
         * @return unsigned short value (0-65535)
         */
        public static final int readShort(byte high, byte low)
        {
                // Both bytes are masked to unsigned, unlike the signed reading in load: 0xFF, 0xFE
                // gives 65534.
                return (low & 255) + ((high & 255) << 8);
        }

        /**
         * Computes the arctangent of y/x using fixed-point series approximation.
         * Returns the angle in radians in 22.10 fixed-point format.
         *
         * @param y  Y component (numerator)
         * @param x  X component (denominator)
         * @return angle in fixed-point radians
         */
        static final int atan2(int y, int x)
        {
                // Results run counterclockwise from +x toward +y over 0 to 6433 (0 to 2*pi): +y
                // gives 1608, -x 3216, -y 4824, and (0, 0) gives 0.
                if (x == 0)
                {
                        if (y < 0)
                        {
                                return 3 * fixedHalfPi;
                        }
			
                        if (y > 0)
                        {
                                return fixedHalfPi;
                        }
			
                        return 0;
                }
                else
                {
                        if (y == 0)
                        {
                                if (x < 0)
                                {
                                        return fixedPi;
                                }
				
                                if (x > 0)
                                {
                                        return 0;
                                }
				
                                return 0;
                        }
			
                        // The shift happens in int before widening, so |y| must stay below 2^21.
                        long absY = y << 10;
                        long absX = x;
			
                        if (absY < 0L)
                        {
                                absY = -absY;
                        }
			
                        if (absX < 0L)
                        {
                                absX = -absX;
                        }
			
                        // The ratio is in 22.10: y 1 and x 2 give 1024 / 2 = 512 (0.5), and
                        // atanFixed(512) is about 475 (0.464 rad).
                        long tanValue = absY / absX;
                        long result = atanFixed(tanValue);
			
                        // atanFixed returned an angle r in 0 to pi/2 for |y|/|x|. Fold it into the
                        // quadrant of (x, y) as pi - r, pi + r or 2*pi - r.
                        if (x < 0 && y > 0)
                        {
                                result = fixedPi - result;
                        }
			
                        if (x < 0 && y < 0)
                        {
                                result = fixedPi + result;
                        }
			
                        if (x > 0 && y < 0)
                        {
                                result = fixedTwoPi - result;
                        }
			
                        return (int)result;
                }
        }

        /**
         * Returns the absolute value of a long integer.
         * @param value the input value
         * @return |value|
         */
        static final long absLong(long value)
        {
                return value < 0L ? -value : value;
        }

        /**
         * Computes the arctangent of a 22.10 fixed-point value using a
         * series approximation.
         * @param value tangent in 22.10 fixed point
         * @return angle in fixed-point radians
         */
        static final long atanFixed(long value)
        {
                // Below 1.0 the sum is 1 - v^2/3 + v^4/5 - ..., two terms per pass, and v * sum is
                // atan(v). v = 0 gives 0.
                if (absLong(value) < lowLimit)
                {
                        // x - x^3/3 + x^5/5 - ...
                        long sum = 1024L;
                        long square = value * value >> 10;
                        long divisor = 1L;
                        long power = sum;
                        long term;
			
                        do
                        {
                                // On pass k, oddPower is v^(4k-2) and power is v^(4k), matched
                                // with divisors 4k-1 and 4k+1.
                                long oddPower = power * square >> 10;
                                power = oddPower * square >> 10;
                                divisor += 2;
                                long subtracted = oddPower / divisor;
                                divisor += 2;
                                term = power / divisor;
                                sum = sum - subtracted + term;
                        }
                        while (term > tolerance);
			
                        return value * sum >> 10;
                }
                else if (absLong(value) > highLimit)
                {
                        // +-pi/2 minus the series on the reciprocal
                        long sum = -1024L;
                        // 1048576 is 2^20, so this is 1/v in 22.10: v 2048 (2.0) gives 512 (0.5).
                        long inverse = 1048576L / value;
                        long square = inverse * inverse >> 10;
                        long divisor = 1L;
                        long power = 1024L;
                        long term;
			
                        do
                        {
                                long oddPower = power * square >> 10;
                                power = oddPower * square >> 10;
                                divisor += 2;
                                long added = oddPower / divisor;
                                divisor += 2;
                                term = power / divisor;
                                sum = sum + added - term;
                        }
                        while (term > tolerance);
			
                        // inverse has the sign of value. For example, value 2048 gives 1608 - 475
                        // = 1133, about atan(2) = 1.107.
                        if (inverse > 0L)
                        {
                                return (sum * inverse >> 10) + halfPiPos;
                        }
                        
                        return (sum * inverse >> 10) + halfPiNeg;
                }
                else
                {
                    
                   // Tangents from 1013 to 1034 (about 0.99 to 1.01) return +-pi/4.
                   if (value < 0L)
                   {
                            return (long) -fixedQuarterPi;
                   }
                   else {
                            return (long) fixedQuarterPi;
                   }
                }
      }

        /**
         * Normalizes an angle to the 0-359 degree range.
         */
        static final int normalizeAngle(int angle)
        {
                // Loops once per 360 removed: 725 gives 5 and -30 gives 330. Very large magnitudes
                // take many passes.
                while (angle >= 360)
                {
                        angle -= 360;
                }
		
                while (angle < 0)
                {
                        angle += 360;
                }
		
                return angle;
        }

        /**
         * Draws a sprite using a source info array {x, y, width, height, ...}.
         * Sets clip, draws the image, then resets clip to full screen.
         * @param src     sprite info array
         * @param x       screen X position
         * @param y       screen Y position
         * @param image   the Image to draw from
         */
        public static final void drawSprite(short[] src, short x, short y, Image image)
        {
                // Reset to the full 176x208 screen before clipRect, since clipRect only narrows
                // the current clip.
                gameCanvas.bufferGraphics.setClip(0, 0, 176, 208);
                gameCanvas.bufferGraphics.clipRect(x, y, src[2], src[3]);
                // Shift the whole image so source point (src[0], src[1]) lands at (x, y); the clip
                // shows only the src[2] x src[3] cell. For example, src[0] 19 and x 50 draw the
                // image at 31. Anchor 20 is TOP | LEFT.
                gameCanvas.bufferGraphics.drawImage(image, x - src[0], y - src[1], 20);
                // Leave the clip at full screen for callers that draw without setting one.
                gameCanvas.bufferGraphics.setClip(0, 0, 176, 208);
                gameCanvas.bufferGraphics.clipRect(0, 0, 176, 208);
        }

        /**
         * Creates a {@code short[]} array containing {x, y, width, height}.
         * @return the allocated short[] array
         */
        public static final short[] makeRect(int x, int y, int width, int height)
        {
                // Values are narrowed to short, so anything outside -32768 to 32767 wraps.
                short[] rect = new short[4];
                rect[0] = (short)x;
                rect[1] = (short)y;
                rect[2] = (short)width;
                rect[3] = (short)height;
                return rect;
        }

        /**
         * Creates a sprite info array: {x, y, width, height, ...}.
         * Indices 4 and 5 hold the screen position, index 6 is zeroed.
         * @return the allocated sprite info array
         */
        public static final short[] makeSpriteInfo(int x, int y, int width, int height)
        {
                // Layout: slots 0-3 hold the source rectangle, 4-5 the screen position, and 6 is
                // zero.
                short[] sprite = new short[7];
                sprite[0] = (short)x;
                sprite[1] = (short)y;
                sprite[2] = (short)width;
                sprite[3] = (short)height;
                sprite[4] = 0;
                sprite[5] = 0;
                sprite[6] = 0;
                return sprite;
        }
	
    
}
