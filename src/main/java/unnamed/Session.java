/*
 * Runs one round of a three-seat card game. start shuffles and deals, then match (player) and
 * update (computer) play a seat's turn. Both go through play, which checks the cards against the
 * hand and HandEvaluator, or through pass; next then moves the turn on. HandEvaluator holds the
 * play to beat in static state, and clear resets it for each lead. Callers check getState: match
 * acts only in PLAYER and update only in COMPUTER, and once WON or LOST neither does anything
 * until start runs again.
 */
package unnamed;

import java.util.Random;

/**
 * One round of the card game for scripts. Seat 0 is the player; CardSolver plays seats 1 and 2.
 * The lord takes the three bottom cards, leads first and plays alone against the other two; the
 * first seat to empty its hand wins for its side. The play to beat lives in HandEvaluator.
 */
public final class Session {

  /** getState: no round, the player's turn, a computer seat's turn, the player's side won, lost. */
  static final int IDLE = 0, PLAYER = 1, COMPUTER = 2, WON = 3, LOST = 4;

  /**
   * Indexed by seat, and each hand is kept sorted. Deck is given this same outer array, which is
   * never replaced; only its entries change.
   */
  private int[][] hands = { new int[0], new int[0], new int[0] };
  private Deck deck = new Deck(hands);
  private int[] bottom = new int[0];
  private int[] moves;
  /**
   * passes counts passes since the last play, and turn is the seat that acts now.
   */
  private int level, state, score, lord, turn, passes;
  private String message = "";
  private HandHinter hinter;
  private Random random = new Random();

  /** The level is the stake: a round won adds it to the score, a round lost takes it off. */
  public final void setLevel(int level) {
    this.level = level;
  }

  /** Deals 17 cards to each seat and 3 to the bottom, then seats a lord, who takes them and leads. */
  public final void start() {
    int[] pack = new int[54];
    for (int i = 0; i < 54; i++) {
      pack[i] = i;
    }
    // Fisher–Yates shuffle of cards 0 to 53, where 52 and 53 are the two jokers.
    for (int i = 53; i > 0; i--) {
      int j = random.nextInt(i + 1);
      int t = pack[i];
      pack[i] = pack[j];
      pack[j] = t;
    }
    for (int seat = 0; seat < 3; seat++) {
      hands[seat] = new int[17];
      System.arraycopy(pack, seat * 17, hands[seat], 0, 17);
      Handlers.sort(hands[seat]);
    }
    bottom = new int[3];
    // Seat s took cards 17s to 17s + 16, and the last three shuffled cards form the bottom.
    System.arraycopy(pack, 51, bottom, 0, 3);
    lord = random.nextInt(3);
    hands[lord] = Handlers.join(hands[lord], bottom);
    clear();
    // next moves one seat on before acting, so starting two seats past the lord lands on the lord:
    // with lord 1, turn is set to 0 and then becomes 1.
    turn = (lord + 2) % 3;
    next(lord == 0 ? "You lead" : "Seat " + lord + " leads");
  }

  public final void setHand(int seat, int[] cards) {
    // Joined with an empty array, as match does with played cards. The hinter is dropped because
    // the hand changed.
    hands[seat] = Handlers.join(cards, new int[0]);
    hinter = null;
  }

  public final int[] getHand(int seat) {
    return hands[seat];
  }

  /**
   * Plays the player's cards on the player's turn and answers HandEvaluator's result: FAIL for
   * an illegal or too low play or cards not in the hand. No cards pass, answered with 0.
   */
  public final int match(int[] cards) {
    if (state != PLAYER) {
      return HandEvaluator.FAIL;
    }
    // No cards means a pass. A pass is refused when leading, because HandEvaluator then has no
    // previous play.
    if (cards == null || cards.length == 0) {
      if (HandEvaluator.getPrevious() == null) {
        return HandEvaluator.FAIL;
      }
      pass();
      return 0;
    }
    return play(Handlers.join(cards, new int[0])) ? HandEvaluator.getResult() : HandEvaluator.FAIL;
  }

