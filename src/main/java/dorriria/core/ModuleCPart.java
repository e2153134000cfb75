/*
 * Configured form of a module, which creates its build project, its Eclipse project and a release
 * in the release directory. configureAndParameterizeBuilderChain maps the builder declarations for
 * the current configuration to builder modules already recorded in this part's dependencies. It
 * creates an instance of each builder's prototype and keeps the resulting chain, which
 * getBuildChain returns. getBuildChain returns null until that method has run.
 */
package dorriria.core;

import dorriria.conf.ConfSet;
import dorriria.xml.Xml;

import java.util.ArrayList;
import java.util.List;

public class ModuleCPart extends CPart<Module> {
	private BuilderChain buildChain;

	public ModuleCPart(Module module, ConfSet configuration, ConfSet configurationSelected) {
		super(module, configuration, configurationSelected);
	}

	@Override
	ModuleBuildProject newBuildProject() {
		return new ModuleBuildProject(this);
	}

	@Override
	ModuleEclipseProject newEclipseProject() {
		return new ModuleEclipseProject(this);
	}

	@Override
	Release newRelease() {
		return new ModuleRelease(getReleaseDirectory(), this);
	}

	public BuilderChain getBuildChain() {
		return buildChain;
	}

	/**
	 * Creates the builder chain from the builder declarations of the current
	 * configuration and keeps it for later access.
	 * 
	 * @throws DorriRiaException
	 */
	public BuilderChain configureAndParameterizeBuilderChain() throws DorriRiaException {
		List<? extends Xml.Builder> builderXmls = part.getProjectHelper().getBuildDependencies(getConfiguration());
		List<BuilderInstance> builders = new ArrayList<>(builderXmls.size());
		for (Xml.Builder bXml : builderXmls) {
			EKey bkey = part.getProjectHelper().context.newModuleKey(bXml);
			// The builder module must already be in the dependencies' builders map under the key
			// built from the declaration.
			Module builder = getDependencies().builders.get(bkey);

			// The prototype is chosen by the builder module's own key rather than by the declared
			// key.
			EKey resolvedKey = builder.key;
			BuilderPrototype builderPrototype = part.dorriria.expectBuilder(resolvedKey);
			builders.add(new BuilderInstance(builderPrototype, bXml));
		}
		this.buildChain = new BuilderChain(builders);
		return this.buildChain;
	}

}
