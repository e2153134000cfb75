/*
 * Command-line runner that resolves one element from its coordinates, then either builds a release
 * of it or gathers its sources into a zip archive. main fills Options from the arguments, and
 * exits with status 1 if there are any parse errors or the home directory is missing. go logs the
 * options worth showing, builds the first key, and resolves it inside a DorriRiaContext, replacing
 * a head revision with the real one. It then passes the part to the inherited go with either
 * fetch_source or build_release. copySource or copyRelease reads the principalRelease and releases
 * fields, which are not declared here, after that build.
 */
package dorriria;

import dorriria.api.common.ElementType;
import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.core.CPart;
import dorriria.core.Component;
import dorriria.core.ComponentRelease;
import dorriria.core.DorriRiaContext;
import dorriria.core.DorriRiaDirectory;
import dorriria.core.DorriRiaException;
import dorriria.core.DorriRiaRunner;
import dorriria.core.DorriRiaUtil;
import dorriria.core.EKey;
import dorriria.core.Element;
import dorriria.core.GeneralOptions;
import dorriria.core.Part;
import dorriria.core.Release;
import dorriria.core.RepositoryContext;
import dorriria.core.RepositoryRef;
import dorriria.core.Task;
import dorriria.core.Version;
import dorriria.options.DisplayOrder;
import dorriria.options.OptionsUtil;
import dorriria.options.Required;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.StringUtil;

import java.io.File;
import java.util.List;

public class DoRelease extends DorriRiaRunner {
    
    /**
     * The same object handed to the superclass constructor, kept here with its concrete type so
     * the release-specific fields can be read.
     */
    final Options options;
    
    @DisplayOrder({
        "org",
        "name",
        "branch",
        "revision",
        "version",
        "confs",
        "",
        "repositoryUrl",
        "repositoryType",
        "",
        "outputLibrary",
        "outputDirectory"
    })
    public static class Options extends GeneralOptions {
        
        // Left null by default and passed unchanged as the element type to both EKey factories in
        // getFirstKey.
        public ElementType elementType = null;

        @Required
        public String org = null;
        
        @Required
        public String name = null;

        // Version elements
        
        public String branch   = "trunk";
        
        // With the default "head", resolveFirst asks the source repository for its current head
        // revision and rebuilds the key with it.
        public String revision   = "head";
        
        /** supercedes branch and revision */
        public String version = "";

        // Configuration

        public String confs = "";
        
        // Chooses between two paths in go: fetch_source followed by copySource, or build_release
        // followed by copyRelease.
        public boolean source = false;

        // Release coordinatates
        
        public File outputLibrary = null;
        
        // A relative default, so it resolves against the process working directory; go logs it
        // only when it differs from this default.
        public File outputDirectory = new File("releases");

        // Workspace
        
        public String repositoryUrl = null;
        
        // Read only together with repositoryUrl; with no URL the repository is guessed and this
        // value is ignored.
        public String repositoryType = "svn";
        
        // A non-empty version makes getFirstKey build a versioned key, and branch and revision are
        // then ignored.
        boolean hasVersion() {
            return !StringUtil.isEmptyString(version);
        }
    }
    
    public static void main(String args[]) throws Exception {
        
        // Printing the option list skips interpretation, validation and the run.
        if (OptionsUtil.isPrintOptions(args)) {
            System.err.println(OptionsUtil.formatOptions(Options.class));
        }
        else {
            System.err.println("Pass argument ? to print out options");

            DoRelease.Options options = new DoRelease.Options();
            List<String> errors = OptionsUtil.interpret(options, args);
            // The home check is added to the same error list, so a bad home is reported together
            // with any argument errors before exiting.
            if (!options.home.exists()) {
                errors.add("_dorriria directory does not exist: " + options.home);
            }

            if (errors.size() > 0) {
                for (String e : errors) {
                    System.err.println(e);
                }
                System.exit(1);
            }
            
            new DoRelease(options).run();
        }
    }
    
    public DoRelease(Options options) {
        super(options);
        this.options = options;
    }
    
    /**
     * With version "1.2" the key is versioned as 1.2 whatever branch says; with no version the
     * defaults give a revision key on trunk at head.
     */
    private EKey getFirstKey() throws DorriRiaException {
        if(options.hasVersion()) {
            return EKey.newVersioned(options.elementType, null, options.org, options.name, options.version);
        }
        else {
            return EKey.newRevision(options.elementType, null, options.org, options.name, options.branch, options.revision);
        }
    }
    
