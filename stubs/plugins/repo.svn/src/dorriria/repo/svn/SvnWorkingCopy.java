// Stand-in for the svn repository provider plug-in: a working copy, handled with the `svn` client.
package dorriria.repo.svn;

import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SvnWorkingCopy extends AbstractWorkingCopy {
	private final SvnRepositoryProvider provider;
	private final File dir;
	private final SvnRepository repo;

	SvnWorkingCopy(SvnRepositoryProvider provider, File dir, SvnRepository repo) {
		this.provider = provider;
		this.dir = dir;
		this.repo = repo;
	}

	@Override
	public IRepository getRepository() {
		return repo;
	}

	/** Adds the missing patterns to svn:ignore; failures are logged. */
	@Override
	public void addIgnores(List<String> patterns) {
		String path = dir.getAbsolutePath();
		try {
			SvnRepositoryProvider.Result r = provider.exec("propget", "svn:ignore", path);
			if (r.code() != 0 && !r.err().contains("200017"))
				throw r.failure();
			List<String> lines = new ArrayList<>();
			if (r.code() == 0)
				for (String l : r.out().split("\r?\n"))
					if (!l.isBlank())
						lines.add(l.trim());
			boolean added = false;
			for (String p : patterns)
				if (!lines.contains(p)) {
					lines.add(p);
					added = true;
				}
			if (added)
				provider.svn("propset", "svn:ignore", String.join("\n", lines), path);
		} catch (RepositoryPluginException e) {
			provider.log("Could not add svn:ignore patterns " + patterns + " to " + path + ": " + e.getMessage());
		}
	}
}
