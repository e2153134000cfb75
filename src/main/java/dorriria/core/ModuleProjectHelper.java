/*
 * Resolves a module's source folder paths, its build XML and its checked-in artifacts, and runs a
 * builder with the module's exports around it. build first runs every export marked beforeBuild,
 * then the builder, then the remaining exports. Each export collects the existing source and
 * generated directories through AbstractBuilderArgument.getInputDirs. It then either copies them
 * into the export directory or packs them into an archive. An archive is a single file unless
 * checked-in artifacts of the same type exist or the export is named; in that case it goes into a
 * ".group" directory next to copies of the checked-in files. The layout probe and the parsed build
 * XML are cached on the instance after their first use.
 */
package dorriria.core;

import dorriria.api.IBuilderArgument;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IPropertyMap;
import dorriria.api.repo.IRepository;
import dorriria.conf.ConfSet;
import dorriria.util.FileUtil;
import dorriria.xml.ModuleXml;
import dorriria.xml.Xml;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ModuleProjectHelper extends ProjectHelper {

	private final Module module;
	private ModuleXml.DorririaModuleBuild buildXml;

	ModuleProjectHelper(Module module) {
		super(module);
		this.module = module;
	}

	/**
	 * Cached result of the layout probe, where null means not yet checked; the disk is looked at
	 * once per helper, so a "src_main" folder created later goes unnoticed.
	 */
	private Boolean singleFolderLayout = null;

	private boolean isSingleFolderLayout() {
		if (singleFolderLayout == null) {
			singleFolderLayout = new File(module.getProjectDirectory(), "src_main").exists();
		}
		return singleFolderLayout;
	}

	public File getSrcDirectory(Scope scope, String type) {
		return new File(module.getProjectDirectory(), getSrcFolder(false, scope, type));
	}

	public String getSrcFolder(boolean gen, Scope scope, String type) {
		return getSrcFolder(gen ? "gen" : "src", scope, type);
	}

	/**
	 * In the single-folder layout the type is dropped, so kind "src" with type "java" gives "src_"
	 * plus the scope; otherwise it gives "src/" plus the scope plus "/java".
	 */
	public String getSrcFolder(String kind, Scope scope, String type) {
		if (isSingleFolderLayout()) {
			return kind + "_" + scope;
		}
		return kind + "/" + scope + "/" + type;
	}

	private Module module() {
		return module;
	}

	@Override
	public ModuleXml.DorririaModuleBuild getBuildXml() throws DorriRiaException {
		// Parsed on the first call and reused after that; if parsing throws, the field stays null
		// and the next call tries again.
		if (buildXml == null) {
			File f = new File(module().getMetaDirectory(), "module-build.xml");
			buildXml = (ModuleXml.DorririaModuleBuild) DorriRiaUtil.parseXml(module.dorriria, module.key, f);
		}
		return buildXml;
	}

	@Override
	public List<? extends Xml.Builder> getBuildDependencies(ConfSet configuration) throws DorriRiaException {
		// The configuration argument is not used, so every ConfSet gets the same builder list.
		return getBuildXml().builders;
	}

	public IPropertyMap configureProperties(Project<Module> project, BuilderInstance builderInstance)
	        throws BuildPluginException, DorriRiaException {
		return DorriRiaUtil.configureProperties(builderInstance.getBuilder().newPropertyMap(),
		        project.getConfiguration(), builderInstance.propList);
	}

	public Collection<File> getCheckedInArtifacts(CPart cpart, Scope s, String type) {
		ModuleCDependencies mcdeps = (ModuleCDependencies) cpart.getDependencies();
		Collection<ModuleCDependencies.CheckedInDep> deps = mcdeps.getCheckedInsForScope(s).values();
		Collection<File> r = new ArrayList<File>(deps.size());
		for (ModuleCDependencies.CheckedInDep d : deps) {
			// A null type keeps every checked-in dependency of the scope; otherwise only exact
			// string matches are kept.
			if (type != null && !type.equals(d.type)) {
				continue;
			}
			r.add(d.getFile());
		}
		return r;
	}

	/**
	 * Base for builder arguments that carries the project, builder, scope and properties;
	 * subclasses decide where export and generated directories live.
	 */
	abstract static class AbstractBuilderArgument implements IBuilderArgument {
		final Project<Module> project;
		final AbstractBuilder builder;
		final IPropertyMap props;
		final Scope scope;

		AbstractBuilderArgument(Project<Module> project, AbstractBuilder builder, Scope scope, IPropertyMap props) {
			this.project = project;
			this.builder = builder;
			this.props = props;
			this.scope = scope;
		}

		public abstract File getExportDirectory(String type);

		public abstract CPart getCPart();

		protected abstract File getGenDirectory(String artifactType);

		public DorriRia getDorriRia() {
			return project.getPart().dorriria;
		}

		public ILogger getLogger() {
			// A new sub-logger, named after the builder's simple class name, is created on every
			// call.
			return getDorriRia().logger.newSubLogger(builder.getClass().getSimpleName());
		}

		public IPropertyMap getPropertyMap() {
			return props;
		}

		public Scope getScope() {
			return scope;
		}

		/**
		 * Returns up to two directories, source first and then generated, and skips any that don't
		 * exist, so the list can be empty; getGenDirectory may return null.
		 */
		public List<File> getInputDirs(String artifactType) {
			List<File> r = new ArrayList<File>(2);
			File srcDir = project.getPart().getProjectHelper().getSrcDirectory(scope, artifactType);
			if (srcDir.exists()) {
				r.add(srcDir);
			}
			File genDir = getGenDirectory(artifactType);
			if (genDir != null && genDir.exists()) {
				r.add(genDir);
			}
			return r;
		}
	}

	public void build(AbstractBuilderArgument arg, BuilderInstance b)
	        throws IOException, BuildPluginException {
		// Exports marked beforeBuild see only the inputs present before the builder writes
		// anything; if b.build throws, the later exports never run.
		for (ModuleXml.Export e : b.prototype.exports) {
			if (e.beforeBuild) {
				exportArtifacts(arg, e);
			}
		}
		b.build(arg);
		for (ModuleXml.Export e : b.prototype.exports) {
			if (!e.beforeBuild) {
				exportArtifacts(arg, e);
			}
		}
	}

	private void exportArtifacts(AbstractBuilderArgument arg, ModuleXml.Export export) throws IOException {
		final ILogger logger = arg.getLogger();
		String type = export.type;
		List<File> sources = arg.getInputDirs(type);

		if (!export.archive) {
			// export the source folders as a whole
			File target = arg.getExportDirectory(type);
			// Non-archive export: each input directory is copied into one target, filtered by the
			// repository's file filter.
			target.mkdirs();
			for (File s : sources) {
				FileUtil.copy(s, target, DorriRiaUtil.getFileFilter(module.getRepository()));
			}

		} else {
			// With no suffix given, type "java" becomes "java.zip"; that name is used both to look
			// up checked-in artifacts and to name the export directory.
			String suffix = export.archiveSuffix;
			if (suffix == null) {
				suffix = "zip";
			}
			type = type + "." + suffix;
			Collection<File> checkedIn = getCheckedInArtifacts(arg.getCPart(), arg.scope, type);
			// A plain archive file is written only when there are no checked-in artifacts of this
			// type and the export is not named.
			if (checkedIn.size() <= 0 && !export.named) {
				// create simple archive
				File archive = arg.getExportDirectory(type);
				archive.getParentFile().mkdirs();
				createArchive(logger, archive, sources);
			} else {
				// Group case: the archive inside "<type>.group" is named from the module's full
				// name and version plus the suffix, and the checked-in list is built again to copy
				// each file next to it.
				File target = arg.getExportDirectory(type + ".group");
				target.mkdirs();
				String archiveName = module.key.fullnameAndVersion() + "." + suffix;
				File archive = new File(target, archiveName);
				createArchive(logger, archive, sources);
				for (File c : getCheckedInArtifacts(arg.getCPart(), arg.scope, type)) {
					logger.log("Copying checked-in: " + module.dorriria.formatAsDisplayPath(c));
					FileUtil.copyToDir(c, target);
				}
			}
		}
	}

	private void createArchive(ILogger logger, File archive, List<File> sources) throws IOException {
		// With no input directories no archive file is written at all; names ending in ".jar" are
		// packed as jars and all others as zips.
		if (sources.size() > 0) {
			logger.log("Creating archive: " + module.dorriria.formatAsDisplayPath(archive));
			IRepository repo = module.getRepository();
			FileFilter filter = DorriRiaUtil.getFileFilter(repo);

			if (archive.getName().endsWith(".jar")) {
				FileUtil.jarDirectories(archive, sources, filter);
			} else {
				FileUtil.zipDirectories(archive, sources, filter);
			}
		}
	}

	public String getJavaVersion() {
		return module().getJavaVersion();
	}
}
