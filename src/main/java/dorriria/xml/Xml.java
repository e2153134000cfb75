/*
 * Base type and loading entry point for all configuration XML, built on the Simple XML library.
 * deserialize reads a file twice. A StAX pass over the root element first checks the
 * dorriria-version attribute. Then the file name alone picks the root class from ROOT_CLASSES, and
 * the shared Serializer parses the whole file into it. The nested classes are pieces that the
 * module, component and shared-configuration classes extend or contain: selections,
 * configurations, builders, properties and repositories.
 */
package dorriria.xml;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;
import org.simpleframework.xml.strategy.TreeStrategy;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.stream.HyphenStyle;
import org.simpleframework.xml.stream.Style;

public class Xml {

    enum Version {
        prerelease
    }

    /**
     * Stops at the first start tag, so only the root element's attribute is read. A missing value,
     * or any value other than pre-1.0, throws before the full parse.
     */
    private static Version readVersion(String filename, Reader r) throws Exception {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // external entities are never needed to read the version attribute
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader xreader = factory.createXMLStreamReader(r);

        xreader.nextTag();
        String versionAttr = xreader.getAttributeValue(null, "dorriria-version");
        if (versionAttr == null) {
            throw new Exception("No 'dorriria-version' attribute defined in root element");
        }
        if (!"pre-1.0".equals(versionAttr)) {
            throw new Exception("Unsupported format-version attribute defined in root element: " + versionAttr);
        }
        return Version.prerelease;
    }

    /**
     * Keyed by bare file name, so a file is recognised only under one of these exact names,
     * whatever directory it is in.
     */
    private static Map<String, Class<? extends Xml>> ROOT_CLASSES = new HashMap() {
        {
            put("module.xml", ModuleXml.DorririaModule.class);
            put("module-build.xml", ModuleXml.DorririaModuleBuild.class);
            put("build-plugin.xml", ModuleXml.DorririaBuildPlugin.class);
            put("component.xml", ComponentXml.DorririaComponent.class);
            put("component-assembly.xml", ComponentXml.DorririaComponentAssembly.class);
            put("shared.xml", SharedConfXml.DorriRiaSharedConf.class);
        }
    };

    private static Serializer serializer;

    /**
     * The version is accepted but does not change the choice of class. Names not in ROOT_CLASSES
     * throw.
     */
    static Class<? extends Xml> rootClass(String filename, Version v) throws Exception {
        Class<? extends Xml> r = ROOT_CLASSES.get(filename);
        if (r == null) {
            throw new Exception("Unknown file: " + filename);
        }
        return r;
    }

    /**
     * Created on first use and reused afterwards. HyphenStyle turns camel-case field names into
     * hyphenated XML names. TreeStrategy records runtime types and array lengths in __class__ and
     * __length__ attributes.
     */
    public static Serializer getSerializer() {
        if (serializer == null) {
            Style style = new HyphenStyle();
            Format format = new Format(style);
            Strategy strategy = new TreeStrategy("__class__","__length__");
            serializer = new Persister(strategy, format);
        }
        return serializer;
    }

    public static Xml deserialize(File f) throws Exception {
        Version v;
        // This reader is closed before the second one opens, and a version error ends the call
        // before any mapping starts.
        try (Reader versionReader = new FileReader(f)) {
            v = readVersion(f.getName(), versionReader);
        }
        Class<? extends Xml> c = rootClass(f.getName(), v);
        try (Reader reader = new FileReader(f)) {
            return getSerializer().read(c, reader);
        }
    }

    public static void serialize(Writer w, DorriRiaRoot obj) throws Exception {
        getSerializer().write(obj, w);
    }

    /**
     * A serialization failure becomes a string starting with '?' instead of an exception thrown
     * from toString.
     */
    @Override
    public String toString() {
        try {
            return writeString(getSerializer(), this);
        } catch (Exception e) {
            return "?" + e.getMessage();
        }
    }

    public static String writeString(Serializer serializer, Object obj) throws Exception {
        StringWriter sw = new StringWriter();
        serializer.write(obj, sw);
        return sw.toString();
    }

    /**
     * source and name are required. The other attributes are optional and narrow the selection.
     */
    public static class Select extends Xml {
        @Attribute
        public String source;
        @Attribute(required = false)
        public String org;
        @Attribute
        public String name;
        @Attribute(required = false)
        public String branch;
        @Attribute(required = false)
        public String revision;
        @Attribute(required = false)
        public String version;
    }

    public static class SelectAndMap extends Select {
        @Attribute(required = false)
        public String scope;
        @Attribute(required = false)
        public String confs;
        @Attribute(required = false)
        public String mapping;
        @Attribute(required = false)
        public String ivyconfs;
    }

    public static abstract class DorriRiaRoot extends Xml {
        @Attribute
        public String dorririaVersion;
        /**
         * Wrapped list: Repository entries sit inside a containing element, unlike the inline
         * Using entries.
         */
        @ElementList(entry = "Repository", empty = false, required = false)
        public List<Repository> repositories;
        @ElementList(entry = "Using", empty = false, required = false, inline = true)
        public List<Select> usings;
    }

    public static abstract class DorriRiaPart extends DorriRiaRoot {
        @ElementList(required = false, empty = false)
        public List<Configuration> configurations;
    }

    public static class Configuration extends Xml {
        @Attribute
        public String name;
        /**
         * Boxed Boolean, so an absent attribute stays null and can be told apart from an explicit
         * false.
         */
        @Attribute(required = false)
        public Boolean useInName;
        @Attribute(required = false)
        public String suffix;
        @Attribute(required = false)
        public String aliases;
    }

    public static class Builder extends Select {
        @Attribute(required = false)
        public Boolean intermediate;
        @ElementList(empty = false, required = false, inline = true)
        public List<Property> propertiesList;
    }

    public static class Value extends Xml {
        @Attribute(required = false)
        private String value;
        @Text(required = false)
        private String text;

        /**
         * The attribute wins over the element text: value "a" with text "b" gives "a". The result
         * is null when both are absent.
         */
        public Object getValue() {
            return value != null ? value : text != null ? text : null;
        }
    }

    public static class Property extends Value {
        @Attribute
        public String key;
        @Attribute(required = false)
        public String confs;
    }

    /**
     * All four attributes are required, so a repository entry that lacks any of them fails to
     * parse.
     */
    public static class Repository extends Xml {
        @Attribute
        public String type;
        @Attribute
        public String url;
        @Attribute
        public String org;
        @Attribute
        public String name;
    }
}
