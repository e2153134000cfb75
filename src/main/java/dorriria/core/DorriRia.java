/*
 * Central registry for one workspace session: it derives the workspace and library directories
 * from the home directory in the options, holds registered builders, assemblers and repository
 * providers, and caches resolved elements. Workspace elements are loaded from a project directory
 * under the workspace and recorded under the requested key with a mapping to their working key.
 * Each is then linked to an inferred source-control working copy. Library elements are fetched
 * through a repository context into a per-universe directory and cached under both the requested
 * and the typed key. Repositories named in the constructor are resolved only when first used, and
 * missing provider plugins are installed on demand.
 */
package dorriria.core;

import dorriria.api.IEBuild;
import dorriria.api.common.ElementType;
import dorriria.api.log.ISwitch;
import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.repo.http.HttpRepositoryProvider;
import dorriria.util.FileUtil;
import dorriria.util.Logger;
import dorriria.xml.Xml;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class DorriRia extends DorriRiaDirectory implements IEBuild
{
    public static final Logger ROOT_LOGGER = Logger.newRootLogger();
    
    public final Logger logger;
    
    public final Logger logger_verbose;
    
    public final GeneralOptions options;
    
    private final boolean inferWorkingCopies;
    
    public final File workspaceDir;
    
    private final String workspacePath;
    
    private final File libraryDir;

    private final String libraryPath;
    
    /**
     * Library parts.
     */
    private final Map<EKey,Element> libraryParts = new HashMap<>();
    
    
    /**
     * Workspace parts (i.e.: source code).
     */
    private final Map<EKey,Element> workspaceParts = new HashMap<>();
    
    /**
     * Maps requested keys to the working keys of their workspace projects.
     */
    private final Map<EKey, EKey> workspaceMapping = new HashMap<>();
    
    
    private final Map<EKey,AbstractAssembler> assemblers = new HashMap<>();
    private final Map<EKey,BuilderPrototype> builders = new HashMap<>();
    
    private final Map<String, AbstractRepositoryProvider> providers = new HashMap<>();
    
    
    
    
    /**
     * Uses a fresh root logger and turns working-copy inference on.
     */
    public DorriRia(GeneralOptions options)
    {
        this(options, Logger.newRootLogger(), true);
    }

    public DorriRia(GeneralOptions options, Logger logger, boolean inferWorkingCopies)
    {
        super(null, DorriRiaMode.workspace, options.home);
        this.options = options;

        this.logger = logger;
        // The switch reads options.verbose each time it is queried, so verbose logging follows the
        // option value at the moment of logging.
        this.logger_verbose = logger.newSubLogger(new ISwitch()
        {
            @Override
            public boolean isOn()
            {
                return options.verbose;
            }
        });
        this.inferWorkingCopies = inferWorkingCopies;
        
        
        // Both directories are canonicalized once so that formatAsDisplayPath can compare
        // canonical paths and cut off their stored string prefixes.
        this.workspaceDir = FileUtil.canonicalFile(getFile(".."));
        this.workspacePath = workspaceDir+"";
        this.libraryDir = FileUtil.canonicalFile(getFile("library"));
        this.libraryPath = libraryDir+"";
        
        // Only the http provider is registered up front; other types such as maven or ivy are
        // installed through expectProviderPlugin the first time a repository of that type is
        // requested.
        providers.put("http", new HttpRepositoryProvider());
        
        // These references resolve lazily, so no provider lookup happens until a repository is
        // actually asked for.
        context.addRepository(newLazyRepositoryRef("public", "http", options.publicUrl));
        context.addRepository(newLazyRepositoryRef("maven-public", "maven", "named://maven-public"));
        context.addRepository(newLazyRepositoryRef("ivy-roundup", "ivy", "named://ivy-roundup"));
        
        // Aliases delegate to the named reference on each call, so ibiblio and maven-public go
        // through the same repository lookup.
        context.addRepository(newAliasRepositoryRef("ibiblio", "maven-public"));
        context.addRepository(newAliasRepositoryRef("ivyroundup", "ivy-roundup"));
    }
    
    /**
     * RepositoryRef.getRepository cannot throw DorriRiaException, so failures surface as an Error.
     */
    private RepositoryRef newLazyRepositoryRef(String name, String type, String uri)
    {
        return new RepositoryRef(context, name, null)
        {
            @Override
            public IRepository getRepository()
            {
                try
                {
                    return DorriRia.this.getRepository(type, uri);
                }
                catch (DorriRiaException e)
                {
                    throw new Error(e);
                }
            }
        };
    }
    
    private RepositoryRef newAliasRepositoryRef(String name, String aliased)
    {
        return new RepositoryRef(context, name, null)
        {
            @Override
            public IRepository getRepository()
            {
                return context.getRepository(aliased).getRepository();
            }
        };
    }
    
    public Collection<Element> getResolvedLibraryElements()
    {
        // An untyped request caches its element a second time, so each element is listed once.
        return new LinkedHashSet<>(libraryParts.values());
    }
    
    
    
    public void log(String msg)
    {
        logger.log(msg);
    }
    
    public String formatAsDisplayPath(File f)
    {
        // The library test runs first, so a file under both directories gets the library prefix;
        // for example, with library path /h/library, /h/library/u/a.jar becomes [library]/u/a.jar.
        // Files outside both directories are returned as their canonical path.
        f = FileUtil.canonicalFile(f);
        final String fpath = f+"";
        if (f.toPath().startsWith(libraryDir.toPath()))
        {
            return "[library]"+fpath.substring(libraryPath.length());
        }
        if (f.toPath().startsWith(workspaceDir.toPath()))
        {
            return "[workspace]"+fpath.substring(workspacePath.length());
        }
        return fpath;
    }

    public boolean isVerbose()
    {
        return options.verbose;
    }

    public boolean isDEBUG()
    {
        return options.debug;
    }

    public File getLibraryDirectory()
    {
        return libraryDir;
    }
    
    public File getUniverseDirectory(String universe)
    {
        return new File(libraryDir, universe);
    }

    public File getCredentialsFile(String path)
    {
        return getFile("credentials/"+path);
    }
    
    
    
    public void registerBuilder(EKey key, BuilderPrototype builder)
    {
        builders.put(key, builder);
    }

    /**
     * This overload differs only in argument type; it stores an assembler, which expectAssembler
     * looks up, not a builder.
     */
    public void registerBuilder(EKey key, AbstractAssembler assembler)
    {
        assemblers.put(key, assembler);
    }
    
    public void registerRepositoryProvider(String type, AbstractRepositoryProvider plugin)
    {
        providers.put(type, plugin);
    }
    /**
     * Unregistered keys raise a problem instead of returning null.
     */
    public BuilderPrototype expectBuilder(EKey key) throws DorriRiaException
    {
        final BuilderPrototype r = builders.get(key);
        if (r == null)
        {
            throw DorriRiaUtil.newProblem("Unknown builder: "+key);
        }
        return r;
    }
    
    public AbstractAssembler expectAssembler(EKey key) throws DorriRiaException
    {
        final AbstractAssembler r = assemblers.get(key);
        if (r == null)
        {
            throw DorriRiaUtil.newProblem("Unknown assembler: "+key);
        }
        return r;
    }
    
    
    
    
    /**
     * The context is started before the element is created and ended in finally, so it is closed
     * even when parsing the declaration fails.
     */
    private Element newPart(DorriRiaMode mode, ElementNature nature, File projectDir, EKey key) throws DorriRiaException
    {
        DorriRiaContext.start(context);
        try
        {
            return newElement(mode, projectDir, key, nature);
        }
        finally
        {
            DorriRiaContext.end();
        }
    }

    private Element newElement(DorriRiaMode mode, File projectDir, EKey key, ElementNature nature) throws DorriRiaException
    {
        final Element r = newElement_(mode, projectDir, key, nature);
        
        // The declaration is parsed from the meta directory, using the file name for the key's
        // type, and attached to the element before it is returned.
        final Xml.DorriRiaRoot declaration = (Xml.DorriRiaRoot) DorriRiaUtil.parseXml(this, key, new File(r.getMetaDirectory(), DorriRiaUtil.elementType2xmlName(key.type)));
        r.initDeclaration(declaration);
        
        
        return r;
    }
 
    private Element newElement_(DorriRiaMode mode, File projectDir, EKey key, ElementNature nature) throws DorriRiaException
    {
        switch(key.type)
        {
        case component:
            return new Component(mode, projectDir, this, key, nature);
        case module:
            return new Module(mode, projectDir, this, key, nature);
        }
        // Only component and module keys produce an element; any other type ends in an Error.
        throw new Error("!");
    }

    

    /**
     * Returns the working key the given key was mapped to by {@link #newWorkspaceElement(EKey)},
     * or the key itself if it has no mapping.
     */
    public EKey remapKey(EKey key)
    {
        final EKey wkey = workspaceMapping.get(key);
        if (wkey != null)
        {
            return wkey;
        }
        return key;
    }
    
    /**
     * Creates an element on specified workspace directory, assigns a version of 'workspace'.
     * Returns null if no workspace place found.
     * @throws DorriRiaException if dorriria-wide error, parsing excpetion for instance.
     */
    public Element newWorkspaceElement(EKey key) throws DorriRiaException
    {
        final String projectName = key.getDefaultWorkspaceName();
        final File projectDir = new File(workspaceDir, projectName);
        // The project directory is the key's default workspace name under the workspace; when it
        // exists, the requested key is mapped to a working key built from that directory, which
        // remapKey later returns.
        if (projectDir.exists())
        {
            final EKey wkey = EKey.newWorkingKey(key.type, projectDir);
            workspaceMapping.put(key, wkey);
            return newPart(DorriRiaMode.workspace, ElementNature.source, projectDir, wkey);
        }
        return null;
    }
    
    
    public boolean hasWorkspaceElement(EKey key)
    {
        // Applies the same directory test as newWorkspaceElement without creating an element or
        // recording a mapping.
        final String projectName = key.getDefaultWorkspaceName();
        final File projectDir = new File(workspaceDir, projectName);
        return projectDir.exists();
    }
    
    /**
     * If not already there, get it from workspace, assigns a workingcopy, and return the part.
     * If none can be found on workspace side, null is returned.
     * If nothing changed, return the previously created part.
     */
    public Element resolveWorkspaceElement(EKey key) throws DorriRiaException
    {
        
        // Elements are cached under the requested key, not the working key; a missing workspace
        // directory yields null, which is not cached, so a later call checks the directory again.
        Element r = workspaceParts.get(key);
        if (r == null)
        {
            r = newWorkspaceElement(key);
            if (r != null)
            {
                workspaceParts.put(key, r);
                
                // The working copy is inferred from the file returned by javaFile; without one,
                // the repository is explicitly set to null.
                final AbstractWorkingCopy wc = inferWorkingCopy(r.javaFile());
                
                if (wc != null)
                {
                    r.setRepository(wc.getRepository());
                    r.setWorkingCopy(wc);
                }
                else
                {
                    r.setRepository(null);
                }
            }
        }
        return r;
    }
    
    
    
    
    /**
     * Resolves a library element from the repository context's universe directory,
     * fetching its meta data first. Resolved elements are cached by key.
     */
    public Element resolveLibraryPart(RepositoryContext repoContext, EKey key) throws DorriRiaException
    {
        // Keys with the workspace revision are rejected here, but only when assertions are
        // enabled.
        assert ( !"workspace".equals(key.version.getRevision()));
        Element r = libraryParts.get(key);
        if (r == null)
        {
            final EKey requestedKey = key;
            // apply repo specifics
            final String universe = repoContext.getUniverse();
            final File universeDir = new File(getLibraryDirectory(), universe);
            // Meta data is fetched into the key's subdirectory of the universe directory named by
            // the repository context, and the nature is determined from what was fetched there.
            final File dir4version = key.getSubDirectory(universeDir);

            // create/init
            repoContext.fetchMeta(key, dir4version);
            
            // determine nature
            final ElementNature nature = repoContext.determineNature(key, dir4version);

            // An untyped key gets its type from the fetched directory, and the element is cached
            // under that typed key and under the requested one.
            if (key.type == null)
            {
                final ElementType type = DorriRiaUtil.determineElementType(dir4version);
                key = key.withType(type);
            }
            
            // resolve
            r = newPart(DorriRiaMode.library, nature, dir4version, key);
            
            // keep repo
            r.setRepository(repoContext.repo);
            
            libraryParts.put(key, r);
            libraryParts.put(requestedKey, r);
        }
        return r;
    }
    
    
    public AbstractRepositoryProvider expectProviderPlugin(String repoType) throws DorriRiaException
    {
        AbstractRepositoryProvider r = providers.get(repoType);

        // A missing provider is installed once and cached under its type, so later requests reuse
        // it.
        if (r == null)
        {
            // try to install
            r = InstallRepoProvider.install(this, repoType);
            
            providers.put(repoType, r);
        }
        return r;
    }
    
    public String inferRepositoryType(File dir)
    {
        if (new File(dir, ".svn").isDirectory())
        {
            return "svn";
        }
        return null;
    }
    
    public AbstractWorkingCopy inferWorkingCopy(File dir) throws DorriRiaException
    {
        try
        {
            // Returns null when inference is turned off by the constructor flag or when the
            // directory has no .svn subdirectory, the only type inferRepositoryType recognizes.
            if (!inferWorkingCopies)
            {
                return null;
            }
            
            final String type = inferRepositoryType(dir);
            if (type == null)
            {
                return null;
            }
            final AbstractRepositoryProvider prov = expectProviderPlugin("svn");
            
            return prov.getWorkingCopy(dir);
        }
        catch (RepositoryPluginException e)
        {
            // Provider failures are rethrown with the directory's display path in the message.
            throw DorriRiaUtil.wrapPluginException("Could not infer source control for dir '"+formatAsDisplayPath(dir)+"'", e);
        }
    }
    
    public IRepository getRepository(String repositoryType, String repositoryUrl) throws DorriRiaException
    {
        final AbstractRepositoryProvider prov = expectProviderPlugin(repositoryType);
        
        try
        {
            return prov.getRepository(repositoryUrl);
        }
        catch (RepositoryPluginException e)
        {
            // Plugin failures are rethrown with the repository URL in the message.
            throw DorriRiaUtil.wrapPluginException("Could not creat repository '"+repositoryUrl+"'", e);
        }
    }
    
    public IRepository getRepository(Xml.Repository repoXml) throws DorriRiaException
    {
        return getRepository(repoXml.type, repoXml.url);
    }
    
    
}
