/*
 * Plans the work for one build subject and the builder modules it needs. The constructor registers
 * the plan in the runner's buildPlans map under its key. resolveAndConfigure then configures the
 * subject, resolves its builders into builderPlans keys, and recurses into each builder plan.
 * buildActionList walks the same keys first, so builder actions are queued before the subject's
 * own, and buildActionListForPart turns one configured part into fetch, build, clean or IDE
 * actions whose status is computed from the state on disk. The resolveContext methods load
 * repositories and used modules into a context before dependencies are looked up.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.repo.IRepository;
import dorriria.conf.ConfSet;
import dorriria.util.WorkMarker;
import dorriria.xml.Xml;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A build plan registers itself in the runner under its key and
 *  collects the plans of the builders it depends on.
 */
public abstract class BuildPlan {
	final DorriRia dorriria;
	final DorriRiaRunner runner;
	final ILogger logger;
	final Object key;
	/**
	 * Keys of builder plans, kept in insertion order without duplicates, so each builder is
	 * visited once per plan in the order it was found.
	 */
	protected final Set<Object> builderPlans = new LinkedHashSet<Object> ();
	
	public BuildPlan(DorriRiaRunner runner, ILogger logger, Object key) {
		this.dorriria = runner.dorriria;
		this.runner = runner;
		this.logger = logger;
		this.key = key;
		
		// Runs during construction and calls getKey before any subclass constructor body, so an
		// override of getKey must not rely on subclass fields.
		runner.buildPlans.put(getKey(), this);
	}
	
	public Object getKey() {
		return key;
	}

	public abstract CPart expectLoneCPart() throws DorriRiaException;

	protected abstract void resolveBuilders(Scope scope) throws DorriRiaException;
	protected abstract void resolveAndConfigure_(Scope scope, Scope builderScope) throws DorriRiaException;
	protected abstract void buildActionList_(ActionQueue queue, Task task) throws Exception;
	
	public void resolveAndConfigure(Scope scope, Scope builderScope) throws DorriRiaException {
		logger.setProvisionalHeading("\n--- Subject ---");
		logger.log(getKey() + " " + scope);
		resolveAndConfigure_(scope, builderScope);
		
		logger.setProvisionalHeading("\n--- Resolve Builders ---");
		resolveBuilders(scope);
		logger.setProvisionalHeading(null);

		for (Object subKey: builderPlans) {
			// Builder plans get builderScope for both arguments, so builders of builders are also
			// resolved in the builder scope.
			ModuleBuildPlan subPlan = (ModuleBuildPlan) runner.buildPlans.get(subKey);
			subPlan.resolveAndConfigure(builderScope, builderScope);
		}
	}
	
	public void buildActionList(ActionQueue queue, Task task) throws Exception {
		for (Object subKey: builderPlans) {
			BuildPlan subPlan = runner.buildPlans.get(subKey);
			subPlan.buildActionList(queue, task);
			
			// Eclipse setup of a module also builds releases of its builders
			if (task == Task.eclipse_setup && this instanceof ModuleBuildPlan) {
				subPlan.buildActionList(queue, Task.build_release);
			}
		}
		buildActionList_(queue, task);
	}
	
