/*
 * Keeps a pixel array and a transparency mask that split into bands of height rows, plus an offset
 * from setOffset. draw paints the band chosen by bytesPerPixel at that offset, and only while
 * visible is true.
 */
package golf;

import com.nokia.mid.ui.DirectGraphics;

/**
 * Imagen dibujada con DirectGraphics.drawPixels a partir de un array de pixeles.
 */
public class PixelImage {
    boolean visible;
    byte bytesPerPixel;
    byte[] pixels;
    byte[] transparency;
    int width;
    int height;
    int offsetX;
    int offsetY;
    int targetX;
    int targetY;
    int originX;
    int originY;
    int regionWidth;
    int regionHeight;
    /**
     * Scratch values shared by every instance and overwritten on each draw call.
     */
    private static int clipW;
    private static int clipH;
    private static int clipSrcX;
    private static int clipSrcY;

    public PixelImage() {
        this.originX = 0;
        this.originY = 0;
        this.regionWidth = 0;
        this.regionHeight = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.visible = false;
        this.bytesPerPixel = 0;
    }

    public PixelImage(byte[] pixels, byte[] transparency, int width, int imageHeight, int type) {
        this.pixels = pixels;
        this.transparency = transparency;
        this.offsetX = 0;
        this.offsetY = 0;
        this.targetX = this.originX;
        this.targetY = this.originY;
        this.visible = false;
        this.bytesPerPixel = (byte) 0;
        this.width = width;
        // Each band is imageHeight / type rows tall.
        this.height = imageHeight/type;
        this.originX = 0;
        this.originY =0;
        this.regionWidth = this.width;
        this.regionHeight = this.height;
    }

    /** Offset de dibujo: el clipping en draw() usa estos valores. */
    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
        this.targetX = this.offsetX + this.originX;
        this.targetY = this.offsetY + this.originY;
    }

    /**
     * Dibuja recortando la parte que queda fuera por arriba o por la izquierda.
     */
    public void draw(DirectGraphics g) {
        if (!this.visible || this.pixels == null) {
            return;
        }
        // Example: width 20 at offsetX -5 gives clipW 15 and source column 5, drawn at x 0; at
        // offsetX -20 or less nothing is drawn.
        clipW = this.offsetX < 0 ? this.width + this.offsetX : this.width;
        clipH = this.offsetY < 0 ? this.height + this.offsetY : this.height;
        if (clipW > 0 && clipH > 0) {
        	clipSrcX = this.offsetX < 0 ? -this.offsetX : 0;
        	// bytesPerPixel times height rows are skipped first: 40 rows loaded with type 4 give
        	// height 10, so bytesPerPixel 2 starts at row 20, and offsetY -3 starts at row 23 with
        	// clipH 7.
        	clipSrcY = ((int)this.bytesPerPixel* this.height) + ( this.offsetY < 0 ? -this.offsetY : 0);
        	
           g.drawPixels(this.pixels, this.transparency, clipSrcY*	 this.width + clipSrcX, this.width, this.offsetX < 0 ? 0 : this.offsetX, this.offsetY < 0 ? 0 : this.offsetY, clipW, clipH, 0, -1);
        }
    }
}
