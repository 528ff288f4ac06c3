package unnamed;

/** The rocket: both jokers. */
public final class HandlerP {

  /** The rocket when the hand holds it and HandlerJ.spend allows it for this pass. */
  public static int[] chooseRocket(CardSolver s, int foe, int escort, int bet, int pass) {
    return s.getGame().rocket != null && HandlerJ.spend(s, foe, escort, bet, pass) ? new int[] { 53, 52 } : null;
  }
}
