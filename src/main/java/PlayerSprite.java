/**
 * The player: a rectangular Node with shield, boost and item times. The four-argument constructor
 * sets the bounds, grounds the sprite and starts speed at 1, and speedUp and speedDown step speed
 * by one within 1 to 3.
 */
public class PlayerSprite extends Node {

    private String label = "";
    
    public int boostLeft;
    
    public boolean shielded = false;

    public long shieldTime;
    public long lastBoostTime;
    public long lastItemTime;
    
    public int itemType = -1;


    public PlayerSprite() {
    }

 
    public PlayerSprite(int x, int y, int w, int h) {
        this.screenX = x;
        this.screenY = y;
        this.hitWidth = w;
        this.hitHeight = h;
        this.grounded = true;
        this.speed = 1;

        this.shielded = false;

        this.boostLeft = 0;
    }
    
    
    public void speedUp() {
    	if (speed < 3) {
    		++speed;
    	}
    	else {
    		speed = 3;
    	}
    }


    public void speedDown() {
    	if (speed > 1) {
    		--speed;
    	}
    	else {
    		speed = 1;
    	}
    }

}
