/*
 * Simple XML data classes for the two component files. DorririaComponent describes a component and
 * its release, and DorririaComponentAssembly describes how the component is assembled. An Assembly
 * holds named results, each an AssemblerParent whose optional children are an assembler with
 * inputs, a component selection, a module selection and if/else branches. Inputs and branches are
 * themselves AssemblerParents, so the tree can nest to any depth. Optional attributes and elements
 * that are absent from the XML keep their field default.
 */
package dorriria.xml;

import dorriria.util.StringUtil;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public class ComponentXml {

    // description of an dorriria component

    @Root
    public static class DorririaComponent extends Xml.DorriRiaPart {
        @Element
        public Release release;
    }

    @Root
    public static class Release extends Xml {
        @Attribute(required = false)
        public String name;
        @Attribute(required = false)
        public String suffix;
    }

    // assembly of dorriria component

    @Root
    public static class DorririaComponentAssembly extends Xml.DorriRiaRoot {
        @Element
        public Assembly assembly;
    }

    public static class Assembly extends Xml {
        @Attribute
        public String release;
        /**
         * Inline list: each result appears directly under the assembly element, with no wrapper
         * element around them.
         */
        @ElementList(inline = true, required = false, empty = false)
        public List<AssemblyResult> assemblyResults;
    }

    public static class AssemblerParent extends Xml {
        @Element(required = false)
        public Assembler assembler;
        @Element(required = false)
        public Xml.SelectAndMap component;
        @Element(required = false)
        public ModuleSelection moduleSelection;
        @Element(required = false, name = "if")
        public If if_;
        @Element(required = false, name = "else")
        public Else else_;

        /**
         * Built from the runtime class, so each subclass, such as AssemblyResult or If, gets its
         * own name through StringUtil.camelCaseToDashed.
         */
        public String getDefaultElementName() {
            return StringUtil.camelCaseToDashed(getClass().getSimpleName());
        }
    }

    public static class AssemblyResult extends AssemblerParent {
        @Attribute
        public String name;
    }

    public static class ModuleSelection extends Xml {
        @Attribute
        public String artifactType;
        @Attribute(required = false)
        public String groupMapping;
        @Element(required = false)
        public OurModule ourModule;
        /**
         * Includes and excludes are both inline lists under the module selection and are told
         * apart by their entry names.
         */
        @ElementList(entry = "Include", required = false, empty = false, inline = true)
        public List<Include> includes;
        @ElementList(entry = "Exclude", required = false, empty = false, inline = true)
        public List<Xml.Select> excludes;
    }

    public static class OurModule {
        /**
         * Stays true when the attribute is absent.
         */
        @Attribute(required = false)
        public boolean dependencies = true;
    }

    public static class Include extends Xml.SelectAndMap {
        @Attribute(required = false)
        public boolean dependencies = true;
    }

    public static class Conditional extends AssemblerParent {
        @Attribute(required = false)
        public String ref;
    }

    /**
     * confs is required on an if, while an else needs nothing beyond the optional ref.
     */
    public static class If extends Conditional {
        @Attribute
        public String confs;
    }

    public static class Else extends Conditional {
    }

    public static class Assembler extends Xml.Select {
        @ElementList(empty = false, required = false, inline = true)
        public List<Input> inputList;
        @ElementList(empty = false, required = false, inline = true)
        public List<Xml.Property> propsList;
    }

    public static class Input  extends AssemblerParent {
        @Attribute(required = false)
        public String ref;
        @Attribute(required = false)
        public String name;

        /**
         * Appends the input name, or "input" when the input has no name: "out" with name "src"
         * gives "out-src", and without a name "out-input".
         */
        public String appendToPath(String path){
            return path + "-" + (name != null ? name : "input");
        }
    }
}
