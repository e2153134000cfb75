/*
 * The checked failure a builder or assembler reports; BuildPluginProblem extends it.
 */
package dorriria.api.plugin;

public class BuildPluginException extends Exception {

	public BuildPluginException(String msg) {
		super(msg);
	}

	public BuildPluginException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
