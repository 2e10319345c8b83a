/*
 * Keeps the state of a paged help screen. The page image is a 360-byte buffer filled first by init
 * and later by loadHelpImg. actkey moves currentPage, where -1 means closed. loadHelpImg reloads
 * the buffer from all.img only when the page changed and then paints it into the given
 * ExtendedImage.
 */
package a;

import com.siemens.mp.game.ExtendedImage;

import javax.microedition.io.Connector;

public class RMFirstHelp {
  public static byte currentPage = 0;
  public static boolean helpOpen;
  static byte loadedPage;
  static boolean helpShown = false;
  public static byte pageCount = 4;
  private static byte[] imageBytes = new byte[360];

  public static void init(RMGame pg) {
    loadedPage = 0;
    currentPage = 0;
    pg.exg.setColor(0, 0, 0);
    GameGraphics.readBytes(imageBytes);
    helpOpen = false;
  }

  public static void actkey(int keyCode) {
    if (helpOpen) {
      currentPage = -1;
      helpOpen = false;
    } else {
      // Recording the page before the change makes loadedPage differ from currentPage, which makes
      // loadHelpImg read the new page.
      loadedPage = currentPage;
      if (keyCode == -60 || keyCode == '6' || keyCode == '8') {
        currentPage++;
        // Stepping past the last page closes the help; on page 0 the back keys leave the page as
        // it is.
        if (currentPage >= pageCount) {
          currentPage = -1;
        }
      } else if (keyCode == -4 || keyCode == '5') currentPage = -1;
      else if (keyCode == -59 || keyCode == '2' || keyCode == '4') {
        if (currentPage > 0)
          currentPage--;
      }
    }
  }

  public static void loadHelpImg(ExtendedImage eximgbar) {
    if (currentPage < 0 || currentPage >= pageCount)
      return;
    if (loadedPage != currentPage) {
      try {
        StringBuffer namebuilder = new StringBuffer(String.valueOf(GameGraphics.respath));
        namebuilder.append("all.img");
        GameGraphics.instream = Connector.openInputStream(namebuilder.toString());
        if (currentPage == -1)
          GameGraphics.instream.skip(8096);
        else
          GameGraphics.instream.skip(9559 - (4 - currentPage) * 366);
        GameGraphics.readBytes(imageBytes);
        GameGraphics.instream.close();
        // Only set after a full read, so a failed read is retried on the next call while the old
        // buffer is still drawn.
        loadedPage = currentPage;
      } catch (Exception exception6) {
      }
    }
    // The buffer is painted at 24, 2 as a 48 by 60 block.
    eximgbar.setPixels(imageBytes, 24, 2, 48, 60);
  }
}
