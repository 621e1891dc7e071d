/*
 * Timer job that calls refresh on each active screen in MainApp.instance.screens once its
 * frameDelay has passed since its last frame.
 */
import java.util.TimerTask;

public class AnimationTask extends TimerTask {

    public void run() {
        for(int i = 0; i < MainApp.instance.screens.length; i++) {
            AnimatedItem screen = MainApp.instance.screens[i];
            if(screen.active && System.currentTimeMillis() - screen.lastFrameTime >= screen.frameDelay) {
                screen.refresh();
                screen.lastFrameTime = System.currentTimeMillis();
            }
        }

    }
}
