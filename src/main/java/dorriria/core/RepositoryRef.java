/*
 * Names a repository within a context and may carry a default organization, which getDefaultOrg
 * requires to be set. Source refs add a fixed upstream revision, kept in the context's
 * upstream-revision map under the repository URI, where "workspace" means the ref follows the
 * working copy. Workspace elements may record new revisions through writeFixedRevision. Other
 * elements can only read a revision that is already fixed, and fail if it is missing or set to
 * "workspace".
 */
package dorriria.core;

import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.IRepository;

import java.util.Map;

public class RepositoryRef {
	private static final String WORKSPACE = "workspace";

	public final DorriRiaContext context;
	public final String name;
	private final IRepository repository;
	private String defaultOrg;

	RepositoryRef(DorriRiaContext context, String name, IRepository repository, String defaultOrg) {
		this(context, name, repository);
		this.defaultOrg = defaultOrg;
	}

	RepositoryRef(String name, IRepository repository) {
		this(null, name, repository);
	}

	RepositoryRef(DorriRiaContext context, String name, IRepository repository) {
		this.context = context;
		this.name = name;
		this.repository = repository;
	}

	public IRepository getRepository() {
		return repository;
	}

	public String getDefaultOrg() throws DorriRiaException {
		if (defaultOrg == null) {
			throw DorriRiaUtil.newProblem("\"org\" must be specified for repository: " + name);
		}
		return defaultOrg;
	}

	public void setDefaultOrg(String defaultOrg) {
		this.defaultOrg = defaultOrg;
	}

	@Override
	public String toString() {
		return context + "--" + name;
	}

	static class Lazy extends RepositoryRef {

		/**
		 * The type and uri arguments are not stored; the repository is null, so getRepository
		 * returns null and getUniverse gives "dorriria".
		 */
		Lazy(DorriRia dorriria, String name, String type, String uri) {
			super(dorriria.context, name, null);
		}

		@Override
		public IRepository getRepository() {
			return super.getRepository();
		}

	}

	static class Source extends RepositoryRef {
		private String fixedRevision;

		public Source(DorriRiaContext context, String name, AbstractSourceRepository repository,
		        String defaultOrg) {
			super(context, name, repository, defaultOrg);
		}

		@Override
		public AbstractSourceRepository getRepository() {
			return (AbstractSourceRepository) super.getRepository();
		}

		public String expectFixedRevision() throws DorriRiaException {
			// Read from the context's map by repository URI and cached; a missing entry is not
			// cached, so the lookup repeats on each call until an entry appears.
			if (fixedRevision == null) {
				String repoUrl = getRepository().getUri();
				Map<String, String> upstreamRevisions = context.getUpstreamRevisions();
				this.fixedRevision = upstreamRevisions.get(repoUrl);
			}
			if (fixedRevision == null) {
				throw DorriRiaUtil.newProblem("Upstream dependency not fixed to a revision: " + this
				        + "-" + name);
			}
			if (fixedRevision.equals(WORKSPACE)) {
				throw DorriRiaUtil.newProblem("Upstream dependency fixed to workspace: " + this
				        + "-" + name);
			}
			return fixedRevision;
		}

		public String getUpdatedFixedRevision(DorriRiaContext from, EKey dkey) throws DorriRiaException {
			// For a workspace element only the cached field is checked, not the map. With no
			// cached revision, the repository head is recorded and returned. With "workspace", the
			// current head is returned without being stored. Otherwise the cached value is
			// returned. Non-workspace elements go through expectFixedRevision.
			if (context.element.isWorkspace()) {
				if (fixedRevision == null) {
					String latest = DorriRiaUtil.getHeadRevision(getRepository());
					writeFixedRevision(from, dkey, latest);
				} else if (fixedRevision.equals(WORKSPACE)) {
					return DorriRiaUtil.getHeadRevision(getRepository());
				}
				return fixedRevision;
			} else {
				return expectFixedRevision();
			}
		}

		public void setFixedRevisionToWorkspace(DorriRiaContext from, EKey key)
		        throws DorriRiaException {
			// Already set to "workspace": nothing is written.
			if (WORKSPACE.equals(fixedRevision)) {
				return;
			}
			writeFixedRevision(from, key, WORKSPACE);
		}

		private void writeFixedRevision(DorriRiaContext from, EKey dkey, String latest)
		        throws DorriRiaException {
			String repoUrl = getRepository().getUri();
			Map<String, String> upstreamRevisions = context.getUpstreamRevisions();
			String latestPreviously = upstreamRevisions.get(repoUrl);
			// The map is changed and saved through updateUpstreamRevisions only when the value
			// differs, and such a change throws for a non-workspace element; the cached field is
			// set in every case that doesn't throw.
			if (!latest.equals(latestPreviously)) {
				if (!context.element.isWorkspace()) {
					throw DorriRiaUtil.newProblem("Cannot update revision for '" + dkey + "' "
					        + latestPreviously + "->" + latest);
				}
				upstreamRevisions.put(repoUrl, latest);
				context.updateUpstreamRevisions(upstreamRevisions);
			}
			this.fixedRevision = latest;
		}

	}

	/**
	 * With no repository this gives "dorriria", the same default RepositoryContext uses.
	 */
	public String getUniverse() {
		if (repository == null) {
			return "dorriria";
		}
		return repository.getUniverse();
	}
}
