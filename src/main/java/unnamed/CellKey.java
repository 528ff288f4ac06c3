package unnamed;

/**
 * Equality matches a ScriptInstance whose root is parent, not another CellKey. Any other argument
 * type throws ClassCastException.
 */
final class CellKey {
	public ScriptInstance parent;
	public ObjectList children;

	public CellKey(ScriptInstance instance) {
		this.parent = instance.getRoot();
		children = new ObjectList();
	}

	public final boolean equals(Object o) {
		return parent == ((ScriptInstance) o).getRoot();
	}
}
