/*
 * The two ways a project is prepared, build or eclipse, each with a one-letter code.
 */
package dorriria.core;

public enum BuildMode {
	build("B"), eclipse("E");

	public final String code;

	BuildMode(String code) {
		this.code = code;
	}
}
