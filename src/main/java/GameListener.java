public interface GameListener {
  void hit(int playerId, byte cardId);
  void setStop(int playerId, byte cardId);
  void updateCard(byte frameId, byte priority, int cardId);
  void doubleDown(int cardId);
  void addWinnings(int playerId);
  void onMessage(int playerId, String message);
}
