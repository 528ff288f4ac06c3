/*
 * Maps a field name to its place in the comma-separated list, so for "x,y" field y is 1 and a
 * missing field gives -1.
 */
package unnamed;

/**
 * A struct definition: its name and its field names, given as one text separated by commas.
 */
final class StructDef {

	public final String name;
	private final String[] fields;

	StructDef(String name, String fields) {
		this.name = name;
		this.fields = Utils.split(fields, ",");
	}

	/**
	 * The element index of the field, or -1.
	 */
	public int indexOf(String field) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].equals(field)) return i;
		}
		return -1;
	}

	/**
	 * The field's element index as a number value.
	 */
	public Value getField(String field) {
		return new Value(indexOf(field));
	}

	public boolean equals(Object o) {
		// Equals only a String that holds the name, never another StructDef, so an ObjectList of
		// definitions can be searched by name.
		return name.equals(o);
	}
}
