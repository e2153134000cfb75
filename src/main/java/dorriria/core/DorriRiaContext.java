/*
 * Holds per-element scope data, so far a single slot of named repository references, and keeps a
 * process-wide stack of active contexts. A context is built with its directory, element and type.
 * It must then get init with its parent contexts: each parent's matching property object is passed
 * to addPrototypes. newElementKey turns an XML select into an EKey, taking universe and default
 * org either from this context's element ("local") or from a looked-up repository. resolveElement
 * memoizes per source and key. It pins moving versions to a concrete revision before asking the
 * owning DorriRia for the library part. Upstream revisions are read lazily from a JSON file in the
 * element's meta directory and written back on update.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.IRepository;
import dorriria.util.FileUtil;
import dorriria.util.JSONUtil;
import dorriria.util.ObjectUtil;
import dorriria.util.PObject;
import dorriria.util.tuple.Pair;
import dorriria.xml.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Things that can vary depending on the context:
 * 
 * - repository lookups (repository names)
 *
 */
public class DorriRiaContext {

	/**
	 * Contexts nest as a stack. Every start must be matched by an end, as DorriRiaRunner.run does in
	 * a finally, so that get() always sees the innermost active context.
	 */
	private static Stack<DorriRiaContext> stack = new Stack<DorriRiaContext>();

	public static void start (DorriRiaContext context)               { stack.push(context); }
	public static void end ()                                      { stack.pop(); }
	/**
	 * Gives null when no context is active; newProblem calls this and reads the element, so it
	 * needs a pushed context.
	 */
	public static DorriRiaContext get ()                             {
		if (stack.size() == 0) {
			return null;
		}
		return stack.peek();
	}

	/**
	 * Same lookup as get, but an empty stack throws an Error rather than returning null.
	 */
	public static DorriRiaContext expect () {
		if (stack.size() == 0) {
			throw new Error();
		}
		return stack.peek();
	}

	/**
	 * DorriRiaDirectory uses builtin for the DorriRia's own directory (null element) and main for
	 * other directories; filename picks a build file name for build.
	 */
	enum Type {
		builtin,
		main,
		build,
		}

	/**
	 * Indexes into pobjs; SIZE counts the slots. The constructor and init both loop over every
	 * slot below SIZE, so a new slot needs its own index and a larger SIZE.
	 */
	private static final int REPOSITORIES    = 0;
	private static final int SIZE            = 1;
	private final PObject[] pobjs = new PObject[SIZE];

	final DorriRiaDirectory directory; 
	final Element element;
	final Type type;
	/**
	 * Non-empty only after init with at least one parent; isInited relies on this, so init with an
	 * empty collection leaves the context reported as not inited.
	 */
	private List<DorriRiaContext> parents = new LinkedList<DorriRiaContext>();
	/**
	 * Memo for resolveElement, keyed by the source name together with the dependency key.
	 */
	private Map<Pair<String, EKey>, Element> resolvedElements = new HashMap<Pair<String, EKey>, Element>();

	public DorriRiaContext (DorriRiaDirectory directory, Element element, Type type) {
		super();
		for (int i=0; i<SIZE; i++) {
			pobjs[i] = new PObject();
		}
		this.directory = directory;
		this.element = element;
		this.type = type;
	}
	
	private DorriRia dorriria() {
		return directory.dorriria;
	}

	public boolean isInited () {
		return parents.size() > 0;
	}

	/**
	 * Appends rather than replaces: a second call adds the parents again and calls addPrototypes
	 * again with them.
	 */
	public void init (Collection<DorriRiaContext> parentContexts) {
		parents.addAll(parentContexts);
		for (int i=0; i<SIZE; i++) {
			// One array per slot, filled in the parents' iteration order, so prototype j of slot i
			// is parent j's slot i.
			PObject[] prototypes = new PObject[parentContexts.size()];
			int j = 0;
			for (DorriRiaContext parentContext : parentContexts) {
				prototypes[j] = parentContext.pobjs[i];
				j++;
			}
			pobjs[i].addPrototypes(prototypes); 
		}
	}

	public RepositoryRef getRepository (String key) {
		return (RepositoryRef)pobjs[REPOSITORIES].get(key);
	}

	public void addRepository (RepositoryRef value)  {
		pobjs[REPOSITORIES].put(value.name, value);
	}

