package dorriria.api;

import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;

import java.io.File;
import java.util.Collection;

/**
 * What a builder with an Eclipse nature is given to write a workspace project's settings.
 */
public interface IGenConfArgument {
	ILogger getLogger();

	File getProjectDirectory();

	/**
	 * A source ("src") or generated ("gen") folder, relative to the project directory.
	 */
	String getSrcFolder(boolean gen, Scope scope, String type);

	Collection<IModuleRelease> getReleasedDependencies(Scope scope);

	Collection<IModuleWorkspaceProject> getWorkspaceDependencies(Scope scope);
}
