/*
 * A plain mutable record with no behaviour; what p1 to p8 and arg1 to arg7 mean depends on kind.
 */
package unnamed;

/**
 * One pooled draw command: its kind selects the case in DrawCommands.render. A custom command
 * carries its name and arguments for ScriptHost.drawCustom.
 */
public final class DrawCommand {
  public int kind;
  public int p1, p2, p3, p4, p5, p6, p7, p8;
  public ScriptHost host;
  public Object payload;
  public String name;
  public int arg1, arg2, arg3, arg4, arg5, arg6, arg7;
}
