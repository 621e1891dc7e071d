import javax.microedition.lcdui.Image;

/**
 * One menu entry read from menu.bin: its type (the action the main screen runs), its name, its
 * labels and, for each label, frameCount images. frameIndex is the chosen label, which the left and
 * right keys cycle through.
 */
public class Event {
    public int type;
    public String name;
    public String[] labels;
    public Image[][] frames;
    public int frameIndex = 0;
    public int frameCount;
    public boolean enabled = true;

    public Event(int type, String name, int labelCount, int frameCount) {
        this.type = type;
        this.name = name;
        this.frameCount = frameCount;
        this.labels = new String[labelCount];
        this.frames = new Image[labelCount][frameCount];
    }
}
