/*
 * Simple XML data classes for three module files. DorririaModule lists a module's dependencies,
 * DorririaModuleBuild lists the builders that build it, and DorririaBuildPlugin declares what a
 * build plugin provides. Dependencies are either repository selections or checked-in artifacts,
 * and each may carry a scope and confs. A plugin declaration names its implementing class through
 * a class attribute, and a builder declaration can also list exports.
 */
package dorriria.xml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public class ModuleXml {

    // description of an dorriria module

    @Root
    public static class DorririaModule extends Xml.DorriRiaPart {
        @Element
        public Dependencies dependencies;
    }

    public static class Dependencies extends Xml {
        @ElementList(entry = "Dependency", empty = false, required = false, inline = true)
        public List<Xml.SelectAndMap> list;
        @ElementList(entry = "CheckedIn", empty = false, required = false, inline = true)
        public List<CheckedIn> checkedIns;
    }

    public static class CheckedIn extends Xml {
        @Attribute(required = false)
        public String type;
        @Attribute(required = false)
        public String scope;
        @Attribute(required = false)
        public String confs;
        @Attribute
        public String name;
    }

    // build process of an dorriria module

    @Root
    public static class DorririaModuleBuild extends Xml.DorriRiaRoot {
        /**
         * Not inline, so the builders sit inside their own wrapper element.
         */
        @ElementList(empty = false, required = false)
        public List<Xml.Builder> builders;
    }

    @Root
    public static class DorririaBuildPlugin extends Xml.DorriRiaRoot {
        @Element(required = false)
        public DeclareBuilder declareBuilder;
        @Element(required = false)
        public DeclareAssembler declareAssembler;
        @Element(required = false)
        public DeclareRepositoryProvider declareRepositoryProvider;

        /**
         * Each check tests whether its declaration element was present. Nothing here stops one
         * file from declaring more than one.
         */
        public boolean isBuilder(){ return declareBuilder != null; }
        public boolean isAssembler(){ return declareAssembler != null; }
        public boolean isRepositoryProvider(){ return declareRepositoryProvider != null;}
    }

    public static class DeclareBuilder extends Xml {
        /**
         * The field is named class_ because class is a Java keyword. The XML attribute is still
         * named class.
         */
        @Attribute(name = "class")
        public String class_;
        @ElementList(empty = false, required = false, inline = true)
        public List<Export> exports;
    }

    public static class DeclareAssembler extends Xml {
        @Attribute(name = "class")
        public String class_;
    }

    public static class DeclareRepositoryProvider extends Xml {
        @Attribute(name = "class")
        public String class_;
    }

    public static class Export extends Xml {
        @Attribute
        public String type;
        /**
         * When the attribute is absent, named and beforeBuild stay false, and so does archive as a
         * plain boolean.
         */
        @Attribute(required = false)
        public boolean named = false;
        @Attribute(required = false)
        public boolean archive;
        @Attribute(required = false)
        public String archiveSuffix;
        @Attribute(required = false)
        public boolean beforeBuild = false;
    }

}
