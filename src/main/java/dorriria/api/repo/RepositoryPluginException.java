/*
 * The checked failure a repository provider or repository reports.
 */
package dorriria.api.repo;

public class RepositoryPluginException extends Exception {

	public RepositoryPluginException(String msg) {
		super(msg);
	}

	public RepositoryPluginException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
