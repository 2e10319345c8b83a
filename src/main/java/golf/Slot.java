/*
 * Holds an index, an int value and a tick counter starting at zero.
 */
package golf;

public class Slot {
    public short tick = 0;
    public short index;
    public int value;

    public Slot(short index, int value) {
        this.index = index;
        this.value = value;
    }
}
