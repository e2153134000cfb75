package dorriria.api.repo;

import dorriria.api.common.IElementKey;

import java.io.File;
import java.io.FileFilter;

/**
 * A repository of sources, at revisions.
 */
public abstract class AbstractSourceRepository implements IRepository {

	public abstract String getHeadRevision() throws RepositoryPluginException;

	public abstract void fetchProject(File projectDir, IElementKey key) throws RepositoryPluginException;

	/**
	 * Leaves the repository's own files out of copies and archives; null accepts every file.
	 */
	public abstract FileFilter getFileFilter();

	@Override
	public String toString() {
		return getUri();
	}
}