    @Override
    public void go() throws Exception {
        // report key-value pairs
        log("////////////////////////////////////////////////////////////");
        // Only fields worth showing are printed. Branch and revision appear only when no version
        // overrides them, repositoryType only when a URL was given, boolean flags only when set,
        // outputDirectory only when changed, and home only in debug mode.
        log(OptionsUtil.formatOptionValues(options, new CollectionUtil.Filter<String>() {
            @Override 
            public boolean accept(String field) {
                // A fresh Options is built on each call only to compare outputDirectory against
                // its default value.
                Options defaults = new Options();
                Object value = OptionsUtil.getValue(options, field);
                if("branch".equals(field) || "revision".equals(field)) {
                    return StringUtil.isEmptyString(DoRelease.this.options.version);
                }
                else if("repositoryType".equals(field)) {
                    return !StringUtil.isEmptyString(DoRelease.this.options.repositoryUrl);
                }
                else if ("noSkipping".equals(field) || "verbose".equals(field) || "debug".equals(field)) {
                    return value == Boolean.TRUE;
                }
                else if("home".equals(field)) {
                    return DoRelease.this.options.debug;
                }
                else if("outputDirectory".equals(field)) {
                    return !DoRelease.this.options.outputDirectory.equals(defaults.outputDirectory);
                }
                else {
                    return !StringUtil.isEmptyString(value);
                }
            }
        }));
        log("////////////////////////////////////////////////////////////");
        log("");

        
        // resolve first key
        EKey key = getFirstKey();
        // Resolution needs the repository context, so it happens before any build task runs.
        Part part = resolveFirst(key);
        
        // build
        if(options.source) {
            // The source path passes the first key to copySource, but the archive name there comes
            // from principalRelease.
            go(part, options.confs, Task.fetch_source);
            copySource(part.key);
        }
        else {
            go(part, options.confs, Task.build_release);
            copyRelease();
        }
    }
    
    
    
    /**
     * All resolution happens inside an DorriRiaContext. The finally block ends that context even
     * when resolution throws.
     */
    private Part resolveFirst(EKey key) throws Exception {
        // Steps run in order: fill a missing org, locate the source repository, swap head for a
        // concrete revision, then resolve the part.
        DorriRiaContext.start(dorriria.context);
        try {
            
            // add organization if local repo has default organization
            if(StringUtil.isEmptyString(key.org)) {
                // A missing org is filled only when a repository named "local" is registered;
                // otherwise the key keeps its empty org.
                RepositoryRef repoRef = dorriria.context.lookupRepository("local");
                if(repoRef != null) {
                    key = key.withOrg(repoRef.getDefaultOrg());
                }
            }
            
            RepositoryContext repoContext = new RepositoryContext(locateInitialSourceRepository(key));
            
            // substitute for head if necessary
            Version version = key.version;
            // For example, branch trunk at head with a repository reporting revision 1234 becomes
            // the key trunk/1234 before resolution.
            if (version.isHead()) {
                
                AbstractSourceRepository repo = repoContext.expectSourceRepo(key);
                String revision = DorriRiaUtil.getHeadRevision(repo);
                
                logger.log("");
                logger.log("head -> " + revision);
                logger.log("");
                
                version = Version.newRevision(version.getBranch(), revision);
                key = key.withVersion(version);
            }
            
            // Resolution runs with the pinned key, so later steps see a concrete revision rather
            // than head.
            return (Part)dorriria.resolveLibraryPart(repoContext, key);
        }
        finally {
            DorriRiaContext.end();
        }
    }
    
    /**
     * Returns null when the directory has no working copy, so the caller can fall through to the
     * next place to look.
     */
    private IRepository useRepo(ILogger logger, File workspace, String path) throws DorriRiaException {
        AbstractWorkingCopy workingCopy = dorriria.inferWorkingCopy(new File(workspace, path));
        if(workingCopy != null) {
            IRepository repo = workingCopy.getRepository();
            logger.log("... using location [workspace]/" + path + " to locate repository");
            logger.log("Repository: " + repo);
            return repo;
        }
        else {
            logger.log("[workspace]/" + path + " exists, but not linked to a repository");
            return null;
        }
    }
    
    /**
     * Repository lookup order: an explicit repositoryUrl, then the element's own workspace
     * directory, then the working copy at _dorriria/seed. The result may still be null if none of
     * these is linked.
     */
    private IRepository locateInitialSourceRepository(EKey key) throws Exception {
        if(options.repositoryUrl != null) {
            return dorriria.getRepository(options.repositoryType, options.repositoryUrl);
        }
        else {
            ILogger logger = dorriria.logger.newSubLogger("Guess initial repository");
            logger.log("No repository supplied, attempting to guess repository");
            logger.log("");
            
            // look to see if part is in workspace
            DorriRiaDirectory elementDir = dorriria.resolveWorkspaceElement(key);
            
            // When the element directory exists but is not linked, the code goes on to the seed
            // rather than failing.
            if(elementDir != null) {
                // Only the directory's name is used, and it is resolved again under the workspace
                // directory.
                IRepository repo = useRepo(logger, dorriria.workspaceDir, elementDir.javaFile().getName());
                if(repo != null) {
                    return repo;
                }
            }
            else {
                logger.log("... " + key + " not in workspace");
            }
            
            // look for seed
            return useRepo(logger, dorriria.workspaceDir, "_dorriria/seed");
        }
    }
    
