/**
 * Mutable pair of short coordinates; the no-argument form starts at (0, 0).
 */
public final class Point 
{
    public Point()
    {
        this.x = 0;
        this.y = 0;
    }
    
    public Point(final short x, final short y)
    {
        this.x = x;
        this.y = y;
    }
    
    public short x;
    public short y;
}
