public class Cell extends Node
{
    public int x, y;
    public int count;
    public int width, height;
    public int target;
    public long timestamp;
    public boolean active, visible;

    public Cell(int x,int y,int z)
    {
        this.x = x; this.width = y; this.height = z;
        this.y = count = 0; this.target = -1; active = visible = false;
    }
}
