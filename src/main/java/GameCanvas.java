import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** The engine: the stack of screens shown on the canvas, the keys, the tick thread and the resources.
 * The screen at the bottom of the stack is the base screen; the others are shown over it.
 */
public abstract class GameCanvas extends Canvas implements Runnable {

  public static MIDlet midlet;
  public final BaseCanvas firstScreen;
  private final Vector screens = new Vector();
  private Thread thread;
  private boolean active = true, keyDown;

  public GameCanvas(MIDlet app, BaseCanvas first) {
    midlet = app;
    firstScreen = first;
  }

  public abstract void paintScreen(Graphics g, BaseCanvas screen);

  public abstract void handleKeyAction(int keyCode, int action, BaseCanvas screen) throws Exception;

  public abstract void handleCommand(BaseCanvas screen, int index, Object choice) throws Exception;

  public abstract void handleResponse(BaseCanvas screen, NetMessage response, Throwable error) throws Exception;

  public abstract int tick(BaseCanvas screen);

  public abstract void showError(String message, BaseCanvas screen, String title, Throwable error, boolean modal);

  public final void initCanvas() {
    BaseCanvas.canvas = this;
    setScreen(null, firstScreen, true);
    thread = new Thread(this);
    thread.start();
  }

  public void onSuspend() {
    thread = null;
  }

  /** false: no key is taken until the key held down now is let go. */
  public final void setActive(boolean on) {
    active = on || !keyDown;
  }

  public static final Image loadImage(String name) {
    try {
      return Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
    } catch (Exception e) {
      return null;
    }
  }

  public final byte[] loadData(int index) {
    try {
      InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(index).append(".dat").toString());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int b; (b = in.read()) != -1;)
        out.write(b);
      in.close();
      return out.toByteArray();
    } catch (Exception e) {
      return null;
    }
  }

  /** modal: screen replaces all the screens; else it is shown over parent, and back returns to parent. */
  public final void setScreen(BaseCanvas parent, BaseCanvas screen, boolean modal) {
    synchronized (screens) {
      // The index is taken before anything is removed; a null or absent parent gives -1, so a
      // non-modal screen is then put on top of all the others.
      int i = screens.indexOf(parent);
      if (modal)
        screens.removeAllElements();
      else if (i >= 0)
        screens.setSize(i + 1);
      screens.addElement(screen);
      // The tick thread counts limit from this time, so a new screen first ticks one limit after
      // it is shown.
      screen.timestamp = System.currentTimeMillis();
    }
    screen.exit();
    refresh();
  }

  /** Shows a modal dialog over parent, or sends a NetMessage on a thread of its own. */
  public final void pushScreen(BaseCanvas parent, BaseCanvas screen) {
    if (screen instanceof NetMessage) {
      if (!((NetMessage) screen).silent)
        setScreen(parent, screen, false);
      // The message is sent even when silent; a silent message never joins the stack.
      new Thread((NetMessage) screen).start();
    } else {
      ((Component) screen).modal = true;
      setScreen(parent, screen, false);
    }
  }

  /** Closes screen (null: the topmost one over the base screen) and returns the one under it. */
  public final BaseCanvas goBack(BaseCanvas screen) {
    BaseCanvas under;
    synchronized (screens) {
      // Index 0 is the base screen and is never removed; for the base screen, or one not on the
      // stack, nothing is removed and the topmost screen is returned.
      int i = screen == null ? screens.size() - 1 : screens.indexOf(screen);
      if (i > 0)
        screens.removeElementAt(i);
      under = (BaseCanvas) screens.elementAt(i > 0 ? i - 1 : screens.size() - 1);
    }
    refresh();
    return under;
  }

  public final BaseCanvas findScreen(BaseCanvas screen) {
    synchronized (screens) {
      int i = screens.indexOf(screen);
      return i > 0 ? (BaseCanvas) screens.elementAt(i - 1) : null;
    }
  }

  public final BaseCanvas currentScreen() {
    synchronized (screens) {
      // This is the base screen, not the topmost one.
      return screens.size() > 0 ? (BaseCanvas) screens.firstElement() : null;
    }
  }

  final BaseCanvas topScreen() {
    synchronized (screens) {
      return screens.size() > 0 ? (BaseCanvas) screens.lastElement() : null;
    }
  }

  public final void refresh() {
    repaint();
  }

  public final void refreshMenu() {
    repaint();
  }

  /** Calls the hook of a choice made on screen, and shows its errors. */
  public final void optionSelected(BaseCanvas screen, int index, Object choice) {
    try {
      handleCommand(screen, index, choice);
    } catch (Exception e) {
      showError("command", screen, null, e, false);
    }
    refresh();
  }

  protected final void paint(Graphics g) {
    BaseCanvas screen = topScreen();
    if (screen != null)
      paintScreen(g, screen);
  }

  /** The left soft key selects (action 3), the right one goes back (action 4), key 5 is fire. */
  protected void keyPressed(int keyCode) {
    if (!active)
      return;
    keyDown = true;
    int action = keyCode == -6 ? 3 : keyCode == -7 ? 4 : keyCode == KEY_NUM5 ? FIRE : 0;
    try {
      // getGameAction throws IllegalArgumentException on a code that is not a valid key; the
      // action then stays 0.
      if (action == 0)
        action = getGameAction(keyCode);
    } catch (IllegalArgumentException e) {}
    BaseCanvas screen = topScreen();
    // Back is ignored on a Component that is not closable.
    if (screen == null || action == 4 && screen instanceof Component && !((Component) screen).closable)
      return;
    try {
      // The screen gets the key first; the hook gets it only when the screen returns false.
      if (!screen.handleKey(keyCode, action))
        handleKeyAction(keyCode, action, screen);
    } catch (Exception e) {
      showError("key", screen, null, e, false);
    }
    refresh();
  }

  protected void keyReleased(int keyCode) {
    keyDown = false;
    active = true;
  }

  /** Ticks the topmost screen each time its limit has passed. */
  public final void run() {
    // The loop ends once onSuspend nulls thread or initCanvas starts another thread.
    while (thread == Thread.currentThread()) {
      BaseCanvas screen = topScreen();
      long now = System.currentTimeMillis();
      // With the 20 ms sleep, a limit of 100 ticks every 100 to about 120 ms.
      if (screen != null && now - screen.timestamp >= screen.limit) {
        screen.timestamp = now;
        try {
          screen.update();
          tick(screen);
        } catch (Exception e) {
          showError("tick", screen, null, e, false);
        }
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {}
    }
  }
}
