/*
 * Wraps a repository that may be null and derives part facts from it: the universe name, fetched
 * meta data and whether a part is source or binary. expectRepo and expectSourceRepo turn a missing
 * repository or a non-source repository into a DorriRiaException.
 */
package dorriria.core;

import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.util.WorkMarker;

import java.io.File;

public class RepositoryContext {
	public final IRepository repo;

	public RepositoryContext(IRepository repo) {
		this.repo = repo;
	}

	public IRepository expectRepo(EKey key) throws DorriRiaException {
		if (repo == null) {
			throw DorriRiaUtil.newProblem("Repository cannot be located for part: " + key);
		}
		return repo;
	}

	public AbstractSourceRepository expectSourceRepo(EKey key) throws DorriRiaException {
		IRepository r = expectRepo(key);
		if (!(r instanceof AbstractSourceRepository)) {
			throw DorriRiaUtil.newProblem("Not a source repository for part '" + key + "': " + r.getUri());
		}
		return (AbstractSourceRepository) r;
	}

	public String getUniverse() {
		String r = null;
		if (repo != null) {
			r = repo.getUniverse();
		}
		// Falls back to "dorriria" when there is no repository or the repository names no universe.
		if (r == null) {
			r = "dorriria";
		}
		return r;
	}

	public void fetchMeta(EKey key, File dir4version) throws DorriRiaException {
		File dir4meta = new File(dir4version, "meta");
		WorkMarker marker = new WorkMarker(dir4meta);
		// The marker is created before the fetch and removed only after it succeeds; if the fetch
		// throws, the marker stays, and the next call fetches again whenever isComplete is false.
		if (!marker.isComplete()) {
			IRepository repo = expectRepo(key);
			marker.create();
			try {
				repo.fetchMeta(dir4meta, key);
			} catch (RepositoryPluginException e) {
				throw DorriRiaUtil.wrapPluginException("Could not fetch meta for '" + key + "'", e);
			}
			marker.remove();
		}
	}

	public ElementNature determineNature(EKey key, File dir4version) throws DorriRiaException {
		// Directories on disk decide first: "project" means source, otherwise "release" means
		// binary. Only when neither exists is the repository type used, and that requires a
		// repository to be present.
		if (new File(dir4version, "project").exists()) {
			return ElementNature.source;
		}
		if (new File(dir4version, "release").exists()) {
			return ElementNature.binary;
		}
		IRepository repo = expectRepo(key);
		if (repo instanceof AbstractSourceRepository) {
			return ElementNature.source;
		}
		return ElementNature.binary;
	}

}
