/*
 * Groups touch regions by script. parent is always stored as the root, so every instance of one
 * script maps to one group. That lets ObjectList.find, given a ScriptInstance, return that group.
 */
package unnamed;

/**
 * The touch regions (children) of one script, whose root instance is parent. Equality matches a
 * ScriptInstance whose root is parent, not another RegionGroup. Any other argument
 * type throws ClassCastException.
 */
final class RegionGroup {
	public ScriptInstance parent;
	public ObjectList children;

	public RegionGroup(ScriptInstance instance) {
		this.parent = instance.getRoot();
		children = new ObjectList();
	}

	public final boolean equals(Object o) {
		return parent == ((ScriptInstance) o).getRoot();
	}
}
