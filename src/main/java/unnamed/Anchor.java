package unnamed;

final class Anchor {

  public int     originX, originY;
  public int     extent;
  public FunctionDef target;

  /**
   * The argument is ignored; all fields start at zero or null.
   */
  Anchor(ScriptInstance ops) { }
}
