/*
 * Holds a sorted set of configuration names and renders it in the forms the build uses:
 * comma-joined text, a directory name, a file-name suffix and JSON. Builder collects names in a
 * hash set, and build passes them to the Set constructor, which copies them into a TreeSet, so
 * every rendering lists names alphabetically. values and asCollection return the internal set
 * itself, not a copy. Equality and hashing come straight from the underlying sorted set.
 */
package dorriria.conf;

import dorriria.api.common.IConfiguration;
import dorriria.util.CollectionUtil;
import dorriria.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class ConfSet implements IConfiguration {
	public final static ConfSet EMPTY = new ConfSet(CollectionUtil.EMPTY_SET);

	private final SortedSet<String> vals;
	
	public ConfSet(Set<String> vals) {
		// Copying into a TreeSet makes iteration, toString and the directory name follow sorted
		// order.
		this(new TreeSet<String> (vals));
	}

	/**
	 * Keeps the given sorted set without copying it, so later changes the caller makes to that set
	 * show through here.
	 */
	public ConfSet(SortedSet<String> vals) {
		this.vals = vals;
	}
	
	public Collection<String> values() {
		return vals;
	}
	
	public boolean has(String f) {
		return vals.contains(f);
	}
	
	public Collection<String> toStringCollection() {
		List<String> l = new ArrayList<String>(vals.size());
		for (String s: vals) {
			l.add(s);
		}
		return l;
	}
	
	public boolean isEmpty() {
		return vals.size() == 0;
	}
	
	public boolean includes(String conf) {
		return vals.contains(conf);
	}
	
	public boolean includesAll(ConfSet cs) {
		return vals.containsAll(cs.vals);
	}
	
	@Override
	public String toString() {
		return StringUtil.join(",", vals.toArray());
	}

	@Override
	public int hashCode() {
		return vals.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		ConfSet b = (ConfSet) obj;
		return vals.equals(b.vals);
	}
	
	public static class Builder {
		private Set<String> vals = new HashSet<String>();
		
		public Builder add(String v) {
			vals.add(v);
			return this;
		}
		
		public void addAll(Iterable<String> ss) {
			for (String s: ss) {
				add(s);
			}
		}

		public Builder addAll(Collection<String> values) {
			vals.addAll(values);			
			return this;
		}
		
		public void addAll(ConfSet confs) {
			vals.addAll(confs.vals);
		}
		
		/**
		 * The builder drops its set after building, so any later add or build on the same builder
		 * throws NullPointerException. Use each builder for one result only.
		 */
		public ConfSet build() {
			Set<String> vals = this.vals;
			this.vals = null;
			return new ConfSet(vals);
		}
	}

	// IConfiguration
	
	public Collection<String> asCollection() {
		return vals;
	}
	
	public String asDirectoryName() {
		// An empty set maps to "_default" so every configuration gets a non-empty directory name;
		// e.g. {x86, debug} gives "debug-x86".
		if (vals.size() == 0) return "_default";
		return StringUtil.join("-", vals.toArray());
	}
	
	public String asFileTrailingPart(Collection<String> ignore) {
		// Works on a copy so removing ignored names leaves this set untouched; e.g. {debug, x86}
		// ignoring [x86] gives "debug", and ignoring both gives "".
		SortedSet<String> vs = new TreeSet<String> ();
		vs.addAll(vals);
		vs.removeAll(ignore);
		if (vs.size() == 0) return "";
		return StringUtil.join("-", vs.toArray());
	}
	
	public String asJson() {
		return JSONValue.toJSONString(new ArrayList<String> (vals));
	}
	
	@SuppressWarnings("unchecked")
	public static ConfSet fromJson(String json) throws IOException {
		try {
			// Expects a JSON array of strings, and the TreeSet restores sorted order whatever
			// order the array had. A parse failure is rethrown as IOException carrying the
			// parser's message.
			List<String> vals = (List<String>) JSONValue.parseWithException(json);
			SortedSet<String> vs = new TreeSet<String> ();
			for (String s: vals) {
				vs.add(s);
			}
			return new ConfSet(vs);
		} catch (ParseException ex) {
			throw new IOException("Could not parse JSON: " + ex.getMessage());
		}		
	}
}
