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
	/**
	 * The download server of the repository named "public".
	 */
	public String publicUrl = "http://203.0.113.10:8123/download/";
}
