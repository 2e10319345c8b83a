package a;

/**
 * Holds a value with its offset; distance starts at 0 and is set separately.
 */
public class IndexedValue {
  public short offset;
  public int value;
  public short distance = 0;

  public IndexedValue(short offset, int value) {
    this.offset = offset;
    this.value = value;
  }
}
