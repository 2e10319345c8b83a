/*
 * Loads every sound effect from sfx.dat under GameGraphics.respath into the static melody array,
 * calling pg.progress() once per melody. The file holds a melody count, then for each melody a
 * note count, a tempo and two unsigned bytes per note. One composer is reused for all melodies.
 * Any exception is swallowed, so melody can stay null or keep null entries after a failed read.
 */
package a;

import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;

import java.io.DataInputStream;

import javax.microedition.io.Connector;

class Music {
  static boolean SndOn = true;
  static Melody[] melody;

  static void initMelody(RMGame pg) {
    MelodyComposer melodycomposer = new MelodyComposer();
    try {
      StringBuffer stringbuilder = new StringBuffer(String.valueOf(GameGraphics.respath));
      stringbuilder.append("sfx.dat");
      DataInputStream datainputstream = Connector.openDataInputStream(stringbuilder.toString());
      byte length = (byte) datainputstream.readUnsignedByte();
      melody = new Melody[length];
      for (int i = 0; i < length; i++) {
        pg.progress();
        short numnote;
        // The composer is cleared so notes from the previous melody do not carry into this one.
        melodycomposer.resetMelody();
        numnote = (short) datainputstream.readUnsignedShort();
        melodycomposer.setBPM(datainputstream.readUnsignedShort());
        for (int j = 0; j < numnote; j++)
          melodycomposer.appendNote(datainputstream.readUnsignedByte(), datainputstream.readUnsignedByte());
        melody[i] = melodycomposer.getMelody();
      }

      datainputstream.close();
      melodycomposer = null;
    } catch (Exception exception1) {
    }
    melodycomposer = null;
    // The file is closed and the composer dropped before this so that their memory can be
    // collected.
    Runtime.getRuntime().gc();
  }
}
