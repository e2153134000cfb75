/*
 * A pair of final fields with value equality, where either part may be null.
 */
package dorriria.util.tuple;

import dorriria.util.ObjectUtil;

public class Pair<A, B> {

    public final A a;
    public final B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public int hashCode() {
        // A null part hashes as 0; e.g. a hashing to 1 and b to 2 gives 31 * 1 + 2 = 33.
        return 31 * ObjectUtil.hashOf(a) + ObjectUtil.hashOf(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Pair)) return false;
        Pair<?, ?> p = (Pair<?, ?>) o;
        return ObjectUtil.areEqual(a, p.a) && ObjectUtil.areEqual(b, p.b);
    }

    @Override
    public String toString() {
        return "(" + a + ", " + b + ")";
    }
}
