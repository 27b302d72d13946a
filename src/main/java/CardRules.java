/*
 * Runs a card game for up to four seats on its own thread: startGame names the seats, posts the
 * first ante through nextRound and starts run, which checks state every second or when notified.
 * In state 1 the dirty flag set by nextRound makes dealRound fill every hand, let computer seats
 * play and give the view the human's cards. State 2 waits until seat 0 calls setStop, then
 * settleHands picks one highest hand of 21 or less, skipping seats that cheated while another seat
 * watched them, pays the pot and reports to the view. Chips are saved after each ante and each
 * settlement.
 */
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

public final class CardRules implements GameListener,Runnable {

	private Stack cards = new Stack();

	private Random rand = new Random();

	private Thread thread = null;

	private boolean dirty = false;

	private boolean playerTurn = false;	

	private final int playerCount;

	/**
	 * Six slots per seat: slots 0 to 4 are scored, and slot 5 is the spare that cheat copies into
	 * slot 0.
	 */
	private final byte[][] hands = {new byte[6],
		new byte[6],
		new byte[6],
		new byte[6]};

	/**
	 * handOwners[seat] holds the seat it is watching, or -1 for none.
	 */
	private final int[] handOwners = {-1, -1, -1, -1};
	private String[] names = {null, null, null, null};
	/**
	 * A random picture number from 1 to 30 per seat, passed to the view in startRound.
	 */
	private int[] heads = {Math.abs(rand.nextInt()) % 30 + 1,
		Math.abs(rand.nextInt()) % 30 + 1,
		Math.abs(rand.nextInt()) % 30 + 1,
		Math.abs(rand.nextInt()) % 30 + 1};

	private final boolean[] settled = {false, false, false, false};


	/**
	 * Per-seat stop index, reset to 3 each deal; setStop and settleHands zero the slots after it.
	 */
	private int[] stopValues = {3,3,3,3};
	private int pot = 0;
	private int chips = 100;

	private BlackjackScreen view = null;
	private int state = 1;

	/** Creates a new instance of CardRules
	*@param seed Not used
	*@param players The number of players, including the human player
	*@param money The starting chips of the human player
	*/
	public CardRules(long seed, int players, int money) {
		playerCount = players;
		chips = money;
	}

	public final void startGame(BlackjackScreen disp) {
		view = disp;
		disp.seat = startRound(BadazGame.getPlayerTitle());
		disp.stake = 1;
		thread = new Thread(this);
		thread.start();
	}

  private final byte drawCard() {
		// Swaps in a fresh shuffled deck when at most one card remains, so pop never meets an
		// empty stack.
		if(cards.size() <= 1)
			cards = newDeck();

		return ((Byte)cards.pop()).byteValue();
	}

	private final Stack newDeck() {
	  Stack deck = new Stack() ;
		for(int i=0;i <= 3;i++) {
			for(int j=1;j <= 13;j++) {
				deck.addElement(new Byte(makeCard(i,j)));
			}
		}
		// Shuffles by moving a random card to the end 104 times; the size stays 52 throughout.
		for(int i=0;i < deck.size() * 2;i++) {
      final int index = Math.abs(rand.nextInt()) % deck.size();
			final Object temp =deck.elementAt(index);
			deck.removeElementAt(index);
			deck.addElement(temp);
		}
		return deck;
	}

	public final int startRound(String player_name) {
    // Seats 1 to 3 take these fixed names, so playerCount must not exceed 4.
    String[] opponent_names={"Slick Rick","Jinxy","Tiny Tut"};
		names = new String[playerCount];
		names[0] = player_name;
		for(int i = 1;i < playerCount;i++)
		names[i] = opponent_names[i-1];
		for(int i = 0;i < names.length;i++)
		view.setPlayer(names[i],i,heads[i]);
		nextRound(0);
		return 0;
	}

	public final void nextRound(int player) {
		// Each seat antes one chip; when the human has none, only the other playerCount-1 seats
		// add. Setting dirty lets run deal on its next pass, and notifyAll wakes it early.
		if(chips < 1){
			pot += 1 * (playerCount - 1);
		} else {
			pot += 1 * playerCount;
			chips--;
		}
		dirty = true;
		BadazGame.writeIntRecord(2, chips);

		synchronized(this){
		try {
			notifyAll();
		} catch(Exception e) {}
		}
	}

