package dorriria.api;

import java.io.File;

/**
 * The program as plug-ins see it.
 */
public interface IEBuild {
	String formatAsDisplayPath(File f);

	boolean isVerbose();
}
