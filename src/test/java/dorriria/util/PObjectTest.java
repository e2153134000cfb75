/*
 * Checks that reverseLookup ignores a prototype's entry whose key the child redefines, while get
 * still returns the child's own value.
 */
package dorriria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The prototype maps behind each context's repositories. */
public class PObjectTest {
	@Test
	@SuppressWarnings("unchecked")
	public void reverseLookupSkipsAKeyThatThisObjectShadows() {
		PObject<String, String> parent = new PObject<>();
		parent.put("public", "parent's");
		PObject<String, String> child = new PObject<>();
		child.put("public", "child's");
		child.addPrototypes(new PObject[] { parent });

		assertNull(child.reverseLookup("parent's"));
		assertEquals("child's", child.get("public"));
	}
}
