/*
 * Ties a canonicalized project directory to its owning DorriRia, its mode and a context built in
 * the constructor. The repository and working copy start null and are attached afterwards through
 * setters. Files are addressed by names relative to the directory.
 */
package dorriria.core;

import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A project directory, kept in canonical form, together with its owning DorriRia, its mode and its
 * main context.
 */
public class DorriRiaDirectory {
	private final File dir;
	public final DorriRia dorriria;
	public final DorriRiaMode mode;
	public final DorriRiaContext context;
	private IRepository repository = null;
	private AbstractWorkingCopy workingCopy = null;
	
	
	public DorriRiaDirectory (DorriRia dorriria, DorriRiaMode mode, File directory) {
		// canonicalFile falls back to the path as given when canonicalization fails.
		this.dir = DorriRiaUtil.canonicalFile(directory);
		this.mode = mode;
		// without an owning DorriRia, this directory is the DorriRia itself
		if (dorriria == null) {
			// This path needs the object itself to be a DorriRia, otherwise the cast fails.
			this.dorriria = (DorriRia)this;
			this.context = new DorriRiaContext(this, null, DorriRiaContext.Type.builtin);
		} else {
			this.dorriria = dorriria;
			// The main context's element is this directory, so every owned directory must also be
			// an Element.
			this.context = new DorriRiaContext(this, (Element)this, DorriRiaContext.Type.main);
		}
	}
	
	public IRepository getRepository() {
		return repository;
	}

	public void setRepository(IRepository repository) {
		this.repository = repository;
	}

	public AbstractWorkingCopy getWorkingCopy () {
		return workingCopy;
	}

	public void setWorkingCopy(AbstractWorkingCopy workingCopy) {
		this.workingCopy = workingCopy;
	}

	public boolean isWorkspace() {
		return mode == DorriRiaMode.workspace;
	}


	/**
	 * Does nothing when the directory exists. It throws if mkdirs fails, including when the path
	 * is an existing regular file.
	 */
	public void mkdirs () throws IOException {
		if (! dir.isDirectory()) {
			if (! dir.mkdirs()) {
				throw new IOException("Unable to make dirs: " + dir);
			}
		}
	}
	

	public File javaFile() {
		return dir;
	}
	

	public String getName() {
		return dir.getName();
	}
	
	public File getFile (String name) {
		return new File(dir, name);
	}
	
	/**
	 * True for subdirectories as well as files; readFile, by contrast, accepts only regular files.
	 */
	public boolean hasFile (String path) {
		return getFile(path).exists();
	}
	
	public Reader readFile(String name) throws IOException {
		File file = getFile(name);
		if (! file.isFile()) {
			throw new IOException(file + " does not exist");
		}
		return new FileReader(file);
	}
}
