/**
 * Callbacks for each seat's actions in a card round; CardRules implements them.
 */
public interface GameListener {
  void hit(int seat, byte card);
  void setStop(int seat, byte stopCard);
  void watch(byte seat, byte stopCard, int watchedSeat);
  void cheat(int seat);
  void nextRound(int seat);
  void onMessage(int seat, String message);
}