	/**
	 * Source repositories get a RepositoryRef.Source, which resolveMoving later casts non-local
	 * refs to.
	 */
	public void addRepository (String name, IRepository repository, String defaultOrg)  {
		RepositoryRef repoRef;
		if (repository instanceof AbstractSourceRepository) {
			repoRef = new RepositoryRef.Source(this, name, (AbstractSourceRepository)repository, defaultOrg);
		} else {
			repoRef = new RepositoryRef(this, name, repository, defaultOrg);
		}
		addRepository(repoRef);
	}

	/**
	 * "system" returns null without any lookup; newElementKey then uses the source name itself as
	 * the universe. An unknown name throws an Error if init was never called, otherwise a
	 * DorriRiaException carrying this context's text.
	 */
	public RepositoryRef lookupRepository (String source) throws DorriRiaException {
		if ("system".equals(source)) {
			return null;
		}
		
		RepositoryRef repo = getRepository(source); 
		if (repo == null) {
			if (! isInited()) {
				throw new Error("!" + this + " " + source);
			}
			throw DorriRiaUtil.newProblem("Bad source, no repository defined in scope '" + this + "'for '" + source +"'");
		}
		return repo;
	}
	
	public EKey newModuleKey (Xml.Select select) throws DorriRiaException {
		return newElementKey(ElementType.module, select);
	}

	/**
	 * "local" takes the universe from this context's element key, and also its org when the select
	 * gives none. Any other source takes the repository's universe and, when org is missing, its
	 * default org. "system" gives universe "system" and leaves org as selected. A non-null select
	 * version makes a tag key; otherwise branch and revision are used.
	 */
	public EKey newElementKey (ElementType type, Xml.Select select) throws DorriRiaException {
		String source = select.source;
		String name = select.name;
		String org =  select.org;

		String universe;
		if ("local".equals(select.source)) {
			if (org == null) {
				org = element.key.org;
			}
			universe = element.key.universe;
		} else {
			RepositoryRef repoRef = lookupRepository(select.source);
			if (repoRef == null) {
				universe = source;
			} else {
				universe = repoRef.getUniverse();
				
				if (org == null) {
					org = repoRef.getDefaultOrg();
				}
			}
		}

		if (select.version != null) {
			return EKey.newVersioned(type, universe, org, name, select.version);
		} else {
			return EKey.newRevision(type, universe, org, name, select.branch, select.revision);
		}
	}
	
	/**
	 * Only non-null results ever come back from the cache: a null from resolveElement_ is stored
	 * but looks like a miss, so it is recomputed on every call.
	 */
	public Element resolveElement (String source, EKey dkey) throws DorriRiaException {
		Pair<String, EKey> key = new Pair<String, EKey>(source, dkey);
		Element resolved = resolvedElements.get(key);
		
		if (resolved == null) {
			resolved = resolveElement_(source, dkey);

			resolvedElements.put(key, resolved);
		}
		return resolved;
	}

	private Element resolveLibraryPart (IRepository repo, EKey key) throws DorriRiaException {
		return dorriria().resolveLibraryPart(new RepositoryContext(repo), key);
	}

	/**
	 * Moving versions need a concrete revision first; fixed versions go straight to the
	 * repository.
	 */
	private Element resolveElement_ (String source, EKey dkey) throws DorriRiaException {
		RepositoryRef repoRef = lookupRepository(source);

		if (dkey.version.isMoving()) {
			return resolveMoving (repoRef, dkey);
		} else {
			return resolveLibraryPart(repoRef.getRepository(), dkey);
		}
	}
	
