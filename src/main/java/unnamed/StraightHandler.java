/*
 * Leads with the game's straights. When following it asks Handlers.beat for as many single cards
 * as the previous straight held.
 */
package unnamed;

/** Straights. */
public final class StraightHandler {

  /** Leads the lowest straight, or follows with the lowest as long that ends higher. */
  public final int[] chooseStraight(CardSolver s, int foe, int escort, int bet, int opts) {
    if (s.previous == null) {
      return Handlers.copy(s.getGame().straights);
    }
    return Handlers.beat(s.cards, Handlers.key(s.previous[0]), s.previous.length, 1);
  }
}
