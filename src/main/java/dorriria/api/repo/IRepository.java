package dorriria.api.repo;

import dorriria.api.common.IElementKey;

import java.io.File;

public interface IRepository {
	String getUri();

	/**
	 * The library folder the repository's elements go to; null for the default.
	 */
	String getUniverse();

	void fetchMeta(File metaDir, IElementKey key) throws RepositoryPluginException;
}
