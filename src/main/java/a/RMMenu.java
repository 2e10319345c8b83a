/*
 * Runs a static pop-up options menu. Each MenuGroup row lists indices into MenuStr, and
 * setMenuTeam picks the row; paired rows differ only in their sound or vibrator text. menukey with
 * -4 opens the menu with selindex on the last entry, and a second press closes it and sets
 * selected, which stays true until clearselect. DrawMenu shows three entries in a row, with the
 * middle one, selindex + 1, highlighted; getSelMenu and getNextMenuId therefore both refer to that
 * middle entry. initgrap must be called before DrawMenu.
 */
package a;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RMMenu {
  public static boolean selected;
  public static boolean MenuShow = false;
  private static byte selindex;
  private static byte menuTeam;
  private static Graphics menug;
  public static int counter = 0;
  private static String[] MenuStr = {
      "New Tournament", "Sound is Off", "Sound is On", "Cancel", "Exit", "Load", "Main Menu", 		//0-6
      "Select club", "About", "Shoot", "Help", "View course", "Continue Tourn.",			//7-12
      "Practice Hole", "Scorecard",					//13-14
      "Vibrator is On", "Vibrator is Off", "Tutorial"			//15-17
  };
  /**
   * Row 2 {5, 6, 3, 4} on opening gives selindex 3, so "Exit" is on top, "Load" is highlighted and
   * "Main Menu" is below.
   */
  private static byte[][] MenuGroup = {
      {12, 0, 17, 14, 1, 15, 3, 4, 10, 8, 13},
      {12, 0, 17, 14, 2, 15, 3, 4, 10, 8, 13},
      {5, 6, 3, 4},
      {7, 9, 6, 2, 15, 10, 3, 4, 11},
      {7, 9, 6, 1, 15, 10, 3, 4, 11},
      {9, 6, 2, 15, 10, 3, 4, 11, 7},
      {9, 6, 1, 15, 10, 3, 4, 11, 7},
      {12, 0, 17, 14, 1, 16, 3, 4, 10, 8, 13},
      {12, 0, 17, 14, 2, 16, 3, 4, 10, 8, 13},
      {7, 9, 6, 2, 16, 10, 3, 4, 11},
      {7, 9, 6, 1, 16, 10, 3, 4, 11},
      {9, 6, 2, 16, 10, 3, 4, 11, 7},
      {9, 6, 1, 16, 10, 3, 4, 11, 7},
  };

  public static void clearselect() {
    selected = false;
  }

  public static void setMenuTeam(int selteam) {
    menuTeam = (byte) selteam;
  }

  /**
   * Returns the highlighted entry's position in the row, while getNextMenuId returns its string
   * index into MenuStr.
   */
  public static byte getSelMenu() {
    return (byte) ((selindex + 1) % MenuGroup[menuTeam].length);
  }

  public static byte getNextMenuId() {
    return MenuGroup[menuTeam][(byte) ((selindex + 1) % MenuGroup[menuTeam].length)];
  }

  public static void initgrap(Graphics g, Font smallFont, Font boldFont) {
    menug = g;
    fontsmall = smallFont;
    fontboldsmall = boldFont;
  }


  public static void menukey(int keycode) {
    switch (keycode) {
      case -59:
        // Going below 0 wraps to the last entry, so the list cycles both ways.
        selindex -= 1;
        if (selindex < 0) selindex = (byte) (MenuGroup[menuTeam].length - 1);
        break;
      case -60:
        selindex = (byte) ((selindex + 1) % MenuGroup[menuTeam].length);
        break;

      case -4://menu
        // Opening sets selindex to the last entry, so the highlighted middle entry is the row's
        // first one.
        if (!MenuShow) {
          MenuShow = true;
          selindex = (byte) (MenuGroup[menuTeam].length - 1);
        } else {
          MenuShow = false;
          selected = true;
        }
        break;
      default:
        break;
    }
  }

  private static Font fontsmall = null;
  private static Font fontboldsmall = null;

  public static void DrawMenu() {
    if (!MenuShow) return;
    menug.setColor(0xFFFFFF);
    menug.fillRect(4, 10, 92, 44);
    menug.setColor(0x000000);
    menug.drawRoundRect(4, 10, 92, 45, 4, 4);
    menug.setFont(fontboldsmall);
    menug.drawString("Options", 6, 12, 20);
    menug.drawLine(4, 21, 95, 21);

    menug.setFont(fontsmall);
    menug.drawString(MenuStr[MenuGroup[menuTeam][selindex]], 6, 23, 20);
    menug.drawString(MenuStr[MenuGroup[menuTeam][(selindex + 2) % MenuGroup[menuTeam].length]], 6, 44, 20);
    // A filled bar behind the middle line marks the selection, and the white bold text is drawn
    // over it.
    menug.fillRect(5, 32, 91, 11);
    menug.setFont(fontboldsmall);
    menug.setColor(0xFFFFFF);
    menug.drawString(MenuStr[MenuGroup[menuTeam][(selindex + 1) % MenuGroup[menuTeam].length]], 6, 33, 20);
  }
}
