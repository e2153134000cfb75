package dorriria.api.common;

/**
 * A scope includes itself and its parents: TEST includes MAIN.
 */
public enum Scope {
	MAIN("main", null),
	TEST("test", MAIN);

	private final String name;
	private final Scope parent;

	Scope(String name, Scope parent) {
		this.name = name;
		this.parent = parent;
	}

	/**
	 * Null for an unknown name.
	 */
	public static Scope get(String name) {
		for (Scope s : values()) {
			if (s.name.equals(name)) {
				return s;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public Scope getParent() {
		return parent;
	}

	public boolean includes(Scope scope) {
		for (Scope s = this; s != null; s = s.parent) {
			if (s == scope) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return name;
	}
}
