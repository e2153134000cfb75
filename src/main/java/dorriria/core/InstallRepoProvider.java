/*
 * Installs a repository provider for a repository type. install maps the type to a plugin module
 * name and a fixed trunk revision. It builds that module in a fresh DorriRia that shares the
 * caller's options, then takes the provider the module holds after the build. Instances are the
 * runner for that build: go builds the module with Task.build_release.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.repo.http.HttpRepositoryProvider;
import dorriria.util.CollectionUtil;

import java.util.Map;

public class InstallRepoProvider extends DorriRiaRunner {

	public static final AbstractRepositoryProvider HTTP_PROVIDER = new HttpRepositoryProvider();
	private static Map<String,String> type2plugin = CollectionUtil.newMap(
			
			"svn", "repo.svn",
			"maven", "repo.maven",
			"ivy", "repo.ivy",
			"http", "repo.http");

	private static Map<String,Version> name2version = CollectionUtil.newMap(
			"repo.svn", Version.newRevision("trunk","127"),
			"repo.maven", Version.newRevision("trunk","127"),
			"repo.ivy", Version.newRevision("trunk","127")
			);
			
	/**
	 * "http" returns the shared built-in provider as is. Other types are built as a plugin module
	 * in a separate DorriRia, and the resulting provider gets a logger and credentials from
	 * "repo.<type>.logins".
	 */
	public static AbstractRepositoryProvider install(DorriRia dorriria, String repoType) throws DorriRiaException {
		dorriria.logger.log("*using repository provider '"+repoType+"'");
		
		if("http".equals(repoType))
			return HTTP_PROVIDER;

		String name = type2plugin.get(repoType);
		if(name == null)
			throw DorriRiaUtil.newProblem("Unknown repository type: "+repoType);
		Version v = name2version.get(name);
		EKey key = new EKey(ElementType.module, "dorriria", "dorriria", name, v);
		DorriRia installBuild = new DorriRia(dorriria.options, dorriria.logger_verbose.newSubLogger("Installing "+key.fullname()), false);
		// A copy of the module at revision "working" in the workspace is preferred. The trunk
		// revision is resolved from the repository named "public" only when no such copy is found.
		EKey wkey = key.withRevision("working");
		Module module = (Module)installBuild.resolveWorkspaceElement(wkey);
		if(module == null)
			module = (Module)installBuild.context.resolveElement("public", key);
		InstallRepoProvider install = new InstallRepoProvider(installBuild, module);
		// A failure anywhere in the build is rethrown as a DorriRia problem that keeps the cause
		// and its message.
		try {
			install.go();
		} catch (Exception e) {
			throw DorriRiaUtil.newProblem("Failed to install repository provider: "+e.getMessage(), e);
		}
		AbstractRepositoryProvider r = module.getRepositoryProvider();
		if(r == null)
			throw DorriRiaUtil.newProblem("Module '"+module.key+"' does not provide a repository provider");
		// The logger and credentials come from the calling DorriRia, not from the install build.
		// The provider therefore logs under the caller and reads the caller's "repo.<type>.logins"
		// credentials file.
		r.initLogger(dorriria.logger.newSubLogger(key.name));
		r.initCredentials(dorriria.getCredentialsFile("repo."+repoType+".logins"));
		return r;
	}


	final Module module;

	public InstallRepoProvider(DorriRia dorriria, Module module) {
		super(dorriria);
		this.module = module;
	}
	
	@Override
	public void go() throws Exception {
		go(module, "", Task.build_release);
	}
}