  /** The computer seat whose turn it is plays CardSolver's move, or passes; a lead it cannot make goes with its lowest card. */
  public final void update() {
    if (state != COMPUTER) {
      return;
    }
    int[] hand = hands[turn];
    CardSolver solver = new CardSolver(hand, deck);
    // Counts the other two seats' cards by rank: cards 0 to 51 go to bucket card % 13 and both
    // jokers to bucket 13, so card 40 counts in bucket 1.
    int[] unseen = new int[14];
    for (int i = 1; i < 3; i++) {
      int[] other = hands[(turn + i) % 3];
      for (int j = 0; j < other.length; j++) {
        unseen[other[j] > 51 ? 13 : other[j] % 13]++;
      }
    }
    solver.remaining = unseen;
    solver.prepareGame();
    int[] move = solver.findMove(turn, lord);
    solver.release();
    // When the move is missing or play refuses it, a lead cannot pass, so it plays the last card
    // of the sorted hand; a follow passes.
    if (move == null || !play(move)) {
      if (HandEvaluator.getPrevious() == null) {
        play(new int[] { hand[hand.length - 1] });
      } else {
        pass();
      }
    }
  }

  /** HandHinter's next suggestion for the player while there is a play to beat. */
  public final int[] getMarks() {
    if (state != PLAYER || HandEvaluator.getPrevious() == null) {
      return null;
    }
    // Built once per hand and play. play, setHand and clear drop it, so the next call starts
    // again.
    if (hinter == null) {
      hinter = new HandHinter(hands[0]);
      hinter.originalCards = hands[0];
      hinter.mode = HandEvaluator.getMode();
      hinter.reset();
    }
    return hinter.suggestPlay();
  }

  /** The last play, null once a new lead is due. */
  public final int[] getMoves() {
    return moves;
  }

  /** The bottom cards. */
  public final int[] getBottom() {
    return bottom;
  }

  public final int getState() {
    return state;
  }

  public final int getScore() {
    return score;
  }

  public final int getLevel() {
    return level;
  }

  public final String getMessage() {
    return message;
  }

  public final void stop() {
    clear();
    state = IDLE;
    message = "";
  }

  private void clear() {
    // HandEvaluator keeps the play to beat in static state, so this has to run before each new
    // lead and when a round stops.
    HandEvaluator.setMode(HandEvaluator.FAIL);
    HandEvaluator.setPrevious(null);
    HandEvaluator.setBet(HandEvaluator.FAIL);
    moves = null;
    passes = 0;
    hinter = null;
  }

  /** The seat whose turn it is plays cards (sorted as a hand) when it holds them and HandEvaluator takes them. */
  private boolean play(int[] cards) {
    int[] hand = hands[turn];
    // rest has room for exactly the cards that stay: with a hand of 5 and 2 cards played it holds
    // 3.
    int[] rest = new int[Math.max(hand.length - cards.length, 0)];
    int kept = 0;
    for (int i = 0; i < hand.length; i++) {
      int j = 0;
      while (j < cards.length && cards[j] != hand[i]) {
        j++;
      }
      if (j == cards.length) {
        // More cards kept than there is room for means a played card is not in the hand. With hand
        // a b c and cards a x, b fills the one slot and c finds no room.
        if (kept == rest.length) {
          return false;
        }
        rest[kept++] = hand[i];
      }
    }
    // Fewer cards kept than the room means more hand cards matched than were played.
    if (kept != rest.length) {
      return false;
    }
    // The hand changes only after HandEvaluator accepts, so a refused play leaves the seat's cards
    // as they were.
    HandEvaluator.evaluate(cards, turn);
    if (HandEvaluator.getResult() <= 0) {
      return false;
    }
    hands[turn] = rest;
    moves = cards;
    passes = 0;
    hinter = null;
    if (rest.length == 0) {
      // The player's side is seat 0 alone when it is lord, otherwise seat 0 with the other
      // non-lord seat. With lord 2, seat 1 emptying its hand wins; with lord 0, it loses.
      boolean won = turn == 0 || (lord != 0 && turn != lord);
      state = won ? WON : LOST;
      score += won ? level : -level;
      message = won ? "You win" : "You lose";
    } else {
      next(turn == 0 ? "You play" : "Seat " + turn + " plays");
    }
    return true;
  }

  /** After two passes the seat that played last leads again. */
  private void pass() {
    String text = turn == 0 ? "You pass" : "Seat " + turn + " passes";
    // Two passes in a row give the lead back to the last seat that played. Seat 1 plays, seats 2
    // and 0 pass, clear runs, and next hands the turn to seat 1. The text is built before next
    // moves turn.
    if (++passes == 2) {
      clear();
    }
    next(text);
  }

  private void next(String text) {
    turn = (turn + 1) % 3;
    // Only seat 0 is the player; the other seats are driven by update.
    state = turn == 0 ? PLAYER : COMPUTER;
    message = text;
  }
}
