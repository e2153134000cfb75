/*
 * Gives one configured module the project view its builders use. Source directories, checked-in
 * artifacts and the Java version come from the module's project helper. Generated and intermediate
 * files go under the intermediate directory. buildRun creates the release directory and builds the
 * part's builder chain. It then hands each builder an argument object that ties paths, scope MAIN
 * and this project together, and runs the builder through the helper. Dependencies are read one
 * level deep from the part's ModuleCDependencies.
 */
package dorriria.core;

import dorriria.api.IModuleBuildProject;
import dorriria.api.IModuleRelease;
import dorriria.api.IModuleWorkspaceProject;
import dorriria.api.common.Scope;
import dorriria.api.plugin.IPropertyMap;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ModuleBuildProject extends BuildProject<Module> implements IModuleBuildProject {
	/**
	 * Contributed artifact files by type.
	 */
	private final Map<String, Collection<File>> artifacts = new HashMap();
	private final Module module;
	private final ModuleProjectHelper helper;

	public ModuleBuildProject(CPart<Module> cpart) {
		super(cpart);
		this.module = cpart.getPart();
		this.helper = module.getProjectHelper();
	}

	public Collection<File> getCheckedInArtifacts(Scope scope) {
		// Defaults to the java.classes.jar artifact type.
		return getCheckedInArtifacts(scope, "java.classes.jar");
	}

	public Collection<File> getCheckedInArtifacts(Scope scope, String type) {
		return helper.getCheckedInArtifacts(cpart, scope, type);
	}

	public String getJavaVersion() {
		return helper.getJavaVersion();
	}

	public boolean isWorkspace() {
		return getPart().isWorkspace();
	}

	public String getVersionString() {
		// String concatenation turns a null version into the text "null".
		return getVersion() + "";
	}

	public File getSrcDirectory(Scope scope, String type) {
		return helper.getSrcDirectory(scope, type);
	}

	public File getGenDirectory(Scope scope, String artifactType) {
		// For example, a scope named main and the type jar give <intermediate>/gen/main/jar.
		return new File(getIntermediateDirectory(), "gen/" + scope.getName() + "/" + artifactType);
	}

	public File getIntermediateDirectory(String uniquePath) {
		return new File(getIntermediateDirectory(), "int/" + uniquePath);
	}

	@Override
	public ModuleCPart getCPart() {
		return (ModuleCPart) super.getCPart();
	}

	public void contributeArtifacts(String type, Collection<File> artifacts) {
		// A second contribution of the same type replaces the first.
		this.artifacts.put(type, artifacts);
	}

	@Override
	public void buildRun() throws Exception {
		// The release directory is created up front, because the export directories of every
		// builder lie under it.
		getModuleRelease().getFile().mkdirs();

		// The chain is also stored on the cpart, so getBuildChain returns it afterwards.
		BuilderChain chain = getCPart().configureAndParameterizeBuilderChain();
		for (BuilderInstance b : chain.getBuilders()) {
			IPropertyMap props = helper.configureProperties(this, b);
			// Each builder gets a fresh argument with its own properties. Its output and generated
			// directories are the same path, and exports go to <release>/<MAIN scope name>/<type>.
			ModuleProjectHelper.AbstractBuilderArgument arg = new ModuleProjectHelper.AbstractBuilderArgument(this, b.getBuilder(), Scope.MAIN, props) {

				public boolean isBuild() {
					return true;
				}

				public boolean isFirstCall() {
					return true;
				}

				@Override
				protected File getGenDirectory(String artifactType) {
					return ModuleBuildProject.this.getGenDirectory(scope, artifactType);
				}

				@Override
				public File getExportDirectory(String artifactType) {
					return new File(ModuleBuildProject.this.getModuleRelease().getFile(), Scope.MAIN.getName() + "/" + artifactType);
				}

				@Override
				public CPart getCPart() {
					return ModuleBuildProject.this.cpart;
				}

				public File getIntermediateDir(String uniquePath) {
					return ModuleBuildProject.this.getIntermediateDirectory(uniquePath);
				}

				public File getOutputDir(String artifactType) {
					return getGenDirectory(artifactType);
				}

				public IModuleBuildProject getModuleBuildProject() {
					return ModuleBuildProject.this;
				}
			};
			helper.build(arg, b);
		}

	}

	@Override
	protected void buildEnd() throws Exception {
		super.buildEnd();

		// The plugin file, when there is one, is copied into the release directory only if it is
		// newer.
		if (module.pluginFile != null) {
			FileUtil.copyToDirIfNewer(module.pluginFile, getPart().getReleaseDirectory());
		}
	}

	public ModuleRelease getModuleRelease() {
		return (ModuleRelease) cpart.release;
	}

	public Collection<IModuleRelease> getDependencies(Scope scope) {
		ModuleCDependencies deps = (ModuleCDependencies) cpart.getDependencies();
		return deps.asCollection(scope);
	}

	/**
	 * Every dependency is treated as released, so this returns the same as getDependencies, and
	 * workspace dependencies are always empty.
	 */
	public Collection<IModuleRelease> getReleasedDependencies(Scope scope) {
		return getDependencies(scope);
	}

	public Collection<IModuleWorkspaceProject> getWorkspaceDependencies(Scope scope) {
		return CollectionUtil.EMPTY_LIST;
	}

}
