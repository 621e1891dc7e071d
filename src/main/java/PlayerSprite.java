/**
 * A rectangular Node with press timing and an action id. The four-argument constructor sets the
 * bounds, enables the sprite and starts state at 1, and advanceState and retreatState step state
 * by one within 1 to 3.
 */
public class PlayerSprite extends Node {

    private String label = "";
    
    public int actionId;
    
    public boolean pressed = false;

    public long pressTime;
    public long releaseTime;
    public long lastClickTime;
    
    public int tag = -1;


    public PlayerSprite() {
    }

 
    public PlayerSprite(int x, int y, int w, int h) {
        this.left = x;
        this.top = y;
        this.width = w;
        this.height = h;
        this.enabled = true;
        this.state = 1;

        this.pressed = false;

        this.actionId = 0;
    }
    
    
    public void advanceState() {
    	if (state < 3) {
    		++state;
    	}
    	else {
    		state = 3;
    	}
    }


    public void retreatState() {
    	if (state > 1) {
    		--state;
    	}
    	else {
    		state = 1;
    	}
    }

}
