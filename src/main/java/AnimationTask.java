import java.util.TimerTask;

public class AnimationTask extends TimerTask {

    public void run() {
        for(int i = 0; i < MainApp.instance.screens.length; i++) {
            AnimatedItem animateditem = MainApp.instance.screens[i];
            if(animateditem.active && System.currentTimeMillis() - animateditem.lastFrameTime >= animateditem.frameDelay) {
                animateditem.refresh();
                animateditem.lastFrameTime = System.currentTimeMillis();
            }
        }

    }

    public AnimationTask() {
    }
}
