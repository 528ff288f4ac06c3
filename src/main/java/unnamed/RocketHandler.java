/*
 * Answers the two jokers, 53 then 52, when the prepared game holds a rocket and Handlers.spend
 * agrees.
 */
package unnamed;

/** The rocket: both jokers. */
public final class RocketHandler {

  /** The rocket when the hand holds it and Handlers.spend allows it for this pass. */
  public static int[] chooseRocket(CardSolver s, int foe, int escort, int bet, int pass) {
    return s.getGame().rocket != null && Handlers.spend(s, foe, escort, bet, pass) ? new int[] { 53, 52 } : null;
  }
}
