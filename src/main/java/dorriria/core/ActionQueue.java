package dorriria.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The actions of a run, in the order they were queued.
 */
public class ActionQueue implements Iterable<Action> {
	private List<Action> actions = new ArrayList<Action>();

	public void add(Action action) {
		actions.add(action);
	}

	/**
	 * Keeps the first of equal actions.
	 */
	public void removeDuplicates() {
		actions = new ArrayList<Action>(new LinkedHashSet<Action>(actions));
	}

	public Iterator<Action> iterator() {
		return actions.iterator();
	}
}
