/*
 * Leads with a single picked by its 1-based place among the game's singles, or null when there are
 * fewer. When following it asks Handlers.beat for one card.
 */
package unnamed;

/** Singles. */
public final class SingleHandler {

  /** Leads the nth lowest single of the hand, or follows with the lowest card that beats. */
  public final int[] chooseSingle(CardSolver s, int nth, int foe, int escort, int bet, int opts) {
    if (s.previous == null) {
      int[] singles = s.getGame().singles;
      return singles.length >= nth ? new int[] { singles[nth - 1] } : null;
    }
    return Handlers.beat(s.cards, Handlers.key(s.previous[0]), 1, 1);
  }
}
