/*
 * Key-value store with a chain of prototype objects that lookups fall back to. get and
 * reverseLookup check this object's own map first, then each prototype in the order it was added,
 * recursing through that prototype's own prototypes. When cache() returns true, a hit from a
 * prototype is copied into this object's map, so later lookups stop here. toString prints each
 * object's own map in the tree, indented two more spaces per level.
 */
package dorriria.util;

import java.util.HashMap;
import java.util.Map;

public class PObject<K,V> {
    /**
     * addPrototypes appends to this array, so prototypes added earlier win over later ones.
     */
    private PObject<K,V>[] prototypes = new PObject[0];
    final Map<K,V> values = new HashMap<>();

    /**
     * Subclasses can return false to keep prototype results out of the own map.
     */
    protected boolean cache(){ return true; }

    public void addPrototypes(PObject<K,V>[] ps){
        PObject<K,V>[] old = prototypes;
        prototypes = new PObject[prototypes.length + ps.length];
        System.arraycopy(old, 0, prototypes, 0, old.length);
        System.arraycopy(ps, 0, prototypes, old.length, ps.length);
    }

    /**
     * Compares values by identity, not equals, and scans own keys in HashMap order, so when two
     * keys hold the same object either key may be returned.
     */
    public K reverseLookup(V lookup){
        for(K k : values.keySet()){
            V v = values.get(k);
            if(v == lookup){
                return k;
            }
        }
        return reverseLookupPrevious(lookup);
    }

    public K reverseLookupPrevious(V lookup){
        for(PObject<K,V> p : prototypes){
            K r = p.reverseLookup(lookup);
            // If this object already defines the key, its own value differs from the one searched
            // for, so the prototype's answer is skipped for this object.
            if(r != null && getOur(r) == null) {
                if(cache()){
                    values.put(r, lookup);
                }
                return r;
            }
        }
        return null;
    }

    public V get(K key){
        // A key mapped to null counts as absent and falls through to the prototypes.
        V r = getOur(key);
        if(r != null)
            return r;
        return getPrevious(key);
    }

    public V getOur(K key){
        return values.get(key);
    }

    public V getPrevious(K key){
        for(PObject<K,V> p : prototypes){
            V r = p.get(key);
            if(r != null) {
                if(cache()){
                    values.put(key,r);
                }
                return r;
            }
        }
        return null;
    }

    public void put(K key, V value){
        values.put(key, value);
    }

    private void format(String prepend, StringBuilder sb){
        sb.append(prepend + values + "\n");
        String prepend2 = "  " + prepend;
        for(PObject p : prototypes){
            p.format(prepend2, sb);
        }
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        format("",sb);
        return sb.toString();
    }

}
