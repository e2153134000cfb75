package dorriria.api.plugin;

import dorriria.api.IGenConfArgument;

/**
 * A builder with this nature writes its part of an Eclipse project's settings.
 */
public interface IEclipseNature {
	void generateEclipseProjectSettings(IGenConfArgument argument) throws BuildPluginException;
}
