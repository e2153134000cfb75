/*
 * Exposes four directories of a build layout as File objects: module, gen, lib and build.
 */
package dorriria.core;

import java.io.File;

public interface BuildLayout {
	public File getModule();
	public File getGen();
	public File getLib();
	public File getBuild();
}
