/*
 * Sets up a workspace module as an Eclipse project. setup runs the base setup, writes a .project
 * that names the project, then configures the module's builder chain, and each builder with an
 * Eclipse nature writes its settings through an argument backed by this project. Dependencies come
 * from the module's direct dependencies, filtered by scope and split into released and workspace
 * ones.
 */
package dorriria.core;

import dorriria.api.IGenConfArgument;
import dorriria.api.IModuleRelease;
import dorriria.api.IModuleWorkspaceProject;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.util.IOUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A workspace module as an Eclipse project: its .project, and the settings that each builder
 * with an Eclipse nature writes.
 */
public class ModuleEclipseProject extends EclipseProject<Module> {

	public ModuleEclipseProject(ModuleCPart cpart) {
		super(cpart);
	}

	@Override
	public void setup() throws Exception {
		super.setup();
		// Only the name varies; Files.write replaces any earlier .project.
		IOUtil.stringToFile("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription>\n\t<name>" + getName()
				+ "</name>\n\t<comment></comment>\n\t<projects></projects>\n\t<buildSpec></buildSpec>\n\t<natures></natures>\n</projectDescription>\n",
				getPart().getFile(".project"));

		final ModuleProjectHelper helper = getPart().getProjectHelper();
		// The chain is configured and parameterized before any builder writes settings.
		BuilderChain chain = ((ModuleCPart) cpart).configureAndParameterizeBuilderChain();
		for (final BuilderInstance b : chain.getBuilders()) {
			if (!b.hasEclipseNature()) {
				continue;
			}
			b.generateEclipseProjectSettings(new IGenConfArgument() {
				public ILogger getLogger() {
					// Each call makes a new sub-logger named after the builder's class.
					return getPart().dorriria.logger.newSubLogger(b.getBuilder().getClass().getSimpleName());
				}

				public File getProjectDirectory() {
					return getPart().getProjectDirectory();
				}

				public String getSrcFolder(boolean gen, Scope scope, String type) {
					return helper.getSrcFolder(gen, scope, type);
				}

				public Collection<IModuleRelease> getReleasedDependencies(Scope scope) {
					Collection<IModuleRelease> r = new ArrayList<IModuleRelease>();
					for (CPart d : getDependencies(scope)) {
						// A dependency outside the workspace is handed over as its release.
						if (!d.part.isWorkspace()) {
							r.add((ModuleRelease) d.release);
						}
					}
					return r;
				}

				public Collection<IModuleWorkspaceProject> getWorkspaceDependencies(Scope scope) {
					Collection<IModuleWorkspaceProject> r = new ArrayList<IModuleWorkspaceProject>();
					for (CPart d : getDependencies(scope)) {
						if (d.part.isWorkspace()) {
							String name = d.part.getName();
							// Only the name is exposed, which is all IModuleWorkspaceProject
							// declares.
							r.add(() -> name);
						}
					}
					return r;
				}
			});
		}
	}

	/**
	 * The next level of dependencies in the scope and its parents.
	 */
	private Collection<CPart> getDependencies(Scope scope) {
		ModuleCDependencies deps = (ModuleCDependencies) cpart.getDependencies();
		Collection<CPart> r = new ArrayList<CPart>();
		for (ModuleCDependencies.PartDep pd : deps.parts.values()) {
			// Keeps dependencies of the scope and its parents: TEST keeps MAIN and TEST ones, MAIN
			// keeps only MAIN ones.
			if (scope.includes(pd.scope)) {
				r.add(pd.cpart);
			}
		}
		return r;
	}
}
