/*
 * A configuration rendered as a collection, folder name, file-name suffix or JSON.
 */
package dorriria.api.common;

import java.util.Collection;

public interface IConfiguration {
	Collection<String> asCollection();

	String asDirectoryName();

	String asFileTrailingPart(Collection<String> ignore);

	String asJson();
}
