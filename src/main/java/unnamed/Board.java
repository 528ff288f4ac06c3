package unnamed;

/** The solver's table. CardSolver only makes one; it reads nothing from it. */
final class Board {
}
