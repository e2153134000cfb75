/*
 * Configuration-bound part of a component that creates the component's build, Eclipse and release
 * objects and derives the release file name from the component's output name template plus
 * configuration suffixes. releaseFile places that name in the component's release directory, and
 * newRelease wraps that file.
 */
package dorriria.core;

import dorriria.conf.ConfSet;
import dorriria.util.NameTemplate;
import dorriria.xml.ComponentXml;
import dorriria.xml.Xml;

import java.io.File;

public class ComponentCPart extends CPart<Component>
{

    public ComponentCPart(Component component, ConfSet conf, ConfSet confSelected)
    {
        super(component, conf, confSelected);
    }

    @Override
    public BuildProject newBuildProject()
    {
        return new ComponentBuildProject(this);
    }
    
    @Override
    public EclipseProject newEclipseProject()
    {
        return new EclipseProject<Part>(this){};
    }

    
    @Override
    public Release newRelease()
    {
        return new ComponentRelease(releaseFile());
    }

    
    public String releaseFileName()
    {
        String r = part.getNameTemplateOfOutput().apply(new NameTemplate.Model()
        {
            public String getValue(String varname)
            {
                // Only the variables confs and version get values; any other variable gets null
                // from this model.
                if ("confs".equals(varname))
                {
                    // TODO configurations not used in names shall not be considered.
                    return getConfigurationSelected().asFileTrailingPart(part.getConfsNotUsedInName());
                }
                else if ("version".equals(varname))
                {
                    return part.key.version+"";
                }
                else
                {
                    return null;
                }
            }
        });
        
        r = r + getAdditionalSuffixes();
        
        return r;
    }
    
    public File releaseFile()
    {
        return new File(part.getReleaseDirectory(), releaseFileName());
    }
    
    
    public String getAdditionalSuffixes()
    {
        String r = "";

        // Suffixes are appended in declaration order for each declared configuration that the
        // current configuration includes and that has a suffix; for example, included
        // configurations with suffixes dbg and x64 give ".dbg.x64", and none gives an empty
        // string.
        for (Xml.Configuration c:part.getDeclaration().configurations)
        {
            if (this.getConfiguration().includes(c.name) && c.suffix != null)
            {
                r += "." + c.suffix;
            }
        }
        return r;
    }
}
