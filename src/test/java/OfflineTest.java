import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The offline jobs, played with the phone's keys. Autowatch is off unless a test turns it on. */
public class OfflineTest {

  Phone phone;

  @Before
  public void start() throws Exception {
    phone = new Phone();
    BadazGame.writeIntRecord(3, 0);
  }

  static Vector log(BlackjackScreen table) throws Exception {
    return (Vector) Phone.get(table, "logLines");
  }

  /** The results of the round, once it has ended. */
  static String results(BlackjackScreen table) throws Exception {
    return Phone.waitFor(() -> (DialogBox) Phone.get(table, "resultScreen")).text;
  }

  @Test
  public void townOffersOnlyTheOfflinePlacesAndWelcomesOnce() throws Exception {
    BadazGame.writeIntRecord(4, 0);
    phone.press(Phone.FIRE);
    phone.press(Phone.RIGHT, Phone.FIRE);
    assertTrue(phone.top(DialogBox.class).text.startsWith("Welcome"));
    phone.press(Phone.FIRE);
    String[] labels = (String[]) Phone.get(phone.game, "menuLabels");
    Set<String> seen = new HashSet<String>();
    for (int i = 0; i < 9; i++) {
      phone.press(Phone.RIGHT);
      seen.add(labels[(Integer) Phone.get(phone.game, "selectedIndex")]);
    }
    assertEquals(new HashSet<String>(java.util.Arrays.asList("Gaming Den", "Your hideout", "Wise Goblin", "Credits",
        "Town Gate", "Sound")), seen);
    phone.press(Phone.FIRE);
    assertEquals("Credits", phone.top(DialogBox.class).title);
    phone.press(Phone.BACK);
    assertEquals(8, phone.top().id);
    phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
    phone.table(2);
    phone.press('3');
    phone.top(MenuForm.class);
    phone.press(Phone.UP, Phone.UP, Phone.FIRE);
    Phone.waitFor(() -> phone.top().id == 8);
    Thread.sleep(300);
    assertEquals(8, phone.top().id);
  }

  @Test
  public void playSeatsTheChosenGoblinsWithTwoCardsEach() throws Exception {
    phone.offlineTown();
    BlackjackScreen table = phone.table(3);
    String players = table.describePlayers();
    assertTrue(players.startsWith("Players:\n\u000b") && players.contains(" Player\n"));
    assertTrue(players.contains(" Slick Rick\n") && players.contains(" Jinxy\n") && !players.contains("Tiny Tut"));
    byte[][] hands = (byte[][]) Phone.get(table, "hands");
    for (int seat = 0; seat < 3; seat++)
      assertTrue(hands[seat][1] != 0);
    assertTrue(hands[0][0] != 0 && hands[3][1] == 0);
    assertEquals("New Game started", log(table).elementAt(0));
  }

  @Test
  public void hitDealsTheNextCardUntil21OrTheFifthCard() throws Exception {
    phone.offlineTown();
    BlackjackScreen table = phone.table(2);
    Phone.hand(table, 10, 6, 5, 2, 2, 2);
    phone.press('1');
    assertEquals(21, CardRules.handValue(((byte[][]) Phone.get(table, "hands"))[0], 0, 3));
    assertTrue(log(table).contains("BLACKJACK!!!"));
    assertFalse(((boolean[]) Phone.get(table, "actionEnabled"))[0]);
    phone.press('2');
    Phone.waitFor(() -> (Integer) Phone.get(table, "state") == 3);
    phone.press('1', '1');
    Phone.waitFor(() -> (Integer) Phone.get(table, "state") == 2);
    Phone.hand(table, 2, 3, 2, 3, 2, 2);
    phone.press('1', '1');
    assertTrue(((boolean[]) Phone.get(table, "actionEnabled"))[0]);
    phone.press('1');
    assertFalse(((boolean[]) Phone.get(table, "actionEnabled"))[0]);
    Phone.hand(table, 10, 6, 10);
    assertEquals("1:Cheat", ((String[]) Phone.get(table, "menuItems"))[0]);
  }

