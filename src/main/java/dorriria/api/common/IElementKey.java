package dorriria.api.common;

public interface IElementKey {
	String getOrg();

	String getName();

	ElementType getType();

	IVersion getVersion();

	/**
	 * The key's folder path in a library or repository, e.g. "org-name/1.0/".
	 */
	String asLibraryPath();
}
