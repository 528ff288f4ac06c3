package unnamed;

public final class SolverException extends RuntimeException {
  public SolverException() {
    super();
  }

  /**
   * code is not stored; only the message reaches RuntimeException.
   */
  public SolverException(int code, String message) {
    super(message);
  }
}