  @Test
  public void cheatSwapsInTheHiddenCardAndTheWatchMenuPicksWhomToWatch() throws Exception {
    phone.offlineTown();
    BlackjackScreen table = phone.table(3);
    CardRules rules = (CardRules) Phone.get(phone.game, "offlineGame");
    Phone.hand(table, 10, 6, 10, 0, 0, 3);
    phone.press('1');
    assertTrue(log(table).contains("BUST!"));
    phone.press('1');
    assertEquals(19, CardRules.handValue(((byte[][]) Phone.get(table, "hands"))[0], 0, 3));
    ((int[]) Phone.get(rules, "handOwners"))[1] = 0;
    phone.press('2');
    assertTrue(results(table).contains(" Slick Rick caught \u000b"));
    assertFalse(results(table).contains("YOU WIN"));
    phone.press('1');
    phone.top(DialogBox.class);
    phone.press('1');
    Phone.waitFor(() -> Phone.state(table) == 2);
    phone.press('2');
    MenuForm watch = phone.top(MenuForm.class);
    assertEquals("Watch", watch.title);
    phone.press(Phone.BACK);
    assertTrue(phone.top() == watch);
    phone.press(Phone.DOWN, Phone.FIRE);
    Phone.waitFor(() -> Phone.state(table) == 3);
    assertEquals(2, ((int[]) Phone.get(rules, "handOwners"))[0]);
  }

  @Test
  public void resultsLeadToTheNextRoundOrBackToTownKeepingTheChips() throws Exception {
    BadazGame.writeIntRecord(2, 50);
    phone.offlineTown();
    BlackjackScreen table = phone.table(2);
    assertEquals(49, BadazGame.readIntRecord(2, 0));
    for (int round = 0; round < 2; round++) {
      CardRules rules = (CardRules) Phone.get(phone.game, "offlineGame");
      byte[] goblin = ((byte[][]) Phone.get(rules, "hands"))[1];
      java.util.Arrays.fill(goblin, (byte) 0);
      goblin[0] = goblin[1] = 9;
      ((boolean[]) Phone.get(rules, "settled"))[1] = false;
      Phone.hand(table, 10, 9);
      phone.press('2');
      assertTrue(results(table).contains("YOU WIN!"));
      phone.press('1');
      phone.top(DialogBox.class);
      if (round == 1)
        phone.press(Phone.RIGHT);
      phone.press('1');
      Phone.waitFor(() -> Phone.state(table) == 2 || phone.top().id == 8);
    }
    assertEquals(8, phone.top().id);
    assertEquals(52, BadazGame.readIntRecord(2, 0));
    phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);
    DialogBox gate = phone.top(DialogBox.class);
    assertEquals("Your results:\n" + BlackjackScreen.formatMoney(2) + " Won", gate.text);
  }

  @Test
  public void tableMenuTogglesAutowatchStepsTheVolumeAndShowsTheRules() throws Exception {
    phone.offlineTown();
    phone.table(2);
    phone.press('3');
    MenuForm menu = phone.top(MenuForm.class);
    assertEquals("Autowatch off", menu.items.elementAt(0));
    phone.press(Phone.FIRE);
    assertEquals("Autowatch on", menu.items.elementAt(0));
    assertEquals(1, BadazGame.readIntRecord(3, 0));
    phone.press(Phone.DOWN, Phone.FIRE);
    assertEquals("75%", menu.items.elementAt(1));
    assertEquals(75, BadazGame.readIntRecord(1, 0));
    phone.press(Phone.DOWN, Phone.FIRE);
    assertEquals("Game rules", phone.top(DialogBox.class).title);
    phone.press(Phone.BACK);
    assertTrue(phone.top() == menu);
    phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    phone.top(BlackjackScreen.class);
  }

  @Test
  public void hideoutWiseGoblinSoundAndTownGateExit() throws Exception {
    phone.offlineTown();
    phone.press(Phone.RIGHT, Phone.FIRE);
    assertEquals("Your hideout", phone.top(MenuForm.class).title);
    phone.press(Phone.FIRE);
    phone.top(StatusScreen.class);
    phone.press(Phone.BACK, Phone.BACK, Phone.RIGHT, Phone.FIRE);
    assertEquals("Game rules", phone.top(DialogBox.class).title);
    phone.press(Phone.BACK, Phone.LEFT, Phone.LEFT, Phone.LEFT);
    int[] steps = {75, 100, 0, 25};
    for (int i = 0; i < steps.length; i++) {
      phone.press(Phone.FIRE);
      assertEquals(steps[i], BadazGame.readIntRecord(1, -1));
    }
    phone.press(Phone.LEFT, Phone.FIRE);
    assertEquals("Leaving Badaz", phone.top(DialogBox.class).title);
    phone.press(Phone.FIRE);
    Phone.waitFor(() -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Main));
  }
}
