import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** A titled list of Strings and MenuItems. A chosen entry goes to the canvas's handleCommand;
 * a choice item changes its selection with left and right, a text item is edited in a TextBox.
 */
public class MenuForm extends Component implements CommandListener {

  public static Image itemsImage;
  public final Vector items;
  private int selected, scroll;
  private TextBox textBox;
  private static final Command okCommand = new Command("OK", Command.OK, 1);
  private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

  public MenuForm(int id, String title, Vector items) {
    super(id, title);
    this.items = items;
    setWidth(156);
  }

  public final MenuItem getItem(int index) {
    return (MenuItem) items.elementAt(index);
  }

  public final MenuItem getSelected() {
    return getItem(selected);
  }

  /** Removes the entry, or the MenuItem of that label. */
  public final void removeItem(Object item) {
    for (int i = items.size() - 1; i >= 0; i--)
      if (item.equals(items.elementAt(i) instanceof MenuItem ? ((MenuItem) items.elementAt(i)).label : items.elementAt(i)))
        items.removeElementAt(i);
    selected = Math.min(selected, items.size() - 1);
  }

  /** Draws one line of text; '\u000b' and the next char draw that symbol; a leading '\u0002' aligns it right. */
  public static final void drawText(Graphics g, String text, int x, int y, int width, Font font) {
    g.setFont(font);
    if (text.startsWith("\u0002")) {
      int w = 0;
      for (int i = 1; i < text.length(); i++)
        if (text.charAt(i) == '\u000b') {
          w += 10;
          i++;
        } else if (text.charAt(i) >= ' ')
          w += font.charWidth(text.charAt(i));
      x += width - w;
      width = w;
    }
    for (int i = 0, end = x + width; i < text.length() && x < end; i++) {
      char c = text.charAt(i);
      if (c == '\u000b' && ++i < text.length()) {
        if (symbolImage == null)
          symbolImage = GameCanvas.loadImage("symb");
        c = text.charAt(i);
        drawRegion(g, symbolImage, c * 9 % 180, c * 9 / 180 * 9, 9, 9, 0, x, y + (font.getHeight() - 9 >> 1), 20);
        x += 10;
      } else if (c >= ' ') {
        g.drawChar(c, x, y, 20);
        x += font.charWidth(c);
      }
    }
  }

  public void paint(Graphics g, boolean focused) {
    final int rowHeight = fontHeight + 2, rows = (180 - topMargin) / rowHeight;
    setSize(Math.min(items.size(), rows) * rowHeight + 2, 0);
    if (selected < scroll)
      scroll = selected;
    else if (selected >= scroll + rows)
      scroll = selected - rows + 1;
    paintBase(g);
    g.setColor(0);
    g.fillRect(x, y, width, height);
    for (int i = scroll; i < items.size() && i < scroll + rows; i++) {
      int top = y + 1 + (i - scroll) * rowHeight, left = x + 3;
      Object item = items.elementAt(i);
      String line = item.toString();
      g.setClip(x, top, width, rowHeight);
      if (i == selected) {
        g.setColor(0x759649);
        g.fillRect(x + 1, top, width - 2, rowHeight);
      }
      if (item instanceof MenuItem) {
        MenuItem m = (MenuItem) item;
        StringBuffer b = new StringBuffer(m.label);
        if (m.text != null)
          b.append(": ").append(m.text.toString());
        else if (m.options != null)
          b.append(" <").append(m.selection < 0 ? "-" : (String) m.options[m.selection][0]).append(">");
        line = b.toString();
        if (m.icon >= 0 && itemsImage != null) {
          drawRegion(g, itemsImage, m.icon * 14, 0, 13, 14, 0, left, top, 20);
          left += 15;
        }
        if (m.subtitle != null) {
          g.setColor(0x66813C);
          g.setFont(font);
          g.drawString(m.subtitle, x + width - 3, top + 1, Graphics.RIGHT | Graphics.TOP);
        }
      }
      g.setColor(i == selected ? 0xC5E3B7 : 0x9FC575);
      drawText(g, line, left, top + 1, x + width - 3 - left, font);
    }
    g.setClip(0, 0, 176, 204);
    if (items.size() > rows)
      drawScrollBar(g, x + width - 6, y + 1, height - 2, scroll, rows, items.size(), 0x66813C, 0x9FC575);
  }

  public void update() {
    refresh();
  }

  public boolean handleKey(int keyCode, int action) {
    Object item = items.elementAt(selected);
    MenuItem m = item instanceof MenuItem ? (MenuItem) item : null;
    switch (action) {
      case 1:
      case 6:
        selected = (selected + items.size() + (action == 6 ? 1 : -1)) % items.size();
        return true;
      case 2:
      case 5:
      case 3:
      case 8:
        if (m != null && m.options != null) {
          m.selection = action == 2 ? (m.selection < 1 ? m.options.length : m.selection) - 1 : (m.selection + 1) % m.options.length;
        } else if (m != null && m.text != null && action != 2 && action != 5) {
          textBox = new TextBox(m.label, m.text.toString(), Math.max(m.maxLength, m.text.length()), TextField.ANY);
          textBox.addCommand(okCommand);
          textBox.addCommand(cancelCommand);
          textBox.setCommandListener(this);
          Display.getDisplay(GameCanvas.midlet).setCurrent(textBox);
        } else if (action == 3 || action == 8) {
          canvas.optionSelected(this, selected, item);
        } else {
          return false;
        }
        return true;
    }
    return false;
  }

  /** Writes the TextBox's text back into the text item. */
  public void commandAction(Command command, Displayable displayable) {
    if (command == okCommand) {
      StringBuffer text = getSelected().text;
      text.setLength(0);
      text.append(textBox.getString());
    }
    textBox = null;
    Display.getDisplay(GameCanvas.midlet).setCurrent(canvas);
  }
}
