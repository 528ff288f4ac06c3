package unnamed;

/** Pair runs. */
public final class HandlerO {

  /** Leads the lowest pair run, or follows with the lowest as long that ends higher. */
  public static int[] choosePairRun(CardSolver s, int foe, int escort, int bet) {
    if (s.previous == null) {
      return HandlerJ.copy(s.getGame().pairRuns);
    }
    return HandlerJ.beat(s.cards, HandlerJ.key(s.previous[0]), s.previous.length / 2, 2);
  }
}
