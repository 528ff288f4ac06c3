/*
 * An immutable record of one script function with its string and int constant tables and its code;
 * the owner argument is not kept.
 */
package unnamed;

/**
 * One script function: its tables and code, the script it came from and whether it is hidden.
 */
final class FunctionDef {

	public final String scriptName;
	public final String name;
	public final String[] constants;
	public final int[] intConstants;
	public final short[] code;
	public final boolean hidden;

	FunctionDef(ScriptInstance owner, String scriptName, String name, String[] constants, int[] intConstants,
			short[] code, boolean hidden) {
		this.scriptName = scriptName;
		this.name = name;
		this.constants = constants;
		this.intConstants = intConstants;
		this.code = code;
		this.hidden = hidden;
	}
}
