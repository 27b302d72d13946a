import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the offline table rests on: hand values, settling a round, the ante. */
public class CardRulesTest {

  static byte[] cards(int... values) {
    byte[] hand = new byte[6];
    for (int i = 0; i < values.length; i++)
      hand[i] = CardRules.makeCard(i % 4, values[i]);
    return hand;
  }

  @Test
  public void handValues() {
    assertEquals(20, CardRules.handValue(cards(13, 12), 0, 2));
    assertEquals(21, CardRules.handValue(cards(1, 11), 0, 2));
    assertEquals(12, CardRules.handValue(cards(1, 1), 0, 2));
    assertEquals(17, CardRules.handValue(cards(1, 6, 10), 0, 3));
    assertEquals(21, CardRules.handValue(cards(2, 3, 2, 3, 2), 0, 5));
    assertEquals(25, CardRules.handValue(cards(10, 10, 5), 0, 3));
  }

  /** Deals the goblins these hands (values), none of them cheating or watching. */
  static void deal(CardRules rules, int[][] goblins) throws Exception {
    byte[][] hands = (byte[][]) Phone.get(rules, "hands");
    for (int seat = 1; seat <= goblins.length; seat++) {
      System.arraycopy(cards(goblins[seat - 1]), 0, hands[seat], 0, 6);
      ((int[]) Phone.get(rules, "stopValues"))[seat] = goblins[seat - 1].length - 2;
      ((boolean[]) Phone.get(rules, "settled"))[seat] = false;
      ((int[]) Phone.get(rules, "handOwners"))[seat] = -1;
    }
  }

  @Test
  public void theSingleHighestHandTakesThePotATieCarriesItAWatchedCheaterLoses() throws Exception {
    Phone phone = new Phone();
    BadazGame.writeIntRecord(3, 0);
    BadazGame.writeIntRecord(2, 10);
    phone.offlineTown();
    BlackjackScreen table = phone.table(3);
    CardRules rules = (CardRules) Phone.get(phone.game, "offlineGame");
    deal(rules, new int[][] {{10, 10, 5}, {10, 10}});
    Phone.hand(table, 10, 9);
    rules.watch((byte) 0, (byte) 0, 1);
    assertTrue(OfflineTest.results(table).startsWith("Winner:\n\u000b"));
    assertTrue(OfflineTest.results(table).contains(" Jinxy\n"));
    assertEquals(0, Phone.get(rules, "pot"));
    assertEquals(9, BadazGame.readIntRecord(2, 0));

    Phone.set(table, "resultScreen", null);
    table.nextRound();
    Phone.waitFor(() -> Phone.state(table) == 2);
    deal(rules, new int[][] {{10, 8}, {10, 10}});
    Phone.hand(table, 10, 10);
    rules.watch((byte) 0, (byte) 0, 1);
    assertTrue(OfflineTest.results(table).startsWith("No winner"));
    assertEquals(3, Phone.get(rules, "pot"));

    Phone.set(table, "resultScreen", null);
    table.nextRound();
    Phone.waitFor(() -> Phone.state(table) == 2);
    deal(rules, new int[][] {{10, 8}, {10, 1}});
    rules.cheat(2);
    Phone.hand(table, 10, 9);
    rules.watch((byte) 0, (byte) 0, 2);
    String results = OfflineTest.results(table);
    assertTrue(results.contains("YOU WIN!") && results.contains(" Player caught \u000b"));
    assertEquals(7 + 6, BadazGame.readIntRecord(2, 0));
  }

  @Test
  public void theAnteIsOnePerPlayerAndThePlayerWithoutChipsPaysNone() throws Exception {
    Phone phone = new Phone();
    BadazGame.writeIntRecord(3, 0);
    BadazGame.writeIntRecord(2, 0);
    phone.offlineTown();
    BlackjackScreen table = phone.table(4);
    CardRules rules = (CardRules) Phone.get(phone.game, "offlineGame");
    assertEquals(3, Phone.get(rules, "pot"));
    assertEquals("3", Phone.get(table, "potText"));
    assertEquals(0, BadazGame.readIntRecord(2, -1));
    BadazGame.writeIntRecord(2, 5);
    Phone.set(rules, "chips", 5);
    rules.nextRound(0);
    assertEquals(7, Phone.get(rules, "pot"));
    assertEquals(4, BadazGame.readIntRecord(2, -1));
  }
}
