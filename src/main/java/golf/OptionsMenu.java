/*
 * Keeps a pop-up options list: each row of menuOptions holds indices into labels, menuIndex picks
 * the row, and selectedOption scrolls through it. handleKey moves the selection, opens and closes
 * the menu, and sets repaintNeeded when an entry is chosen. paintMenu draws three entries in a row
 * with the middle one highlighted, so the chosen entry is the one at selectedOption + 1, which
 * nextOptionIndex and nextOption return. init must run before paintMenu, and clearRepaint resets
 * the flag after the caller has handled a choice.
 */
package golf;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class OptionsMenu {
   public static boolean repaintNeeded = false;
   public static boolean menuVisible = false;
   /**
    * Index of the top row drawn, not of the highlighted one; the wrapping in handleKey keeps it
    * within the current row's length.
    */
   private static byte selectedOption = 0;
   private static byte menuIndex = 0;
   private static Graphics graphics = null;
   public static int pressCount = 0;
   private static String[] labels = new String[]{"Nuevo torneo", "Sonido Off", "Sonido On", "Cancelar", "Salir", "Load", "Men\u00fa principal", "Seleccionar palo", "Sobre", "Lanzar", "Ayuda", "Ver recorrido", "Continuar torneo", "Practicar hoyo", "Resultado", "Tutorial"};
   private static byte[][] menuOptions = new byte[][]{{12, 0, 15, 14, 1, 3, 4, 10, 8, 13}, {12, 0, 15, 14, 2, 3, 4, 10, 8, 13}, {5, 6, 3, 4}, {7, 9, 6, 2, 10, 3, 4, 11}, {7, 9, 6, 1, 10, 3, 4, 11}, {9, 6, 2, 10, 3, 4, 11, 7}, {9, 6, 1, 10, 3, 4, 11, 7}, {12, 0, 15, 14, 1, 3, 4, 10, 8, 13}, {12, 0, 15, 14, 2, 3, 4, 10, 8, 13}, {7, 9, 6, 2, 10, 3, 4, 11}, {7, 9, 6, 1, 10, 3, 4, 11}, {9, 6, 2, 10, 3, 4, 11, 7}, {9, 6, 1, 10, 3, 4, 11, 7}};
   private static Font normalFont = null;
   private static Font boldFont = null;
   /**
    * When true, opening the menu moves the highlight to the first entry; when false, the previous
    * position is kept for that one opening.
    */
   public static boolean canWrap = true;

   public static void clearRepaint() {
      repaintNeeded = false;
   }

   public static synchronized void setMenuIndex(int index) {
      menuIndex = (byte)index;
   }

   public static byte getMenuIndex() {
      return menuIndex;
   }

   public static byte nextOptionIndex() {
      // Wraps past the end: in a row of 10 entries with selectedOption 9, the highlighted entry is
      // index 0.
      return (byte)((selectedOption + 1) % menuOptions[menuIndex].length);
   }

   public static byte nextOption() {
      return menuOptions[menuIndex][nextOptionIndex()];
   }

   public static void init(Graphics graphics, Font normalFont, Font boldFont) {
      OptionsMenu.graphics = graphics;
      OptionsMenu.normalFont = normalFont;
      OptionsMenu.boldFont = boldFont;
   }

   public static void handleKey(int keyCode) {
      switch (keyCode) {
         // Hides the menu and falls through to the break, leaving canWrap unchanged.
         case -12:
            menuVisible = false;
         case -11:
         case -10:
         case -9:
         case -8:
         case -6:
         case -5:
         case -4:
         case -3:
         default:
            break;
         case -7:
            if (!menuVisible) {
               menuVisible = true;
               if (canWrap) {
                  // Making the last entry the top row puts index 0 in the highlighted middle slot.
                  selectedOption = (byte)(menuOptions[menuIndex].length - 1);
                  break;
               }

               canWrap = true;
               break;
            } else {
               // some options keep the menu open after being chosen
               if ((menuIndex == 0 || menuIndex == 1 || menuIndex == 7 || menuIndex == 8) && nextOptionIndex() == 4 || (menuIndex == 11 || menuIndex == 12) && nextOptionIndex() == 2 || (menuIndex == 9 || menuIndex == 10) && nextOptionIndex() == 3) {
                  // In each listed menu that position holds a Sonido On or Sonido Off label, so
                  // choosing it leaves the menu open, and canWrap false keeps the highlight where
                  // it is.
                  menuVisible = true;
                  canWrap = false;
               } else {
                  menuVisible = false;
                  canWrap = true;
               }

               // Only signals the caller to act on nextOption; the choice itself is not carried
               // out here.
               repaintNeeded = true;
               break;
            }
         case -2:
            selectedOption = (byte)((selectedOption + 1) % menuOptions[menuIndex].length);
            break;
         case -1:
            // Moving up from 0 goes to -1, which wraps to the last entry.
            --selectedOption;
            if (selectedOption < 0) {
               selectedOption = (byte)(menuOptions[menuIndex].length - 1);
            }
      }

   }

   public static void paintMenu() {
      if (menuVisible) {
         graphics.setColor(255, 255, 255);
         graphics.fillRect(2, 10, 92, 45);
         graphics.setColor(0);
         graphics.drawRoundRect(2, 10, 92, 45, 4, 4);
         graphics.setFont(boldFont);
         graphics.drawString("Opciones", 6, 12, 20);
         graphics.drawLine(2, 22, 94, 22);
         int line = 0;
         graphics.setFont(normalFont);
         // The top, highlighted middle and bottom rows go at y 24, 34 and 45; the black bar is
         // filled after the top and bottom text and before the middle text, which is then drawn
         // white in bold.
         graphics.drawString(labels[menuOptions[menuIndex][selectedOption]], 6, 24, 20);
         graphics.drawString(labels[menuOptions[menuIndex][(selectedOption + 2) % menuOptions[menuIndex].length]], 6, 45, 20);
         graphics.fillRect(3, 34, 91, 11);
         graphics.setFont(boldFont);
         graphics.setColor(255, 255, 255);
         graphics.drawString(labels[menuOptions[menuIndex][(selectedOption + 1) % menuOptions[menuIndex].length]], 6, 34, 20);
      }
   }
}
