/*
 * Measures and draws text with the small plain system font, with spacing and line metrics computed
 * once at class load.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFont {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Width of the two-character string plus 5, truncated to a byte.
     */
    public static final byte spacing= (byte) (font.stringWidth("\ufffd\ufffd")+5);
    public static final byte lineHeight= (byte) font.getHeight();
    public static final byte halfSpacing=(byte)(spacing>>1);
    public static final byte halfLineHeight=(byte)(lineHeight>>1);
    public static final byte charWidth(char c){
        return (byte)font.charWidth(c);
    }
    public static final short stringWidth(String text){
        return (short)font.stringWidth(text);
    }
    public static void drawText(Graphics g,String text,int x,int y,int anchor,int color){
        g.setColor(color);
        // vertical centering is emulated by shifting up half a line and drawing from the top
        if((anchor&Graphics.VCENTER)!=0){
            y-=halfLineHeight;
            anchor=(anchor&~Graphics.VCENTER)|Graphics.TOP;
        }
        g.drawString(text,x,y,anchor);
    }
}