    /**
     * Component releases use their own source file name; any other part uses its full name and
     * version. It reads principalRelease, so it is only usable after the build.
     */
    private String sourceReleaseName() {
        Part part = principalRelease.part;
        if(part instanceof Component) {
            return ((Component)part).releaseSourceFileName();
        }
        else {
            return part.key.fullnameAndVersion();
        }
    }
    
    void copySource(EKey key) throws Exception {
        
        String sourceReleaseName = sourceReleaseName();
        
        // Same value as sourceReleaseName above; the staging directory and the archive share this
        // base name.
        File releaseDir = new File(options.outputDirectory, sourceReleaseName());
        
        log("");
        log("Releasing to library: " + dorriria.formatAsDisplayPath(releaseDir));
        
        // The staging tree mirrors a dorriria home: library elements go under
        // _dorriria/library/dorriria, and seed files under _dorriria/seed.
        File library = new File(releaseDir, "_dorriria/library/dorriria");
        File seed = new File(releaseDir, "_dorriria/seed");
        
        library.mkdirs();
        seed.mkdirs();
        
        // Elements without a meta directory are skipped. Source parts also get their project
        // directory copied into the same per-element directory as their meta files.
        for(Element e : dorriria.getResolvedLibraryElements()) {
            if(e.hasMetaDirectory()) {
                File releasePartDir = e.key.getSubDirectory(library);
                releasePartDir.mkdirs();
                
                File builtMeta = e.getMetaDirectory();
                FileUtil.copyToDir(builtMeta, releasePartDir);
                
                if(e instanceof Part) {
                    Part part = (Part)e;
                    if(part.isSource()) {
                        File builtSource = part.getProjectDirectory();
                        FileUtil.copyToDir(builtSource, releasePartDir);
                    }
                }
            }
        }
        
        // The seed version and build.xml files from the dorriria home are bundled so the unpacked
        // archive has its own seed.
        FileUtil.copyToDir(new File(dorriria.javaFile(), "seed/version"), seed);
        FileUtil.copyToDir(new File(dorriria.javaFile(), "seed/build.xml"), seed); 

        // The archive sits beside the staging directory in outputDirectory, named like
        // "<name>-source.zip".
        File archive = new File(options.outputDirectory, sourceReleaseName + "-source.zip"); 

        log("Archiving library as: " + dorriria.formatAsDisplayPath(archive));
        
        // The zip keeps the staging directory's own name as its top entry.
        FileUtil.zipDirectoryIncludeName(archive, releaseDir);
        
        // The staging directory is removed once zipped, leaving only the archive in
        // outputDirectory.
        FileUtil.deleteDir(releaseDir);
    }
    
    void copyRelease() throws Exception {
        
        // With no outputLibrary the per-part library copy is skipped, but a component is still
        // copied to outputDirectory below.
        File releaseLib = options.outputLibrary;
        if(releaseLib != null) {
            
            log("");
            log("Releasing to library: " + dorriria.formatAsDisplayPath(releaseLib));
            
            // Each built part gets its own key-based directory in the library, holding a release
            // folder with the built file and a meta folder with its descriptor.
            for(CPart cpart : releases) {
                Part builtPart = cpart.part;
                Release builtRelease = cpart.release;
    
                // The descriptor file name comes from the part's element type.
                File builtMeta = new File(
                            builtPart.getMetaDirectory(), DorriRiaUtil.elementType2xmlName(builtPart.getType()));
                File builtPlugin = new File(
                            builtPart.getMetaDirectory(), "build-plugin.xml");
        
                File releasePartDir = builtPart.key.getSubDirectory(releaseLib);
                File releaseReleaseDir = new File(releasePartDir, "release");
                File releaseMetaDir = new File(releasePartDir, "meta");
                
                releaseReleaseDir.mkdirs();
                releaseMetaDir.mkdirs();
                
                FileUtil.copyToDir(builtRelease.getFile(), releaseReleaseDir);
                FileUtil.copyToDir(builtMeta, releaseMetaDir);
                // The plugin descriptor is optional and is copied only when the build produced
                // one.
                if(builtPlugin.exists()) {
                    FileUtil.copyToDir(builtPlugin, releaseMetaDir);
                }
            }
        }
        
        // Only a principal release that is a Component is copied to outputDirectory, and the cast
        // to ComponentRelease relies on that pairing.
        if(principalRelease.part instanceof Component) {
            File releaseDir = options.outputDirectory;
            if(releaseDir != null) {
                releaseDir.mkdirs();
                ComponentRelease release = (ComponentRelease)principalRelease.release;
                
                log("");
                log("Copying released component");
                log("    " + dorriria.formatAsDisplayPath(release.getFile()));
                log("  ->" + dorriria.formatAsDisplayPath(releaseDir));
                
                FileUtil.copyToDir(release.getFile(), releaseDir);
            }
        }
    }
}
