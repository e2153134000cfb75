/*
 * Records what one configured module depends on. Other configured parts are kept by key with a
 * scope. Checked-in files live under the module's project directory, and builder modules come from
 * the superclass map. Both maps are keyed by EKey, so adding a second entry with the same key
 * replaces the first. From these it derives the newest modification time, class path entries along
 * a scope and its ancestors, and the set of dependent releases, either one level deep or
 * transitively.
 */
package dorriria.core;

import dorriria.api.IModuleRelease;
import dorriria.api.common.Scope;
import dorriria.conf.ConfSet;
import dorriria.util.CollectionUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleCDependencies extends CDependencies {
	public final Map<EKey, PartDep> parts = new HashMap();

	public final Map<EKey, CheckedInDep> checkedIns = new HashMap();

	private final Module module;

	public ModuleCDependencies(Module module) {
		this.module = module;
	}

	public void addPart(PartDep dep) {
		parts.put(dep.key, dep);
	}

	public void addCheckedIn(CheckedInDep dep) {
		checkedIns.put(dep.key, dep);
	}

	/**
	 * Gets the last modification time of any of the dependencies.
	 * 
	 * @return last modification time as epoch ms.
	 */
	@Override
	public long lastModified() {
		// Stays Long.MIN_VALUE when there are no builders, parts or checked-ins.
		long r = Long.MIN_VALUE;
		for (Module m : builders.values()) {
			try {
				// Builders are checked through their cpart at ConfSet.EMPTY. The checked exception
				// is wrapped in an Error because this override declares none.
				r = Math.max(r, m.getCPart(ConfSet.EMPTY).lastModification());
			} catch (DorriRiaException e) {
				throw new Error(e);
			}
		}
		for (PartDep pd : parts.values()) {
			r = Math.max(r, pd.cpart.lastModification());
		}
		for (CheckedInDep cid : checkedIns.values()) {
			// File.lastModified returns 0 for a missing file, so a missing checked-in file never
			// raises the result.
			r = Math.max(r, cid.getFile().lastModified());
		}
		return r;
	}

	/**
	 * Recursively adds the releases of the accepted parts, and of their
	 * dependencies, to <code>modules</code>.
	 */
	public void buildModuleCollection(CollectionUtil.Filter<AbstractDep> inclusionFilter, Collection<IModuleRelease> modules, Collection<PartDep> parts) {
		// Recurses into each accepted part's own dependencies; a rejected part's whole subtree is
		// skipped. There is no visited set, so a release reached by several paths is added once
		// per path.
		for (PartDep md : parts) {
			if (!inclusionFilter.accept(md)) {
				continue;
			}
			modules.add((ModuleRelease) md.cpart.release);
			ModuleCDependencies mcdeps = (ModuleCDependencies) md.cpart.getDependencies();
			mcdeps.buildModuleCollection(inclusionFilter, modules, mcdeps.getParts().values());
		}
	}

	/**
	 * Build the class path elements that should be going in a build of
	 * <code>scope</code>.
	 * 
	 * @param scope
	 * @param elements
	 *            the list to add to
	 */
	public void buildClassPath(Scope scope, Collection<String> elements) {
		// Walks the scope and then each ancestor, adding entries whose scope matches exactly, so
		// the requested scope's entries come first. Each dependency release is asked for the
		// original scope, not the ancestor being visited.
		for (Scope s = scope; s != null; s = s.getParent()) {
			for (PartDep pd : getParts().values()) {
				if (pd.scope != s) {
					continue;
				}
				ModuleRelease d = (ModuleRelease) pd.cpart.release;
				d.buildClassPath(scope, elements);
			}
			for (CheckedInDep cid : getCheckedIns().values()) {
				if (cid.scope != s) {
					continue;
				}
				elements.add(cid.getFile().getAbsolutePath());
			}
		}
	}

	/**
	 * Copies only the part dependencies into a fresh map.
	 */
	public Map<EKey, AbstractDep> getAll() {
		Map<EKey, AbstractDep> r = new HashMap();
		r.putAll(parts);
		return r;
	}

	private boolean isGroup(String lookingFor, String actual) {
		// A part with no group never matches any group.
		if (actual == null) {
			return false;
		}
		return lookingFor.equals(actual);
	}

	public Map<EKey, PartDep> getParts() {
		return parts;
	}

	public Map<EKey, PartDep> getPartsForGroup(String group) {
		Map<EKey, PartDep> r = new HashMap();
		for (EKey key : parts.keySet()) {
			PartDep pd = parts.get(key);
			if (isGroup(group, pd.group)) {
				r.put(key, pd);
			}
		}
		return r;
	}

	public Map<EKey, CheckedInDep> getCheckedIns() {
		return checkedIns;
	}

	public Map<EKey, CheckedInDep> getCheckedInsForScope(Scope scope) {

		Map<EKey, CheckedInDep> r = new HashMap<EKey, CheckedInDep>();
		for (EKey key : checkedIns.keySet()) {
			CheckedInDep dep = checkedIns.get(key);
			// Exact scope match only; ancestor scopes are not included.
			if (scope == dep.scope) {
				r.put(key, dep);
			}
		}
		return r;
	}

	abstract static class AbstractDep {
		public final String group;
		public final Scope scope;
		public final EKey key;

		AbstractDep(String group, Scope scope, EKey key) {
			this.group = group;
			this.scope = scope;
			this.key = key;
		}
	}

	public static class PartDep extends AbstractDep {
		public final CPart cpart;

		PartDep(String group, Scope scope, CPart cpart) {
			super(group, scope, cpart.getPart().key);
			this.cpart = cpart;
		}
	}

	public class CheckedInDep extends AbstractDep {
		String type;

		CheckedInDep(String group, Scope scope, String name, String type) {
			// Keyed by the name in group checkedin, so two checked-ins with the same name share
			// one entry.
			super(group, scope, EKey.newUnversioned("checkedin", null, name));
			this.type = type;
		}

		/**
		 * Resolves to <project directory>/checkedin/<name>; the class is an inner class because it
		 * needs the enclosing module.
		 */
		File getFile() {
			File dir = new File(module.getProjectDirectory(), "checkedin");
			return new File(dir, key.name);
		}
	}

	/**
	 * Non-transitive - this is the next level of dependencies
	 * 
	 * @param scope
	 * 
	 * @return collection of all dependent modules
	 */
	public Collection<IModuleRelease> asCollection(Scope scope) {
		// Unions the direct parts over the scope and its ancestors, skipping parts without a
		// release; the set keeps a release that appears in several scopes only once.
		Set<IModuleRelease> r = new HashSet(parts.size());
		for (Scope s = scope; s != null; s = s.getParent()) {
			for (PartDep pd : parts.values()) {
				if (pd.scope != s || pd.cpart.release == null) {
					continue;
				}
				r.add((ModuleRelease) pd.cpart.release);
			}
		}
		return r;

	}

}
