import javax.microedition.lcdui.Graphics;

//------------------------------------------------------------------------------
// Options menu: a scrolling list of selectable options that responds to
// cursor navigation and selection keys. All methods and fields are static.
//------------------------------------------------------------------------------
public final class OptionsMenu
{
        //--------------------------------------------------------------------------
        // Set to true after the user makes a menu selection (fire pressed).
        //--------------------------------------------------------------------------
        public static boolean selectionMade;
        
        //--------------------------------------------------------------------------
        // Indicates whether the options menu is currently open (displayed).
        //--------------------------------------------------------------------------
        public static boolean menuOpen = false;
        
        //--------------------------------------------------------------------------
        // Index of the first of the five visible rows within the active option
        // list; the highlighted row is cursor + 2.
        //--------------------------------------------------------------------------
        private static byte cursor;
        
        //--------------------------------------------------------------------------
        // Index into the menuItems array, identifying which option list is active.
        //--------------------------------------------------------------------------
        private static byte menuId;
        
        //--------------------------------------------------------------------------
        // Graphics context used for drawing the menu region.
        // Set externally via setGraphics() before drawMenu() is called.
        //--------------------------------------------------------------------------
        private static Graphics graphics;

        // Phone key layout; selects which number keys navigate and select.
        public static int keyLayout = 1;
        
        //--------------------------------------------------------------------------
        // Key codes reassigned in handleKey() according to keyLayout.
        //--------------------------------------------------------------------------
        static int keyPrev = 52;     // Previous selection: KEY_NUM4
        /**
         * handleKey reassigns all five key fields before comparing, so these initial values are
         * never matched against a key.
         */
        static int keyNext = 54;     // Next selection: KEY_NUM6
        static int keyNextAlt = 54;  // Alternate next key
        static int keySelect = 53;   // Select key: KEY_NUM5
        static int keySelectAlt = 55; // Alternate select key: KEY_NUM7
        
        //--------------------------------------------------------------------------
        // Option labels referenced by the indices in menuItems.
        //--------------------------------------------------------------------------
        private static String[] labels = {
            "NEW TOURNAMENT",
            "SOUND IS OFF",
            "SOUND IS ON",
            "CANCEL",
            "EXIT",
            "LOAD",
            "MAIN MENU",
            "SELECT CLUB",
            "ABOUT",
            "SHOOT",
            "HELP",
            "VIEW COURSE",
            "CONTINUE TOURN.",
            "PRACTICE HOLE",
            "SCORECARD",
            "TUTORIAL",
            "SELECT HOLE",
            "CHOOSE PHONE"
        };

        //--------------------------------------------------------------------------
        // Option lists, as indices into labels. Except row 2, rows come in
        // pairs that differ only in the sound label (1 = off, 2 = on).
        //--------------------------------------------------------------------------
        private static byte[][] menuItems = {
            {12, 0, 15, 14, 1, 3, 4, 10, 8, 13,
             17},
            {12, 0, 15, 14, 2, 3, 4, 10, 8, 13,
             17},
            {5, 6, 3, 4,
             17},
            {7, 9, 6, 2, 10, 3, 4, 11,
             17},
            {7, 9, 6, 1, 10, 3, 4, 11,
             17},
            {9, 6, 2, 10, 3, 4, 11, 7,
             17},
            {9, 6, 1, 10, 3, 4, 11, 7,
             17},
            {12, 0, 15, 14, 1, 3, 4, 10, 8, 13,
             17},
            {12, 0, 15, 14, 2, 3, 4, 10, 8, 13,
             17},
            {7, 9, 6, 2, 10, 3, 4, 11,
             17},
            {7, 9, 6, 1, 10, 3, 4, 11,
             17},
            {9, 6, 2, 10, 3, 4, 11, 7,
             17},
            {9, 6, 1, 10, 3, 4, 11, 7,
             17},
            {6, 2, 16, 3, 4,
             17},
            {6, 1, 16, 3, 4,
             17}
        };
        
        //--------------------------------------------------------------------------
        // While true, opening the menu moves the cursor to the last row.
        // Cleared when a selection keeps the menu open.
        //--------------------------------------------------------------------------
        public static boolean moveAllowed = true;

        /**
         * Clears the selectionMade flag. Must be called after processing a
         * selection or before displaying a new menu to prevent stale state.
         */
        public static final void resetSelection()
        {
                selectionMade = false;
        }

        /**
         * Sets the active option list.
         * @param menu the index into menuItems
         */
        public static final synchronized void setMenu(int menu)
        {
                // The cursor is kept as is. It must already be below the new list's length,
                // because drawMenu indexes the first row with the cursor unwrapped.
                menuId = (byte)menu;
        }

        /**
         * Returns the position, within the active option list, of the
         * highlighted row.
         * @return the highlighted index into the active option list
         */
        public static final byte getSelectedSlot()
        {
                // The + 2 is there because the highlighted row is the third of five: with a
                // 5-entry list and cursor 4, slot 1 is highlighted.
                return (byte)((cursor + 2) % menuItems[menuId].length);
                
        }

        /**
         * Returns the label index of the currently highlighted menu item.
         * @return the label index of the selected item
         */
        public static final byte getSelectedOption()
        {
                return menuItems[menuId][(byte)((cursor + 2) % menuItems[menuId].length)];
        }

        /**
         * Stores a graphics context reference for use in drawMenu().
         * @param gfx the Graphics object to draw into
         */
        public static final void setGraphics(Graphics gfx)
        {
                // This must be set before drawMenu runs with the menu open, because the highlight
                // bar is drawn through it.
                graphics = gfx;
        }

        /**
         * Sets the cursor position.
         * @param idx the new cursor value
         */
        public static final void setCursor(byte idx)
        {
                // There is no range check, so keep idx within 0 to the list length - 1.
                cursor = idx;
              
        }

