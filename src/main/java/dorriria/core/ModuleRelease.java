package dorriria.core;

import dorriria.api.IModuleRelease;
import dorriria.api.common.Scope;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The folder release/<confs> of a module. An artifact type exported in a scope stands as
 * <scope>/<type>, or as the files of the folder <scope>/<type>.group.
 */
public class ModuleRelease extends Release<Module> implements IModuleRelease {
	private final ModuleCPart cpart;

	public ModuleRelease(File dir, ModuleCPart cpart) {
		super(dir);
		this.cpart = cpart;
	}

	public Collection<File> getArtifacts(Scope scope, String type) {
		Collection<File> r = new ArrayList<File>();
		File dir = new File(getFile(), scope.getName());
		File single = new File(dir, type);
		if (single.exists()) {
			r.add(single);
		}
		File[] group = new File(dir, type + ".group").listFiles();
		if (group != null) {
			for (File f : group) {
				r.add(f);
			}
		}
		return r;
	}

	/**
	 * Adds the jars of the scope and of its parents, then those of the module's dependencies.
	 */
	public void buildClassPath(Scope scope, Collection<String> elements) {
		for (Scope s = scope; s != null; s = s.getParent()) {
			File[] fs = new File(getFile(), s.getName()).listFiles();
			if (fs == null) {
				continue;
			}
			for (File f : fs) {
				addJars(f, elements);
			}
		}
		ModuleCDependencies mcdeps = (ModuleCDependencies) cpart.getDependencies();
		if (mcdeps != null) {
			mcdeps.buildClassPath(scope, elements);
		}
	}

	private static void addJars(File f, Collection<String> elements) {
		if (f.isDirectory()) {
			File[] fs = f.listFiles();
			for (File g : fs) {
				addJars(g, elements);
			}
		} else if (f.getName().endsWith(".jar")) {
			elements.add(f.getAbsolutePath());
		}
	}
}
