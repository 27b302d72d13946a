/*
 * Checks the offline start on a fresh Phone: the splash, a mode dialog that BACK leaves open, a
 * welcome dialog over the town, and that a pause and resume keep the game's canvas and town
 * screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {

  @Test
  public void splashLeadsThroughOfflineToTheTownAndItsWelcomeAndAPauseKeepsTheGame() throws Exception {
    Phone phone = new Phone();
    assertEquals(0, phone.top().id);
    phone.press(Phone.FIRE);
    DialogBox mode = phone.top(DialogBox.class);
    assertEquals("Badaz Blackjack", mode.title);
    phone.press(Phone.BACK);
    assertTrue(phone.top() == mode);
    phone.press(Phone.RIGHT, Phone.FIRE);
    DialogBox welcome = phone.top(DialogBox.class);
    assertTrue(welcome.text.startsWith("Welcome to the underground town of Badaz!"));
    assertEquals(8, phone.game.currentScreen().id);
    phone.press(Phone.BACK);
    assertEquals(8, phone.top().id);
    // paused, as by a call, and resumed: the key waits until the display has taken the resume
    MIDletAccess midlet = MIDletBridge.getMIDletAccess();
    midlet.pauseApp();
    midlet.startApp();
    phone.press(Phone.RIGHT);
    // The game's canvas must be current again rather than replaced, and RIGHT only moves within
    // the town.
    assertTrue(Phone.display().getCurrent() == phone.game);
    assertEquals(8, phone.top().id);
  }
}
