/*
 * Builds and walks a dependency graph of modules for one build. The root node is either the single
 * requested module or a selection node that fans out to several modules. resolveAndConfigure_
 * grows the graph from the module declarations, then configures nodes in topological order: each
 * node's configuration set is the union of the sets its predecessors push to it. After that, each
 * configured part gets its dependencies set. resolveBuilders and the build-action methods read
 * each node's cpart and conf_node, so they only work after resolveAndConfigure_ has run.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.conf.ConfMapping;
import dorriria.conf.ConfSet;
import dorriria.util.CollectionUtil;
import dorriria.util.tuple.Triple;
import dorriria.xml.ModuleXml;
import dorriria.xml.Xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleBuildPlan extends BuildPlan {

	/**
	 * Every node in the graph by key, so a module reached along several paths gets one shared
	 * node.
	 */
	private final Map<EKey, Node> nodes = new HashMap<EKey, Node>();

	/**
	 * Scopes already resolved; resolving a scope also records all of its ancestors.
	 */
	private final Set<Scope> resolvedScopes = new HashSet<Scope>();

	private Node initialNode;

	public final Set<EKey> excludeDependencies;

	public ModuleBuildPlan(DorriRiaRunner runner, ILogger logger, Module module, ConfSet confs) {
		super(runner, logger, new CEKey(module.key, confs));
		this.initialNode = addNode(module);
		// The root has no real predecessor, so a synthetic injector key supplies the requested
		// confs; without it, configure() would give the root ConfSet.EMPTY.
		this.initialNode.incomingConfs.put(EKey.newUnversioned(null, "-system-", "-injector-"), confs);
		// A single-module plan excludes no dependencies.
		this.excludeDependencies = CollectionUtil.EMPTY_SET;
	}

	public ModuleBuildPlan(DorriRiaRunner runner, ILogger logger, Object key, ConfSet confs, Map<Module, Triple<ConfSet, ConfMapping, Boolean>> parts) {
		super(runner, logger, key);
		// The dummy root is not a ModuleNode, so expectModule and expectLoneCPart throw for this
		// kind of plan.
		this.initialNode = new SelectionNode(EKey.newUnversioned(null, "-system-", "-dummy-"));
		nodes.put(this.initialNode.key, this.initialNode);
		this.initialNode.incomingConfs.put(EKey.newUnversioned(null, "-system-", "-injector-"), confs);

		this.excludeDependencies = new HashSet<EKey>();

		for (Module m : parts.keySet()) {
			Triple<ConfSet, ConfMapping, Boolean> mconf = parts.get(m);
			ModuleNode mnode = addNode(m);
			// Each part becomes a MAIN-scope edge from the root, with the triple's first element
			// as the selecting confs and its second as the mapping.
			this.initialNode.addOutgoing(new Outgoing(m.key, mnode, mconf.a, Scope.MAIN, mconf.b));
			// A false third element puts the part's key into excludeDependencies.
			if (!mconf.c) {
				this.excludeDependencies.add(m.key);
			}
		}
	}

	/**
	 * For callers that expect the plan to hold a single module. Throws an Error
	 * if the plan is a module selection.
	 */
	public Module expectModule() {
		if (initialNode instanceof ModuleNode) {
			return ((ModuleNode) initialNode).module;
		} else {
			throw new Error("Plan is ModuleSelection:" + this);
		}
	}

	@Override
	public CPart expectLoneCPart() {
		if (initialNode instanceof ModuleNode) {
			return ((ModuleNode) initialNode).cpart;
		} else {
			throw new Error("Plan is ModuleSelection:" + this);
		}
	}

	/**
	 * Collects the cparts behind the root's MAIN edges; for a single-module plan these are that
	 * module's own declared MAIN dependencies. The cparts stay null until configure() has run.
	 */
	public Collection<CPart> getPrimaryModules() {
		Map<EKey, Outgoing> os = this.initialNode.outgoing;
		List<CPart> r = new ArrayList(os.size());
		for (EKey ekey : os.keySet()) {
			Outgoing o = os.get(ekey);
			if (o.scope == Scope.MAIN) {
				r.add(o.node.cpart);
			}
		}
		return r;
	}

	private final boolean hasNode(Module module) {
		return nodes.containsKey(module.key);
	}

	private final Node getNode(Module module) {
		return nodes.get(module.key);
	}

	/**
	 * Replaces any node with the same key, so callers check hasNode first, as resolveNext does.
	 */
	private final ModuleNode addNode(Module module) {
		ModuleNode r = new ModuleNode(module);
		nodes.put(r.key, r);
		return r;
	}

	// ---------------------------------------------------------------
	// Resolve
	// ---------------------------------------------------------------

	/**
	 * Resolves the module dependencies and configures all nodes, unless
	 * <code>scope</code> has already been resolved.
	 * 
	 * @param scope
	 *            subset of modules to resolve
	 * @param builderScope
	 *            scope of builder modules
	 * @throws DorriRiaException
	 */
	@Override
	public void resolveAndConfigure_(Scope scope, Scope builderScope) throws DorriRiaException {
		// The whole graph from the root is resolved and configured each time; scope only decides
		// whether that work is skipped.
		if (resolvedScopes.contains(scope)) {
			return;
		}
		for (Scope s = scope;s != null;s = s.getParent()) {
			resolvedScopes.add(s);
		}
		logger.setProvisionalHeading("\n--- Resolve ---");
		initialNode.resolveDependencies();
		logger.setProvisionalHeading("\n--- Configure ---");
		configure();
	}

	@Override
	protected void resolveBuilders(Scope scope) throws DorriRiaException {
		initialNode.resolveBuilders(scope);
	}

	/**
	 * Configures one node per pass: a node qualifies once every incoming node is configured, so
	 * each dependency sees every conf set pushed to it before it computes its own.
	 */
	private void configure() throws DorriRiaException {
		Set<Node> nodes = new HashSet(this.nodes.values());
		LinkedList<Node> reverseOrder = new LinkedList();
		while (true) {
			int sizeBefore = nodes.size();
			Iterator<Node> iterator = nodes.iterator();
			searchForNodeToConfigure: while (iterator.hasNext()) {
				Node n = iterator.next();
				if (n.isConfigurable()) {
					n.configure();
					iterator.remove();
					// Prepending means the last node configured comes first, so dependencies come
					// before their dependents.
					reverseOrder.addFirst(n); // for buildActionList, we need to
												// have the same topological
												// sort order
					break searchForNodeToConfigure;
				}
			}
			int sizeAfter = nodes.size();
			if (sizeAfter == 0) {
				// Runs only after every node is configured, so newCDependencies can read the cpart
				// of every dependency node.
				for (Node n : reverseOrder) {
					// Set the configured dependencies. This will ensure actual
					// last modification numbers
					if (n instanceof ModuleNode) {
						ModuleNode mn = (ModuleNode) n;
						mn.cpart.setDependencies(mn.newCDependencies());
					}
				}
				return;
			}
			// A full pass with no progress means each remaining node waits on an unconfigured
			// predecessor. For example, with A depending on B and B on A, neither node ever
			// qualifies.
			if (sizeAfter == sizeBefore) {
				throw new Error("Could not configure due to cyclical dependency");
			}
		}
	}

	// ---------------------------------------------------------------
	// buildActionList
	// ---------------------------------------------------------------

	@Override
	protected void buildActionList_(ActionQueue queue, Task task) throws Exception {
		initialNode.buildActionList(queue, task);
	}

	/**
	 * @param cpart
	 *            module to build
	 */
	protected void buildActionList(ActionQueue queue, Task task, CPart cpart) throws Exception {
		// Workspace parts keep the task. Other parts are built as releases during eclipse setup
		// and skipped during eclipse unsetup.
		if (cpart.part.isWorkspace()) {
		} else if (task == Task.eclipse_setup) {
			task = Task.build_release;
		} else if (task == Task.eclipse_unsetup) {
			return;
		}
		// The part's context is active only while its dependencies are walked. The recursion
		// queues actions for dependencies in the task's scope before the part's own actions.
		DorriRiaContext.start(cpart.getPart().context);
		try {
			ModuleCDependencies mcdeps = (ModuleCDependencies) cpart.getDependencies();
			for (ModuleCDependencies.PartDep pd : mcdeps.parts.values()) {
				if (!task.getScope().includes(pd.scope)) {
					continue;
				}
				buildActionList(queue, task, pd.cpart);
			}
		} finally {
			DorriRiaContext.end();
		}

		buildActionListForPart(queue, task, cpart);
	}

	// ---------------------------------------------------------------
	// Sub-Classes
	// ---------------------------------------------------------------

	/**
	 * An edge in the module dependency graph.
	 */
	private static class Outgoing {
		/**
		 * Key of the declared dependency, which is also the key in the owner's outgoing map.
		 */
		final EKey dkey;
		final ModuleNode node;
		/**
		 * The edge is active only when the owner's conf_node includesAll of these.
		 */
		final ConfSet selectConfs;
		final Scope scope;
		/**
		 * Turns the owner's configuration into the set pushed to the dependency.
		 */
		final ConfMapping mapping;

		Outgoing(EKey dkey, ModuleNode node, ConfSet selectConfs, Scope scope, ConfMapping mapping) {
			this.dkey = dkey;
			this.node = node;
			this.selectConfs = selectConfs;
			this.scope = scope;
			this.mapping = mapping;
		}
	}

	private class SelectionNode extends Node {

		SelectionNode(EKey key) {
			super(key);
		}

		@Override
		public void buildActionList(ActionQueue queue, Task task) throws Exception {
			// Only parts whose selecting confs are included in the root configuration are built.
			for (Outgoing o : this.outgoing.values()) {
				if (!conf_node.includesAll(o.selectConfs)) {
					continue;
				}
				ModuleBuildPlan.this.buildActionList(queue, task, o.node.cpart);
			}
		}

	}

	private class ModuleNode extends Node {
		final Module module;

		private boolean resolved = false;

		private CPart cpart = null;

		public ModuleNode(Module module) {
			super(module.key);
			this.module = module;
		}

		/**
		 * Reuses an existing node for an already-seen module, so shared dependencies get one node
		 * with several incoming edges.
		 */
		private ModuleNode resolveNext(String source, EKey dkey) throws DorriRiaException {
			Module dmodule = (Module) resolveElement(module.context, source, dkey);
			if (hasNode(dmodule)) {
				return (ModuleNode) getNode(dmodule);
			} else {
				return addNode(dmodule);
			}
		}

		/**
		 * Performs module dependency dereferencing/resolution (given in
		 * dorriria.xml, the dependencies)
		 * 
		 * @throws DorriRiaException
		 *             if a module cannot be loaded
		 */
		@Override
		void resolveDependencies() throws DorriRiaException {
			if (resolved) {
				return;
			}
			// The flag is set before the recursion, so a cycle ends here instead of recursing
			// forever; configure() reports it later.
			resolved = true;
			DorriRiaContext.start(module.context);
			try {
				resolveContext(module);
				Iterable<Xml.SelectAndMap> deps = module.getDependenciesXml();
				for (Xml.SelectAndMap d : deps) {
					String source = d.source;
					if ("system".equals(source)) {
						// We don't record the system dependency in the dep tree
						continue;
					}
					EKey dkey = module.context.newModuleKey(d);
					ConfSet confs = DorriRiaUtil.parseConfSet(d.confs);
					// The dependency node is created or reused even if its confs never match; such
					// a node ends up configured with ConfSet.EMPTY.
					ModuleNode dnode = resolveNext(source, dkey);
					Scope scope = DorriRiaUtil.getScope(d.scope, Scope.MAIN);
					ConfMapping mapping = DorriRiaUtil.parseMapping(d.mapping, ConfMapping.EMPTY);
					addOutgoing(new Outgoing(dkey, dnode, confs, scope, mapping));
				}
			} finally {
				DorriRiaContext.end();
			}
			// Recurses into the dependency nodes after this module's context has ended.
			super.resolveDependencies();
		}

		@Override
		void configure() throws DorriRiaException {
			super.configure();
			logger.log(module + " <- " + conf_node);
			// The cpart is fetched only once the node's configuration is known.
			cpart = module.getCPart(conf_node);
		}

		public ModuleCDependencies newCDependencies() throws DorriRiaException {
			DorriRiaContext.start(module.context);
			try {
				ModuleCDependencies dependencies = new ModuleCDependencies(module);
				Iterable<Xml.SelectAndMap> ds = module.getDependenciesXml();
				for (Xml.SelectAndMap d : ds) {
					// Applies the same includesAll test that configure() applies to edges, so only
					// dependencies active for this configuration are recorded.
					if (!conf_node.includesAll(DorriRiaUtil.parseConfSet(d.confs))) {
						continue;
					}
					Scope scope = DorriRiaUtil.getScope(d.scope, Scope.MAIN);
					EKey dkey = module.context.newModuleKey(d);
					String source = d.source;
					if ("system".equals(source)) {
						// We don't record the system dependency in the dep tree
						continue;
					}

					// The lookup is by the same key used when the edge was added during
					// resolveDependencies.
					Outgoing outgoing = this.outgoing.get(dkey);
					dependencies.addPart(new ModuleCDependencies.PartDep(null, scope, outgoing.node.cpart));
				}
				// Checked-in files come from the module declaration and are filtered by confs and
				// scoped in the same way.
				for (ModuleXml.CheckedIn checkedIn : module.getDeclaration().dependencies.checkedIns) {
					if (!conf_node.includesAll(DorriRiaUtil.parseConfSet(checkedIn.confs))) {
						continue;
					}
					Scope scope = DorriRiaUtil.getScope(checkedIn.scope, Scope.MAIN);
					dependencies.addCheckedIn(dependencies.new CheckedInDep(null, scope, checkedIn.name, checkedIn.type));
				}
				return dependencies;
			} finally {
				DorriRiaContext.end();
			}
		}

		@Override
		void resolveBuilders(Scope scope) throws DorriRiaException {
			// Handles this node's own builders first, then recurses along active edges in the
			// scope.
			resolveBuildersForPart(cpart, this.conf_node);
			super.resolveBuilders(scope);
		}

		@Override
		public void buildActionList(ActionQueue queue, Task task) throws Exception {
			ModuleBuildPlan.this.buildActionList(queue, task, cpart);
		}

	}

	private abstract class Node {
		final EKey key;

		/**
		 * Predecessors by key; isConfigurable waits on every one of them.
		 */
		final Map<EKey, Node> incoming = new HashMap<EKey, Node>();

		/**
		 * Conf sets pushed by each predecessor, or by the injector for the root; they are combined
		 * in configure().
		 */
		final Map<EKey, ConfSet> incomingConfs = new HashMap<EKey, ConfSet>();

		final Map<EKey, Outgoing> outgoing = new HashMap<EKey, Outgoing>();

		/**
		 * Stays null until configure(); a null value is what isConfigured tests.
		 */
		ConfSet conf_node = null;

		Node(EKey key) {
			this.key = key;
		}

		private EKey key() {
			return key;
		}

		public void addOutgoing(Outgoing outgoing) {
			this.outgoing.put(outgoing.dkey, outgoing);
			outgoing.node.incoming.put(key(), this);
		}

		boolean isConfigured() {
			return conf_node != null;
		}

		boolean isConfigurable() {
			for (Node node : this.incoming.values()) {
				if (!node.isConfigured()) {
					return false;
				}
			}
			return true;
		}

		void resolveDependencies() throws DorriRiaException {
			for (Outgoing o : this.outgoing.values()) {
				o.node.resolveDependencies();
			}
		}

		void configure() throws DorriRiaException {
			// A node with no pushed confs was reached only through edges whose selection did not
			// match.
			if (this.incomingConfs.size() == 0) {
				// Not selected by any incoming node
				this.conf_node = ConfSet.EMPTY;
				return;
			}
			ConfSet.Builder builder = new ConfSet.Builder();
			for (ConfSet confs : this.incomingConfs.values()) {
				builder.addAll(confs);
			}
			this.conf_node = builder.build();
			// Pushes the mapped configuration along each active edge, keyed by this node, so the
			// dependency gets one entry per predecessor.
			for (Outgoing o : this.outgoing.values()) {
				if (this.conf_node.includesAll(o.selectConfs)) {
					ConfSet out = o.mapping.select(conf_node);
					o.node.incomingConfs.put(key(), out);
				}
			}
		}

		void resolveBuilders(Scope scope) throws DorriRiaException {
			for (Outgoing o : this.outgoing.values()) {
				// An edge is followed only when its scope is in the requested scope and its
				// selection matches this node's configuration.
				if (!scope.includes(o.scope)) {
					continue;
				}
				if (!conf_node.includesAll(o.selectConfs)) {
					continue;
				}
				o.node.resolveBuilders(scope);
			}
		}

		abstract void buildActionList(ActionQueue queue, Task task) throws Exception;

		@Override
		public String toString() {
			return key + " " + (conf_node == null ? "[unconfigured]" : conf_node + "");
		}

	}

}
