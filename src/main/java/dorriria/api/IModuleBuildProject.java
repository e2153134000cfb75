/*
 * Describes the module a builder builds: its name, version and Java version, whether it is in the
 * workspace, its source, generated and intermediate folders, and its checked-in artifacts and
 * dependencies by scope. contributeArtifacts takes the files a builder adds under an artifact
 * type.
 */
package dorriria.api;

import dorriria.api.common.Scope;

import java.io.File;
import java.util.Collection;

/**
 * The module a builder builds.
 */
public interface IModuleBuildProject {
	String getName();

	String getVersionString();

	String getJavaVersion();

	boolean isWorkspace();

	File getSrcDirectory(Scope scope, String type);

	File getGenDirectory(Scope scope, String artifactType);

	File getIntermediateDirectory(String uniquePath);

	Collection<File> getCheckedInArtifacts(Scope scope);

	Collection<File> getCheckedInArtifacts(Scope scope, String type);

	void contributeArtifacts(String type, Collection<File> artifacts);

	/**
	 * The next level of dependencies, not the whole tree.
	 */
	Collection<IModuleRelease> getDependencies(Scope scope);

	Collection<IModuleRelease> getReleasedDependencies(Scope scope);

	Collection<IModuleWorkspaceProject> getWorkspaceDependencies(Scope scope);
}
