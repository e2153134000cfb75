package dorriria.api.plugin;

/**
 * The properties a builder or assembler is configured with.
 */
public interface IPropertyMap {
	void put(String key, Object value) throws BuildPluginException;

	String getString(String key, String defaultValue);
}
