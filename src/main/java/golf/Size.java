package golf;

/** Par de valores ancho y alto. */
public class Size {
    /**
     * A width and height in shorts, used as a ball position.
     */
    public short width;
    public short height;

    public Size() {
        this.height = 0;
        this.width = 0;
    }

    public Size(short width, short height) {
        this.width = width;
        this.height = height;
    }
}
