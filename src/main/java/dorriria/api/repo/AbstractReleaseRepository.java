/*
 * Base of repositories that hand out built releases: a module's release goes into an artifact
 * folder for a configuration, and a component's release is one named file. Its string form is the
 * URI.
 */
package dorriria.api.repo;

import dorriria.api.common.IConfiguration;
import dorriria.api.common.IElementKey;

import java.io.File;

/**
 * A repository of built releases.
 */
public abstract class AbstractReleaseRepository implements IRepository {

	public abstract void fetchModuleRelease(File artifactDir, IElementKey key, IConfiguration conf) throws RepositoryPluginException;

	public abstract void fetchComponentRelease(File releaseDir, IElementKey key, String filename) throws RepositoryPluginException;

	@Override
	public String toString() {
		return getUri();
	}
}
