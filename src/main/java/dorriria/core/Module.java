/*
 * Represents a module part that is a plugin when its meta directory holds build-plugin.xml. When a
 * release is registered, a plugin module's class path becomes a class loader, and the class named
 * in the descriptor is instantiated from it. The new instance is then registered with DorriRia as
 * a builder or an assembler, or kept as the repository provider. The class path lists the module's
 * own release entries first, then its dependencies. The descriptor is parsed on first use and
 * cached.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.conf.ConfSet;
import dorriria.xml.ModuleXml;
import dorriria.xml.Xml;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class Module extends Part<ModuleXml.DorririaModule> {

	private ModuleXml.DorririaBuildPlugin pluginXml;
	File pluginFile;
	private AbstractRepositoryProvider repositoryProvider = null;

	public Module(DorriRiaMode mode, File directory, DorriRia dorriria, EKey key, ElementNature nature) throws DorriRiaException {
		super(mode, directory, dorriria, key, nature);
		// This local variable shadows the field. The field is set only when the file exists, so
		// pluginFile stays null for non-plugin modules, and isPlugin relies on that.
		File pluginFile = new File(getMetaDirectory(), "build-plugin.xml");
		if (pluginFile.exists())
			this.pluginFile = pluginFile;
	}
	
	public AbstractRepositoryProvider getRepositoryProvider() {
		return repositoryProvider;
	}
	
	@Override
	CPart newCPart(ConfSet conf, ConfSet confSelected) {
		return new ModuleCPart(this, conf, confSelected);
	}
	

	@Override
	ModuleBuildPlan newBuildPlan(DorriRiaRunner runner, ConfSet confSet, ILogger logger) {
		return new ModuleBuildPlan(runner, logger, this, confSet);
	}
	
	@Override
	public ModuleProjectHelper newProjectHelper() {
		return new ModuleProjectHelper(this);
	}
	
	@Override
	public ModuleProjectHelper getProjectHelper() {
		return (ModuleProjectHelper)super.getProjectHelper();
	}

	@Override
	public ElementType getType() {
		return ElementType.module;
	}

	public boolean isPlugin() {
		return pluginFile != null;
	}

	/**
	 * Needs pluginFile to be set; in this class it is reached only after isPlugin returned true.
	 */
	public ModuleXml.DorririaBuildPlugin getPluginXml() throws DorriRiaException {
		if (pluginXml == null)
			pluginXml = (ModuleXml.DorririaBuildPlugin) DorriRiaUtil.parseXml(dorriria, key, pluginFile);
		return pluginXml;
	}

	public Iterable<Xml.SelectAndMap> getDependenciesXml() {
		return getDeclaration().dependencies.list;
	}

	/**
	 * Returns the version of the first dependency with source "system" and name "jre". For
	 * example, such a dependency with version "1.8" gives "1.8"; with none, "1.6" is returned.
	 */
	public String getJavaVersion() {
		for (Xml.SelectAndMap d : getDependenciesXml()) {
			if ("system".equals(d.source) && "jre".equals(d.name))
				return d.version;
		}
		return "1.6";
	}

	public void registerRelease(CPart cpart) throws DorriRiaException {
		if (isPlugin()) {
			ModuleXml.DorririaBuildPlugin pluginXml = getPluginXml();
			// The kinds are checked in this order, so a descriptor that reports both builder and
			// assembler is created only as a builder. A plugin declaring none of the three creates
			// nothing.
			if (pluginXml.isBuilder())
				createBuilder(cpart);
			else if (pluginXml.isAssembler())
				createAssembler(cpart);
			else if (pluginXml.isRepositoryProvider())
				createRepositoryProvider(cpart);
		}		
	}
	
	private Collection<String> getClasspath_(CPart cpart, Scope scope) {
	// Insertion order puts the release entries before the dependency entries, and a path listed
	// twice keeps only its first position.
	Set<String> elements = new LinkedHashSet<String>();
		((ModuleRelease)cpart.release).buildClassPath(scope, elements);
		
		ModuleCDependencies mcdeps = (ModuleCDependencies)cpart.getDependencies();
		mcdeps.buildClassPath(scope, elements);
		return elements;
	}

	private void logPluginPath(Collection<String> elements) {
		ILogger l = dorriria.logger;
		l.log("plugin runtime path for '" + key + "': ");
		for (String s : elements)
			l.log("    " + dorriria.formatAsDisplayPath(new File(s)));
	}

	public Collection<String> getClassPath(CPart cpart, Scope scope) {
		Collection<String> elements = getClasspath_(cpart, scope);
		if (dorriria.isVerbose())
			logPluginPath(elements);
		return elements;
	}

	/**
	 * Instantiates a plugin class loaded from the module's main classpath.
	 * @param cpart the configured part whose classpath is used
	 * @param class_ fully qualified name of the plugin class
	 * @return the new plugin instance
	 * @throws DorriRiaException if the class does not exist
	 */
	public Object buildPluginInstance(CPart cpart, String class_) throws DorriRiaException {
		try {
			Collection<String> files = getClassPath(cpart, Scope.MAIN);

			Collection<URL> urls = new ArrayList<URL>(files.size());
			for (String s : files)
				urls.add(new URL("file://" + s));

			URL[] urlArray = urls.toArray(new URL[files.size()]);

			// The thread's context loader is switched to the plugin loader while the class is
			// loaded and instantiated, so plugin code that uses it finds plugin classes. The
			// finally block restores the loader even when loading fails.
			ClassLoader prevCl = Thread.currentThread().getContextClassLoader();
			ClassLoader urlCl = new URLClassLoader(urlArray, prevCl) {
				// child-first, except for JDK and dorriria API classes which come from the parent
				@Override
				public Class<?> loadClass(String name) throws ClassNotFoundException {
					// A class this loader has already defined is returned as is, so each name is
					// defined at most once per loader.
					Class loadedClass = findLoadedClass(name);
					if (loadedClass == null) {
						// JDK and dorriria API classes always come from the parent so plugin and
						// host share one AbstractBuilder and the other API types. A second copy
						// loaded here would make the instanceof checks in createBuilder and the
						// other create methods fail.
						if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("dorriria.api."))
							loadedClass = super.loadClass(name);
						else {
							try {
								loadedClass = findClass(name);
							} catch (ClassNotFoundException e) {
								loadedClass = super.loadClass(name);
							}
						}
					}
					return loadedClass;
				}
			};
			try {
				Thread.currentThread().setContextClassLoader(urlCl);
				Class pluginClass = urlCl.loadClass(class_);
				// Needs an accessible no-argument constructor; when it is missing or throws, the
				// exception reaches the generic catch below.
				return pluginClass.newInstance();
			} catch (ClassNotFoundException e) {
				String msg = "Unable to instantiate build plugin '" + class_ + "': class does not exist!";
				throw DorriRiaUtil.newProblem(msg);
			} finally {
				Thread.currentThread().setContextClassLoader(prevCl);
			}
		} catch (DorriRiaException e) {
			throw e;
		} catch (Exception e) {
			throw new Error(e);
		}
	}

	void createBuilder(CPart cpart) throws DorriRiaException {
		Object o = buildPluginInstance(cpart, getPluginXml().declareBuilder.class_);
		if (o instanceof AbstractBuilder) {
			// The field is read directly here; the getPluginXml call on the line above has already
			// filled it.
			ModuleXml.DeclareBuilder decl = pluginXml.declareBuilder;
			dorriria.registerBuilder(key, new BuilderPrototype(this.key, (AbstractBuilder) o, decl.exports));
		} else
			throw DorriRiaUtil.newProblem("Build Plugin class not an instanceof " + AbstractBuilder.class.getName());
	}

	void createAssembler(CPart cpart) throws DorriRiaException {
		Object o = buildPluginInstance(cpart, getPluginXml().declareAssembler.class_);
		if (o instanceof AbstractAssembler) {
			// Assemblers also go through registerBuilder, but without a prototype or an export
			// list.
			dorriria.registerBuilder(key, (AbstractAssembler) o);
		} else
			throw DorriRiaUtil.newProblem("Build Plugin class not an instanceof " + AbstractAssembler.class.getName());

	}
	
	void createRepositoryProvider(CPart cpart) throws DorriRiaException {
		Object o = buildPluginInstance(cpart, getPluginXml().declareRepositoryProvider.class_);
		if (o instanceof AbstractRepositoryProvider) {
			// The provider is kept on the module rather than registered; InstallRepoProvider reads
			// it through getRepositoryProvider after the build.
			repositoryProvider = (AbstractRepositoryProvider) o ;
		} else
			throw DorriRiaUtil.newProblem("Build Plugin class not an instanceof " + AbstractRepositoryProvider.class.getName());

	}

	public boolean isApi() {
		// True only for keys with no universe, org "dorriria" and a name starting with "api".
		return key.universe == null && "dorriria".equals(key.org) && key.name.startsWith("api");
	}

}
