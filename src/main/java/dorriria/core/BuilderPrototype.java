/*
 * Holds a builder module's key, its builder object and the exports the module declares.
 */
package dorriria.core;

import dorriria.api.plugin.AbstractBuilder;
import dorriria.xml.ModuleXml;

import java.util.Collection;
import java.util.List;

public class BuilderPrototype {
	public final EKey key;
	public final AbstractBuilder builder;
	public final Collection<ModuleXml.Export> exports;
		
	public BuilderPrototype(EKey key, AbstractBuilder builder, List<ModuleXml.Export> exports) {
		this.key = key;
		this.builder = builder;

		// A Java builder that declares no exports gets a default archived "java.classes" export
		// with a "jar" suffix. The export is added to the list that was passed in, so the caller's
		// list changes and must be modifiable.
		if (exports.size() == 0 && builder.getClass().getName().equals("dorriria.build.java.compile.JavaBuilder")) {
			ModuleXml.Export e = new ModuleXml.Export();
			e.type = "java.classes";
			e.archive = true;
			e.archiveSuffix = "jar";
			exports.add(e);
		}
		
		this.exports = exports;
	}
	
}
