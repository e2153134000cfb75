package dorriria.api.repo;

import dorriria.api.log.ILogger;

import java.io.File;

/**
 * Hands out the repositories and working copies of one repository type.
 */
public abstract class AbstractRepositoryProvider {

	public abstract IRepository getRepository(String url) throws RepositoryPluginException;

	/**
	 * Null when the folder is no working copy of this type.
	 */
	public abstract AbstractWorkingCopy getWorkingCopy(File dir) throws RepositoryPluginException;

	public void initLogger(ILogger logger) {
	}

	/**
	 * The file need not exist.
	 */
	public void initCredentials(File loginsFile) {
	}
}
