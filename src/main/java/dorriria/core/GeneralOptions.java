package dorriria.core;

import java.io.File;

public class GeneralOptions {
	public boolean noSkipping = false;
	public boolean verbose = false;
	public boolean debug = false;
	/**
	 * A relative path, so it resolves against the process working directory.
	 */
	public File home = new File("../_dorriria");
}