  private final synchronized void sendCard(byte index) {
		// Always four entries; seats past playerCount stay 0. Each seat's slot index+1 is sent.
		final byte[] dealt = new byte[4];
		for(int i=0;i < playerCount;i++)
		dealt[i] = hands[i][index+1];
		view.dealCard(index,dealt,Integer.MAX_VALUE);
	}

  /**
   * Scores slots i up to j (exclusive, capped at the array length) by the low nibble: 2-10 at face
   * value, 11-13 as 10, ace as 1, empty 0. Only when i is 0 is each ace raised by 10 while the
   * total is at most 11, and a five-card hand under 21 with a card in slot 4 counts as 21. E.g.
   * ace and king: 1+10=11, then 21.
   */
  public static final int handValue(byte c[],int i,int j) {
		int total_acards = 0;
		int total_value = 0;


		for(int n = i;n < j && n < c.length;n++) {
			if((c[n] & 0x0F) >= 2 && (c[n] & 0x0F) <= 10)
				total_value += c[n] & 0x0F;
			if((c[n] & 0x0F) == 11 ||
				(c[n] & 0x0F) == 12 ||
				(c[n] & 0x0F) == 13)
				total_value += 10;

			if((c[n] & 0x0F) == 1) {
				total_value++;
				total_acards++;
			}
		}

		if(i > 0) return total_value;

		for(int k = 0;k < total_acards;k++) {
			if(total_value <= 11)
				total_value += 10;
        }

		if(total_value < 21 && j-i == 5) {
			if((c[4] & 0x0F) > 0)
				total_value = 21;
		}

		return total_value;
	}

  public static final byte makeCard(int suit, int card) {
		// Suit goes in the high nibble and rank 1-13 in the low one; suit 3 rank 13 gives 61, the
		// largest allowed.
		byte tmp = (byte)((suit << 4) + card);
		if(tmp > 61)
			{
			 throw new RuntimeException("");
			}
		return tmp;
	}

  public static final int rankOf(byte card) {
		return card & 0x0F;
	}

  public static final int suitOf(byte card) {
		return card >> 4;
	}

	private final void dealRound() {

		playerTurn = false;
		state = 2;
		dirty = false;

		/* reset all flags */
		for(int i = 0;i < handOwners.length;i++) {
			handOwners[i] = -1;
			settled[i] = false;
		}

		dealCards();

		// Seat 0 gets its live hand array; other seats show only slot 1, the rest staying 0.
		byte[][] out_cards = new byte[4][6];
		for(int i = 0;i < playerCount;i++) {
			if(i == 0)
				out_cards[i] = hands[i];
			else
				out_cards[i][1] = hands[i][1];
		}

		/* Reset stop values and let the AI players play their hands */
		for(int i = 0;i < playerCount;i++) {
			stopValues[i] = 3;
			settled[i] = false;
			handOwners[i] = -1;

      if (i == 1 || i == 2 || i == 3){
				// Computer seats play hands 0 to 3; when playHand calls setStop, the stop drops to
				// that hand, so later indexes are skipped.
				for(byte j=0;j <= 3;j++) {
					if(!exceedsStop(i,j))
						playHand(i,j);
				}
			}
		}


		view.startGame(out_cards,Integer.MAX_VALUE,pot,chips);
	}

	private final void dealCards() {
		for(int i = 0;i < playerCount;i++) {
			for(int j = 0;j < hands[i].length;j++)
			hands[i][j] = drawCard();
		}
	}

	// implements GameListener

	public final void watch(byte player,byte stop,int watched) {
		setOwner(player,watched);
		setStop(player,stop);
	}

	public final void setStop(int player, byte stop) {
		// Only a call for seat 0 marks the human turn done, which lets checkTurn settle on the
		// next pass.
		playerTurn = player == 0;

		// Zeroes slots from stop+2 up to slot 4, then wakes run.
		for(int i = stop+2;i < 5;i++)
			hands[player][i] = 0;

		stopValues[player] = stop;
        synchronized(this){
          try {
            notifyAll();
          } catch(Exception e) {}
        }
	}

