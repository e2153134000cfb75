package dorriria.api.plugin;

import dorriria.api.IAssemblerArgument;

import java.io.File;
import java.util.Collection;

public abstract class AbstractAssembler {

	public IPropertyMap newPropertyMap() {
		return new PropertyMap();
	}

	/**
	 * Returns the files it made, in its output directory.
	 */
	public abstract Collection<File> assemble(IAssemblerArgument argument) throws BuildPluginException;
}
