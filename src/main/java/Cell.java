/**
 * Plain data holder: the constructor takes x, distance and kind, zeroes y and count, sets target
 * to -1 and clears active and visible.
 */
public class Cell extends Node
{
    public int x, y;
    public int count;
    public int distance, kind;
    public int target;
    public long timestamp;
    public boolean active, visible;

    public Cell(int x,int distance,int kind)
    {
        this.x = x; this.distance = distance; this.kind = kind;
        this.y = count = 0; this.target = -1; active = visible = false;
    }
}
