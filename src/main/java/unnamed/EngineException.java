/*
 * An unchecked error the engine throws, so its callers need not declare it.
 */
package unnamed;

public final class EngineException extends RuntimeException {
  public EngineException() {
    super();
  }

  /**
   * code is not stored; only the message reaches RuntimeException.
   */
  public EngineException(int code, String message) {
    super(message);
  }
}
