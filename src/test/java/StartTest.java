import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

  @Test
  public void splashLeadsThroughOfflineToTheTownAndItsWelcome() throws Exception {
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
  }
}
