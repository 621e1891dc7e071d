/**
 * Bare rectangle with a state number, an update time and an enabled flag.
 */
public class Node {
	
	public int left;
	public int top;
	
	public int width;
	public int height;
	
	public int state;

    public long lastUpdate = -1;

    public boolean enabled;

}
