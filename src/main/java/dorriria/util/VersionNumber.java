/*
 * Version made of integer parts, parsed from dot-separated strings and printed back with dots
 * between the parts. Equality and hashing both go by the exact sequence of parts, so 1.2 and 1.2.0
 * are different versions.
 */
package dorriria.util;

public class VersionNumber implements Comparable<VersionNumber> {
    private final int[] value;

    public VersionNumber(int... value) {
        this.value = value;
    }

    public static VersionNumber fromString(String s) {
        String[] ss = s.split("\\.");
        int[] is = new int[ss.length];
        // Reached only when the split yields no parts, as for a string made only of dots. A part
        // that is not a number also gives null.
        if (is.length == 0) {
            return null;
        }
        for (int i = 0; i < ss.length; i++) {
            Integer n = StringUtil.tryParseInt(ss[i]);
            if (n == null) {
                return null;
            }
            is[i] = n;
        }
        return new VersionNumber(is);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof VersionNumber) {
            VersionNumber b = (VersionNumber) obj;
            if (b.value.length != value.length) {
                return false;
            }
            for (int i = 0; i < value.length; i++) {
                if (b.value[i] != value[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds over the same parts that equals compares, e.g. {1, 2} hashes to 31 * 1 + 2 = 33.
        int h = 0;
        for (int i = 0; i < value.length; i++) {
            h = 31 * h + value[i];
        }
        return h;
    }

    /**
     * Compares part by part. When one version is a prefix of the other, the shorter one is
     * smaller, so 1.2 < 1.2.0 < 1.10, and only identical parts give 0.
     */
    public int compareTo(VersionNumber b) {
        int la = value.length;
        int lb = b.value.length;
        int l = Math.min(la, lb);

        for (int i = 0; i < l; i++) {
            int va = value[i];
            int vb = b.value[i];
            if (va > vb) {
                return +1;
            } else if (vb > va) {
                return -1;
            }
        }
        return la - lb;
    }

    @Override
    public String toString() {
        return StringUtil.join(".", value);
    }

}
