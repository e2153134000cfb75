package dorriria.api;

import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;

import java.io.File;
import java.util.Date;

/**
 * What an assembler is given for one assembly of a component.
 */
public interface IAssemblerArgument {
	IEBuild getDorriRia();

	ILogger getLogger();

	IPropertyMap getPropertyMap();

	IInputMap getInputMap();

	File getOutputDirectory();

	Date getLastCommitDate();

	String getVersionString();
}
