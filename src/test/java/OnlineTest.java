/*
 * Drives the game's online screens through Phone by pressing keys on the headless emulator and
 * waiting for titles, ids or texts. Meanwhile server.logged checks the request and reply lines
 * that the inherited server writes. Most tests reach the town with Phone.newHero, and some add a
 * GameServer.Client as a second hero. Registering leaves a key in the "key" record store. key()
 * reads it, and startAgain writes it into a fresh Phone, which lets tests check what a restart
 * keeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The online jobs, played with the phone's keys against the stand-in server. */
public class OnlineTest extends AgainstServer {

  /**
   * The store is opened with createIfNecessary false, so if no login has written it, this throws
   * RecordStoreNotFoundException instead of returning an empty key; 1 is the first record id a
   * MIDP store hands out.
   */
  static byte[] key() throws Exception {
    RecordStore store = RecordStore.openRecordStore("key", false);
    byte[] key = store.getRecord(1);
    store.closeRecordStore();
    return key;
  }

  /** Starts the game again, with the key that its record store kept, and goes online. */
  void startAgain(byte[] key) throws Exception {
    phone = new Phone(server.jad);
    // The key goes in before the first press, so it is there when the restarted game reads the
    // store. The two FIRE presses then pass the splash and take the mode dialog's first button,
    // the one newHero uses to go online.
    RecordStore store = RecordStore.openRecordStore("key", true);
    store.addRecord(key, 0, key.length);
    store.closeRecordStore();
    phone.press(Phone.FIRE);
    phone.top(DialogBox.class);
    phone.press(Phone.FIRE);
  }

  static String item(MenuForm menu, int index) {
    Object item = menu.items.elementAt(index);
    // Menu entries are either MenuItem objects or plain strings, so this returns the label for
    // both; any other kind fails the String cast.
    return item instanceof MenuItem ? ((MenuItem) item).label : (String) item;
  }

