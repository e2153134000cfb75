package dorriria.core;

import java.io.File;

/**
 * A component's release is one file.
 */
public class ComponentRelease extends Release<Component> {

	public ComponentRelease(File file) {
		super(file);
	}
}
