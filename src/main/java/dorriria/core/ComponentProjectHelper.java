/*
 * Reads a component's component-assembly.xml once and walks its assembly tree, starting at the
 * result named by the assembly's release attribute. AssemblyVisitor hands each node to
 * visitComponent, visitModuleSelection or visitAssembler. It follows assembler inputs either
 * inline or by reference to another named result, and it resolves if/else branches against a
 * configuration, or visits both branches when none is given. getBuildDependencies uses such a walk
 * to gather every reachable assembler as a build dependency.
 */
package dorriria.core;

import dorriria.conf.ConfSet;
import dorriria.xml.ComponentXml;
import dorriria.xml.Xml;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ComponentProjectHelper extends ProjectHelper
{
    final Component component;
    private ComponentXml.DorririaComponentAssembly buildXml;

    ComponentProjectHelper(Component component)
    {
        super(component);
        this.component = component;
    }
    
    @Override
    public ComponentXml.DorririaComponentAssembly getBuildXml() throws DorriRiaException
    {
        // The parsed assembly file is cached in buildXml, so later calls return the same object
        // without parsing again.
        if (buildXml == null)
        {
            final File f = new File(component.getMetaDirectory(), "component-assembly.xml");
            buildXml = (ComponentXml.DorririaComponentAssembly) DorriRiaUtil.parseXml(component.dorriria, component.key, f);
        }
        return buildXml;
    }
    
    public ComponentXml.Assembly getAssemblyXml() throws DorriRiaException
    {
        return getBuildXml().assembly;
    }
    
    @Override
    public Iterable<? extends Xml.Select> getBuildDependencies(ConfSet configuration) throws DorriRiaException
    {
        // A set is used so that duplicate assemblers collected during the walk are kept once.
        final Collection<Xml.Select> r = new HashSet<>(10);
        new AssemblyVisitor(configuration)
        {
            @Override
            public void visitAssembler(String path, ComponentXml.Assembler assembler)
            {
                r.add(assembler);
            }
        }.go();
        return r;
    }


    /**
     * Reads the cached buildXml field directly, so getBuildXml must already have run; go calls it
     * before any lookup. Returns null for an unknown name, which recurse then ignores.
     */
    ComponentXml.AssemblyResult getAssemblyResult(String name)
    {
        for (ComponentXml.AssemblyResult a: buildXml.assembly.assemblyResults)
        {
            if (name.equals(a.name))
            {
                return a;
            }
        }
        return null;
    }

    abstract class AssemblyVisitor
    {
        final ConfSet configuration;
        
        /**
         * A visitor built without a configuration walks both branches of every if.
         */
        AssemblyVisitor()
        {
            this(null);
        }
    
        AssemblyVisitor(ConfSet configuration)
        {
            this.configuration = configuration;
        }
        
        void go() throws DorriRiaException
        {
            final String startRef = getBuildXml().assembly.release;
            recurse(startRef, getAssemblyResult(startRef));
        }
        
        
        
        void visitComponent(String path, Xml.SelectAndMap component)
        {
        }
    
    
        void visitModuleSelection(String path, ComponentXml.ModuleSelection moduleSelection)
        {
        }
    
    
        void visitAssembler(String path, ComponentXml.Assembler assembler)
        {
        }
        
        /**
         * Holds the paths of named results already entered through a conditional reference, so
         * each such result is walked at most once per visitor.
         */
        Set<String> norecurse = new HashSet<>();
        void recurseNamed(String path, ComponentXml.AssemblerParent parent) throws DorriRiaException
        {
            if (norecurse.contains(path))
            {
                return;
            }
            norecurse.add(path);
            
            recurse(path, parent);
        }

        void recurse(String path, ComponentXml.AssemblerParent parent) throws DorriRiaException
        {
            if (parent == null)
            {
                return;// for <else>
            }
            if (parent.component != null)
            {
                visitComponent(path, parent.component);
            }
            else if (parent.moduleSelection != null)
            {
                visitModuleSelection(path, parent.moduleSelection);
            }
            else if (parent.assembler != null)
            {
                visitAssembler(path, parent.assembler);
                
                for (ComponentXml.Input i:parent.assembler.inputList)
                {
                    // An input either names another assembly result, which is looked up and walked
                    // under its own name, or holds its content inline, which is walked under the
                    // current path extended by the input.
                    if (i.ref != null)
                    {
                        recurse(i.ref, getAssemblyResult(i.ref));
                    }
                    else
                    {
                        final String path2 = i.appendToPath(path);
                        
                        recurse(path2, i);
                    }
                }
            }
            else if (parent.if_ != null)
            {
                // With a configuration, the if branch is taken only when the configuration
                // includes all listed confs, and the else branch otherwise; without one, both are
                // walked, so a path "out" becomes "out_if" and "out_else".
                if (configuration != null)
                {
                    final ConfSet confs = DorriRiaUtil.parseConfSet(parent.if_.confs);
                    if (configuration.includesAll(confs))
                    {
                        recurseConditional(path, parent.if_);
                    }
                    else
                    {
                        recurseConditional(path, parent.else_);
                    }
                }
                else
                {
                    recurseConditional(path + "_if", parent.if_);
                    recurseConditional(path + "_else", parent.else_);
                }
            }
            else
            {
                throw DorriRiaUtil.newProblem("Sub element of "+parent.getDefaultElementName()+" does not contain <component/>,<module-selection/>,<assembler/>,<if/>");
            }
        }

        void recurseConditional(String path, ComponentXml.Conditional parent) throws DorriRiaException
        {
            // A missing else gives a null parent, which recurse ignores; a branch with a ref jumps
            // to that named result, while a branch without one is walked as a node in its own
            // right.
            if (parent != null && parent.ref != null)
            {
                recurseNamed(parent.ref, getAssemblyResult(parent.ref));
            }
            else
            {
                recurse(path, parent);
            }
        }
    }
    
    
    
}
