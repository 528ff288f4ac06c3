/*
 * Reads and writes named ScriptInstance globals as booleans, ints, strings or objects, and holds a
 * 64-entry palette. Every setter fills one shared scratch Value before passing it to setGlobal.
 * Each getter returns false, 0 or null when the name has no entry.
 */
package unnamed;

public final class Settings {
  private static Value scratch = new Value();

  public static void setBool(String name, boolean value) {
    scratch.setBool(value);
    ScriptInstance.setGlobal(name, scratch);
  }

  public static boolean getBool(String name) {
    Value entry = ScriptInstance.getGlobal(name);
    if (entry != null) return entry.isTrue();
    return false;
  }

  public static int getInt(String name) {
    Value entry = ScriptInstance.getGlobal(name);
    if (entry != null) return entry.num;
    return 0;
  }

  public static void setText(String name, String text) {
    scratch.setString(text);
    ScriptInstance.setGlobal(name, scratch);
  }

  public static String getText(String name) {
    Value entry = ScriptInstance.getGlobal(name);
    // The stored value is cast to String, so a name holding another kind of object throws
    // ClassCastException.
    if (entry != null) return (String) entry.value;
    return null;
  }

  public static void setObject(String name, Object obj) {
    scratch.setObject(obj);
    ScriptInstance.setGlobal(name, scratch);
  }

  public static Object getObject(String name) {
    Value entry = ScriptInstance.getGlobal(name);
    if (entry != null) return entry.value;
    return null;
  }

  public static Value getEntry(String name) {
    return ScriptInstance.getGlobal(name);
  }

  public static void remove(String name) {
    ScriptInstance.removeGlobal(name);
  }

  public static int[] palette = new int[64];

  static {
    palette[0] = 0;
    palette[1] = 0xFFFFFF;
  }

}
