import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageBox extends AnimatedItem {

    public MessageBox(Rect rect, Rect rect1, Font font1) {
        startTime = 0L;
        drawBackground = true;
        charWidth = 5;
        lineHeight = 10;
        fixedWidth = false;
        scrollEnded = false;
        paragraphIndex = -1;
        lineOffset = -1;
        try {
            arrowImage = Image.createImage("/arrow.png");
            fontImage = Image.createImage("/font.png");
            arrowWidth = arrowImage.getWidth() / 4;
            arrowHeight = arrowImage.getHeight();
        }
        catch(Exception exception) { }
        background = rect;
        textArea = rect1;
        font = font1;
        frameDelay = 50L;
        startTime = System.currentTimeMillis();
        autoScroll = false;
        screen = MainApp.instance.mainScreen.graphics;
    }

    public void paint(Graphics g) {
        int ai[];
        if(paragraphIndex == -1)
            return;
        Font font1 = g.getFont();
        g.setFont(font);
        if(drawBackground) {
            g.setColor(MainApp.instance.mainScreen.cursor);
            g.fillRect(background.x, background.y, background.width, background.height);
        }
        g.setColor(((MenuScreen)MainApp.instance.mainScreen).shadowColor);
        g.drawRect(textArea.x, textArea.y, textArea.width, textArea.height);
        int i = getArrowFlags();
        if(arrowImage != null) {
            if((i & 1) != 0)
                GfxUtil.drawFrame(g, arrowImage, background.x + 2, (background.y + background.height) - arrowHeight, 2, 0, arrowWidth, arrowHeight);
            if((i & 2) != 0)
                GfxUtil.drawFrame(g, arrowImage, (background.x + background.width) - arrowWidth, (background.y + background.height) - arrowHeight, 3, 0, arrowWidth, arrowHeight);
            if((i & 4) != 0)
                GfxUtil.drawFrame(g, arrowImage, background.x + (background.width - (arrowWidth * 2 + 2)) / 2, (background.y + background.height) - arrowHeight, 1, 0, arrowWidth, arrowHeight);
            if((i & 8) != 0)
                GfxUtil.drawFrame(g, arrowImage, background.x + (background.width - (arrowWidth * 2 + 2)) / 2 + arrowWidth + 2, (background.y + background.height) - arrowHeight, 0, 0, arrowWidth, arrowHeight);
        }
        g.setColor(MainApp.instance.mainScreen.textColor);
        Vector vector = getVisibleLines();
        int j = textArea.y;
        for(Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();) {
            String s = (String)enumeration.nextElement();
            int k = getLineHeight(s);
            int l = textArea.x + 2;
            int i1 = 0;
            int j1;
            for(j1 = s.indexOf("<img>"); j1 != -1; j1 = s.indexOf("<img>", i1)) {
                if(i1 < j1) {
                    if(fixedWidth) {
                        GfxUtil.drawBitmapText(g, l, j + (k - lineHeight) / 2, s.substring(i1, j1), false, fontImage);
                        l += charWidth * (j1 - i1);
                    } else {
                        g.drawSubstring(s, i1, j1 - i1, l, j + (k - fontHeight) / 2, 20);
                        l += font.substringWidth(s, i1, j1 - i1);
                    }
                }
                int k1 = s.indexOf("</img>", j1 + 5);
                ai = parseImageRef(s.substring(j1 + 5, k1));
                Image image1 = (Image)images.elementAt(ai[0]);
                int k2 = image1.getHeight();
                int l2 = image1.getWidth() / ai[2];
                int i3 = ai[1] % l2;
                int j3 = ai[1] / l2;
                GfxUtil.drawFrame(g, image1, l, j + (k - k2) / 2, i3, j3, ai[2], k2);
                l += ai[2];
                i1 = k1 + 6;
            }

            if(i1 != s.length())
                if(fixedWidth)
                    GfxUtil.drawBitmapText(g, l, j + (k - lineHeight) / 2, s.substring(i1, s.length()), false, fontImage);
                else
                    g.drawSubstring(s, i1, s.length() - i1, l, j + (k - fontHeight) / 2, 20);
            j += k;
        }

    }

    public void setText(String s, Vector vector) {
        if(fixedWidth)
            fontHeight = lineHeight;
        else
            fontHeight = font.getHeight();
        images = vector;
        Vector vector1 = new Vector();
        int i = 0;
        for(int j = s.indexOf("<p>"); j != -1; j = s.indexOf("<p>", i + 3)) {
            i = s.indexOf("</p>", j + 3);
            vector1.addElement(wrapText(s.substring(j + 3, i)));
        }

        paragraphs = new String[vector1.size()];
        for(int k = 0; k < vector1.size(); k++) {
            paragraphs[k] = (String)vector1.elementAt(k);
        }

        paragraphIndex = 0;
        lineOffset = 0;
    }

    public int getArrowFlags() {
        int i = 0;
        if(autoScroll)
            return i;
        if(paragraphIndex > 0)
            i |= 1;
        if(paragraphIndex < paragraphs.length - 1)
            i |= 2;
        if(lineOffset > 0)
            i |= 4;
        if(paragraphs[paragraphIndex].indexOf('\r', lineOffset) != -1)
            i |= 8;
        return i;
    }

    public void refresh() {
        if(System.currentTimeMillis() - lastScrollTime >= 1000L && autoScroll && paragraphs[paragraphIndex].indexOf('\n', lineOffset) + 1 != -1) {
            lineOffset = paragraphs[paragraphIndex].indexOf('\n', lineOffset) + 1;
            lastScrollTime = System.currentTimeMillis();
        }
        canvas.repaint(0, 0, MainApp.instance.mainScreen.screenWidth, MainApp.instance.mainScreen.screenHeight);
        canvas.serviceRepaints();
    }

    public void keyPressed(int i) {
        boolean flag = (canvas.getKeyStates() & 0x166) != 0;
        int j = canvas.getKeyStates();
        if(flag && (j & 0x100) != 0 || i == 53) {
            ((MenuScreen)MainApp.instance.mainScreen).rows = ((MenuScreen)MainApp.instance.mainScreen).cols;
            super.visible = false;
            super.active = false;
            MainApp.instance.currentScreen = nextScreen;
            nextScreen.visible = true;
            nextScreen.active = true;
            if(MainApp.instance.mainScreen.state == 5)
                MainApp.instance.mainScreen.backToMenu();
        } else
        if(flag && (j & 4) != 0 || i == 52) {
            if((getArrowFlags() & 1) != 0) {
                lineOffset = 0;
                paragraphIndex--;
            }
        } else
        if(flag && (j & 0x20) != 0 || i == 54) {
            if((getArrowFlags() & 2) != 0) {
                lineOffset = 0;
                paragraphIndex++;
            }
        } else
        if(flag && (j & 2) != 0 || i == 50) {
            if((getArrowFlags() & 4) != 0)
                lineOffset = paragraphs[paragraphIndex].lastIndexOf('\r', lineOffset - 2) + 1;
        } else
        if((flag && (j & 0x40) != 0 || i == 56) && (getArrowFlags() & 8) != 0)
            lineOffset = paragraphs[paragraphIndex].indexOf('\r', lineOffset) + 1;
        canvas.repaint(0, 0, MainApp.instance.mainScreen.screenWidth, MainApp.instance.mainScreen.screenHeight);
        canvas.serviceRepaints();
    }

    public void keyReleased(int i) {
    }

    // Breaks the text into lines ('\n') that fit the text area and into pages ('\r').
    public String wrapText(String s) {
        int i = textArea.width - 4;
        int j = i;
        StringBuffer stringbuffer = new StringBuffer();
        int l = 0;
        int i1 = 0;
        while(i1 < s.length())
            if(s.startsWith("<br>", i1)) {
                stringbuffer.append('\n');
                i1 += 4;
                j = i;
            } else
            if(s.startsWith("<img>", i1)) {
                int l1 = s.indexOf("</img>", i1 + 5);
                int i2 = parseImageRef(s.substring(i1 + 5, l1))[2];
                if(i2 > j) {
                    stringbuffer.append('\n');
                    j = i;
                }
                j -= i2;
                stringbuffer.append(s.substring(i1, l1 + 6));
                i1 = l1 + 6;
            } else {
                int k = i1;
                char c1 = '\0';
                do {
                    i1++;
                    if(i1 >= s.length())
                        break;
                    c1 = s.charAt(i1);
                } while(c1 != ' ' && c1 != '<');
                if(fixedWidth)
                    l = charWidth * (i1 - k);
                else
                    l = font.substringWidth(s, k, i1 - k);
                if(l > j) {
                    stringbuffer.append('\n');
                    j = i;
                }
                j -= l;
                stringbuffer.append(s.substring(k, i1));
                if(c1 == ' ') {
                    i1++;
                    stringbuffer.append(' ');
                    if(fixedWidth)
                        j -= charWidth;
                    else
                        j -= font.charWidth(' ');
                }
            }

        int j1 = textArea.height - 4;
        int k1 = j1;
        Vector vector = splitLines(stringbuffer.toString());
        stringbuffer.delete(0, stringbuffer.length());
        for(Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();) {
            String s1 = (String)enumeration.nextElement();
            int j2 = getLineHeight(s1);
            if(k1 < j2) {
                stringbuffer.append('\r');
                k1 = j1;
            }
            stringbuffer.append(s1);
            stringbuffer.append('\n');
            k1 -= j2;
        }

        return stringbuffer.toString();
    }

    public int getLineHeight(String s) {
        int i = fontHeight;
        int j;
        for(int k = s.indexOf("<img>"); k != -1; k = s.indexOf("<img>", j + 6)) {
            j = s.indexOf("</img>", k + 5);
            int ai[] = parseImageRef(s.substring(k + 5, j));
            int l = ((Image)images.elementAt(ai[0])).getHeight();
            if(ai[2] < l && ai[2] > i)
                i = ai[2];
            else
            if(l > i)
                i = l;
        }

        return i;
    }

    private Vector getVisibleLines() {
        String s = paragraphs[paragraphIndex];
        int i = 0;
        if(!autoScroll && !scrollEnded)
            i = s.indexOf('\r', lineOffset);
        else {
            int j = textArea.height - 4;
            i = lineOffset;
            int k = s.length();
            while(j > 0) {
                int l = s.indexOf('\n', i + 1);
                if(l == -1) {
                    break;
                }
                k = getLineHeight(s.substring(i, l));
                if(j < k)
                    j = 0;
                else {
                    i = l;
                    j -= k;
                }
            }
        }
        if(i + 1 == s.length() && autoScroll) {
            autoScroll = false;
            scrollEnded = true;
        }
        if(i == -1 || i > s.length())
            i = s.length();
        return splitLines(s.substring(lineOffset, i));
    }

    private Vector splitLines(String s) {
        Vector vector = new Vector();
        int i = 0;
        for(int j = s.indexOf('\n', i); j != -1; j = s.indexOf('\n', i)) {
            vector.addElement(s.substring(i, j));
            i = j + 1;
        }

        if(i != s.length())
            vector.addElement(s.substring(i, s.length()));
        return vector;
    }

    // Parses "image.frame.frameWidth" from an <img> tag.
    private int[] parseImageRef(String s) {
        int i = s.indexOf(".");
        int j = s.indexOf(".", i + 1);
        int k = Integer.parseInt(s.substring(0, i));
        int l = Integer.parseInt(s.substring(i + 1, j));
        int i1 = Integer.parseInt(s.substring(j + 1, s.length()));
        return (new int[] {
            k, l, i1
        });
    }

    public Graphics screen;
    public boolean drawBackground;
    private boolean scrollEnded;
    public long startTime;
    public boolean autoScroll;
    public long lastScrollTime;
    public int charWidth;
    public int lineHeight;
    public boolean fixedWidth;
    private Image fontImage;
    private Font font;
    private int fontHeight;
    private int arrowWidth;
    private int arrowHeight;
    private Image arrowImage;
    private Rect background;
    private Rect textArea;
    private String paragraphs[];
    private Vector images;
    private int paragraphIndex;
    private int lineOffset;
    public AnimatedItem nextScreen;
}
