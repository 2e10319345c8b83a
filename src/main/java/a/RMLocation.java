package a;

/**
 * A pair of shorts. GameGraphics.readExtendedImage fills it with a width in x and a height in y.
 */
public class RMLocation {
  public short x = 0;
  public short y = 0;

  public RMLocation() {
  }

  public RMLocation(short x, short y) {
    this.x = x;
    this.y = y;
  }
}
