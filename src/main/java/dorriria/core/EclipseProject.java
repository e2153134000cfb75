/*
 * Keeps the selected configuration of an Eclipse-mode project in a .configuration file inside the
 * part and reports whether it changed. storeConfiguration reads any earlier file and deletes it,
 * writes the current selection back only when that selection is non-empty, and sets the flag that
 * isProjectDirty returns. The flag stays false until storeConfiguration has run.
 */
package dorriria.core;

import dorriria.conf.ConfSet;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;

import java.io.File;
import java.io.IOException;

public abstract class EclipseProject<P extends Part> extends Project<P> {

	private boolean configurationChange = false;
	private final static String CONF_FILENAME = ".configuration";

	public EclipseProject(CPart cpart) {
		super(cpart);
	}

	public void setup() throws Exception {
		cpart.getPart().addIgnores(CollectionUtil.newList(".configuration", ".project", ".settings", "gen",
				".classpath"));
	}
	
	public void unsetup() throws Exception {
		getPart().getFile(".project").delete();
	}

	public boolean isProjectDirty() {
		return configurationChange;
	}

	@Override
	public BuildMode mode() {
		return BuildMode.eclipse;
	}

	public void storeConfiguration() throws IOException {
		File f = getPart().getFile(CONF_FILENAME);
		final ConfSet old;
		if (f.exists()) {
			old = ConfSet.fromJson(IOUtil.fileToString(f));
			FileUtil.deleteOrFail(f);
		} else {
			old = ConfSet.EMPTY;
		}
		if (!getConfigurationSelected().isEmpty()) {
			IOUtil.stringToFile(getConfigurationSelected().asJson(), f);
		}
		// The comparison is with what was on disk before, so a selection equal to the stored one
		// leaves the flag false even though the file was rewritten; with no earlier file the
		// comparison is against ConfSet.EMPTY.
		configurationChange = !old.equals(getConfigurationSelected());
	}
}
