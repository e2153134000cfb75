package dorriria.core;

import java.io.File;

/**
 * What a configured part yields: a file or a folder.
 */
public abstract class Release<P extends Part> {
	private final File file;

	Release(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	@Override
	public String toString() {
		return file + "";
	}
}
