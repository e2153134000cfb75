/*
 * Pairs a loaded builder prototype with the property list from one builder declaration and invokes
 * the builder. Both build and eclipse settings generation switch the thread's context class loader
 * to the builder class's own loader for the call. Each restores the previous loader in finally, so
 * the swap never outlives the call, even when the builder throws.
 */
package dorriria.core;

import dorriria.api.IBuilderArgument;
import dorriria.api.IGenConfArgument;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IEclipseNature;
import dorriria.xml.Xml;

import java.util.List;

public class BuilderInstance {
	public final BuilderPrototype prototype;
	public final List<Xml.Property> propList;
	
	public BuilderInstance(BuilderPrototype prototype, Xml.Builder xml) {
		this.prototype = prototype;
		this.propList = xml.propertiesList;
	}

	public AbstractBuilder getBuilder() {
		return prototype.builder;
	}
	
	public boolean hasEclipseNature() {
		return getBuilder() instanceof IEclipseNature;
	}
		
	public void build(IBuilderArgument argument) throws BuildPluginException {
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		t.setContextClassLoader(getBuilder().getClass().getClassLoader());
		try {
			getBuilder().build(argument);
		} finally {
			t.setContextClassLoader(old);
		}
	}
	
	public void generateEclipseProjectSettings(IGenConfArgument argument) throws BuildPluginException {
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		t.setContextClassLoader(getBuilder().getClass().getClassLoader());
		// The cast throws ClassCastException unless hasEclipseNature is true, so callers should
		// check that first.
		try {
			((IEclipseNature) getBuilder()).generateEclipseProjectSettings(argument);
		} finally {
			t.setContextClassLoader(old);
		}
	}
}
