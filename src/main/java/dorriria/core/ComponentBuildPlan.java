/*
 * Plans the build of one component under one configuration set. For a source component, resolving
 * walks its module selections and selected components and gives each a sub-plan by path, reusing
 * one from runner.buildPlans when it exists. Each sub-plan is then resolved, and the results are
 * turned into ComponentCDependencies stored on the component's CPart. A non-source component keeps
 * no sub-plans and gets empty dependencies. Queuing actions puts all sub-plans first and the
 * component's own actions last.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.conf.ConfMapping;
import dorriria.conf.ConfSet;
import dorriria.util.CollectionUtil;
import dorriria.util.tuple.Pair;
import dorriria.util.tuple.Triple;
import dorriria.xml.ComponentXml;
import dorriria.xml.Xml;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentBuildPlan extends BuildPlan {

	final Component component;
	final DorriRiaContext context;
	final ConfSet conf_plan;
	private final CPart cpart;

	private final Map<String, BuildPlan> subPlans = new LinkedHashMap<String, BuildPlan>();

	public ComponentBuildPlan(DorriRiaRunner runner, ILogger logger,
			final Component component, final ConfSet confs) throws DorriRiaException {
		// The plan key is the component key paired with the requested confs, the same shape the
		// sub-component lookup uses below.
		super(runner, logger, new CEKey(component.key, confs));
		this.component = component;
		// Only a source component has a project helper, and only it resolves its assembly.
		this.context = component.isSource() ? component.getProjectHelper().context : component.context;
		this.cpart = component.getCPart(confs);
		this.conf_plan = confs;
	}

	public Collection<CEKey> getSubject() {
		return CollectionUtil.singletonSet(getKey());
	}

	@Override
	public CEKey getKey() {
		return (CEKey) super.getKey();
	}

	@Override
	public CPart expectLoneCPart() {
		return cpart;
	}

	@Override
	protected void resolveAndConfigure_(Scope scope, Scope builderScope) throws DorriRiaException {
		// Resolve
		logger.setProvisionalHeading("\n--- Resolve ---");
		// Only source components resolve; for the others subPlans stays empty.
		if (component.isSource()) {
			resolveDependencies();
		}
		logger.setProvisionalHeading(null);

		// Sub-plans must be resolved before newCDependencies reads their modules and CParts.
		for (BuildPlan bp: subPlans.values()) {
			bp.resolveAndConfigure(scope, builderScope);
		}
		
		ComponentCDependencies deps = newCDependencies();
		cpart.setDependencies(deps);
	}

	void resolveDependencies() throws DorriRiaException {
		// The context is started here and ended in the finally block, so it is closed even if
		// resolving fails.
		DorriRiaContext.start(context);

		try {
			ProjectHelper phelper = component.getProjectHelper();
	
			resolveContext(phelper);

			Map<String, ? extends Iterable<ComponentXml.Include>> moduleSelections = component
					.getModuleSelectionXml(conf_plan);
			for (String k : moduleSelections.keySet()) {
				Map<Module, Triple<ConfSet, ConfMapping, Boolean>> dparts = new HashMap<Module, Triple<ConfSet, ConfMapping, Boolean>>();
				Iterable<ComponentXml.Include> deps = moduleSelections.get(k);
	
				for (ComponentXml.Include d : deps) {
				// Skips an include unless the plan's confs include all of the include's confs.
				if (!conf_plan.includesAll(DorriRiaUtil.parseConfSet(d.confs)))
							continue;
				String source = d.source;
	
				// system and checked-in dependencies are not resolved
				if ("system".equals(source) || "checkedin".equals(source)) {
					continue;
				}
	
				EKey dkey = context.newModuleKey(d);
				Module dpart = (Module) resolveElement(context, source, dkey);
	
				ConfSet conf = DorriRiaUtil.parseConfSet(d.confs);
				ConfMapping mapping = DorriRiaUtil.parseMapping(
						d.mapping,
						ConfMapping.EMPTY);
				// Keyed by module, so a second include that resolves to the same module replaces
				// the first one's confs, mapping and flag.
				dparts.put(dpart, new Triple<>(conf, mapping, d.dependencies));
			}
	
			ILogger subLogger = logger.newSubLogger(""+k);
			// A module selection's plan is keyed by this plan's key plus the selection path,
			// keeping same-path selections of different components apart.
			Pair<CEKey, String> key = new Pair<>(getKey(), k);
			BuildPlan subPlan = runner.buildPlans.get(key);
			if (subPlan == null) {
				subPlan = new ModuleBuildPlan(runner, subLogger, key, conf_plan, dparts);
			}
			subPlans.put(k, subPlan);
		}
	
		Map<String, Xml.SelectAndMap> components = component
				.getSelectedComponentsXml(conf_plan);
		for (String k: components.keySet()) {
			Xml.SelectAndMap d = components.get(k);
	
			EKey dkey = context.newElementKey(ElementType.component, d);
			Component dpart = (Component) resolveElement(context, d.source, dkey);

			ConfMapping mapping = DorriRiaUtil.parseMapping(
					d.mapping,
					ConfMapping.EMPTY);
			// The sub-component is planned under the plan's confs as passed through its mapping,
			// which is empty when none is declared.
			ConfSet dconf = mapping.select(conf_plan);

			ILogger subLogger = logger.newSubLogger(""+k);
			CEKey cekey = new CEKey(dpart.key, dconf);
			BuildPlan subPlan = runner.buildPlans.get(cekey);
			
			if (subPlan == null) {
				subPlan = new ComponentBuildPlan(runner, subLogger, dpart, dconf);
			}
			subPlans.put(k, subPlan);
		}

		} finally {
			DorriRiaContext.end();
		}
	}
	
	ComponentCDependencies newCDependencies() throws DorriRiaException {
		DorriRiaContext.start(context);

		try {
			ComponentCDependencies result = new ComponentCDependencies();
			
			for (String k: subPlans.keySet()) {
				BuildPlan bp = subPlans.get(k);

				// Every sub-plan here is either a ModuleBuildPlan or a ComponentBuildPlan; the
				// else branch casts on that basis.
				if (bp instanceof ModuleBuildPlan) {
					ModuleBuildPlan mbp = (ModuleBuildPlan) bp;
					Collection<CPart> mods = mbp.getPrimaryModules();
					result.addModuleSelection(new ComponentCDependencies.ModuleSelectionDep(k,mods,mbp.excludeDependencies));
				} else {
					ComponentBuildPlan cbp = (ComponentBuildPlan)bp;
					result.addComponent(new ComponentCDependencies.ComponentDep(k, cbp.cpart));
				}
			}
			return result;
		} finally {
			DorriRiaContext.end();
		}
	}

	@Override
	protected void resolveBuilders(Scope scope) throws DorriRiaException {
		resolveBuildersForPart(cpart, conf_plan);
	}

	@Override
	protected void buildActionList_(ActionQueue queue, Task task) throws Exception {
		// Sub-plans are queued first, so what they produce is queued ahead of this component's own
		// actions.
		for (BuildPlan subPlan: subPlans.values()) {
			subPlan.buildActionList(queue, task);
		}
		buildActionListForPart(queue, task, cpart);
	}

}