	public final void hit(int player, byte hand) {
		// Only seat 0 sends a card, from slot hand+2, since sendCard adds one more.
		if(player == 0)
			sendCard((byte)(hand+1));
	}

	public final void cheat(int player) {
		// Marks the seat settled, which makes it a loser in settleHands if another seat watches
		// it.
		hands[player][0] = hands[player][5];
		settled[player] = true;
	}

	public final void setOwner(int hand,int player) {
		handOwners[hand] = player;
	}

	private final void checkTurn() {
		if(playerTurn) {
			state = 1;
			settleHands();
		}
	}

	private final boolean exceedsStop(int player,int hand) {
		if(hand > stopValues[player])
			return true;
		return false;
	}

	private final void settleHands() {

		/* find the indexes of loser hands and the winners */
		Vector losers = new Vector();
		Vector loser_hands = new Vector();
		for(byte i = 0;i < playerCount;i++) {
			if(settled[i] == true) {
				// handOwners[j] == i means seat j is watching seat i.
				for(byte j = 0;j < handOwners.length;j++) {
					if(handOwners[j] == i){
						losers.addElement(new Integer(i));
						loser_hands.addElement(new byte[]{j,i});
					}
				}
			}
		}
		Vector winners = new Vector();
		int highest = -1;

		for(int i = 0;i < playerCount;i++) {
			final Integer obj = new Integer(i);
			final int value = handValue(hands[i],0,5);
			/* not a loser ? */
			if(losers.indexOf(obj) == -1) {
				if(value <= 21 && value > highest) {
					highest = value;
					winners = new Vector();
					winners.addElement(obj);
				} else if(value == highest)
					winners.addElement(obj);
			}
		}

		// A tie for highest leaves no winner, so the pot carries over.
		if(winners.size() > 1)
			winners = new Vector();

		/* add winnings */
		int gift = 0;
		if(winners.size() > 0) {
			// The remainder of the split stays in the pot; with one winner the whole pot goes,
			// e.g. pot 7 gives gift 7 and pot 0. Only seat 0's share changes chips.
			gift = pot/winners.size();
			pot -= gift*winners.size();
		}

		for(int i=0;i < winners.size();i++) {
			if(((Integer)winners.elementAt(i)).intValue() == 0)
			chips += gift;
		}



		/* zero all the unplayed cards and notify listeners */
		for(int i = 0;i < playerCount;i++) {
			for(int j=stopValues[i]+3;j < hands[i].length;j++)
			hands[i][j] = 0;
		}
		view.endRound(hands,winners,gift,loser_hands);
		BadazGame.writeIntRecord(2, chips);
	}

	public final void onMessage(int from,String m) {}

	public final void stop(){ thread=null; }

	// Implements Runnable

	public final void run() {
		// Loops until stop clears thread, waiting up to one second each pass.
		while(thread != null) {
			switch(state) {
			case 1:
					if(dirty)
						dealRound();
				break;
			case 2:
				checkTurn();
				break;
			default : throw new RuntimeException(new StringBuffer().append("Unknown gamestate: ").append(state).toString());
			}

			synchronized(this){
			try {
				wait(1000);
			} catch(Exception e) {}
			}
		}
	}

  public final void playHand(int player, byte hand) {
		final int value;

		// Hits while slots 0 to hand+1 total at most 18. A bust on an unsettled seat cheats once
		// and scores again; otherwise an unsettled seat watches a random other seat before
		// stopping, and a settled seat just stops. hit sends nothing for computer seats, so the
		// next index in dealRound counts one more already-dealt card.
		if((value=handValue(hands[player],0,hand+2)) <= 18)
			hit(player,hand);
		else if(value > 21 && settled[player] == false) {
			cheat(player);
			playHand(player,hand);
		} else if(settled[player] == false) {
			Vector players = new Vector();
			for(int i = 0;i < playerCount;i++) {
				if(i != player)
				players.addElement(new Integer(i));
			}
			setOwner(player,((Integer)players.elementAt(Math.abs(rand.nextInt()) % players.size())).intValue());
			setStop(player,hand);
		} else
			setStop(player,hand);
	}
}
