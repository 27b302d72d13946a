/*
 * Paints a full black screen with the given text, one line per '\n' piece starting at y 20, and a
 * centred status line near the bottom whose trailing dots cycle while active is true.
 */
import javax.microedition.lcdui.Graphics;

/** A screen of text with a status line under it; active: work is going on.
 */
public class StatusScreen extends BaseCanvas {

  public boolean active = true;
  private final String text;
  private String status = "Connecting";

  public StatusScreen(int id, String text) {
    super(id);
    this.text = text;
    limit = 300;
  }

  public final void setText(String status) {
    this.status = status;
  }

  public void paint(Graphics g, boolean focused) {
    g.setClip(0, 0, 176, 204);
    g.setColor(0);
    g.fillRect(0, 0, 176, 204);
    g.setColor(0x9FC575);
    int y = 20;
    // The test b <= length lets a trailing newline still produce a final empty line.
    for (int b = 0, e; text != null && b <= text.length(); b = e + 1, y += fontHeight) {
      if ((e = text.indexOf('\n', b)) < 0)
        e = text.length();
      MenuForm.drawText(g, text.substring(b, e), 8, y, 160, font);
    }
    StringBuffer line = new StringBuffer(status);
    // Dots cycle 0 to 3; for example, timestamp 1000 gives 1000/300 = 3, so 3 % 4 = 3 dots.
    for (int i = active ? (int) (timestamp / 300 % 4) : 0; i > 0; i--)
      line.append('.');
    g.drawString(line.toString(), 88, 180, Graphics.HCENTER | Graphics.TOP);
  }

  public void update() {
    refresh();
  }
}
