/*
 * Base for a workspace element rooted in a directory and identified by an EKey, which supplies its
 * name, its version and the org its repository is registered under. The meta directory path is
 * resolved once, at construction, and may not exist, which hasMetaDirectory checks. The
 * declaration stays null until initDeclaration is called.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.repo.IRepository;
import dorriria.xml.Xml;

import java.io.File;

public abstract class Element<D extends Xml.DorriRiaRoot> extends DorriRiaDirectory {

	public final EKey key;
	private final File metaDir;
	private D declaration;

	public Element(DorriRiaMode mode, File directory, DorriRia dorriria, EKey key) {
		super(dorriria, mode, directory);
		this.key = key;
		metaDir = DorriRiaUtil.canonicalFile(getFile("meta"));
	}

	@Override
	public void setRepository(IRepository repository) {
		super.setRepository(repository);
		// Besides the inherited handling, the same repository is added to the context under the
		// name "local" for this key's org.
		context.addRepository("local", repository, key.org);
	}


	public void initDeclaration(D declaration) throws DorriRiaException {
		this.declaration = declaration;
	}

	public boolean hasMetaDirectory() {
		return metaDir.exists();
	}

	public File getMetaDirectory() {
		return metaDir;
	}

	public abstract ElementType getType();

	public D getDeclaration() {
		return declaration;
	}

	public void log(String msg) {
		dorriria.log(msg);
	}

	@Override
	public String getName() {
		return key.fullname();
	}

	public Version getVersion() {
		return key.version;
	}

	@Override
	public String toString() {
		return mode.code + " " + key;
	}

	
}
