/*
 * Maps one set of configuration names to another. A mapping holds rule expressions, and select
 * adds the target names of every rule whose source names are all in the input, merging the results
 * into one ConfSet.
 */
package dorriria.conf;

import dorriria.util.CollectionUtil;
import dorriria.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ConfMapping {
	public final static ConfMapping EMPTY = new ConfMapping(CollectionUtil.EMPTY_SET);
	public final Collection<Expr> exprs;
	
	ConfMapping(Collection<Expr> exprs) {
		this.exprs = exprs;
	}
	
	public ConfSet select(ConfSet from) {
		ConfSet.Builder r = new ConfSet.Builder();
		for (Expr e: exprs) {
			e.select(from, r);
		}
		return r.build();
	}

	@Override
	public String toString() {
		List<String> r = new ArrayList<>(exprs.size());
		for (Expr e: exprs) {
			r.add(e.toString());
		}
		// Sorting makes the text independent of the iteration order of the expression collection.
		Collections.sort(r);
		return StringUtil.join(";", r);
	}

	public static class Expr {
		public final ConfSet from;
		public final ConfSet to;
		
		public Expr(ConfSet from, ConfSet to) {
			this.from = from;
			this.to = to;
		}
		
		/**
		 * Returns without adding anything as soon as one source name is missing. A rule with an
		 * empty source set always adds its targets.
		 */
		public void select(ConfSet input, ConfSet.Builder r) {
			for (String f: from.values()) {
				if (!input.has(f)) return;
			}
			r.addAll(to.values());
		}

		@Override
		public String toString() {
			return from.toString() + "->" + to.toString();
		}
	}
}
