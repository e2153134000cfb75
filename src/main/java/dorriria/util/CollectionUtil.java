/*
 * Static helpers that build mutable collections, plus shared raw constants for an accept-all
 * filter and the empty set and list.
 */
package dorriria.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionUtil {

    public interface Filter<T> {
        boolean accept(T t);
    }

    /**
     * A raw filter that accepts every item; callers cast it to their element type.
     */
    @SuppressWarnings("rawtypes")
    public static final Filter ACCEPT_ALL = new Filter() {
        public boolean accept(Object t) {
            return true;
        }
    };

    /**
     * Collections.EMPTY_SET and EMPTY_LIST are immutable, so adding to these throws.
     */
    @SuppressWarnings("rawtypes")
    public static final Set EMPTY_SET = Collections.EMPTY_SET;

    @SuppressWarnings("rawtypes")
    public static final List EMPTY_LIST = Collections.EMPTY_LIST;

    @SafeVarargs
    public static <T> List<T> newList(T... items) {
        List<T> r = new ArrayList<T>(items.length);
        for (T item : items) {
            r.add(item);
        }
        return r;
    }

    /**
     * Builds a map from alternating keys and values.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> newMap(Object... keyValues) {
        Map<K, V> r = new HashMap<K, V>();
        // Reads pairs at i and i+1, and a later duplicate key overwrites an earlier one. With an
        // odd count the last key has no value: for 3 items, i = 2 reads index 3 and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            r.put((K) keyValues[i], (V) keyValues[i + 1]);
        }
        return r;
    }

    /**
     * Unlike Collections.singleton, the returned set can still be changed.
     */
    public static <T> Set<T> singletonSet(T item) {
        Set<T> r = new HashSet<T>();
        r.add(item);
        return r;
    }

    public static <T> List<T> singletonList(T item) {
        List<T> r = new ArrayList<T>(1);
        r.add(item);
        return r;
    }
}
