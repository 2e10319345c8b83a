/**
 * Pairs a code with a weight. The constructor does not set index, so it starts at 0.
 */
public final class Club 
{   
    public Club(final short code, final int weight) 
    {
        this.code = code;
        this.weight = weight;
    }
    
    public short code;
    public int weight;
    
    public short index = 0;
}
