/*
 * Holds either a tag, which has no branch, or a branch with a revision, using "trunk" and "head"
 * as defaults when a revision version is built. The versions "working" and "head" count as moving.
 * Equality and the hash code use both fields.
 */
package dorriria.core;

import dorriria.api.common.IVersion;
import dorriria.util.ObjectUtil;
import dorriria.util.StringUtil;

public class Version implements IVersion {
	private final String branch;
	private final String version;

	public static Version newTag(String version) throws DorriRiaException {
		return new Version(null, version);
	}

	public static Version newRevision(String revision) {
		return newRevision("trunk", revision);
	}

	public static Version newRevision(String branch, String revision) {
		// Null or empty inputs are replaced, so newRevision(null, "") gives branch "trunk" with
		// revision "head".
		if (StringUtil.isEmptyString(branch)) {
			branch = "trunk";
		}
		if (StringUtil.isEmptyString(revision)) {
			revision = "head";
		}
		return new Version(branch, revision);
	}

	private Version(String branch, String version) {
		this.branch = branch;
		this.version = version;
	}
	
	/**
	 * A tag turns into trunk with the given revision; the revision is not defaulted here, so null
	 * stays null.
	 */
	public Version withRevision(String revision) {
		String branch = this.branch;
		if (branch == null) {
			branch = "trunk";
		}
		return new Version(branch, revision);
	}

	public boolean isTag() {
		return branch == null;
	}
	
	public boolean isWorking() {
		return "working".equals(version);
	}

	public boolean isHead() {
		// Always false for tags, since getRevision returns null for them; isWorking tests the raw
		// version instead, so a tag named "working" counts as working.
		return "head".equals(getRevision());
	}
	
	public boolean isMoving() {
		return isHead() || isWorking();
	}

	public String getBranch() {
		return branch;
	}

	public String getRevision() {
		return isTag() ? null : version;
	}

	public String getTag() {
		return isTag() ? version : null;
	}

	@Override
	public int hashCode() {
		return ObjectUtil.hashOf(branch) + ObjectUtil.hashOf(version);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Version)) {
			return false;
		}
		Version b = (Version) obj;
		return ObjectUtil.areEqual(branch, b.branch) && ObjectUtil.areEqual(version, b.version);
	}

	@Override
	public String toString() {
		// Examples: trunk with revision 42 gives "rev_42", branch b with revision 42 gives
		// "branch_b-rev_42", and a tag prints its name unchanged.
		if (!isTag()) {
			String r = "rev_" + getRevision();
			if (!"trunk".equals(branch)) {
				r = "branch_" + branch + "-" + r;
			}
			return r;
		} else {
			return version;
		}
	}
}
