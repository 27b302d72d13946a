/*
 * Provides a base screen type whose paint, key and update hooks do nothing until a subclass
 * overrides them, plus static drawing helpers that screens share. The static canvas field is the
 * one display surface that refresh asks to repaint, and exit ends the application only for screens
 * built with type 1. drawFrame decodes packed 8-byte frame records and passes the source rectangle
 * to drawRegion.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** The baseclass for all the canvases to be displayed.
 */
public class BaseCanvas {

  public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static final int fontHeight = font.getHeight();

  public long timestamp;

  public int id;
  public int limit = Integer.MAX_VALUE;
  private int mode;
  /**
   * Shared by every screen; refresh casts it to Canvas before repainting.
   */
  public static GameCanvas canvas;

  public BaseCanvas(int screenId) {
    id = screenId;
  }

  public BaseCanvas(int screenId, int type) {
  	this(screenId);
    mode = type;
  }

  public void paint(Graphics g, boolean focused) {}

  public boolean handleKey(int keyCode, int action) { return false; }

  public void update() {}

  public final void exit() {
    if(mode == 1) GameCanvas.midlet.notifyDestroyed();
  }

  public final void refresh() {
    ((Canvas) canvas).repaint();
  }

  /**
   * Maps the window pos..pos+size of total items onto a track of h minus 7 pixels; e.g. h=107,
   * pos=20, size=10, total=100 gives thumb offset 20 and length 10, and a thumb reaching past h-8
   * is cut to end there. total must be nonzero.
   */
  public static final void drawScrollBar(Graphics g, int x, int y, int h, int pos, int size, int total, int c1, int c2) {
    int p = pos * (h - 7) / total;
    int s = size * (h - 7) / total;
    if(p+s+8>h) s = h - p - 8;

    g.setColor(c1);
    g.fillRect(x, y+4+p, 5, s);

    g.setColor(c2);
    // Draws a small up arrow at the top end and a down arrow at the bottom end in the second
    // colour.
    g.drawLine(x+2, y, x+2, y);
    g.drawLine(x+1, y+1, x+3, y+1);
    g.drawLine(x, y+2, x+4, y+2);
    g.drawLine(x, y+h-3, x+4, y+h-3);
    g.drawLine(x+1, y+h-2, x+3, y+h-2);
    g.drawLine(x+2, y+h-1, x+2, y+h-1);
  }

  public static final void drawFrame(Graphics g, Image img, byte[] f, int frame, int x, int y, int flip, int anchor) {
		final int offs = frame*8;

		// A mirrored frame is moved left by its offset plus its width so it lies on the other side
		// of x; y always gets the offset in byte 7. Source x and y are 16-bit, high byte first.
		if(flip==Sprite.TRANS_MIRROR) x -= f[offs+6]+f[offs+0];
		else x += f[offs+6];

		// each frame is 8 bytes: width, height, source x (2 bytes), source y (2 bytes), x offset, y offset
    drawRegion(g, img, f[offs+2]<<8 | f[offs+2+1]&0xFF, f[offs+4]<<8 | f[offs+4+1]&0xFF, f[offs+0], f[offs+1], flip, x, y+f[offs+7], anchor);
  }

  public static final void vibrate(Display d, int length) {
    d.vibrate(length);
  }

  public static final void drawRegion(Graphics g, Image image, int x1,int y1,int width,int height,int transform, int x_dest,int y_dest,int anchor) {
    g.drawRegion(image, x1, y1, width, height, transform, x_dest, y_dest, anchor);
  }
}
