/*
 * Holds one call's return address, variable base, stack base and function.
 */
package unnamed;

final class CallFrame {

  public int     returnPc, varBase;
  public int     stackBase;
  public FunctionDef function;

  /**
   * The argument is ignored; all fields start at zero or null.
   */
  CallFrame(ScriptInstance owner) { }
}
