/*
 * Holds one part under one configuration: the release is made while the object is constructed, and
 * the build and Eclipse projects are made on request and kept in public fields. Dependencies must
 * be set through setDependencies before lastModificationOfInput or lastModification is called,
 * since both read them. Equality and hashing use only the part's key and the configuration; the
 * selected configuration plays no role. Release output goes into a subdirectory of the part's
 * release directory that is named after the configuration.
 */
package dorriria.core;

import dorriria.conf.ConfSet;
import dorriria.util.FileUtil;
import dorriria.util.ObjectUtil;

import java.io.File;

public abstract class CPart<P extends Part> {

	public final P part;
	public final ConfSet configuration;
	public final ConfSet configurationSelected;

	public final Release<P> release;

	private CDependencies dependencies;

	public BuildProject<P> build;
	public EclipseProject<P> eclipse;

	/** Instantiate */
	public BuildProject<P> createBuildProject() {
		// Keeps the new project in the build field as well as returning it, so later code can
		// reach it through the field.
		return build = newBuildProject();
	}

	/** Through the part, which stores the selected configuration */
	public EclipseProject<P> createEclipseProject() {
		return eclipse = part.createEclipseProject(this);
	}

	/**
	 * Register the release with its module, if the part is a module.
	 */
	public Release<P> registerRelease() throws DorriRiaException {
		if (part instanceof Module) {
			Module module = (Module) part;

			try {
				// Any exception from registration is printed as a warning and dropped, so the
				// release is returned either way.
				module.registerRelease(this);
			} catch (Exception e) {
				System.err.println("[WARNING] Unable to register plugin: "
						+ e.getMessage());
			}
		}

		return release;
	}

	public CPart(P part, ConfSet configuration, ConfSet configurationSelected) {
		this.part = part;
		this.configuration = configuration;
		this.configurationSelected = configurationSelected;
		// newRelease runs inside this constructor, before any subclass constructor body, so it can
		// rely only on the three fields assigned above.
		this.release = newRelease();
	}

	@SuppressWarnings("rawtypes")
	abstract EclipseProject newEclipseProject();

	@SuppressWarnings("rawtypes")
	abstract BuildProject newBuildProject();

	@SuppressWarnings("rawtypes")
	abstract Release newRelease();

	public P getPart() {
		return part;
	}

	public CDependencies getDependencies() {
		return dependencies;
	}

	public void setDependencies(CDependencies dependencies) {
		this.dependencies = dependencies;
	}

	public ConfSet getConfiguration() {
		return configuration;
	}

	public ConfSet getConfigurationSelected() {
		return configurationSelected;
	}

	private Long lastModificationOfInput = null;

	/**
	 * The last modification among the dependencies and sources (excludes
	 * output); only valid after dependencies have been calculated.
	 */
	public long lastModificationOfInput() {
		// A null value means not yet computed; once it is stored, later changes to dependencies or
		// sources are not seen.
		if (lastModificationOfInput == null) {
			long modified = dependencies.lastModified();
			// Source timestamps count only for source parts; otherwise the dependencies alone
			// decide.
			if (part.isSource()) {
				modified = Math.max(modified, part.lastModificationOfSource());
			}
			lastModificationOfInput = modified;
		}
		return lastModificationOfInput;
	}

	/** The last modification among all; only valid after build */
	public long lastModification() {
		long modified = lastModificationOfInput();
		// Adds the newest timestamp found under the release directory, which only holds built
		// output once a build has run.
		modified = Math.max(modified,
				FileUtil.deepLastModified(getReleaseDirectory()));

		return modified;
	}

	@Override
	public int hashCode() {
		return part.key.hashCode() + ObjectUtil.hashOf(configuration);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CPart))
			return false;
		@SuppressWarnings("unchecked")
		CPart<P> other = (CPart<P>) obj;

		return part.key.equals(other.part.key)
				&& ObjectUtil.areEqual(configuration, other.configuration);
	}

	@Override
	public String toString() {
		return part.toString() + " - " + configuration.toString();
	}

	public File getReleaseDirectory() {
		return new File(getPart().getReleaseDirectory(),
				configuration.asDirectoryName());
	}

}
