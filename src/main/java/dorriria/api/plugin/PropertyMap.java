/*
 * A HashMap-backed property map. getString returns the stored value's toString, or the default
 * when the key is absent or maps to null; a later put replaces an earlier value.
 */
package dorriria.api.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * The map that plug-ins hand out from newPropertyMap.
 */
public class PropertyMap implements IPropertyMap {
	private final Map<String, Object> values = new HashMap<String, Object>();

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public String getString(String key, String defaultValue) {
		Object v = values.get(key);
		return v == null ? defaultValue : v.toString();
	}
}
