/*
 * Tracks the components and module selections that a component build depends on, keyed by name,
 * and derives one modification time from them together with the inherited builder modules. Entries
 * are added one at a time, and a later entry with the same key replaces the earlier one.
 * ModuleSelectionDep also expands its selected modules, and their transitive module dependencies,
 * into a flat collection of releases.
 */
package dorriria.core;

import dorriria.api.IModuleRelease;
import dorriria.conf.ConfSet;
import dorriria.util.CollectionUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ComponentCDependencies extends CDependencies
{
    public final Map<String, ComponentDep> components = new HashMap<>();
    public final Map<String, ModuleSelectionDep> moduleSelections = new HashMap<>();

    public void addComponent(ComponentDep dep)
    {
        components.put(dep.key, dep);
    }

    public void addModuleSelection(ModuleSelectionDep dep)
    {
        moduleSelections.put(dep.key, dep);
    }


    @Override
    public long lastModified()
    {
        // Starts at Long.MIN_VALUE so that any timestamp replaces it; with no builders, components
        // or selections, that value is returned unchanged.
        long r = Long.MIN_VALUE;
    
        for (Module m:builders.values())
        {
            try
            {
                // Builder modules are measured with the empty configuration set, not with any
                // selected configuration.
                r = Math.max(r, m.getCPart(ConfSet.EMPTY).lastModification());
            }
            catch (DorriRiaException e)
            {
                // lastModified declares no checked exception, so the DorriRiaException is rethrown
                // as an Error.
                throw new Error(e);
            }
        }
        for (ComponentDep cd:components.values())
        {
            r = Math.max(r, cd.cpart.lastModification());
        }
        for (ModuleSelectionDep msd:moduleSelections.values())
        {
            for (CPart cp:msd.modules)
            {
                r = Math.max(r, cp.lastModification());
            }
        }
        return r;
    }

    static class ComponentDep
    {
        final String key;
        final CPart<Component> cpart;

        public ComponentDep(String key, CPart<Component> cpart)
        {
            this.key = key;
            this.cpart = cpart;
        }
    }
    
    static class ModuleSelectionDep
    {
        final String key;
        final Collection<CPart> modules;
        final Set<EKey> excludeDependencies;
        public ModuleSelectionDep(String key, Collection<CPart> modules, Set<EKey> excludeDependencies)
        {
            this.key = key;
            this.modules = modules;
            this.excludeDependencies = excludeDependencies;
        }
        /**
         * Adds the release of each selected module even when its key is excluded; the exclusion
         * only stops the walk into that module's own dependencies, which ModuleCDependencies
         * continues with the given filter.
         */
        public void buildModuleCollection(CollectionUtil.Filter<ModuleCDependencies.AbstractDep> inclusionFilter, Collection<IModuleRelease> modules)
        {
            for (CPart cpart:this.modules)
            {
                modules.add((ModuleRelease) cpart.release);
                
                if (!excludeDependencies.contains(cpart.part.key))
                {
                    final ModuleCDependencies mcdeps = (ModuleCDependencies) cpart.getDependencies();
                    mcdeps.buildModuleCollection(inclusionFilter, modules, mcdeps.getParts().values());
                }
            }
        }
    }

}