	protected void buildActionListForPart(ActionQueue queue, Task task, CPart cpart) throws Exception {
		Part part = cpart.getPart();
		
		// Parts outside the workspace are fetched first: source parts into their project
		// directory, released parts into their configuration's release directory, each guarded by
		// a marker in that directory.
		if (!part.isWorkspace()) {
			if (part.isSource()) {
				WorkMarker marker = new WorkMarker(part.getProjectDirectory());
				Action.FetchSource action = new Action.FetchSource(marker, part);
				queue.add(action);
			} else {
				String confDir = cpart.configuration.asDirectoryName();
				WorkMarker marker = new WorkMarker(new File(part.getReleaseDirectory(), confDir));
				queue.add(new Action.FetchArtifacts(marker, cpart));
			}

			// IDE tasks are allowed only on workspace parts.
			if (task.isIDE()) throw new Error("Tried to do IDE task on a library part");

			// fetch_source needs nothing beyond the fetch; workspace parts skip fetching entirely.
			if (task == Task.fetch_source) return;
		}
		
		switch (task) {
		case build_release:
			if (part.isSource()) {
				BuildProject bproject = cpart.createBuildProject();
				ActionStatus status;
				if (bproject.isDirty()) {
					status = ActionStatus.dirty;
				} else {
					status = bproject.isClean() ? ActionStatus.todo : ActionStatus.done;
				}
				queue.add(new Action.BuildRelease(status, cpart, runner));
			}
			break;
		case build_clean:
			if (part.isSource()) {
				ActionStatus status = part.buildIsClean() ? ActionStatus.done : ActionStatus.todo;
				queue.add(new Action.BuildClean(status, cpart));
			}
			break;
		case eclipse_setup:
			// Only workspace parts get an eclipse setup action; other parts add nothing here.
			if (part.isWorkspace()) {
				EclipseProject eproject = cpart.createEclipseProject();
				ActionStatus status = eproject.isProjectDirty() ? ActionStatus.dirty : ActionStatus.todo;
				queue.add(new Action.EclipseSetup(status, cpart));
			}
			break;
		case eclipse_unsetup: {
			cpart.createEclipseProject();
			ActionStatus status = ActionStatus.todo;
			queue.add(new Action.EclipseUnsetup(status, cpart));
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Builds the log text for one resolution: the key alone when the version stayed the same,
	 * otherwise the key followed by the version it resolved to.
	 */
	private String resolutionMessage(EKey k1, EKey k2) {
		if (k1.version.equals(k2.version)) {
			return "" + k1;
		} else {
			return k1 + " -> " + k2.version;
		}
	}

	/**
	 * Resolution messages this plan has already logged, so resolving the same key to the same
	 * version is logged once.
	 */
	private Set<String> resolved = new HashSet<String> (); 
	
	protected Element resolveElement(DorriRiaContext from, String source, EKey dkey) throws DorriRiaException {
		Element r = from.resolveElement(source, dkey);
		String msg = resolutionMessage(dkey, r.key);
		if (!resolved.contains(msg)) {
			resolved.add(msg);
			logger.log(msg);
		}
		return r;
	}
	
	private Module resolveModule(DorriRiaContext from, Xml.Select d) throws DorriRiaException {
		EKey dkey = from.newElementKey(ElementType.module, d);
		return (Module) resolveElement(from, d.source, dkey);
	}

	protected void resolveContext(Element element) throws DorriRiaException {
		resolveContext(element.context, element.getDeclaration());
	}
	
	protected void resolveContext(ProjectHelper phelper) throws DorriRiaException {
		resolveContext(phelper.context, phelper.getBuildXml());
	}
	
	protected void resolveContext(DorriRiaContext context, Xml.DorriRiaRoot xml) throws DorriRiaException {
		for (Xml.Repository repoXml: xml.repositories) {
			IRepository repo = dorriria.getRepository(repoXml);
			context.addRepository(repoXml.name, repo, repoXml.org);
		}
		// Math.min caps the initial capacity at one; the list still grows as entries are added.
		List<DorriRiaContext> add = new ArrayList<DorriRiaContext>(Math.min(1, xml.usings.size()));
		for (Xml.Select d: xml.usings) {
			Module dpart = resolveModule(context, d);
			resolveContext(dpart); // recursively fixup
			add.add(dpart.context);
		}
		if (add.size() == 0) {
			// With no usings, the context is initialised with dorriria's own context instead.
			add.add(dorriria.context); // TODO this needs to be the boot repo
		}
		context.init(add);
	}
	
	protected void resolveBuildersForPart(CPart cpart, ConfSet conf) throws DorriRiaException {
		Part part = cpart.part;
		
		// compile dependencies
		if (!part.isSource()) return;
		
		ProjectHelper phelper = part.getProjectHelper();
		DorriRiaContext.start(phelper.context); // IMPORTANT: push my own context
		// The finally block ends the context pushed above even when resolution throws.
		try {
			resolveContext(phelper);
			CDependencies deps = cpart.getDependencies();
			Iterable<? extends Xml.Select> ds = phelper.getBuildDependencies(conf);
			for (Xml.Select d: ds) {
				EKey bekey =  phelper.context.newModuleKey(d);
				// Builder keys use an empty configuration, so every use of the same builder module
				// shares one plan.
				CEKey bcekey = new CEKey(bekey, ConfSet.EMPTY); // TODO BUILDERCONF
				// TODO HERE put logger
				ModuleBuildPlan subPlan = (ModuleBuildPlan) runner.buildPlans.get(bcekey);
				// An existing plan is reused. Otherwise newBuildPlan creates one, which registers
				// itself in runner.buildPlans through the BuildPlan constructor.
				if (subPlan == null) {
					Module bpart = (Module) resolveElement(phelper.context, d.source, bekey);
					if (!(bpart instanceof Module)) throw DorriRiaUtil.newProblem("Builder part is not a module, got: " + bpart.getType());
					ILogger subLogger = logger.newSubLogger("" + bpart);
					subPlan = bpart.newBuildPlan(runner, ConfSet.EMPTY, subLogger);
				}
				// Adding a key that is already present has no effect, so the order of first
				// discovery is kept.
				this.builderPlans.add(subPlan.getKey());
				deps.addBuilder(bekey, subPlan.expectModule());
			}
		} finally {
			DorriRiaContext.end();
		}
	}
    
	@Override
	public String toString() {
		return getKey() + ""; 
	}
}
