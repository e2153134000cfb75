/*
 * Base for parts, which are elements with project, build and release directories. Each part caches
 * one CPart per configuration, one Eclipse project and a rough time of the last source change.
 * getCPart first expands the configuration aliases declared in the part's XML, then looks up the
 * CPart or creates it through the subclass's newCPart, so selections that expand to the same set
 * share one CPart. Source parts create a ProjectHelper in the constructor, and setRepository
 * registers the repository as "local" in that helper's context.
 */
package dorriria.core;

import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.conf.ConfSet;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.xml.Xml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Part<D extends Xml.DorriRiaPart> extends Element<D> {

	private final File buildDir;
	private final File releaseDir;
	private final File projectDir;
	public final ElementNature nature;
	private ProjectHelper projectHelper;
	private EclipseProject eclipseProject;
	/**
	 * Keyed by the alias-expanded configuration, not by the configuration as selected.
	 */
	private Map<ConfSet, CPart> configurations = new HashMap<ConfSet, CPart>();

	public Part(DorriRiaMode mode, File directory, DorriRia dorriria, EKey key, ElementNature nature) throws DorriRiaException {
		super(mode, directory, dorriria, key);
		// In library mode the project sources sit in a "project" subdirectory; otherwise the
		// element directory itself is the project directory.
		this.projectDir = DorriRiaUtil.canonicalFile(getFile(mode == DorriRiaMode.library ? "project" : "."));
		this.buildDir = DorriRiaUtil.canonicalFile(getFile("build"));
		this.releaseDir = DorriRiaUtil.canonicalFile(getFile("release"));
		this.nature = nature;
		// newProjectHelper runs while this constructor is still executing, before any subclass
		// field initializers. Non-source parts keep a null helper, which is why setRepository
		// checks isSource first.
		if (nature.isSource()) {
			projectHelper = newProjectHelper();
		}
	}

	private Long lastModified = null;

	/**
	 * Not accurate but fast
	 */
	public long lastModificationOfSource() {
		// Computed once and cached, so later edits are not seen. It takes the latest deep
		// modification time of the top-level entries whose names start with "src" and of the meta
		// directory. If the project directory can't be listed, it returns Long.MAX_VALUE, which
		// makes the part look newer than anything else.
		if (lastModified == null) {
			long r = Long.MIN_VALUE;
			File[] fs = getProjectDirectory().listFiles();
			if (fs != null) {
				for (File f : fs) {
					if (f.getName().startsWith("src")) {
						r = Math.max(r, FileUtil.deepLastModified(f));
					}
				}
				r = Math.max(r, FileUtil.deepLastModified(getMetaDirectory()));
			} else {
				r = Long.MAX_VALUE;
			}
			lastModified = r;
		}
		return lastModified;
	}

	@Override
	public void setRepository(IRepository repository) {
		super.setRepository(repository);
		if (isSource()) {
			getProjectHelper().context.addRepository("local", repository, key.org);
		}
	}

	public boolean hasBuildDirectory() {
		return buildDir.exists();
	}

	public File getBuildDirectory() {
		return buildDir;
	}

	public boolean hasReleaseDirectory() {
		return releaseDir.exists();
	}

	public File getReleaseDirectory() {
		return releaseDir;
	}

	public boolean hasProjectDirectory() {
		return projectDir.exists();
	}

	public File getProjectDirectory() {
		return projectDir;
	}

	/**
	 * Counts as clean only when neither the build directory nor the release directory exists.
	 */
	public boolean buildIsClean() {
		// TODO -- consider more states
		return !hasBuildDirectory() && !hasReleaseDirectory();
	}

	public void buildClean() {
		FileUtil.deleteDir(getBuildDirectory());
		FileUtil.deleteDir(getReleaseDirectory());
	}

	// CPart management

	abstract CPart newCPart(ConfSet configuration, ConfSet configurationSelected);

	abstract BuildPlan newBuildPlan(DorriRiaRunner runner, ConfSet configuration, ILogger logger) throws DorriRiaException;

	public abstract ProjectHelper newProjectHelper() throws DorriRiaException;

	public ProjectHelper getProjectHelper() {
		return projectHelper;
	}

	private ConfSet actualConfiguration(ConfSet configurationSelected) throws DorriRiaException {
		Map<String, ConfSet> aliases = getAliases();
		ConfSet configuration = configurationSelected;
		// Each selected value is replaced by its alias set when one is declared and kept
		// otherwise; for example, alias "all" = {x, y} with selection {all, z} gives {x, y, z}.
		if (aliases.size() > 0) {
			ConfSet.Builder b = new ConfSet.Builder();
			for (String c : configurationSelected.values()) {
				if (aliases.containsKey(c)) {
					b.addAll(aliases.get(c));
				} else {
					b.add(c);
				}
			}
			configuration = b.build();
		}
		return configuration;
	}

	public Set<String> listCheckedIn() {
		File dir = getFile("checkedin");
		if (!dir.isDirectory()) {
			// Returns the shared CollectionUtil.EMPTY_SET rather than a new set when there is no
			// "checkedin" directory.
			return CollectionUtil.EMPTY_SET;
		}
		String[] fs = dir.list();
		Set<String> r = new HashSet<String>(fs.length);
		for (String f : fs) {
			r.add(f);
		}
		return r;
	}

	/**
	 * Beware: If the configuration is alias, the alias definitions are expanded
	 * and cpart({configuration: [x, y]}) is returned
	 */
	public CPart getCPart(ConfSet configurationSelected) throws DorriRiaException {
		ConfSet configuration = actualConfiguration(configurationSelected);
		CPart r = configurations.get(configuration);
		if (r == null) {
			r = newCPart(configuration, configurationSelected);
			configurations.put(configuration, r);
		}
		return r;
	}

	public EclipseProject createEclipseProject(CPart cpart) {
		// The first call creates the Eclipse project from this cpart and stores its configuration,
		// turning an IOException into an Error. Later calls return the same project, but throw an
		// Error if the cpart's configuration differs from the stored one.
		if (eclipseProject == null) {
			eclipseProject = cpart.newEclipseProject();
			try {
				eclipseProject.storeConfiguration();
			} catch (IOException e) {
				throw new Error("Unable to store configuration", e);
			}
			return eclipseProject;
		}
		if (!cpart.getConfiguration().equals(eclipseProject.getConfiguration())) {
			throw new Error("Attempted to have eclipse project for '" + key
			        + "'with 2 different configurations: \n" + cpart.getConfiguration() + "\n"
			        + eclipseProject.getConfiguration());
		}
		return eclipseProject;
	}

	public EclipseProject expectEclipseProject() {
		if (eclipseProject == null) {
			throw new RuntimeException("No eclipse project for " + key);
		}
		return eclipseProject;
	}

	/**
	 * Builds a new map on every call, holding only the declared configurations that have an
	 * aliases value.
	 */
	Map<String, ConfSet> getAliases() throws DorriRiaException {
		Map<String, ConfSet> r = new HashMap<String, ConfSet>();
		for (Xml.Configuration c : getDeclaration().configurations) {
			if (c.aliases != null) {
				ConfSet confs = DorriRiaUtil.parseConfSet(c.aliases);
				r.put(c.name, confs);
			}
		}
		return r;
	}

	public Collection<String> getConfsNotUsedInName() {
		Collection<String> r = new ArrayList<String>();
		for (Xml.Configuration c : getDeclaration().configurations) {
			// An unset (null) useInName is not counted; only an explicit false puts the name in
			// the list.
			if (c.useInName == Boolean.FALSE) {
				r.add(c.name);
			}
		}
		return r;
	}

	public boolean isSource() {
		return nature.isSource();
	}

	public void addIgnores(List<String> patterns) {
		// Throws an Error for parts that are not workspace parts, and returns quietly when there
		// is no working copy.
		if (!isWorkspace()) {
			throw new Error("Tryed to add a ignores to a non-workspace part: " + this);
		}
		AbstractWorkingCopy wc = getWorkingCopy();
		if (wc == null) {
			return;
		}
		wc.addIgnores(patterns);
	}

	public void addIgnores(String... patterns) {
		addIgnores(CollectionUtil.newList(patterns));
	}

	public Date getLastCommitDate() {
		// Workspace parts report the current time. Other parts use the timestamp file in the meta
		// directory and fall back to the project directory's modification time, which is 0 (the
		// epoch) if that directory is missing.
		if (isWorkspace()) {
			return new Date();
		}
		Date r = FileUtil.readTimestampFile(getMetaDirectory());
		if (r == null) {
			r = new Date(getProjectDirectory().lastModified());
		}
		return r;
	}

}
