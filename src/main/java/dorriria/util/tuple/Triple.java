/*
 * A triple of final fields with null-tolerant value equality, hashed like Pair with one more
 * multiply step.
 */
package dorriria.util.tuple;

import dorriria.util.ObjectUtil;

public class Triple<A, B, C> {

    public final A a;
    public final B b;
    public final C c;

    public Triple(A a, B b, C c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public int hashCode() {
        // E.g. hashes 1, 2 and 3 give 31 * (31 * 1 + 2) + 3 = 31 * 33 + 3 = 1026.
        return 31 * (31 * ObjectUtil.hashOf(a) + ObjectUtil.hashOf(b)) + ObjectUtil.hashOf(c);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A Pair is never equal to a Triple, even when their shared parts are equal.
        if (!(o instanceof Triple)) return false;
        Triple<?, ?, ?> t = (Triple<?, ?, ?>) o;
        return ObjectUtil.areEqual(a, t.a) && ObjectUtil.areEqual(b, t.b) && ObjectUtil.areEqual(c, t.c);
    }

    @Override
    public String toString() {
        return "(" + a + ", " + b + ", " + c + ")";
    }
}
