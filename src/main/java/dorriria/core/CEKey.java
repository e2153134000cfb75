/*
 * Pairs an element key with a configuration set so that the pair can serve as a map key. Equality
 * and hashing combine both parts, and the configuration is compared and hashed through ObjectUtil.
 */
package dorriria.core;

import dorriria.conf.ConfSet;
import dorriria.util.ObjectUtil;

/** A configured element key */
public class CEKey {
	public final EKey ekey;
	public final ConfSet conf;

	public CEKey(EKey ekey, ConfSet conf) {
		this.ekey = ekey;
		this.conf = conf;
	}

	@Override
	public int hashCode() {
		// The two hashes are summed; equal keys always give equal sums, because equals needs both
		// parts to match.
		return ekey.hashCode() + ObjectUtil.hashOf(conf);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CEKey))
			return false;
		CEKey other = (CEKey) obj;
		return ekey.equals(other.ekey) && ObjectUtil.areEqual(conf, other.conf);
	}

	@Override
	public String toString() {
		return ekey + " " + conf;
	}

}
