/*
 * One menu screen: a title, an ordered Vector of Event entries, the selected index, and layout
 * values read from menu.bin.
 */
import java.util.Vector;

public class Menu {
    
    public String title = "";
    public int id;
    
    public Vector entries = new Vector();
    public int selectedIndex = 0;

    public MenuStyle style;
    
    public int entryCount = 0;
    
    public int indent;
    public int minRowHeight;
    

    public Menu(int id, String title) {
        this.id = id;
        this.title = title;
    }
    
    
    /**
     * Refreshed on every add, so entryCount equals entries.size() as long as entries change only
     * through this method.
     */
    public void addEntry(Event event) {
    	this.entries.addElement(event);
    	this.entryCount = this.entries.size();
    }

}
