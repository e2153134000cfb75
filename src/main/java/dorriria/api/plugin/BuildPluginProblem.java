package dorriria.api.plugin;

/**
 * A problem in what a plug-in was given, such as a missing input.
 */
public class BuildPluginProblem extends BuildPluginException {

	public BuildPluginProblem(String msg) {
		super(msg);
	}
}
