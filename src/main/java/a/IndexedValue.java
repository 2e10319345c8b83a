package a;

/**
 * Holds a value with its offset; index starts at 0 and is set separately.
 */
public class IndexedValue {
  public short offset;
  public int value;
  public short index = 0;

  public IndexedValue(short offset, int value) {
    this.offset = offset;
    this.value = value;
  }
}