	/**
	 * In workspace mode, a workspace copy of the dependency wins, and a non-local source ref is
	 * marked as fixed to the workspace. Otherwise a non-local ref supplies its updated fixed
	 * revision, and a local ref uses the head revision of its repository. Outside workspace mode,
	 * a non-local ref must already have a fixed revision, and a local dependency reuses this
	 * element's own revision. The chosen revision replaces the one in the key's version before the
	 * library part is resolved.
	 */
	public Element resolveMoving (RepositoryRef repoRef, EKey dkey) throws DorriRiaException {
		// Locality comes from the ref's name, not from the select source.
		boolean local = "local".equals(repoRef.name);
		
		if (element.isWorkspace()) {
			Element workspaceElement = dorriria().resolveWorkspaceElement(dkey);
			if (workspaceElement != null) {
				if (! local) {
					RepositoryRef.Source srepoRef = (RepositoryRef.Source)repoRef;
					srepoRef.setFixedRevisionToWorkspace(this, dkey);
				}
				return workspaceElement;
			}
			String revision;
			if (! local) {
				RepositoryRef.Source srepoRef = (RepositoryRef.Source)repoRef;
				revision = srepoRef.getUpdatedFixedRevision(this, dkey);
			} else {
				// A local dependency needs the element's repository to ask for a head revision;
				// without one the element cannot be resolved.
				if (repoRef.getRepository() == null) {
					throw DorriRiaUtil.newProblem("'" + element.key + "' not connected to a repository, and cannot resolve local depondency '" + dkey + "' in the workspace");
				}
				RepositoryRef.Source srepoRef = (RepositoryRef.Source)repoRef;
				revision = DorriRiaUtil.getHeadRevision(srepoRef.getRepository()); 
			}
			Version newVersion = dkey.version.withRevision(revision);
			EKey newKey = dkey.withVersion(newVersion);
			return resolveLibraryPart(repoRef.getRepository(), newKey);
		}
		String revision;
		if (! local) {
			RepositoryRef.Source srepoRef = (RepositoryRef.Source)repoRef;
			revision = srepoRef.expectFixedRevision();
		} else {
			// Ties a local dependency to the same revision as the element that declares it.
			revision = element.key.version.getRevision();
		}
		Version newVersion = dkey.version.withRevision(revision);
		EKey newKey = dkey.withVersion(newVersion);
		return resolveLibraryPart(repoRef.getRepository(), newKey);
	}

	/**
	 * A file named upstream.revisions in the meta directory takes precedence whenever it exists.
	 * Otherwise the name is filename() with its suffix removed by FileUtil, plus ".revisions".
	 */
	private File getUpstreamRevisionsFile () {
		File metaDir = element.getMetaDirectory();
		
		final String oldname = "upstream.revisions";
		File old = new File(metaDir, oldname);
		if (old.exists()) {
			return old;
		}
		
		String filename = FileUtil.removeSuffix(filename()) + ".revisions";
		return new File(metaDir, filename);
	}

	/**
	 * A missing file and an unreadable file both give an empty map, so a corrupt file acts like no
	 * file. The stack trace is logged only in debug mode.
	 */
	private Map<String, String> readUpstreamRevisions () {
		File file = getUpstreamRevisionsFile();
		if (! file.exists()) {
			return new HashMap<String, String>();
		}
		try {
			return JSONUtil.readMap(new FileReader(file));
		} catch (Exception e) {
			dorriria().log("Unable to read: " + file + ", " + e.getMessage());
			if (dorriria().isDEBUG()) {
				dorriria().logger.log(e);
			}
			return new HashMap<String, String>();
		}
	}
	
	/**
	 * Null until the first getUpstreamRevisions or updateUpstreamRevisions call.
	 */
	private Map<String, String> upstreamRevisions = null;
	
	public Map<String, String> getUpstreamRevisions () {
		if (upstreamRevisions == null) {
			upstreamRevisions = readUpstreamRevisions();
		}
		return upstreamRevisions;
	}
	
	/**
	 * The cache is replaced before the write, so the in-memory map reflects the new value even
	 * when writing throws.
	 */
	public void updateUpstreamRevisions (Map<String, String> upstreamRevisions) {
		this.upstreamRevisions = upstreamRevisions;
		
		File file = getUpstreamRevisionsFile();
		try {
			JSONUtil.writeObject(new FileWriter(file), upstreamRevisions);
		} catch (Exception e) {
			throw new RuntimeException("Unable to write: " + file, e);
		}
	}
	
	@Override
	public int hashCode() {
		// Identity is directory plus type only. equals requires an DorriRiaContext argument.
		return ObjectUtil.hashOf(directory) + ObjectUtil.hashOf(type);
	}

	@Override
	public boolean equals(Object obj) {
		DorriRiaContext other = (DorriRiaContext)obj;
		
		return ObjectUtil.areEqual(directory, other.directory) && ObjectUtil.areEqual(type, other.type);
	}
	

	/**
	 * The name depends on the type: builtin, whose element is null, returns a marker instead of
	 * asking the element. toString and the revisions file name both depend on this.
	 */
	public String filename () {
		switch (type) {
		case main:
			return DorriRiaUtil.elementType2xmlName(element.getType());
		case build:
			return DorriRiaUtil.elementType2buildXmlName(element.getType());
		case builtin:
			return "<builtin>";
		default:
			throw new Error("!");
		}
	}
	
	@Override
	public String toString() {
		return directory + "," + filename();
	}
}
