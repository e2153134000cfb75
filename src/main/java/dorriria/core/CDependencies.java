package dorriria.core;

import java.util.HashMap;
import java.util.Map;

public abstract class CDependencies {

	/**
	 * The builder modules resolved for this part, by key.
	 */
	public final Map<EKey, Module> builders = new HashMap<EKey, Module>();

	/**
	 * A later builder under the same key replaces the earlier one.
	 */
	public void addBuilder(EKey key, Module build) {
		builders.put(key, build);
	}

	public abstract long lastModified();

}
