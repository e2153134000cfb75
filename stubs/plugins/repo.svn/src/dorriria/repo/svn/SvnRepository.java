// Stand-in for the svn repository provider plug-in: the source repository, read with the `svn` client.
package dorriria.repo.svn;

import dorriria.api.common.IElementKey;
import dorriria.api.common.IVersion;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;
import java.io.FileFilter;

/** An element lives at <url>/<org>-<name>/trunk, .../branches/<branch> or .../tags/<tag>. */
public class SvnRepository extends AbstractSourceRepository {
	private final SvnRepositoryProvider provider;
	private final String url;

	SvnRepository(SvnRepositoryProvider provider, String url) {
		this.provider = provider;
		String u = url.trim();
		while (u.endsWith("/"))
			u = u.substring(0, u.length() - 1);
		this.url = u;
	}

	@Override
	public String getUri() {
		return url;
	}

	@Override
	public String getUniverse() {
		return null;
	}

	@Override
	public String getHeadRevision() throws RepositoryPluginException {
		return provider.svn("info", "--show-item", "revision", url).trim();
	}

	@Override
	public void fetchMeta(File metaDir, IElementKey key) throws RepositoryPluginException {
		export(key, "/meta", metaDir);
	}

	@Override
	public void fetchProject(File projectDir, IElementKey key) throws RepositoryPluginException {
		export(key, "", projectDir);
	}

	@Override
	public FileFilter getFileFilter() {
		return f -> !".svn".equals(f.getName());
	}

	private void export(IElementKey key, String sub, File dir) throws RepositoryPluginException {
		IVersion v = key.getVersion();
		String path, rev = "HEAD";
		if (v.isTag()) {
			path = "tags/" + v.getTag();
		} else {
			String branch = v.getBranch();
			path = branch == null || "trunk".equals(branch) ? "trunk" : "branches/" + branch;
			String r = v.getRevision();
			if (r != null && !"head".equalsIgnoreCase(r) && !"working".equals(r))
				rev = r;
		}
		String src = url + "/" + key.getOrg() + "-" + key.getName() + "/" + path + sub + "@" + rev;
		provider.log("svn export " + src);
		File parent = dir.getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
		provider.svn("export", "--force", "-q", src, dir.getAbsolutePath());
	}
}
