import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A framed box with a title, shown over the screen: the base of the dialogs and the menus.
 * x, y, width and height are its inner box; the title bar lies over it, the option bar under it.
 */
public class Component extends BaseCanvas {

  public static Image symbolImage;
  public String title;
  public int x, y, width, height, topMargin, barHeight;
  public boolean closable = true, persistent, modal;

  public Component(int id, String title) {
    super(id);
    this.title = title;
    topMargin = title != null ? fontHeight + 3 : 2;
  }

  public final void setWidth(int w) {
    width = title != null ? Math.max(w, font.stringWidth(title) + 6) : w;
    x = 176 - width >> 1;
  }

  /** Places the box in the middle of the 176x204 screen. */
  public final void setSize(int h, int bar) {
    height = h;
    barHeight = bar;
    y = (204 - topMargin - h - bar >> 1) + topMargin;
  }

  public final void paintBase(Graphics g) {
    g.setClip(0, 0, 176, 204);
    g.setColor(0x163E16);
    g.fillRect(x - 2, y - topMargin - 1, width + 4, topMargin + height + barHeight + 3);
    g.setColor(0x9FC575);
    g.drawRect(x - 2, y - topMargin - 1, width + 3, topMargin + height + barHeight + 2);
    g.setFont(font);
    if (title != null)
      g.drawString(title, 88, y - topMargin + 1, Graphics.HCENTER | Graphics.TOP);
  }
}
