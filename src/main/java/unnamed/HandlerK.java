package unnamed;

/** Pairs. */
public final class HandlerK {

  /** Leads the lowest pair, or follows with the lowest pair that beats. */
  public final int[] choosePair(CardSolver s, int foe, int escort, int bet, int opts) {
    if (s.previous == null) {
      return HandlerJ.copy(s.getGame().pairs);
    }
    return HandlerJ.beat(s.cards, HandlerJ.key(s.previous[0]), 1, 2);
  }
}
