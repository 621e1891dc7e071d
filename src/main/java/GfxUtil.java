/*
 * Bitmap drawing helpers: drawFrame draws one cell of a sprite sheet through a temporary clip, and
 * both text routines lay glyph cells out left to right by calling it. drawText takes letters from
 * one strip and digits from another. drawBitmapText uses a fixed-size ASCII font sheet with 32
 * glyphs per row.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GfxUtil
{
    public static int cellWidth=5;//wlasciwosci czcionki bitmatowej
    public static int cellHeight=10;//wlasciwosci czcionki bitmatowej

    private static long frameDelay = 10;

    /**
     * Shifts the sheet so cell (frame, row) lands at xpos, ypos, then restores the caller's clip;
     * e.g. width 16 and frame 2 draw the image at xpos-32.
     */
    public static void drawFrame(Graphics g,Image bitmap,int xpos,int ypos,int frame,int row,int width,int height)
    {
        //XMin, YMin, XMax, YMax
        int oldClipX=g.getClipX();
        int oldClipY=g.getClipY();
        int oldClipWidth=g.getClipWidth();
        int oldClipHeight=g.getClipHeight();
        // Nothing is drawn when rectsIntersect reports no overlap with the current clip.
        if (!rectsIntersect(oldClipX, oldClipY,
            (oldClipX+oldClipWidth), (oldClipY+oldClipHeight),
            xpos, ypos, (xpos+width), (ypos+height))) return;

        g.setClip(xpos, ypos, width, height);
        g.drawImage(bitmap,xpos-(frame*width), ypos-(row*height), g.TOP|g.LEFT);
        g.setClip(oldClipX,oldClipY,oldClipWidth,oldClipHeight);
    }

    /**
     * Text is lowercased first. Characters below 'a' are taken as digits from posBitmap, split
     * into 10 cells; the rest are letters from charsBitmap, split into charxSize cells.
     */
    public static void drawText(Graphics g,Image charsBitmap,Image posBitmap,int xpos,int ypos, int charxSize,String text,boolean center)
    {
        text=text.toLowerCase();
        int len=text.length();
        int x=xpos;
        int chars0Width=charsBitmap.getWidth()/charxSize;
        int chars0Height=charsBitmap.getHeight();

        if (center)
        {
            // Centering uses the letter cell width for every character, digits included.
            x=x-((len*chars0Width)/2);//przesuniecie wzgledem poczatku
        }
        int y=ypos;

        for (int w=0;w<len;w++)
        {
            char znak=text.charAt(w);
            int drawChar=znak-'a';
                Image drawBitsMap;
            int celX;
            int celY;
            if (drawChar<0)
            {
                // digits come from the second bitmap
                drawBitsMap=posBitmap;
                celX=posBitmap.getWidth()/10;
                celY=posBitmap.getHeight();
                // Turns the letter offset back into a digit index, e.g. '7' gives 7.
                drawChar=drawChar+'a'-'0';
            }
              else
            {
                drawBitsMap=charsBitmap;
                celX=charsBitmap.getWidth()/charxSize;
                celY=charsBitmap.getHeight();
            }

        drawFrame(g,drawBitsMap ,x,y,drawChar,0,celX,celY);

        x+=celX;
        }

    }

    public static void drawBitmapText(Graphics g,int x,int y,String text,boolean center,Image textChar)
    {
        int len=text.length();
        int row=0;
        int xpos=x;
        if (center)
        {
            xpos=x-((len*cellWidth)/2);//przesuniecie wzgledem srodka
        }
        int ypos=y;
        for (int b=0;b<len;b++)
        {
            char znak=text.charAt(b);
            // Characters outside space to tilde are skipped without advancing the pen.
            if (znak>=' ' && znak<='~')//znaki dostepne w czcionce
            {
               if (znak>=' ' && znak<=63) { row=0; }
               else if (znak>=64 && znak<=95) { row=1; }
               else if (znak>=96 && znak<=127) { row=2; }

               // Each row holds 32 glyphs, so 'A' (65) is frame 65-64=1 of row 1.
               drawFrame(g, textChar, xpos, ypos, ((int)znak)-((row+1)*32), row, cellWidth, cellHeight);
               xpos+=cellWidth;
            }
        }
    }

    /**
     * Each clause holds when a rectangle's far edge is before its own near edge or past the other
     * rectangle's near edge.
     */
    public static boolean rectsIntersect(int x1a, int y1a, int x2a, int y2a,
			int x1b, int y1b, int x2b, int y2b)
    {
        return (
        (x2a < x1a || x2a > x1b)
        &&
        (y2a < y1a || y2a > y1b)
        &&
        (x2b < x1b || x2b > x1a)
        &&
        (y2b < y1b || y2b > y1a)
        );
    }

}
