package dorriria.api;

import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;

import java.io.File;
import java.util.List;

/**
 * What a builder is given for one build of a module.
 */
public interface IBuilderArgument {
	IEBuild getDorriRia();

	ILogger getLogger();

	IPropertyMap getPropertyMap();

	Scope getScope();

	boolean isBuild();

	boolean isFirstCall();

	IModuleBuildProject getModuleBuildProject();

	/**
	 * The existing source and generated folders of an artifact type, e.g. "java".
	 */
	List<File> getInputDirs(String artifactType);

	/**
	 * Where the builder writes an artifact type, e.g. "java.classes".
	 */
	File getOutputDir(String artifactType);

	File getExportDirectory(String artifactType);

	File getIntermediateDir(String uniquePath);
}
