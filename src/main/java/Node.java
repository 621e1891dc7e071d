/**
 * Bare rectangle with a speed, an update time and a grounded flag.
 */
public class Node {
	
	public int screenX;
	public int screenY;
	
	public int hitWidth;
	public int hitHeight;
	
	public int speed;

    public long lastUpdate = -1;

    public boolean grounded;

}
