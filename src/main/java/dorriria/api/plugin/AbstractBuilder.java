/*
 * Base of a builder plug-in; newPropertyMap returns a new PropertyMap on each call.
 */
package dorriria.api.plugin;

import dorriria.api.IBuilderArgument;

public abstract class AbstractBuilder {

	public IPropertyMap newPropertyMap() {
		return new PropertyMap();
	}

	public abstract void build(IBuilderArgument argument) throws BuildPluginException;
}
