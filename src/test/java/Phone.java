import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** The game started by MicroEmulator from its JAD, headless, with a hand that presses the phone's keys. */
public class Phone {

  /**
   * Negative codes for the arrow, fire and soft keys; digit keys are pressed as their characters,
   * as press('1').
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

  final GameCanvas game;

  /** Starts the MIDlet with the properties of jad, on the test's class path, and waits for its canvas. */
  Phone(String jad) throws Exception {
    Headless.main(new String[] {"--usesystemclassloader", "Main", "--propertiesjad", jad});
    // NetMessage's session is a private static field, so it is set through reflection on no
    // instance, before the canvas is awaited.
    Field session = NetMessage.class.getDeclaredField("session");
    session.setAccessible(true);
    session.set(null, "");
    game = waitFor(() -> display().getCurrent() instanceof GameCanvas ? (GameCanvas) display().getCurrent() : null);
  }

  Phone() throws Exception {
    this("target/BadazBlackjack.jad");
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** Presses and lets go of each key, as the emulator does for a phone key, and waits until the game took it. */
  void press(int... keys) throws Exception {
    for (int key : keys) {
      DisplayAccess display = display();
      display.keyPressed(key);
      display.keyReleased(key);
      java.util.concurrent.CountDownLatch taken = new java.util.concurrent.CountDownLatch(1);
      // The runnable is queued behind the key events just sent, so the latch counts down only
      // after the display thread has run them. Waiting more than 2 seconds is not reported, so a
      // key the game never takes does not fail here.
      display.getDisplay().callSerially(taken::countDown);
      taken.await(2, java.util.concurrent.TimeUnit.SECONDS);
    }
  }

  BaseCanvas top() {
    return game.topScreen();
  }

  /** The screen at the top once it is of that kind. */
  <T> T top(Class<T> kind) throws Exception {
    return waitFor(() -> kind.isInstance(top()) ? kind.cast(top()) : null);
  }

  /** Presses the soft key of the command of that label on the Displayable now shown (a TextBox). */
  void command(String label) throws Exception {
    // Waits until something other than the game canvas is shown, and sends the command to that
    // Displayable.
    Displayable shown = waitFor(() -> display().getCurrent() instanceof GameCanvas ? null : display().getCurrent());
    for (Enumeration e = display().getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();) {
      Command command = ((CommandUI) e.nextElement()).getCommand();
      // Every command with that label is sent, not only the first.
      if (command.getLabel().equals(label))
        display().commandAction(command, shown);
    }
  }

  /** Waits for the dialog or menu of that title at the top. */
  Component shown(String title) throws Exception {
    return waitFor(() -> top() instanceof Component && title.equals(((Component) top()).title) ? (Component) top() : null);
  }

  /** Writes text in the TextBox now shown and presses its command. */
  void type(String text, String command) throws Exception {
    waitFor(() -> display().getCurrent() instanceof TextBox ? display().getCurrent() : null);
    ((TextBox) display().getCurrent()).setString(text);
    command(command);
    // Returns only once the game canvas is current again, so the next key goes to the game.
    waitFor(() -> display().getCurrent() == game);
  }

  /** Edits the text item under the cursor. */
  void type(String text) throws Exception {
    press(FIRE);
    type(text, "OK");
  }

  /** From the splash through Online: registers login, accepts the terms, creates hero and enters the town. */
  void newHero(String login, String hero) throws Exception {
    press(FIRE);
    top(DialogBox.class);
    press(FIRE);
    waitFor(() -> top().id == 2);
    press(FIRE);
    shown("Please register");
    type(login);
    press(DOWN);
    type("pw");
    press(DOWN, FIRE);
    waitFor(() -> top().id == 9);
    press(FIRE);
    shown("Create hero");
    type(hero);
    press(DOWN, RIGHT, DOWN, FIRE);
    // currentScreen is tested, not top, because the town may have a welcome dialog on top of it.
    waitFor(() -> game.currentScreen().id == 8);
    if (top() instanceof DialogBox)
      press(FIRE);
  }

  /** From the splash through Offline to the town, the welcome dialog closed if shown. */
  void offlineTown() throws Exception {
    press(FIRE);
    top(DialogBox.class);
    press(RIGHT, FIRE);
    waitFor(() -> game.currentScreen().id == 8 ? game : null);
    if (top() instanceof DialogBox)
      press(FIRE);
  }

  /** Walks the town to the place of that label and enters it. */
  void go(String place) throws Exception {
    waitFor(() -> top().id == 8);
    String[] labels = (String[]) get(game, "menuLabels");
    // selectedIndex is read again after each RIGHT, while the labels are read only once.
    while (!labels[(Integer) get(game, "selectedIndex")].equals(place))
      press(RIGHT);
    press(FIRE);
  }

  /** From the town's Gaming Den, Play with that many players: the table once dealt. */
  BlackjackScreen table(int players) throws Exception {
    press(FIRE);
    top(MenuForm.class);
    // The first entry is for two players, so two players need no DOWN and each extra player needs
    // one more.
    for (int i = 2; i < players; i++)
      press(DOWN);
    press(FIRE);
    BlackjackScreen table = top(BlackjackScreen.class);
    waitFor(() -> state(table) == 2);
    return table;
  }

  /** Gives the own seat these cards (values 1..13, the sixth the hidden one) and shows them, the first
   * button enabled again as for a new deal (a dealt 21 had disabled Hit). */
  static void hand(BlackjackScreen table, int... values) throws Exception {
    // The hand is changed in place at the own seat's index. Cards past the given values are set to
    // 0.
    byte[] own = ((byte[][]) get(table, "hands"))[table.seat];
    for (int i = 0; i < own.length; i++)
      own[i] = i < values.length ? CardRules.makeCard(1, values[i]) : 0;
    ((boolean[]) get(table, "actionEnabled"))[0] = true;
    Method update = BlackjackScreen.class.getDeclaredMethod("updateMenu");
    update.setAccessible(true);
    update.invoke(table);
  }

  static int state(BlackjackScreen table) throws Exception {
    return (Integer) get(table, "state");
  }

  /** A private field of the game's own objects. */
  static Object get(Object owner, String name) throws Exception {
    // getDeclaredField searches only the runtime class, so a field declared in a superclass is not
    // found.
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  static void set(Object owner, String name, Object value) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(owner, value);
  }

  static <T> T waitFor(Callable<T> condition) throws Exception {
    // Polls every 20 ms for at most 10 seconds.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      T value = condition.call();
      // Both null and Boolean.FALSE mean "not yet", so a condition can return either a flag or the
      // object awaited.
      if (value != null && !Boolean.FALSE.equals(value))
        return value;
    }
    // An AssertionError, so JUnit reports a timeout as a test failure.
    throw new AssertionError("timed out");
  }
}
