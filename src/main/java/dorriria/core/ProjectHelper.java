/*
 * Base for per-part build helpers: each one builds a build-type DorriRiaContext for its part, and
 * subclasses supply the parsed build XML and the build dependencies for a configuration.
 */
package dorriria.core;

import dorriria.conf.ConfSet;
import dorriria.xml.Xml;

public abstract class ProjectHelper<X extends Xml.DorriRiaRoot> {

	public final DorriRiaContext context;

	public ProjectHelper(Part part) {
		this.context = new DorriRiaContext(part, part, DorriRiaContext.Type.build);
	}

	public abstract Xml.DorriRiaRoot getBuildXml() throws DorriRiaException;

	public abstract Iterable<? extends Xml.Select> getBuildDependencies(ConfSet configuration) throws DorriRiaException;

}
