package dorriria.core;

import java.util.List;

/**
 * The builders of a module, in the order its build declares them.
 */
public class BuilderChain {
	private final List<BuilderInstance> builders;

	public BuilderChain(List<BuilderInstance> builders) {
		this.builders = builders;
	}

	public List<BuilderInstance> getBuilders() {
		return builders;
	}
}
