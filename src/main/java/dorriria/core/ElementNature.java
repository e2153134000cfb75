package dorriria.core;

/**
 * A source element is built from its project; a binary one is fetched as a release.
 */
public enum ElementNature {
	source, binary;

	public boolean isSource() {
		return this == source;
	}
}
