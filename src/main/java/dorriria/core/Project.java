/*
 * Views a part under one configuration: it wraps a CPart and passes name, version, directory and
 * configuration queries through to it and its part, while subclasses supply the build mode.
 * isBuilt only checks that the CPart's release directory exists, and toString joins the mode code,
 * the part key and the configuration.
 */
package dorriria.core;

import dorriria.conf.ConfSet;

import java.io.File;

public abstract class Project<P extends Part> {
	protected final CPart<P> cpart;

	protected Project(CPart<P> cpart) {
		this.cpart = cpart;
	}

	public P getPart() {
		return cpart.part;
	}

	public ConfSet getConfiguration() {
		return cpart.configuration;
	}

	public ConfSet getConfigurationSelected() {
		return cpart.configurationSelected;
	}

	public abstract BuildMode mode();

	public CPart getCPart() {
		return cpart;
	}

	public String getName() {
		return getPart().getName();
	}

	public Version getVersion() {
		return getPart().getVersion();
	}

	public File getProjectFile(String path) {
		return new File(getPart().getProjectDirectory(), path);
	}

	public File getSourceFile(String path) {
		return getProjectFile(path);
	}

	public boolean isBuilt() {
		return cpart.getReleaseDirectory().exists();
	}

	@Override
	public String toString() {
		return mode().code + " " + getPart().key + " " + getConfiguration();
	}
}