  @Test
  public void loginAsksWhoYouAreRegistersShowsTheTermsAndTheKeptKeyLogsStraightIn() throws Exception {
    phone.press(Phone.FIRE);
    phone.top(DialogBox.class);
    phone.press(Phone.FIRE);
    Phone.waitFor(() -> phone.top().id == 2);
    // Pressing RIGHT before FIRE takes the other choice from the one newHero takes, which opens
    // the login form instead of registration.
    phone.press(Phone.RIGHT, Phone.FIRE);
    phone.shown("Please login");
    phone.type("nobody");
    phone.press(Phone.DOWN);
    phone.type("x");
    phone.press(Phone.DOWN, Phone.FIRE);
    Phone.waitFor(() -> phone.top() instanceof DialogBox && ((DialogBox) phone.top()).text.equals("Wrong login or password."));
    phone.press(Phone.FIRE);
    phone.shown("Please register");
    phone.type("ann");
    phone.press(Phone.DOWN);
    phone.type("pw");
    phone.press(Phone.DOWN, Phone.FIRE);
    Phone.waitFor(() -> phone.top().id == 9);
    // The key is read right after registering, so the restart below has it to log in with.
    byte[] key = key();
    phone.press(Phone.RIGHT, Phone.FIRE);
    // RIGHT and FIRE here end the MIDlet, and the wait holds until MIDletBridge no longer reports
    // a Main, so startAgain begins only after the game has exited.
    Phone.waitFor(() -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Main));
    startAgain(key);
    // The kept key logs straight in, and since the terms were never accepted, this screen comes
    // back. FIRE accepts them, and with no hero yet, hero creation follows.
    Phone.waitFor(() -> phone.top().id == 9);
    phone.press(Phone.FIRE);
    phone.shown("Create hero");
    // Request 19 must have been answered with code 1 and a hero list of size 0.
    server.logged("-> ann 19 code 1", "20=[0]");
  }

  @Test
  public void heroesAreCreatedUnderAFreeNameDeletedAndChosen() throws Exception {
    phone.newHero("hal", "Hal");
    String[] labels = (String[]) Phone.get(phone.game, "menuLabels");
    java.util.Set<String> places = new java.util.HashSet<String>();
    // Nine presses of RIGHT must land on nine different labels, so the town menu holds at least
    // nine places and no press repeats one.
    for (int i = 0; i < 9; i++) {
      phone.press(Phone.RIGHT);
      places.add(labels[(Integer) Phone.get(phone.game, "selectedIndex")]);
    }
    assertEquals(9, places.size());
    startAgain(key());
    MenuForm heroes = (MenuForm) phone.shown("Select hero");
    assertEquals("Create hero", item(heroes, 1));
    phone.press(Phone.DOWN, Phone.FIRE);
    phone.shown("Create hero");
    phone.type("Hal");
    phone.press(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.FIRE);
    MenuForm form = (MenuForm) phone.shown("Create hero");
    // Asking again for the taken name makes the server suggest a free one by counting up from 2,
    // so Hal becomes Hal2 in the form's first field, and FIRE sends it again.
    Phone.waitFor(() -> form.getItem(0).text.toString().equals("Hal2"));
    phone.press(Phone.FIRE);
    Phone.waitFor(() -> phone.game.currentScreen().id == 8);
    startAgain(key());
    heroes = (MenuForm) phone.shown("Select hero");
    assertEquals("Hal2", item(heroes, 1));
    phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    phone.shown("Confirm");
    phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
    server.logged(" 6 {1=Hal2}");
    phone.shown("Select hero");
    // Back at the top entry, FIRE chooses Hal, which is logged as request 4 answered with code 1.
    phone.press(Phone.UP, Phone.UP, Phone.FIRE);
    Phone.waitFor(() -> phone.game.currentScreen().id == 8);
    server.logged("-> Hal 4 code 1");
  }

  @Test
  public void mailGoesToTheHeroChosenIsReadAndDeleted() throws Exception {
    GameServer.Client bo = server.new Client().hero("bo", "Bo");
    phone.newHero("mia", "Mia");
    bo.send(53, 1, "Mia", 2, "Hello Mia");
    phone.go("Tavern");
    phone.shown("Tavern");
    phone.press(Phone.DOWN, Phone.FIRE);
    MenuForm heroes = (MenuForm) phone.shown("Write Mail");
    assertEquals("Add hero", item(heroes, 0));
    // Write Mail lists the other heroes after Add hero in no fixed order, so the cursor moves down
    // until Bo is selected.
    while (!item(heroes, (Integer) Phone.get(heroes, "selected")).equals("Bo"))
      phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.shown("Bo");
    phone.press(Phone.FIRE);
    phone.type("Hi Bo", "Send");
    phone.shown("Hero info");
    // Bo's inbox items arrive as String arrays whose first element is the label, sender then text.
    // "Hi Bo" is shorter than 12 characters, so it is not cut.
    assertEquals("Mia: Hi Bo", ((String[]) ((Vector) bo.send(50).get(20)).elementAt(0))[0]);
    phone.press(Phone.BACK, Phone.BACK);
    MenuForm tavern = (MenuForm) phone.shown("Tavern");
    // The Tavern's first entry turns to icon 0 once a reply has reported unread mail. The inbox
    // also uses 0 for unread and 1 for read, as checked below on the same MenuForm object.
    Phone.waitFor(() -> tavern.getItem(0).icon == 0);
    phone.press(Phone.UP, Phone.FIRE);
    MenuForm inbox = (MenuForm) phone.shown("Mail inbox");
    assertEquals(0, inbox.getItem(0).icon);
    phone.press(Phone.FIRE);
    phone.shown("Mail inbox");
    phone.press(Phone.FIRE);
    assertEquals("Hello Mia", ((DialogBox) phone.shown("Bo")).text);
    assertEquals(1, inbox.getItem(0).icon);
    phone.press(Phone.BACK);
    phone.shown("Mail inbox");
    phone.press(Phone.FIRE);
    Phone.waitFor(() -> phone.top() != inbox);
    phone.press(Phone.DOWN, Phone.FIRE);
    phone.shown("Confirm");
    phone.press(Phone.RIGHT, Phone.FIRE);
    server.logged(" 52 {1=");
    Phone.waitFor(() -> phone.top() instanceof MenuForm && item((MenuForm) phone.top(), 0).equals("No mail"));
  }

  @Test
  public void friendsAreAddedAndDeletedAndBannedHeroesUnbanned() throws Exception {
    server.new Client().hero("cy", "Cy");
    phone.newHero("dee", "Dee");
    phone.go("Tavern");
    phone.shown("Tavern");
    phone.press(Phone.DOWN, Phone.FIRE);
    MenuForm heroes = (MenuForm) phone.shown("Write Mail");
    while (!item(heroes, (Integer) Phone.get(heroes, "selected")).equals("Cy"))
      phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.shown("Cy");
    phone.press(Phone.DOWN, Phone.FIRE);
    phone.shown("Confirm");
    phone.press(Phone.RIGHT, Phone.FIRE);
    server.logged("-> Dee 55 code 1");
    phone.shown("Write Mail");
    phone.press(Phone.BACK);
    phone.shown("Tavern");
    // The Tavern keeps its cursor, so one DOWN from Write Mail reaches the Friend list, and on the
    // second pass one more reaches the Ban list.
    for (int list = 2; list <= 3; list++) {
      phone.press(Phone.DOWN, Phone.FIRE);
      phone.shown(list == 2 ? "Friend list" : "Ban list");
      phone.press(Phone.FIRE);
      phone.shown("Add hero");
      phone.type("Cy");
      phone.press(Phone.DOWN, Phone.FIRE);
      server.logged(list == 2 ? " 58 {" : " 56 {", "1=Cy");
      MenuForm names = (MenuForm) phone.shown(list == 2 ? "Friend list" : "Ban list");
      // Each list has two fixed entries, so adding Cy makes three, and after removal two are
      // expected again.
      Phone.waitFor(() -> names.items.size() == 3);
      phone.press(Phone.DOWN, Phone.FIRE);
      // Removing a friend goes through Cy's menu and a Confirm dialog (request 55), while a banned
      // hero is unbanned by FIRE at once (request 57).
      if (list == 2) {
        phone.shown("Cy");
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.shown("Confirm");
        phone.press(Phone.RIGHT, Phone.FIRE);
        server.logged(" 55 {", "1=Cy");
      } else {
        phone.shown("Cy");
        phone.press(Phone.FIRE);
        server.logged(" 57 {", "1=Cy");
      }
      MenuForm emptied = (MenuForm) phone.shown(list == 2 ? "Friend list" : "Ban list");
      assertEquals(2, emptied.items.size());
      phone.press(Phone.BACK);
      phone.shown("Tavern");
    }
  }

  @Test
  public void rankingOtherProductsAndWapsiteFromTheTavern() throws Exception {
    phone.newHero("eve", "Eve");
    phone.go("Tavern");
    phone.shown("Tavern");
    phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
    MenuForm ranking = (MenuForm) phone.shown("Ranking");
    // Labels give position, name and chips. Eve's place depends on the other heroes the server
    // holds, so the cursor moves until her line is selected.
    while (!item(ranking, (Integer) Phone.get(ranking, "selected")).endsWith(" Eve 100"))
      phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    assertTrue(((DialogBox) phone.top(DialogBox.class)).text.startsWith("Eve: 100 chips"));
    phone.press(Phone.BACK, Phone.BACK, Phone.DOWN, Phone.FIRE);
    phone.shown("Other products");
    phone.press(Phone.BACK, Phone.DOWN, Phone.FIRE);
    Thread.sleep(200);
    assertEquals("Tavern", ((Component) phone.top()).title);
  }

  @Test
  public void hideoutShowsTheStatsChangesTheHeadAndTellsAFriend() throws Exception {
    phone.newHero("fay", "Fay");
    phone.go("Your hideout");
    phone.shown("Your hideout");
    phone.press(Phone.FIRE);
    assertTrue(((DialogBox) phone.shown("Hero info")).text.startsWith("Fay\n\nChips: 100"));
    phone.press(Phone.BACK, Phone.DOWN, Phone.FIRE);
    phone.shown("Choose head");
    phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    assertEquals("You wear head 5 now.", ((DialogBox) phone.shown("Hero info")).text);
    phone.press(Phone.BACK, Phone.DOWN, Phone.FIRE);
    phone.shown("Tell a friend");
    phone.type("pal@example.com");
    phone.press(Phone.DOWN, Phone.FIRE);
    assertEquals("An invitation went to pal@example.com.", ((DialogBox) phone.shown("Hero info")).text);
  }

  @Test
  public void shopBuysUnpaidAndListsTheCodesOncePaid() throws Exception {
    phone.newHero("gus", "Gus");
    phone.go("Smut Shop");
    phone.shown("Smut Shop");
    phone.press(Phone.FIRE);
    phone.shown("Goblin tan");
    phone.press(Phone.FIRE);
    server.logged(" 62 {", "1=TAN1");
    assertTrue(((DialogBox) phone.shown("Hero info")).text.contains("not made"));
    phone.press(Phone.BACK);
    // On the first pass no code is paid, so only Back is listed. The paid call is then sent and
    // awaited in the log, so the second pass lists TAN1.
    for (int paid = 0; paid < 2; paid++) {
      phone.go("Smut Shop");
      phone.shown("Smut Shop");
      phone.press(Phone.UP, Phone.UP, Phone.FIRE);
      MenuForm codes = (MenuForm) phone.shown("Unused codes");
      assertEquals(paid == 0 ? "Back" : "TAN1", item(codes, 0));
      server.calls.println("paid TAN1");
      server.logged("call paid TAN1");
      phone.press(Phone.BACK, Phone.BACK);
    }
  }

  @Test
  public void wiseGoblinExplainsAndTheTournamentSignsUp() throws Exception {
    phone.newHero("ivy", "Ivy");
    phone.go("Wise Goblin");
    phone.shown("Wise Goblin");
    phone.press(Phone.FIRE);
    assertTrue(((DialogBox) phone.shown("Blackjack")).text.startsWith("The highest hand"));
    phone.press(Phone.BACK, Phone.BACK);
    phone.go("Tournament");
    assertEquals("Sign up", item((MenuForm) phone.shown("Tournament"), 0));
    phone.press(Phone.FIRE);
    phone.shown("Sign up");
    phone.press(Phone.FIRE);
    assertEquals("Table types", item((MenuForm) phone.shown("Tournament"), 0));
    phone.press(Phone.FIRE);
    assertEquals("Custom table", item((MenuForm) phone.shown("Play"), 1));
  }

  @Test
  public void aFailedRequestShowsTheNetworkErrorAndReportsIt() throws Exception {
    phone.newHero("jo", "Jo");
    // Asks the server to fail the next request 27 and waits for the echo of that call, so the
    // failure is armed before the Wise Goblin is entered.
    server.calls.println("fail 27");
    server.logged("call fail 27");
    phone.go("Wise Goblin");
    assertTrue(((DialogBox) phone.shown("Network error")).text.startsWith("net(27)"));
    server.logged(" 99 {", "1=8");
  }
}