        /**
         * Processes a key press and updates the menu cursor or selection.
         * Up/left keys move the cursor back, down/right keys move it
         * forward, and select keys open the menu or confirm a selection.
         * @param key the raw key code from the canvas
         */
        public static final void handleKey(int key)
        {
                // Determine which key variant to use based on keyLayout
                if (keyLayout == 2)
                {
                        // Layout 2 moves back on 3 and forward on 7 or 9; other layouts use 2 for
                        // back and 6 for forward.
                        keyPrev = 51;   // KEY_NUM3
                        keyNext = 55;   // KEY_NUM7
                        keyNextAlt = 57; // KEY_NUM9
                }
                else
                {
                        keyPrev = 50;   // KEY_NUM2
                        keyNext = 54;   // KEY_NUM6
                        keyNextAlt = 54;
                }
		
                // Only layout 0 selects with 5 and 7; other layouts select with -6 in these slots.
                if (keyLayout == 0)
                {
                        keySelect = 53; // KEY_NUM5
                        keySelectAlt = 55; // KEY_NUM7
                }
                else
                {
                        keySelect = -6;
                        keySelectAlt = -6;
                }
		
                // Codes -1, -3, 50 (KEY_NUM2) and 52 (KEY_NUM4) always move back, whatever the
                // layout.
                if (key != -1 && key != -3 && key != 50 && key != 52 && key != keyPrev)
                {
                        // Not a "previous" key
                        if (key == -2 || key == -4 || key == 56 || key == keyNext || key == keyNextAlt)
                        {
                                // "Next" key
                                cursor = (byte)((cursor + 1) % menuItems[menuId].length);
                        }
                        else if (key == -5 || key == -6 || key == -7 || key == keySelect || key == keySelectAlt)
                        {
                                // Select key: open the menu, or confirm the highlighted option
                                if (!menuOpen)
                                {
                                        // The first select only opens the menu. Jumping to the
                                        // last entry makes the highlighted slot (length - 1 + 2) %
                                        // length = 1, the second entry.
                                        menuOpen = true;
					
                                        if (moveAllowed && cursor != 5 && cursor != 6)
                                        {
                                                cursor = (byte)(menuItems[menuId].length - 1);
                                                return;
                                        }
					
                                        moveAllowed = true;
                                        return;
                                }
				
                                // Each clause matches the slot where that list pair holds the
                                // sound label (1 or 2). Choosing it keeps the menu open and stops
                                // the next open from jumping the cursor. Selections in lists 2 to
                                // 6 always close the menu.
                                if ((menuId != 0 && menuId != 1 && menuId != 7 && menuId != 8 || getSelectedSlot() != 4)
                                    && (menuId != 11 && menuId != 12 || getSelectedSlot() != 2)
                                    && (menuId != 9 && menuId != 10 || getSelectedSlot() != 3)
                                    && (menuId != 13 && menuId != 14 || getSelectedSlot() != 1))
                                {
                                        menuOpen = false;
                                        moveAllowed = true;
                                }
                                else
                                {
                                        menuOpen = true;
                                        moveAllowed = false;
                                }
				
                                // Set in both branches. The caller reads getSelectedOption and
                                // then calls resetSelection.
                                selectionMade = true;
                                return;
                        }
                        else if (key == -12)
                        { // closes the menu
                                // -12 closes the menu without a selection.
                                menuOpen = false;
                        }
                }
                else
                {
                        // Decrementing below 0 wraps to the last entry.
                        --cursor;
			
                        if (cursor < 0)
                        {
                                cursor = (byte)(menuItems[menuId].length - 1);
                        }
                }
        }

        /**
         * Renders the options menu overlay. Draws a tiled background,
         * the "OPTIONS" header, and 5 menu items in a scrolling window
         * with the middle item on a highlight bar. Does nothing if the
         * menu is closed.
         */
        public static final void drawMenu()
        {
                if (menuOpen)
                {
                        // Draw tiled background (9x9 grid from image slot 4)
                        for (int row = 0; row < 9; ++row)
                        {
                                for (int col = 0; col < 9; ++col)
                                {
                                    // row drives x and col drives y, so tile origins run over x
                                    // 16-144 and y 32-160 in 16-pixel steps.
                                    GameGraphics.drawSprite(Aim.tileSprite, (short)(16 + row * 16), (short)(32 + col * 16), GameGraphics.images[4]);
                                }
                        }
			
                        // Draw "OPTIONS" header in the header font
                        GameGraphics.drawSmallText("OPTIONS", -1, 37);
			
                        // Draw the 5 visible menu items (rows 75, 88, 102, 115, 128)
                        GameGraphics.drawText(labels[menuItems[menuId][cursor]], -1, 75);
			
                        // Rows after the first wrap with %. Every list has at least five entries,
                        // so the five rows never repeat an item.
                        GameGraphics.drawText(labels[menuItems[menuId][(cursor + 1) % menuItems[menuId].length]], -1, 88);
			
                        // Draw the highlight bar behind the selected item
                        graphics.setColor(16739839);
                        // The bar spans y 100-114, behind the 10-pixel-high highlighted text drawn
                        // at 102.
                        graphics.fillRect(16, 100, 144, 14);
			
                        // Highlighted item
                        GameGraphics.drawText(labels[menuItems[menuId][(cursor + 2) % menuItems[menuId].length]], -1, 102);
			
                        GameGraphics.drawText(labels[menuItems[menuId][(cursor + 3) % menuItems[menuId].length]], -1, 115);
			
                        GameGraphics.drawText(labels[menuItems[menuId][(cursor + 4) % menuItems[menuId].length]], -1, 128);
                        
                }
        }
}
