/*
 * A version's branch, revision and tag, and whether it is a tag.
 */
package dorriria.api.common;

public interface IVersion {
	boolean isTag();

	String getBranch();

	String getRevision();

	String getTag();
}
