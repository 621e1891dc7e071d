/*
 * Plain holder of colours, fonts and spacing for one menu. loadMenu fills every field from
 * menu.bin, so the defaults here apply only to a style built without loading, such as MainMenu's
 * initial fallback.
 */
import javax.microedition.lcdui.Font;

public class MenuStyle {
	/**
     * Background fill color
	 */
    public int backgroundColor;
    
    /**
     * Title font
     */
    public Font titleFont;
    
    /**
     * Title color
     */
    public int titleColor;
    
    /**
     * Item font
     */
    public Font itemFont;
    
    /**
     * Item color
     */
    public int itemColor;
    
    /**
     * Selected color
     */
    public int selectedColor;
    
    
    /** Additional color */
    public int highlightColor = 0x7F7F7F;
    
    
    /** Text item padding */
    public int padding = 2;
    
    public int spacing;
    

    /** Selection frame bit flags: 1 border, 2 filled, 4 shadowed text, 8 highlight color */
    public int frameFlags = 0xa;
    
    public int offsetX = 0;
    
    /** Bottom margin */
    public int bottomMargin = 16;
    
    public int extraSpacing = 0;
    
    public int extraWidth = 0;

}
