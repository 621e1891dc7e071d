/*
 * Full-screen canvas that paints each visible screen registered in MainApp and tracks game-action
 * keys itself. Presses and releases set or clear one bit per game action. Each event is then
 * forwarded to MainApp's current screen, and getKeyStates returns the pressed mask. Hiding the
 * canvas pauses the app.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas
{
    /** The five game actions' bits in getKeyStates: fire, down, right, left and up */
    public static final int GAME_KEYS = FIRE_PRESSED | DOWN_PRESSED | RIGHT_PRESSED | LEFT_PRESSED | UP_PRESSED;

    private int pressedKeys, releasedKeys;
    
    public GameView()
    {
        // false keeps key events flowing to keyPressed and keyReleased, which the key mask depends
        // on.
        super(false);
        setFullScreenMode(true);
    }
    
    public void paint(Graphics g)
    {
        for (int q=0;q<MainApp.instance.screens.length;q++)
        {
            AnimatedItem currentAnim=MainApp.instance.screens[q];
            if(currentAnim.visible)
            {
                // Each screen is clipped to its own width and height, measured from the top-left
                // corner.
                g.setClip(0, 0, currentAnim.width, currentAnim.height);
               currentAnim.paint(g);
            }
           
        }
    }    
   
    public void hideNotify()
    {
        MainApp.instance.pauseApp();
    }    
    
    public void keyPressed(int keyCode)
    {
        int action = getGameAction(keyCode);
        if (action != 0 && keyCode != 0)
        {
            // Matches the GameCanvas masks, which are 1 shifted by the action code, e.g.
            // FIRE_PRESSED is 1 << FIRE.
            int bit = 1 << action;

            pressedKeys |= bit;
            releasedKeys &= ~bit;
        }    
        MainApp.instance.currentScreen.keyPressed(keyCode);
    }
    public void keyReleased(int keyCode)
    { 
        int action = getGameAction(keyCode);
        if (action != 0 && keyCode != 0)
        {
            int bit = 1 << action;
            
            releasedKeys |= bit; 
            pressedKeys &= ~bit;
        }
        MainApp.instance.currentScreen.keyReleased(keyCode);
    }

    public int getKeyStates(){return pressedKeys;}

    public void clearKeys(){pressedKeys=0;releasedKeys=0;}
}
