package dorriria.api;

import dorriria.api.common.Scope;

import java.io.File;
import java.util.Collection;

/**
 * A module's built or fetched release.
 */
public interface IModuleRelease {
	/**
	 * The files of one artifact type, e.g. "java.classes.jar", exported in the scope.
	 */
	Collection<File> getArtifacts(Scope scope, String type);
}
