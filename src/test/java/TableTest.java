/*
 * Plays online tables against the server, with the phone in one seat and, where a second player is
 * needed, a GameServer.Client sending raw requests. Tests wait on the table screen's private state
 * field and on server.logged lines. Phone.hand overwrites the dealt cards so that hits and cheats
 * start from a known hand. Long sleeps let the server's turn timers run out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The online tables, played with the phone's keys against the stand-in server, with the test's own client
 * as the other player where one is needed. Autowatch is off. */
public class TableTest extends AgainstServer {

  @Before
  public void autowatchOff() throws Exception {
    BadazGame.writeIntRecord(3, 0);
  }

  /** The client's polls until one answers with that code. */
  static Hashtable poll(GameServer.Client client, int request, int code) throws Exception {
    // Resends the request every 20 ms through Phone.waitFor until the client's last code equals
    // code, then returns that reply; after 10 s it fails with an AssertionError.
    return Phone.waitFor(() -> {
      Hashtable reply = client.send(request);
      return client.code == code ? reply : null;
    });
  }

  /** From the town, creates the private table of that name for 3 players, all online players, the stake
   * that many steps to the right (1 silver first) and a turn of 20 seconds. */
  void createTable(String name, int stake) throws Exception {
    phone.go("Gaming Den");
    phone.shown("Play");
    phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    phone.shown("Private table");
    phone.press(Phone.FIRE);
    phone.shown("Create table");
    phone.type(name);
    phone.press(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
    // Each RIGHT moves a field one step, and the stake field gets stake steps, so
    // createTable("Dear", 6) is logged below with 3=50.
    for (int i = 0; i < stake; i++)
      phone.press(Phone.RIGHT);
    phone.press(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.FIRE);
  }

  @Test
  public void goblinTableDealsAtOnceAndItsRoundsRunThroughThePolls() throws Exception {
    phone.newHero("kim", "Kim");
    phone.go("Your hideout");
    phone.shown("Your hideout");
    phone.press(Phone.DOWN, Phone.FIRE);
    phone.shown("Choose head");
    phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    phone.shown("Hero info");
    phone.press(Phone.BACK, Phone.BACK);
    phone.go("Gaming Den");
    phone.shown("Play");
    phone.press(Phone.FIRE);
    BlackjackScreen table = phone.top(BlackjackScreen.class);
    Phone.waitFor(() -> Phone.state(table) == 2);
    Thread.sleep(300);
    assertTrue(table.describePlayers().contains(" Kim\n") && table.describePlayers().contains(" Tiny Tut\n"));
    assertEquals(5, ((int[]) Phone.get(table, "playerHeads"))[table.seat]);
    Phone.hand(table, 10, 6, 10, 0, 0, 3);
    // Key 1 first hits (logged 2=0). With 10, 6, 10 set again, over 21, the same key cheats (3=1):
    // the first card becomes the hidden 3, giving 3+6+10=19, and key 2 stands at stop 1.
    phone.press('1');
    server.logged(" Kim 32 {2=0}");
    server.logged("-> Kim 32 code 2");
    Thread.sleep(300);
    Phone.hand(table, 10, 6, 10, 0, 0, 3);
    phone.press('1');
    server.logged(" Kim 32 {3=1}");
    phone.press('2');
    server.logged(" Kim 32 {1=1}");
    Phone.waitFor(() -> Phone.state(table) == 3);
    server.logged("-> Kim 32 code 3");
    phone.press('1');
    phone.top(DialogBox.class);
    phone.press('1');
    Phone.waitFor(() -> Phone.state(table) == 2);
    phone.press('2');
    phone.shown("Watch");
    phone.press(Phone.FIRE);
    server.logged(" Kim 32 {", "4=");
    Phone.waitFor(() -> Phone.state(table) == 3);
    int balance = table.balance;
    phone.press('3', '1');
    assertEquals("Game results", phone.top(DialogBox.class).title);
    phone.press(Phone.RIGHT, Phone.FIRE);
    Phone.waitFor(() -> phone.game.currentScreen().id == 8);
    server.logged(" Kim 34 {");
    phone.go("Town Gate");
    // The balance is read before leaving. The Town Gate shows its absolute value with Lost or Won
    // by its sign, so -2 gives formatMoney(2) followed by Lost.
    assertTrue(((DialogBox) phone.shown("Leaving Badaz")).text.startsWith(
        "Your results:\n" + BlackjackScreen.formatMoney(Math.abs(balance)) + " " + (balance < 0 ? "Lost" : "Won") + "\nTournament:"));
  }

  @Test
  public void publicTableWaitsForASecondPlayerThenChatsAddsAFriendSeesItLeaveAndStandsAlone() throws Exception {
    GameServer.Client lou = server.new Client().hero("lou", "Lou");
    phone.newHero("max", "Max");
    phone.go("Gaming Den");
    phone.shown("Play");
    phone.press(Phone.DOWN, Phone.FIRE);
    // The game waits on a NetMessage until Lou's join request fills the public table's second
    // seat, and then the round is dealt.
    Phone.waitFor(() -> phone.top() instanceof NetMessage && phone.top().id == 31);
    lou.send(30);
    BlackjackScreen table = phone.top(BlackjackScreen.class);
    Phone.waitFor(() -> Phone.state(table) == 2);
    assertTrue(table.describePlayers().contains(" Lou\n"));
    phone.press('0');
    phone.shown("Chat");
    phone.press('0');
    phone.type("hi Lou", "Send");
    // Lou polls until a code 1 reply carries log lines under key 21, a key that is absent while
    // the seat's log is empty, so the chat has reached Lou.
    Phone.waitFor(() -> ((Vector) poll(lou, 32, 1).getOrDefault(21, new Vector())).size() > 0);
    lou.send(32, 5, "hi Max");
    Phone.waitFor(() -> ((Vector) Phone.get(table, "chatHistory")).contains("Lou: hi Max"));
    phone.press('3');
    phone.shown("3:Menu");
    phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    phone.shown("Add to friendlist");
    phone.press(Phone.FIRE);
    server.logged(" Max 32 {6=Lou}");
    lou.send(34);
    // Lou's leave request empties seat 1; left alone, Max stands with key 2 and the round still
    // ends.
    Phone.waitFor(() -> ((String[]) Phone.get(table, "playerNames"))[1] == null);
    assertTrue(((Vector) Phone.get(table, "logLines")).contains("Lou left"));
    phone.press('2');
    server.logged(" Max 32 {1=0}");
    Phone.waitFor(() -> Phone.state(table) == 3);
  }

  @Test
  public void privateTablesAreListedClosedCreatedJoinedAndALateSeatAutostood() throws Exception {
    GameServer.Client ned = server.new Client().hero("ned", "Ned");
    ned.send(36, 1, "Nook", 2, 2, 3, 1, 4, 20, 5, 3);
    phone.newHero("ola", "Ola");
    phone.go("Gaming Den");
    phone.shown("Play");
    phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    phone.shown("Private table");
    // Ned leaves Nook before Ola picks it, so the join fails with "That table is closed." and the
    // game returns to the town.
    ned.send(34);
    phone.press(Phone.DOWN, Phone.FIRE);
    assertEquals("That table is closed.", phone.top(DialogBox.class).text);
    assertEquals(8, phone.game.currentScreen().id);
    phone.press(Phone.BACK);
    phone.go("Gaming Den");
    phone.shown("Play");
    phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    phone.shown("Private table");
    phone.press(Phone.FIRE);
    MenuForm form = (MenuForm) phone.shown("Create table");
    phone.press(Phone.UP, Phone.UP, Phone.FIRE);
    Thread.sleep(200);
    assertTrue(phone.top() == form);
    phone.press(Phone.DOWN, Phone.DOWN);
    phone.type("Den");
    phone.press(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
    phone.press(Phone.DOWN, Phone.FIRE);
    server.logged(" 36 {", "1=Den");
    String[] den = (String[]) ((Vector) ned.send(35).get(20)).elementAt(0);
    assertEquals("Den", den[0]);
    ned.send(30, 2, den[1]);
    BlackjackScreen table = phone.top(BlackjackScreen.class);
    Phone.waitFor(() -> Phone.state(table) == 2);
    // With the game's own turn timer pushed to Integer.MAX_VALUE, the Autostand can only come from
    // the server, which stands a seat 3 s after its turn ends; the log shows this as param 25 with
    // 0 hits.
    Phone.set(table, "turnTimeMs", Integer.MAX_VALUE);
    ned.send(32, 1, 0);
    Thread.sleep(15000);
    Phone.waitFor(() -> ((Vector) Phone.get(table, "logLines")).contains("Autostand"));
    server.logged("-> Ola 32 code 2", "25=0");
    Phone.waitFor(() -> Phone.state(table) == 3);
  }

  @Test
  public void aPlayerAloneAtATablePastItsTurnIsSentBackToTheTown() throws Exception {
    phone.newHero("pat", "Pat");
    createTable("Lone", 1);
    server.logged(" Pat 36 {", "4=20");
    // No one joins within the 20-second turn, so the next request 31 finds the seat without
    // company and is answered with code 3.
    Thread.sleep(20000);
    assertEquals("Nobody came to the table.", phone.top(DialogBox.class).text);
    assertEquals(8, phone.game.currentScreen().id);
    server.logged("-> Pat 31 code 3");
  }

  @Test
  public void aPlayerWithTooFewChipsForTheNextStakeIsSentBackToTheTown() throws Exception {
    GameServer.Client rex = server.new Client().hero("rex", "Rex");
    phone.newHero("sue", "Sue");
    createTable("Dear", 6);
    server.logged(" Sue 36 {", "3=50");
    rex.send(30, 2, ((String[]) ((Vector) rex.send(35).get(20)).elementAt(0))[1]);
    BlackjackScreen table = phone.top(BlackjackScreen.class);
    // Each round Rex stands watching Sue, who hits, cheats and is caught: she loses 50 of her 100 chips.
    for (int round = 0; round < 2; round++) {
      Phone.waitFor(() -> phone.top() == table && Phone.state(table) == 2);
      // Rex stands on two cards and watches Sue's seat through param 4, so her cheat is caught and
      // she can't win the round.
      rex.send(32, 1, 0, 4, table.seat);
      long dealt = (Long) Phone.get(table, "turnStart");
      Phone.hand(table, 10, 6, 10, 0, 0, 3);
      phone.press('1');
      Phone.waitFor(() -> (Long) Phone.get(table, "turnStart") != dealt);
      Phone.hand(table, 10, 6, 10, 0, 0, 3);
      phone.press('1', '2');
      Phone.waitFor(() -> Phone.state(table) == 3);
      // Rex must see the round's end (code 3) and send request 31 before Sue closes the results,
      // because the server deals only when every player waits.
      poll(rex, 32, 3);
      rex.send(31);
      phone.press('1', '1');
    }
    // Sue pays the 50 stake in each round, going from 100 to 50, which still covers it, then to 0,
    // which is below 50, so this message ends her seat.
    assertEquals("You have too few chips left for this table.", phone.top(DialogBox.class).text);
    assertEquals(8, phone.game.currentScreen().id);
    rex.send(34); // the table closes, so that the other tests list only their own
  }
}
