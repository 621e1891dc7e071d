/*
 * Paged text box that shows marked-up paragraphs with inline image frames, arrow hints and keypad
 * navigation. setText cuts the text at <p> tags and runs each paragraph through wrapText, which
 * ends lines with '\n' and marks each new page with '\r'. paint then draws the part of the
 * paragraph chosen by paragraphIndex that starts at lineOffset. keyPressed moves between
 * paragraphs and pages only where getArrowFlags allows, and fire or 5 hands control to nextScreen.
 * With autoScroll set, refresh, called by the animation timer every frameDelay, moves down one
 * line per second until the paragraph's end is shown. fixedWidth, charWidth and lineHeight must be
 * set before setText, because wrapping and line heights are measured at that point.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MessageBox extends AnimatedItem {

    public MessageBox(Rect background, Rect textArea, Font font) {
        startTime = 0L;
        drawBackground = true;
        charWidth = 5;
        lineHeight = 10;
        fixedWidth = false;
        scrollEnded = false;
        // A value of -1 means no text has been set yet, so paint returns at once until setText
        // sets this to 0.
        paragraphIndex = -1;
        lineOffset = -1;
        try {
            // arrow.png holds four arrow frames side by side, so one frame is a quarter of its
            // width; if it fails to load, arrowImage stays null and paint draws no arrows.
            arrowImage = Image.createImage("/arrow.png");
            fontImage = Image.createImage("/font.png");
            arrowWidth = arrowImage.getWidth() / 4;
            arrowHeight = arrowImage.getHeight();
        }
        catch(Exception exception) { }
        this.background = background;
        this.textArea = textArea;
        this.font = font;
        // The animation timer calls refresh no more often than every 50 ms.
        frameDelay = 50L;
        startTime = System.currentTimeMillis();
        autoScroll = false;
        screen = MainApp.instance.mainScreen.graphics;
    }

    /**
     * Draws one page: the background, an outline round the text area, the arrows allowed by
     * getArrowFlags, then the visible lines from top to bottom.
     */
    public void paint(Graphics g) {
        int imageRef[];
        if(paragraphIndex == -1)
            return;
        g.setFont(font);
        if(drawBackground) {
            g.setColor(MainApp.instance.mainScreen.backgroundColor);
            g.fillRect(background.x, background.y, background.width, background.height);
        }
        g.setColor(MainApp.instance.mainScreen.shadowColor);
        g.drawRect(textArea.x, textArea.y, textArea.width, textArea.height);
        // Flag bits are 1 for previous paragraph and 2 for next paragraph (bottom corners), and 4
        // for earlier page and 8 for later page (a centred pair).
        int arrows = getArrowFlags();
        if(arrowImage != null) {
            if((arrows & 1) != 0)
                GfxUtil.drawFrame(g, arrowImage, background.x + 2, (background.y + background.height) - arrowHeight, 2, 0, arrowWidth, arrowHeight);
            if((arrows & 2) != 0)
                GfxUtil.drawFrame(g, arrowImage, (background.x + background.width) - arrowWidth, (background.y + background.height) - arrowHeight, 3, 0, arrowWidth, arrowHeight);
            if((arrows & 4) != 0)
                GfxUtil.drawFrame(g, arrowImage, background.x + (background.width - (arrowWidth * 2 + 2)) / 2, (background.y + background.height) - arrowHeight, 1, 0, arrowWidth, arrowHeight);
            if((arrows & 8) != 0)
                GfxUtil.drawFrame(g, arrowImage, background.x + (background.width - (arrowWidth * 2 + 2)) / 2 + arrowWidth + 2, (background.y + background.height) - arrowHeight, 0, 0, arrowWidth, arrowHeight);
        }
        g.setColor(MainApp.instance.mainScreen.textColor);
        Vector lines = getVisibleLines();
        int y = textArea.y;
        for(Enumeration enumeration = lines.elements(); enumeration.hasMoreElements();) {
            String line = (String)enumeration.nextElement();
            // Each line is as tall as its tallest item, and text and images are centred inside it:
            // with height 16 and fontHeight 10, text is drawn 3 px lower.
            int height = getLineHeight(line);
            int x = textArea.x + 2;
            int pos = 0;
            int tag;
            // Walks the <img> tags from left to right, drawing the text before each tag and then
            // its image; x moves right by each drawn width.
            for(tag = line.indexOf("<img>"); tag != -1; tag = line.indexOf("<img>", pos)) {
                if(pos < tag) {
                    if(fixedWidth) {
                        GfxUtil.drawBitmapText(g, x, y + (height - lineHeight) / 2, line.substring(pos, tag), false, fontImage);
                        x += charWidth * (tag - pos);
                    } else {
                        g.drawSubstring(line, pos, tag - pos, x, y + (height - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                        x += font.substringWidth(line, pos, tag - pos);
                    }
                }
                // tag + 5 skips the five characters of "<img>", and tagEnd + 6 skips the six of
                // "</img>".
                int tagEnd = line.indexOf("</img>", tag + 5);
                imageRef = parseImageRef(line.substring(tag + 5, tagEnd));
                Image image = (Image)images.elementAt(imageRef[0]);
                int imageHeight = image.getHeight();
                // Frames sit in a grid of frameWidth-wide cells: for an image 64 wide with
                // frameWidth 16 there are 4 frames per row, so frame 6 is column 2, row 1.
                int framesPerRow = image.getWidth() / imageRef[2];
                int column = imageRef[1] % framesPerRow;
                int row = imageRef[1] / framesPerRow;
                GfxUtil.drawFrame(g, image, x, y + (height - imageHeight) / 2, column, row, imageRef[2], imageHeight);
                x += imageRef[2];
                pos = tagEnd + 6;
            }

            // Draws any text left after the last image tag.
            if(pos != line.length())
                if(fixedWidth)
                    GfxUtil.drawBitmapText(g, x, y + (height - lineHeight) / 2, line.substring(pos, line.length()), false, fontImage);
                else
                    g.drawSubstring(line, pos, line.length() - pos, x, y + (height - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
            y += height;
        }

    }

    /**
     * Loads new text and resets the view to the first page of the first paragraph; each number in
     * an <img> tag that picks an image is an index into images.
     */
    public void setText(String text, Vector images) {
        // fontHeight and images must be set before wrapping, because wrapText uses getLineHeight
        // to split pages.
        if(fixedWidth)
            fontHeight = lineHeight;
        else
            fontHeight = font.getHeight();
        this.images = images;
        Vector paragraphList = new Vector();
        int end = 0;
        // Only text between <p> and </p> is kept, and each search starts again after the previous
        // closing tag.
        for(int start = text.indexOf("<p>"); start != -1; start = text.indexOf("<p>", end + 3)) {
            end = text.indexOf("</p>", start + 3);
            paragraphList.addElement(wrapText(text.substring(start + 3, end)));
        }

        paragraphs = new String[paragraphList.size()];
        for(int index = 0; index < paragraphList.size(); index++) {
            paragraphs[index] = (String)paragraphList.elementAt(index);
        }

        paragraphIndex = 0;
        lineOffset = 0;
    }

    /**
     * Returns 0 while autoScroll is on, so no arrows are drawn and the direction keys do nothing.
     */
    public int getArrowFlags() {
        int flags = 0;
        if(autoScroll)
            return flags;
        if(paragraphIndex > 0)
            flags |= 1;
        if(paragraphIndex < paragraphs.length - 1)
            flags |= 2;
        if(lineOffset > 0)
            flags |= 4;
        // A '\r' at or after lineOffset means a later page exists.
        if(paragraphs[paragraphIndex].indexOf('\r', lineOffset) != -1)
            flags |= 8;
        return flags;
    }

    public void refresh() {
        // Once a second, moves lineOffset to the start of the line after the next '\n'.
        if(System.currentTimeMillis() - lastScrollTime >= 1000L && autoScroll && paragraphs[paragraphIndex].indexOf('\n', lineOffset) + 1 != -1) {
            lineOffset = paragraphs[paragraphIndex].indexOf('\n', lineOffset) + 1;
            lastScrollTime = System.currentTimeMillis();
        }
        // Repaints the whole screen; serviceRepaints waits until the paint is done before
        // returning.
        canvas.repaint(0, 0, MainApp.instance.mainScreen.screenWidth, MainApp.instance.mainScreen.screenHeight);
        canvas.serviceRepaints();
    }

    public void keyPressed(int key) {
        // A direction counts either as a game-action key state or as the matching number key code.
        boolean gameKey = (canvas.getKeyStates() & GameView.GAME_KEYS) != 0;
        int keyStates = canvas.getKeyStates();
        if(gameKey && (keyStates & GameCanvas.FIRE_PRESSED) != 0 || key == GameCanvas.KEY_NUM5) {
            // Closing hides and deactivates this box and makes nextScreen the current, visible and
            // active screen.
            MainApp.instance.mainScreen.rows = MainApp.instance.mainScreen.cols;
            super.visible = false;
            super.active = false;
            MainApp.instance.currentScreen = nextScreen;
            nextScreen.visible = true;
            nextScreen.active = true;
            if(MainApp.instance.mainScreen.state == 5)
                MainApp.instance.mainScreen.resume();
        } else
        if(gameKey && (keyStates & GameCanvas.LEFT_PRESSED) != 0 || key == GameCanvas.KEY_NUM4) {
            // Each move is checked against its arrow flag, which keeps paragraphIndex in range;
            // changing paragraph always starts on its first page.
            if((getArrowFlags() & 1) != 0) {
                lineOffset = 0;
                paragraphIndex--;
            }
        } else
        if(gameKey && (keyStates & GameCanvas.RIGHT_PRESSED) != 0 || key == GameCanvas.KEY_NUM6) {
            if((getArrowFlags() & 2) != 0) {
                lineOffset = 0;
                paragraphIndex++;
            }
        } else
        if(gameKey && (keyStates & GameCanvas.UP_PRESSED) != 0 || key == GameCanvas.KEY_NUM2) {
            if((getArrowFlags() & 4) != 0)
                lineOffset = paragraphs[paragraphIndex].lastIndexOf('\r', lineOffset - 2) + 1;
        } else
        if((gameKey && (keyStates & GameCanvas.DOWN_PRESSED) != 0 || key == GameCanvas.KEY_NUM8) && (getArrowFlags() & 8) != 0)
            lineOffset = paragraphs[paragraphIndex].indexOf('\r', lineOffset) + 1;
        canvas.repaint(0, 0, MainApp.instance.mainScreen.screenWidth, MainApp.instance.mainScreen.screenHeight);
        canvas.serviceRepaints();
    }

    public void keyReleased(int key) {
    }

    // Breaks the text into lines ('\n') that fit the text area and into pages ('\r').
    public String wrapText(String text) {
        // The first pass fills lines greedily, keeping 4 px of margin in total; the second pass
        // groups the lines into pages.
        int lineWidth = textArea.width - 4;
        int spaceLeft = lineWidth;
        StringBuffer result = new StringBuffer();
        int wordWidth = 0;
        int end = 0;
        while(end < text.length())
            if(text.startsWith("<br>", end)) {
                result.append('\n');
                end += 4;
                spaceLeft = lineWidth;
            } else
            if(text.startsWith("<img>", end)) {
                int tagEnd = text.indexOf("</img>", end + 5);
                int imageWidth = parseImageRef(text.substring(end + 5, tagEnd))[2];
                // An image that does not fit in the space left goes to a new line, and its tag is
                // copied whole.
                if(imageWidth > spaceLeft) {
                    result.append('\n');
                    spaceLeft = lineWidth;
                }
                spaceLeft -= imageWidth;
                result.append(text.substring(end, tagEnd + 6));
                end = tagEnd + 6;
            } else {
                // A word runs until a space, a '<' or the end of the text; in "hi there" the scan
                // stops at index 2.
                int start = end;
                char next = '\0';
                do {
                    end++;
                    if(end >= text.length())
                        break;
                    next = text.charAt(end);
                } while(next != ' ' && next != '<');
                if(fixedWidth)
                    wordWidth = charWidth * (end - start);
                else
                    wordWidth = font.substringWidth(text, start, end - start);
                // A word wider than the space left starts a new line; with lineWidth 100 and
                // spaceLeft 30, a 40-wide word breaks and leaves 60. A word wider than the full
                // line gets a line of its own.
                if(wordWidth > spaceLeft) {
                    result.append('\n');
                    spaceLeft = lineWidth;
                }
                spaceLeft -= wordWidth;
                result.append(text.substring(start, end));
                // One space after a word is kept, and its width is taken from spaceLeft.
                if(next == ' ') {
                    end++;
                    result.append(' ');
                    if(fixedWidth)
                        spaceLeft -= charWidth;
                    else
                        spaceLeft -= font.charWidth(' ');
                }
            }

        int pageHeight = textArea.height - 4;
        int heightLeft = pageHeight;
        Vector lines = splitLines(result.toString());
        result.delete(0, result.length());
        for(Enumeration enumeration = lines.elements(); enumeration.hasMoreElements();) {
            String line = (String)enumeration.nextElement();
            int height = getLineHeight(line);
            if(heightLeft < height) {
                result.append('\r');
                heightLeft = pageHeight;
            }
            result.append(line);
            result.append('\n');
            heightLeft -= height;
        }

        return result.toString();
    }

    /**
     * Begins at fontHeight and grows for each image: the frame width is used when it is below the
     * image height and above the current height, otherwise the image height. For fontHeight 10 and
     * a 32-high image with frameWidth 16, the result is 16.
     */
    public int getLineHeight(String line) {
        int height = fontHeight;
        int tagEnd;
        for(int tag = line.indexOf("<img>"); tag != -1; tag = line.indexOf("<img>", tagEnd + 6)) {
            tagEnd = line.indexOf("</img>", tag + 5);
            int imageRef[] = parseImageRef(line.substring(tag + 5, tagEnd));
            int imageHeight = ((Image)images.elementAt(imageRef[0])).getHeight();
            if(imageRef[2] < imageHeight && imageRef[2] > height)
                height = imageRef[2];
            else
            if(imageHeight > height)
                height = imageHeight;
        }

        return height;
    }

    /**
     * Without auto-scrolling the window runs to the next '\r'; while scrolling, or once scrolling
     * has ended, it takes as many lines from lineOffset as fit in the text-area height.
     */
    private Vector getVisibleLines() {
        String paragraph = paragraphs[paragraphIndex];
        int end = 0;
        if(!autoScroll && !scrollEnded)
            end = paragraph.indexOf('\r', lineOffset);
        else {
            int heightLeft = textArea.height - 4;
            end = lineOffset;
            int height = paragraph.length();
            while(heightLeft > 0) {
                // Adds one line at a time until the next line would not fit or no '\n' is left.
                int next = paragraph.indexOf('\n', end + 1);
                if(next == -1) {
                    break;
                }
                height = getLineHeight(paragraph.substring(end, next));
                if(heightLeft < height)
                    heightLeft = 0;
                else {
                    end = next;
                    heightLeft -= height;
                }
            }
        }
        // When the window reaches the paragraph's last '\n', auto-scroll stops, and scrollEnded
        // keeps the height-based window from then on.
        if(end + 1 == paragraph.length() && autoScroll) {
            autoScroll = false;
            scrollEnded = true;
        }
        // On the last page there is no '\r' after lineOffset, so the window runs to the end of the
        // paragraph.
        if(end == -1 || end > paragraph.length())
            end = paragraph.length();
        return splitLines(paragraph.substring(lineOffset, end));
    }

    /**
     * Splits text at '\n', keeping any text after the last one: "a\nb" gives ["a","b"] and "a\n"
     * gives ["a"].
     */
    private Vector splitLines(String text) {
        Vector lines = new Vector();
        int start = 0;
        for(int end = text.indexOf('\n', start); end != -1; end = text.indexOf('\n', start)) {
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }

        if(start != text.length())
            lines.addElement(text.substring(start, text.length()));
        return lines;
    }

    // Parses "image.frame.frameWidth" from an <img> tag.
    private int[] parseImageRef(String ref) {
        // "2.5.16" gives {2, 5, 16}; a ref without two dots, or with parts that are not digits,
        // throws an exception.
        int firstDot = ref.indexOf(".");
        int secondDot = ref.indexOf(".", firstDot + 1);
        int image = Integer.parseInt(ref.substring(0, firstDot));
        int frame = Integer.parseInt(ref.substring(firstDot + 1, secondDot));
        int frameWidth = Integer.parseInt(ref.substring(secondDot + 1, ref.length()));
        return (new int[] {
            image, frame, frameWidth
        });
    }

    public Graphics screen;
    public boolean drawBackground;
    /**
     * Set once auto-scroll has reached the end of the paragraph.
     */
    private boolean scrollEnded;
    public long startTime;
    public boolean autoScroll;
    /**
     * Time of the last auto-scroll step, used to space steps one second apart.
     */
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
    /**
     * Wrapped paragraphs: lines end with '\n', and a '\r' comes before each line that starts a new
     * page.
     */
    private String paragraphs[];
    private Vector images;
    private int paragraphIndex;
    /**
     * Character index into the current paragraph where the shown text begins; it is always 0 or
     * just after a '\r' or '\n'.
     */
    private int lineOffset;
    /**
     * Screen that becomes current when this box is closed with fire or 5.
     */
    public AnimatedItem nextScreen;
}
