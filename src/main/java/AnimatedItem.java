/*
 * Base for screen items that a GameView paints and feeds keys to. Subclasses implement paint,
 * refresh and the key handlers, and onShow must be called first to supply the canvas and copy
 * its size into screenWidth and screenHeight and into width and height, the area GameView clips
 * it to. It also provides a static reader for image bundles, which are resource files holding a
 * count followed by records of a 20-byte name, a size and that many image bytes.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class AnimatedItem {
    public int frameIndex;
	
    public boolean active = true;
    
    public boolean visible = true;
    
    /** How many ms delay between frames */
    public long frameDelay;
    
    public long lastFrameTime;
    
    public GameView canvas;
    public Settings audio;
    
    public int screenWidth;
	public int screenHeight;
	
	public int drawX = 0;
	public int drawY = 0;

	public int width;
	public int height;

	/** Position in MainApp.screens and when it was added there */
	public int index;
	public long createdAt;
    
    
    /**
     * Always returns 50 and ignores the frameDelay field.
     */
    public long getRepeatDelay() {
    	return 50;
    }


	public abstract void refresh();


	public abstract void paint(Graphics g);
	

	public abstract void keyReleased(int key);


	public abstract void keyPressed(int key);
    
    
    /**
     * Reads the images of a bundle resource, keyed by their 20-byte names.
     * With a non-empty matchName only that entry is loaded.
     */
    public static Hashtable loadResources(Object caller, String file, String matchName) {
    	DataInputStream data = null;
        Image icon;
        Hashtable icons = new Hashtable();

        int size = 0;
        
        String location = "";
        byte[] buf = new byte[20];

        try {
            // Any failure, including a missing resource, is swallowed, and the images read so far
            // are returned.
            data = new DataInputStream(caller.getClass().getResourceAsStream(new StringBuffer().append("/").append(file).toString()));
    
            int count = data.readInt();

            for (int i = 0; i < count; ++i) {
                for (int k = 0, read = 0; k != 20; k += read) {
                    read = data.read(buf, k, 20 - k);
                }

                // trim strips leading and trailing spaces and control bytes such as zero padding,
                // so matchName must be given without padding.
                location = new String(buf).trim();

                size = data.readInt();

                if (matchName.equals("") || location.equals(matchName)) {
                    byte[] imageData = new byte[size];

                    for (int k = 0, read = 0; k != size; k += read) {
                        read = data.read(imageData, k, size - k);
                    }
                    
                    icon = Image.createImage(imageData, 0, size);
                    icons.put(location, icon);

                    // A named lookup stops after its first match. An empty name loads every entry,
                    // with later duplicate names replacing earlier ones in the table.
                    if (!matchName.equals("")) {
                        break;
                    }
                } else {
                    // Unwanted images are passed over by their size without being read into
                    // memory.
                    data.skipBytes(size);
                }
            }
            
            data.close();
        } catch (Exception e) {
        }

        return icons;
    }
    
    
    public void onShow(GameView canvas) {
    	this.canvas = canvas;
    	
    	this.screenWidth = this.canvas.getWidth();
        this.screenHeight = this.canvas.getHeight();
        this.width = this.screenWidth;
        this.height = this.screenHeight;
    }

}
