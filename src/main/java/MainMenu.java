/*
 * Loads a menu tree from the menu.bin resource, then draws it and lets the user drive it on a
 * canvas. loadMenu must run first. It reads styles, then events with their label images, then
 * menus that list events by id, and it sets currentMenu, the base style and the row metrics that
 * paint and keyPressed rely on. keyPressed moves selectedIndex over enabled entries, cycles an
 * event's frameIndex, or hands the chosen event to the main screen, and then repaints. paint draws
 * a scrolling window of enabled entries around the selection, and setLayout can reposition the
 * drawing area after loading.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MainMenu extends AnimatedItem {
	/**
	 * Height reserved below the list. It is -1 until setLayout sets it, and any value of zero or
	 * below makes paint size the list from the title font height instead.
	 */
	private int footerHeight = -1;
	
    public long startTime;
    
    /**
     * Top-left corner of the menu area. paint resets drawX and drawY to it on every call because
     * it advances drawY row by row.
     */
    private int originX;
    private int originY;

    /**
     * When false, paint fills the background and draws the title bar, and the arrows move to the
     * bottom of the area.
     */
    private boolean hideTitle;
    /**
     * When true, paint draws a fixed orange box behind each row, and with a text image it sizes
     * rows from the fixed 18-pixel text height.
     */
    private boolean showCursor;

    /**
     * Size of the menu area; loadMenu defaults it to the full screen.
     */
    private int itemWidth;
    private int itemHeight;
    
    /**
     * Cleared by keyReleased when the matching key comes up.
     */
    private int releasedKey = 0;

    
    /**
     * Index of the first entry in the visible window. It is kept between paint calls so the list
     * scrolls only when the selection leaves the window.
     */
    private int scrollOffset = 0;
    public int textOffset;

    /**
     * Width of one arrow frame. The arrow image holds four frames side by side, so this is a
     * quarter of the image width.
     */
    public int arrowWidth;
    public int arrowHeight;

    /**
     * Set from the root menu's item font in loadMenu. paint uses it for row height even when a
     * submenu has its own style.
     */
    public int fontHeight; // item font
    public int padding;
    public int rowSpacing;
    public int footerMargin; // bottom margin
    
    public int mode = 0;
    
    /**
     * The menu that paint draws and keyPressed navigates; loadMenu points it at the root menu.
     */
    public Menu currentMenu;
    public Menu previousMenu = null;
    public Menu rootMenu;
    
    /**
     * Fallback for menus whose style is null. loadMenu replaces it with the first loaded style.
     */
    public MenuStyle style = new MenuStyle();
    
    /**
     * All menus in file order; index 0 is the root.
     */
    public Vector menus = new Vector();
    
    /**
     * Either image stays null if its resource fails to load, because the constructor swallows the
     * exception. paint checks both for null.
     */
    private Image arrowImage = null;
    private Image cursorImage = null;
    
    /**
     * How many rows fit in the list area; every paint recomputes it.
     */
    public int visibleCount;
    
    public Vector pendingMenus = new Vector();
    
    public boolean enabled = true;

    public Stack menuStack = new Stack();

    /**
     * Loads the arrow and cursor images, then starts inactive and clean with a 50 ms frame delay.
     */
    public MainMenu() {
        try {
            arrowImage = Image.createImage("/arrow.png");
            cursorImage = Image.createImage("/Cursor.png");
        } 
        catch (Exception e) {
        }

        // Overrides the true defaults from AnimatedItem, so the menu starts switched off.
        active = false;
        visible = false;
        
        frameDelay = 50;
        
        startTime = System.currentTimeMillis();
    }
    
    
    /**
     * Parses menu.bin in three sections whose counts come from the header: styles, then events,
     * then menus. Events are kept by id in a Hashtable so that menus can refer to them, and each
     * event is also registered with the main screen. A read error is printed and leaves whatever
     * was set so far; the layout fields after the menu section are set only when parsing
     * completes.
     */
    public void loadMenu() {
        Vector styles = new Vector();
        
        // The event named Back, if one is loaded; it is appended to every menu except the first.
        Event backEvent = null;
        
        Hashtable events = new Hashtable();
        
        try {
            DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/menu.bin"));
            
            byte[] buf;
            
            data.readUTF(); // header string, not used
            // All three section counts are read up front, so each section loop runs a fixed number
            // of times.
            int[] styleIds = new int[data.readInt()]; // styles
            int eventCount = data.readInt(); // events
            int[] menuIds = new int[data.readInt()]; // menus
            
            for (int i = 0; i < styleIds.length; ++i) {
                styleIds[i] = data.readInt();
                
                // Fields are read in a fixed order that must match the file layout. Each Font
                // takes face, style and size ints.
                MenuStyle style = new MenuStyle();
                style.offsetX = data.readInt();
                style.bottomMargin = data.readInt();
                style.extraSpacing = data.readInt();
                style.extraWidth = data.readInt();
                style.backgroundColor = data.readInt();
                style.titleFont = Font.getFont(data.readInt(), data.readInt(), data.readInt());
                style.titleColor = data.readInt();
                style.itemFont = Font.getFont(data.readInt(), data.readInt(), data.readInt());
                style.itemColor = data.readInt();
                style.selectedColor = data.readInt();
                style.highlightColor = data.readInt();
                style.padding = data.readInt();
                style.spacing = data.readInt();
                style.frameFlags = data.readInt();
                
                // Styles are stored by file position. Menus later select them by that position,
                // not by the id read into styleIds.
                styles.addElement(style);
            }
            
            for (int e = 0; e < eventCount; ++e) {
                int id = data.readInt();
                String name = data.readUTF();
                int labelCount = data.readInt();
                int frameCount = data.readInt();
                
                Event event = new Event(id, name, labelCount, frameCount);

                // Each label is followed by frameCount images, each stored as an int length and
                // then that many bytes.
                for (int l = 0; l < labelCount; ++l) {
                    event.labels[l] = data.readUTF();
                
                    for (int f = 0; f < frameCount; ++f) {
                        int size = data.readInt();
                        buf = new byte[size];

                        // read may return fewer bytes than asked, so the loop continues until
                        // exactly size bytes are in buf. For size 0 it does not run.
                        for (int k = 0, read = 0; k != size; k += read) {
                            read = data.read(buf, k, size - k);
                        }

                        event.frames[l][f] = Image.createImage(buf, 0, size);
                    }
                }
                
                // Matching is exact and case-sensitive.
                if (event.name.compareTo("Back") == 0) {
                    backEvent = event;
                }
                
                MainApp.instance.mainScreen.setEvent(event);
                
                // A later event with the same id replaces the earlier one in the table.
                events.put(new Integer(id), event);
            }
            
            for (int m = 0; m < menuIds.length; ++m) {
                // Each menu record holds an id, title, indent, minimum row height, style index and
                // entry count, followed by that many event ids.
                Menu menu = new Menu(data.readInt(), data.readUTF());
                menu.indent = data.readInt();
                menu.minRowHeight = data.readInt();
                menu.style = (MenuStyle )styles.elementAt(data.readInt());
                
                int count = data.readInt();
                
                for (int i = 0; i < count; ++i) {
                    Event event = (Event )events.get(new Integer(data.readInt()));
                    menu.addEntry(event);
                }
                
                // The first menu is the root and gets no Back entry. Every later menu gets Back as
                // its last entry when one was loaded.
                if (eventCount > 0 && m > 0) {
                    if (backEvent != null) {
                        menu.addEntry(backEvent);
                    }
                }
                
                menus.addElement(menu);
            }
            data.close();

            // The first menu read becomes both the root and the current menu.
            rootMenu = (Menu )menus.elementAt(0);
            currentMenu = rootMenu;

            style = (MenuStyle )styles.elementAt(0);
            
            arrowWidth = arrowImage.getWidth()/4;
            
            arrowHeight = arrowImage.getHeight();

            // Row metrics come from the root menu only.
            fontHeight = currentMenu.style.itemFont.getHeight();
            padding = currentMenu.style.padding;
            rowSpacing = currentMenu.minRowHeight;
            footerMargin = currentMenu.style.bottomMargin;

            hideTitle = false;

            showCursor = false;

            textOffset = currentMenu.indent;
            
            // The default layout is a 5-pixel left inset over the whole screen. It relies on
            // onShow having set screenWidth and screenHeight before this call.
            originX = 5;
            drawX = 5;
            originY = 0;
            drawY = 0;

            itemWidth = screenWidth;
            itemHeight = screenHeight;
            
            // Pushes the base style's colours to the main screen.
            MainApp.instance.mainScreen.backgroundColor = style.backgroundColor;
            MainApp.instance.mainScreen.textColor = style.titleColor;

            MainApp.instance.mainScreen.shadowColor = style.selectedColor;
       }
       catch (Exception e) {
           e.printStackTrace();
       }
    }

    /**
     * Overrides the loaded layout: origin, area size, footer height, and the title and cursor
     * switches.
     * The values take effect on the next paint, which re-reads them.
     */
    public void setLayout(int x, int y, int areaWidth, int areaHeight, int footerHeight, boolean hideTitle, boolean showCursor) {
        this.originX = x;
        drawX = x;
        this.originY = y;
        drawY = y;
        this.itemWidth = areaWidth;
        this.itemHeight = areaHeight;
        this.footerHeight = footerHeight;

        this.hideTitle = hideTitle;
        this.showCursor = showCursor;
    }

    /**
     * Draws the current menu from the origin downwards: an optional title bar, then a window of up
     * to visibleCount enabled rows starting at scrollOffset, then the up and down arrows. drawY
     * advances as each part is drawn, so the order of the steps sets where each part lands.
     */
    public void paint(Graphics g) {
    	drawX = originX;
        drawY = originY;

        // The main screen's first two menuItems serve as text image and mask. When the first is
        // null, text is drawn with the item font instead.
        Image thumb = (Image )MainApp.instance.mainScreen.menuItems.elementAt(0);
        Image thumbMask = (Image )MainApp.instance.mainScreen.menuItems.elementAt(1);

        Menu menu = currentMenu;
        
        if (menu == null) {
            return;
        }

        // Resolve styling block
        MenuStyle menuStyle = (menu.style == null ? style : menu.style);

        // Optional title bar
        if (!hideTitle) {
            g.setColor(menuStyle.backgroundColor);
            g.fillRect(drawX, drawY, itemWidth, itemHeight);

            g.setFont(menuStyle.titleFont);
            g.setColor(menuStyle.titleColor);

            int tw = menuStyle.titleFont.stringWidth(menu.title);

            g.drawString(menu.title, 5 + drawX, drawY, Graphics.LEFT | Graphics.TOP);
            // Leaves two pixels of gap below the title. A non-empty title also gets a rule and two
            // more pixels.
            drawY += menuStyle.titleFont.getHeight() + 2;

            if (!menu.title.equals("")) {
                g.drawLine(drawX, drawY, itemWidth, drawY);
                drawY += 2;
            }
        }

        int itemCount = menu.entries.size();

        // If entry 0 is disabled, the list treats 1 as its first index. Both the scroll clamp and
        // the up arrow use this value.
        int startIdx = (((Event )menu.entries.elementAt(0)).enabled ? 0 : 1);

        int txtH, iconW, cell = 26, txtHeight;

        g.setFont(menuStyle.itemFont);

        // Height available for rows is the area height minus the footer (or the title font height
        // when there is no footer), two pixels and the bottom margin. For example, itemHeight 320,
        // footerHeight 40 and bottomMargin 16 give 320 - 42 - 16 = 262.
        if (footerHeight > 0) {
            txtH = (itemHeight - (footerHeight + 2) - menuStyle.bottomMargin);
        } else {
            txtH = (itemHeight - (menuStyle.titleFont.getHeight() + 2) - menuStyle.bottomMargin);
        }

        iconW = 73;
        txtHeight = 18;

        // Row height is the larger of font height plus padding on both sides and the menu's
        // minimum. For example, fontHeight 14, padding 2 and minRowHeight 24 give max(18, 24) =
        // 24, and 262 / 24 lets 10 rows fit.
        int minHeight = Math.max(fontHeight + menuStyle.padding*2, menu.minRowHeight);

        if (showCursor && thumb != null) {
              minHeight = Math.max(txtHeight + menuStyle.padding*2, menu.minRowHeight);
        }

        // Integer division drops a partial last row.
        visibleCount = (txtH / minHeight);

        int listStart = scrollOffset;

        // The window moves only when the selection falls outside it, and then the selection
        // becomes the last visible row. For example, visibleCount 10 and selectedIndex 12 give
        // listStart 3, which shows entries 3 to 12.
        if (menu.selectedIndex + 1 > scrollOffset + visibleCount || menu.selectedIndex < scrollOffset) {
            listStart = menu.selectedIndex + 1 - visibleCount;

            // clamp so we don't scroll past the first enabled entry
            if (listStart < startIdx) {
                listStart = startIdx;
            }
        }

        // Stored so the next paint keeps the same window while the selection stays inside it.
        scrollOffset = listStart;

        // End of the visible range
        int end = (itemCount - startIdx > visibleCount ? listStart + visibleCount : itemCount);

        // Draw the window of visible entries
        Image iconImage = null;
        int drawn = 0;

        // Walks the entries from listStart, wrapping with the modulo, and draws only enabled ones.
        for (int i = listStart; ; ++i) {
            Event evt = (Event )menu.entries.elementAt(i % menu.entries.size());

            if (evt.enabled) {
                ++drawn;

                // In the menu titled Load, rows show only the event name. Elsewhere the name is
                // followed by the label that frameIndex picks, so the left and right keys change
                // the text; a frameIndex past the last label shows the first.
                String line = ( currentMenu.title.compareTo("Load") == 0 ? evt.name : evt.name + evt.labels[evt.frameIndex < evt.labels.length ? evt.frameIndex : 0]);

                // Falls back to the first label's first frame when frameIndex is not below
                // frames.length.
                if (evt.frameIndex < evt.frames.length) {
                    iconImage = evt.frames[evt.frameIndex][0];
                } else {
                    iconImage = evt.frames[0][0];                   
                }

                // Icon offset
                int xi = (menu.indent - iconW)/2;
                // xi and yi centre the fixed 73-by-18 box in the indent column and the row. For
                // example, indent 100 gives xi = 13, and minHeight 24 gives yi = 3.
                int yi = (minHeight - txtHeight)/2;

                // Orange item box
                if (showCursor) {
                    g.setColor(0xff, 0x66, 0x33);
                    g.fillRect(drawX + xi, drawY + yi, iconW, txtHeight);
                }

                // Without a text image, the text is centred on the item font height instead.
                if (thumb == null) {
                    yi = (minHeight - fontHeight)/2;
                }

                int lineWidth = menuStyle.itemFont.stringWidth(evt.name);

                // Highlight selected
                if (menu.selectedIndex == i) {
                    g.setColor(menuStyle.selectedColor);

                    // Highlight colour: shadowed text and outer frame
                    if ((menuStyle.frameFlags & 0x08) != 0) {
                        g.setColor(menuStyle.highlightColor);

                        // The shadow is offset one pixel right and down, so the normal text drawn
                        // later sits over it.
                        if ((menuStyle.frameFlags & 0x04) != 0) {
                            g.drawString(line, menu.indent + drawX + 1, drawY + yi + 1, Graphics.LEFT | Graphics.TOP);
                        }

                        if ((menuStyle.frameFlags & 0x01) != 0) {
                            // This border is one pixel wider and taller than the style frame drawn
                            // next in selectedColor, so it shows as an outline around that frame.
                            g.drawRect(drawX, drawY - 1, itemWidth - 1, minHeight - 1);
                        }

                        g.setColor(menuStyle.selectedColor);
                    }

                    // Style frame
                    if ((menuStyle.frameFlags & 0x01) != 0) {
                        // Hollow
                        g.drawRect(drawX, drawY - 1, itemWidth - 2, minHeight - 2);
                    }

                    if ((menuStyle.frameFlags & 0x02) != 0) {
                        // Filled
                        g.fillRect(drawX, drawY - 1, itemWidth - 2, minHeight - 2);
                        // After the fill, the row's text is drawn in itemColor rather than
                        // selectedColor.
                        g.setColor(menuStyle.itemColor);
                    }

                    // Draw the cursor image left of the selected row
                    if (cursorImage != null) {
                        // The cursor image sits cell (26) pixels left of the row and 2 pixels
                        // higher.
                        g.drawImage(cursorImage, drawX - cell, drawY - 2, Graphics.LEFT | Graphics.TOP);
                    }
                }
                else {
                    g.setColor(menuStyle.itemColor);
                }

                if (iconImage != null) {
                    // The icon's own height replaces yi, so when an icon exists the text below
                    // uses the icon's vertical centring.
                    int iconWidthImg = iconImage.getWidth();
                    int iconHeightImg = iconImage.getHeight();

                    int iconOffsetX = (menu.indent - iconWidthImg) / 2; // Base icon location
                    yi = (minHeight - iconHeightImg) / 2; // Base vertical offset

                    g.drawImage(iconImage, drawX + iconOffsetX, drawY + yi, Graphics.LEFT | Graphics.TOP);
                }
                
                if (thumb != null) {
                	xi = (menu.indent - iconW)/2;
                    // The text image path centres the line horizontally on the middle of the
                    // 73-pixel box.
                    GfxUtil.drawText(g, thumb, thumbMask, drawX + xi + iconW/2, drawY + yi, 27, line, true);
                } else {
                	g.drawString(line, menu.indent + drawX, drawY + yi, Graphics.LEFT | Graphics.TOP);
                }

                // Rows always advance by minHeight, whatever was drawn in them.
                drawY += minHeight;
            }
            else if (menu.entries.size() > visibleCount) {
                ++end;
            }

            // The second test stops after one full wrap, so with fewer enabled entries than
            // visibleCount no entry is drawn twice.
            if (!(drawn < visibleCount && ((i + 1) % menu.entries.size()) != listStart)) {
                break;
            }
        }

        // Up/Down arrows
        int offsetX = drawX + (itemWidth - arrowWidth) / 2;
        int offsetY = drawY;

        // Full-screen vs window offsets for arrows
        if (!hideTitle) {
            offsetX = drawX + (itemWidth - arrowWidth) / 2;
            // With a title bar, the arrows sit two arrow heights above the bottom of the area;
            // otherwise they sit right below the last row.
            offsetY = originY + (itemHeight - arrowHeight*2);
        }

        // Arrows are drawn only when no cursor image loaded. The up frame 1 is skipped when the
        // first usable entry is selected, and the down frame 0 is skipped when the last entry is
        // selected.
        if (arrowImage != null && menu.selectedIndex != startIdx && cursorImage == null) {
            drawX = (itemWidth - arrowWidth) / 2;
            GfxUtil.drawFrame(g, arrowImage, offsetX, offsetY, 1, 0, arrowWidth, arrowHeight);
        }

        if (arrowImage != null && menu.selectedIndex != itemCount -  1 && cursorImage == null) {
            drawX = (itemWidth - arrowWidth) / 2;
            GfxUtil.drawFrame(g, arrowImage, offsetX, offsetY + arrowHeight, 0, 0, arrowWidth, arrowHeight);
        }
    }


    /**
     * Repaints the whole main screen area and blocks until the paint has run.
     */
    public void refresh() {
        canvas.repaint(0, 0, MainApp.instance.mainScreen.screenWidth, MainApp.instance.mainScreen.screenHeight);
        canvas.serviceRepaints();
    }


    /**
     * Fire or 5 activates the selected event with true. Left or right (4 or 6) steps that event's
     * frameIndex and notifies the main screen with false. Up and down (2 or 8) move the selection,
     * and every press ends with a full repaint.
     */
    public void keyPressed(int key) {
        // True when any of the five game keys is held. Because && binds tighter than ||, each test
        // below reads as (acceptNewKey && game key) || number key.
        boolean acceptNewKey = (canvas.getKeyStates() & GameView.GAME_KEYS) != 0;

        int status = canvas.getKeyStates();
        int changed = 0;

        if (acceptNewKey && (status & GameCanvas.FIRE_PRESSED) != 0 || key == GameCanvas.KEY_NUM5) {
        	
            MainApp.instance.mainScreen.handleEvent((Event )currentMenu.entries.elementAt(currentMenu.selectedIndex), true);
        }
        else {
            int cur = currentMenu.selectedIndex;
            
            if (acceptNewKey && (status & GameCanvas.LEFT_PRESSED) != 0 || key == GameCanvas.KEY_NUM4) {
                Event event = (Event )currentMenu.entries.elementAt(currentMenu.selectedIndex);

                // Wraps on the way down: stepping left from 0 goes to frameCount - 1, for example
                // 2 with three frames.
                event.frameIndex--;
                
                if (event.frameIndex < 0) {
                    event.frameIndex = event.frameCount - 1;
                }

                MainApp.instance.mainScreen.handleEvent((Event )currentMenu.entries.elementAt(currentMenu.selectedIndex), false);                
            }
            else if (acceptNewKey && (status & GameCanvas.RIGHT_PRESSED) != 0 || key == GameCanvas.KEY_NUM6) {
                Event event = (Event )currentMenu.entries.elementAt(currentMenu.selectedIndex);

                event.frameIndex++;
                // The modulo wraps right from the last frame to 0, for example 2 becomes 0 with
                // three frames.
                event.frameIndex %= event.frameCount;

                MainApp.instance.mainScreen.handleEvent((Event )currentMenu.entries.elementAt(currentMenu.selectedIndex), false);
            }
            else if (acceptNewKey && (status & GameCanvas.UP_PRESSED) != 0 || key == GameCanvas.KEY_NUM2) {
                // Steps back, wrapping from 0 to the last entry, and skips disabled entries until
                // it finds an enabled one. With a single enabled entry it lands back on itself.
                do {
                    // remap selection to the earlier item
                    --cur;

                    if (cur < 0) {
                        cur = currentMenu.entries.size() - 1;
                    }

                    if (((Event )currentMenu.entries.elementAt(cur)).enabled) {
                        currentMenu.selectedIndex = cur;
                        changed = 1;
                    }
                }
                while (changed == 0);
            }
            else if (acceptNewKey && (status & GameCanvas.DOWN_PRESSED) != 0 || key == GameCanvas.KEY_NUM8) {
                // Steps forward with a modulo wrap to 0 and skips disabled entries in the same way
                // as the up branch.
                do {
                    // remap selection to the next item
                    ++cur;
                    cur %= currentMenu.entries.size();

                    if (((Event )currentMenu.entries.elementAt(cur)).enabled) {
                        currentMenu.selectedIndex = cur;
                        changed = 1;
                    }
                }
                while (changed == 0);
            }
        }
        
        canvas.repaint(0, 0, MainApp.instance.mainScreen.screenWidth, MainApp.instance.mainScreen.screenHeight);
        canvas.serviceRepaints();
    }


    public void keyReleased(int key) {
        if (key == releasedKey) {
            releasedKey = 0;
        }
    }
}
