/*
 * Builds a component release by turning its assembly XML into a graph of artifact generators and
 * copying the one file that the release generator yields to the release file. construct indexes
 * the assembly results by name, then starts from the release id. Named generators are memoized, so
 * a reference used several times shares one generator and its cached files. There are three kinds
 * of generator: assemblers fed by named inputs, module selections that gather artifacts of given
 * types, and component selections that return another component's release file. The CPart's
 * dependencies (builders, module selections and components by path) must be set before construct
 * runs.
 */
package dorriria.core;

import dorriria.api.IAssemblerArgument;
import dorriria.api.IEBuild;
import dorriria.api.IInputMap;
import dorriria.api.IModuleRelease;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IPropertyMap;
import dorriria.conf.ConfSet;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.xml.ComponentXml;
import dorriria.xml.Xml;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ComponentBuildProject extends BuildProject<Component> {

	private final DorriRia dorriria;
	private final Component component;
	final Map<String, ComponentXml.AssemblyResult> artifacts = new HashMap<String, ComponentXml.AssemblyResult>();
	final Map<String, ArtifactGenerator> namedGenerators = new HashMap<String, ArtifactGenerator>();

	public ComponentBuildProject(CPart<Component> cpart) {
		super(cpart);
		this.component = cpart.part;
		this.dorriria = component.dorriria;
	}

	@Override
	public void buildRun() throws Exception {
		ArtifactGenerator releaseGenerator = construct();

		Collection<File> artifacts = releaseGenerator.assemble(dorriria);

		// Exactly one file is required; zero or several files raise a problem.
		if (artifacts.size() != 1) {
			throw DorriRiaUtil.newProblem("Expected single artifact from release, got "
					+ artifacts.size());
		}
		File artifact = artifacts.iterator().next();

		FileUtil.copy(artifact, cpart.release.getFile());
	}

	private ComponentXml.Assembly getAssemblyXml() throws DorriRiaException {
		return component.getProjectHelper().getAssemblyXml();
	}

	public ArtifactGenerator construct() throws DorriRiaException,
			BuildPluginException {
		// Fills the artifacts map that getAssembler resolves refs against, so this has to precede
		// the first lookup.
		for (ComponentXml.AssemblyResult result : getAssemblyXml().assemblyResults) {
			artifacts.put(result.name, result);
		}

		String startId = getAssemblyXml().release;

		return getAssembler(startId);
	}

	private ArtifactGenerator getAssembler(String ref) throws DorriRiaException,
			BuildPluginException {
		// Memoizes by ref, so every input naming the same result gets the same generator and it is
		// assembled once.
		ArtifactGenerator result = namedGenerators.get(ref);
		if (result == null) {
			result = newArtifactGenerator(ref);
			namedGenerators.put(ref, result);
		}
		return result;
	}

	private ArtifactGenerator newArtifactGenerator(String ref)
			throws DorriRiaException, BuildPluginException {
		final ComponentXml.AssemblyResult a = artifacts.get(ref);
		if (a != null) {
			return newArtifactGenerator(ref, a);
		} else {
			throw DorriRiaUtil
					.newProblem("Bad reference, no <artifact> or <module-selection> id for ref: "
							+ ref);
		}
	}

	private ArtifactGenerator newArtifactGenerator(String path, ComponentXml.Conditional cond) throws DorriRiaException, BuildPluginException {
		// A conditional with a ref uses the named generator as it is, keeping that generator's own
		// output directory.
		if (cond.ref != null)
			return getAssembler(cond.ref);
		else
			return newArtifactGenerator(path, (ComponentXml.AssemblerParent) cond);
	}

	private ArtifactGenerator newArtifactGenerator(String path, ComponentXml.AssemblerParent parent) throws DorriRiaException, BuildPluginException {
		ArtifactGenerator result = newArtifactGenerator_(path, parent);
		
		
		// Each generator built from a parent writes under the intermediate directory at its own
		// path.
		result.setOutputDir(new File(getIntermediateDirectory(), path));
		return result;
	}
	
	private ArtifactGenerator newArtifactGenerator_(String path, ComponentXml.AssemblerParent parent) throws DorriRiaException, BuildPluginException {
		// Checks in a fixed order: component, module selection, if/else pair, then plain
		// assembler.
		if (parent.component != null)
			return newArtifactGenerator(path, parent.component);
		
		ComponentXml.ModuleSelection ms = parent.moduleSelection;
		if (ms != null) {
			return newArtifactGenerator(path, ms);
		} 
		
		ComponentXml.If if_ = parent.if_;
		ComponentXml.Else else_ = parent.else_;
		
		if (if_ == null && else_ == null) {
			ComponentXml.Assembler assemblerXml = parent.assembler; 
			if (assemblerXml == null)
				throw DorriRiaUtil.newProblem("No assembler specified:\n " + parent);

			Map<String, ArtifactGenerator> inputs = new LinkedHashMap<String, ArtifactGenerator>();
			for (ComponentXml.Input i : assemblerXml.inputList) {
				ArtifactGenerator generator;
				if (i.ref != null) {
					generator = getAssembler(i.ref);
				} else {
					// An inline input gets a nested path derived from its parent's path, which
					// becomes its output subdirectory.
					String inputPath = i.appendToPath(path);
					generator = newArtifactGenerator(inputPath, i);
				}
				String name = i.name;
				// Unnamed inputs all share the name "anonymous", so a second unnamed input in one
				// assembler fails the distinct-name check.
				if (name == null)
					name = "anonymous";

				if (inputs.containsKey(name)) {
					throw DorriRiaUtil.newProblem("Multiple inputs must have distinct names: " + name);
				}
				
				inputs.put(name, generator);
			}

			EKey assemblerKey = component.getProjectHelper().context.newModuleKey(assemblerXml);
			// The assembler module is taken from the builders already resolved for this CPart, and
			// the key of that resolved module is used to find the plugin.
			Module assemblerModule = cpart.getDependencies().builders.get(assemblerKey);

			EKey resolvedKey = assemblerModule.key;
			AbstractAssembler assembler = dorriria.expectAssembler(resolvedKey);

			// Properties start from the assembler's own map and are filled from this configuration
			// and the XML property list.
			IPropertyMap properties = DorriRiaUtil.configureProperties(
					assembler.newPropertyMap(), getConfiguration(), assemblerXml.propsList);
			return new AssemblerInstance(assembler, inputs, properties);
		}

		if (if_ == null || else_ == null) {
			throw DorriRiaUtil.newProblem("Both conditions <if> && <else> must be present (covering all cases)");
		}

		ConfSet confs = DorriRiaUtil.parseConfSet(if_.confs);
		// The if branch is chosen when this configuration includes all confs listed on the if; any
		// other configuration takes the else branch.
		if (getConfiguration().includesAll(confs)) {
			return newArtifactGenerator(path, if_);
		} else {
			return newArtifactGenerator(path, else_);
		}
	}
	
	private ArtifactGenerator newArtifactGenerator(String path, ComponentXml.ModuleSelection ms) throws DorriRiaException {
		// Exclusion keys come from the component's context, not from the project helper's context
		// used for assembler keys.
		Set<EKey> excludes = new HashSet<EKey>();
		for (Xml.Select exclude: ms.excludes) {
			EKey key = component.context.newModuleKey(exclude);
			excludes.add(key);
		}

		CollectionUtil.Filter<ModuleCDependencies.AbstractDep> inclusionFilter = new CollectionUtil.Filter<ModuleCDependencies.AbstractDep>() {
			@Override
			public boolean accept(ModuleCDependencies.AbstractDep dep) {
				// Only MAIN-scope dependencies whose keys are not excluded are kept.
				if (dep.scope != Scope.MAIN)
					return false;
				if (excludes.contains(dep.key))
					return false;
				return true;
			}
		};

		// A set, so a module reached through several dependencies is gathered once.
		Collection<IModuleRelease> modules = new HashSet<IModuleRelease>();
		ComponentCDependencies deps = (ComponentCDependencies) cpart.getDependencies();
		// Looked up by the same path that keyed the sub-plans when dependencies were built.
		ComponentCDependencies.ModuleSelectionDep dep = deps.moduleSelections.get(path);
		dep.buildModuleCollection(inclusionFilter, modules);

		// "jar,zip" gives two types, "jar" and "zip"; no trimming is done, so "jar, zip" yields "
		// zip".
		String[] artifactTypes = ms.artifactType.split(",");
		
		return new ModuleSelectionInstance(modules, artifactTypes);
	}

	private ArtifactGenerator newArtifactGenerator(String path,
			Xml.SelectAndMap component) throws DorriRiaException {
		ComponentCDependencies deps = (ComponentCDependencies) cpart.getDependencies();
		ComponentCDependencies.ComponentDep dep = deps.components.get(path);
		return new ComponentSelect((ComponentRelease) dep.cpart.release);
	}

	abstract static class ArtifactGenerator {
		private File outputDir;
		private Collection<File> artifacts = null;

		final Collection<File> assemble(DorriRia dorriria) throws Exception {
			// Caches the first result, so a generator used as input in several places runs once.
			if (artifacts == null)
				artifacts = assemble_(dorriria);
			return artifacts;
		}

		abstract Collection<File> assemble_(DorriRia dorriria) throws Exception;

		public void setOutputDir(File outputDir) {
			this.outputDir = outputDir;
		}

		public File useOutputDir() {
			// The directory is created only when an assembler asks for it.
			outputDir.mkdirs();
			return outputDir;
		}
	}

	class AssemblerInstance extends ArtifactGenerator {

		final AbstractAssembler assembler;
		final Map<String, ArtifactGenerator> inputGenerators;
		final IPropertyMap properties;

		public AssemblerInstance(AbstractAssembler assembler,
				Map<String, ArtifactGenerator> inputGenerators,
				IPropertyMap properties)
				throws DorriRiaException {
			this.assembler = assembler;
			this.inputGenerators = inputGenerators;
			this.properties = properties;
		}

		@Override
		public Collection<File> assemble_(final DorriRia dorriria)
				throws Exception {

			InputMap inputs = new InputMap();
			
			// Inputs are assembled in declaration order, since the map keeps insertion order.
			for (String key : inputGenerators.keySet()) {
				ArtifactGenerator generator = inputGenerators.get(key);
				Collection<File> files = generator
						.assemble(dorriria);
				inputs.put(key, new Input(key, files));
			}

			return assembler.assemble(new IAssemblerArgument() {

				@Override
				public IEBuild getDorriRia() {
					return dorriria;
				}

				@Override
				public ILogger getLogger() {
					// Each call returns a new sub-logger named after the assembler class.
					return dorriria.logger.newSubLogger(assembler.getClass()
							.getSimpleName());
				}

				@Override
				public IPropertyMap getPropertyMap() {
					return properties;
				}

				@Override
				public IInputMap getInputMap() {
					return inputs;
				}

				@Override
				public File getOutputDirectory() {
					return useOutputDir();
				}

				@Override
				public Date getLastCommitDate() {
					return component.getLastCommitDate();
				}

				@Override
				public String getVersionString() {
					return "" + component.key.version;
				}

			});
		}
	}

	static class ModuleSelectionInstance extends ArtifactGenerator {

		final Collection<IModuleRelease> modules;
		final String[] artifactTypes;

		public ModuleSelectionInstance(Collection<IModuleRelease> modules,
				String[] artifactTypes) {
			this.modules = modules;
			this.artifactTypes = artifactTypes;
		}

		@Override
		Collection<File> assemble_(DorriRia dorriria) throws Exception {
			Collection<File> result = new ArrayList<File>(modules.size());

			for (IModuleRelease module : modules) {
				// Files are collected per module and per type; module order follows the set's
				// iteration order.
				for (String type : artifactTypes) {
					result.addAll(module.getArtifacts(Scope.MAIN, type));
				}
			}

			return result;
		}
	}

	static class ComponentSelect extends ArtifactGenerator {
		
		final ComponentRelease release;
		
		ComponentSelect(ComponentRelease release) {
			this.release = release;
		}
		
		@Override
		Collection<File> assemble_(DorriRia dorriria) throws Exception {
			return CollectionUtil.singletonList(release.getFile());
		}
	}

}
