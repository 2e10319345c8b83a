/**
 * Pairs a loft with a power. The constructor does not set range, so it starts at 0.
 */
public final class Club 
{   
    public Club(final short loft, final int power) 
    {
        this.loft = loft;
        this.power = power;
    }
    
    public short loft;
    public int power;
    
    public short range = 0;
}
