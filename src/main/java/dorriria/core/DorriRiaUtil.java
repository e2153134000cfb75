/*
 * Static helpers shared by the core. They build DorriRiaExceptions prefixed with the active
 * element and wrap repository plugin errors. They also parse configuration sets and mappings, pick
 * meta file names by element type, and detect a project's type from its meta directory. The parse
 * helpers turn parser failures into problems through newProblem, so they need an active context.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IPropertyMap;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.conf.ConfMapping;
import dorriria.conf.ConfParser;
import dorriria.conf.ConfSet;
import dorriria.conf.MappingException;
import dorriria.util.FileUtil;
import dorriria.xml.Xml;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;

public class DorriRiaUtil {

	/**
	 * Declaration and build file names for components and modules; elementType2xmlName,
	 * elementType2buildXmlName and determineElementType all map to these.
	 */
	public static final String FILENAME_CMP_DECL = "component.xml";
	public static final String FILENAME_CMP_BUILD = "component-assembly.xml";
	public static final String FILENAME_MOD_DECL = "module.xml";
	public static final String FILENAME_MOD_BUILD = "module-build.xml";

	public static String getHeadRevision (AbstractSourceRepository repo) throws DorriRiaException  {
		try {
			return repo.getHeadRevision();
		} catch (RepositoryPluginException e) {
			throw wrapPluginException("Could not fetch head revision of '" + repo.getUri() + "'", e);
		}
	}
	
	/**
	 * The message is the caller's text, a newline, then the plugin's message, and the plugin
	 * exception is kept as cause.
	 */
	public static DorriRiaException wrapPluginException (String msg, RepositoryPluginException e) {
		return DorriRiaUtil.newProblem(msg + "\n" + e.getMessage(), e);
	}
	
	
	public static DorriRiaException newProblem (String msg) {
		return newProblem(msg, null);
	}
    
    /**
     * Requires an active DorriRiaContext. Contexts with a null element, such as builtin, add no
     * element prefix.
     */
    public static DorriRiaException newProblem (String msg, Throwable cause) {
        DorriRiaContext context = DorriRiaContext.get();
        Element element = context.element;
        // With an element, the result reads as the element's text, a newline, then msg.
        String contextStr = element == null ? "" : element.toString() + "\n";
        return new DorriRiaException(contextStr + msg, cause);
    }

	/**
	 * Falls back to defaultScope whenever Scope.get yields null for the name.
	 */
	public static Scope getScope(String name, Scope defaultScope) {
		Scope scope = Scope.get(name);
		if (scope == null) {
			return defaultScope;
		}
		return scope;
	}
	
	/**
	 * Mutates and returns the given map. A property is applied only when its own confs parse to a
	 * set that configuration includes in full; entries are applied in list order.
	 */
	public static IPropertyMap configureProperties (IPropertyMap properties, ConfSet configuration, List<Xml.Property> propList) throws BuildPluginException, DorriRiaException {

		for (Xml.Property p : propList) {
			ConfSet confs = parseConfSet(p.confs);
			if (configuration.includesAll(confs)) {
				properties.put(p.key, p.getValue());
			}
		}

		return properties;
	}
	
	/**
	 * A null mapping returns the default without parsing.
	 */
	static ConfMapping parseMapping (String mapping, ConfMapping default_) throws DorriRiaException {
		if (mapping == null) {
			return default_;
		}
		
		try {
			return ConfParser.parseMapping(mapping);
		} catch (MappingException e) {
			throw newProblem("Invalid mapping '" + mapping + "' - " + e.getMessage());
		}
	}
	
	static ConfSet parseConfSet(String confSet) throws DorriRiaException {
		try {
			return ConfParser.parseConfSet(confSet);
		} catch (MappingException e) {
			throw newProblem("Invalid mapping '" + confSet + "' - " + e.getMessage());
		}
	}
	
	/**
	 * For example, workspace mode, a module and "org-lib" give "W module org-lib".
	 */
	public static String formatElement (DorriRiaMode mode, ElementType type, String projectName) {
		return mode.code + " " + type + " " + projectName;
	}
	
	/**
	 * Returns the path unchanged if canonicalization throws.
	 */
	public static File canonicalFile (File f) {
		try {
			return f.getCanonicalFile();
		} catch (IOException e) {
			return f;
		}
	}

	public static Xml parseXml (DorriRia dorriria, EKey key, File f) throws DorriRiaException {
		try {
			return Xml.deserialize(f);
		} catch (Exception e) {
			// The message starts with the file's display path from the DorriRia, then the parser's
			// message.
			throw newProblem(dorriria.formatAsDisplayPath(f) + " : " + e.getMessage());
		}
	}

	/**
	 * Repositories that are not source repositories, and source repositories without a filter, get
	 * a filter accepting everything.
	 */
	public static FileFilter getFileFilter (IRepository repo) {
		if (! (repo instanceof AbstractSourceRepository)) {
			return FileUtil.FILEFILTER_ALL;
		}
		
		AbstractSourceRepository srepo = (AbstractSourceRepository)repo;
		
		FileFilter filter = srepo.getFileFilter();
		return filter == null ? FileUtil.FILEFILTER_ALL : filter;
	}

	// first cause in the chain that is not one of the known dorriria/plugin exceptions
	public static Throwable getUnknownCause (Throwable t) {
		// Returns null if every link is a known type. For example, an DorriRiaException caused by an
		// IOException gives that IOException.
		while (t != null) {
			if (t instanceof DorriRiaException) {}
			else
				if (t instanceof RepositoryPluginException) {}
			else
				if (t instanceof BuildPluginException) {}
			else {
				break;
			}
			t = t.getCause();
		}
		return t;
	}

	public static String elementType2xmlName(ElementType elementType) {
		switch (elementType) {
		case component:
			return FILENAME_CMP_DECL;
		case module:
			return FILENAME_MOD_DECL;
		default:
			throw new Error("!");
		}
	}

	public static String elementType2buildXmlName(ElementType elementType) {
		switch (elementType) {
		case component:
			return FILENAME_CMP_BUILD;
		case module:
			return FILENAME_MOD_BUILD;
		default:
			throw new Error("!");
		}
	}

	/**
	 * The component file is checked first, so a meta directory holding both files counts as a
	 * component.
	 */
	public static ElementType determineElementType(File directory) throws DorriRiaException {
		File metaDir = new File(directory, "meta");
		if (new File(metaDir, FILENAME_CMP_DECL).isFile()) {
			return ElementType.component;
		}

		if (new File(metaDir, FILENAME_MOD_DECL).isFile()) {
			return ElementType.module;
		}
		
		throw newProblem("Not an dorriria directory: " + DorriRiaUtil.canonicalFile(directory));
	}


}
