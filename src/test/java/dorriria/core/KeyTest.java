/*
 * Tests EKey, an element key whose equality covers five fields (type, the second constructor
 * argument, org, name and version), together with Version and CEKey. Checks splitting a project
 * folder name into org and name, the library directory layout, version text and defaults, which
 * versions count as moving, withRevision, and equality and hashing as HashMap keys. The one test
 * expecting a DorriRiaException starts a builtin DorriRiaContext first and ends it in finally.
 */
package dorriria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import dorriria.api.common.ElementType;
import dorriria.conf.ConfParser;

public class KeyTest {

	@Test
	public void fullnameSplitsIntoOrgAndNameOnly() throws Exception {
		EKey k = EKey.newVersionedFromFullname(ElementType.module, "example-lib", "working");
		// "example-lib" splits at the dash into org example and name lib; the second field stays
		// null.
		assertEquals(new EKey(ElementType.module, null, "example", "lib", Version.newTag("working")), k);

		// The exception path needs an active context, started here with null arguments.
		DorriRiaContext.start(new DorriRiaContext(null, null, DorriRiaContext.Type.builtin));
		try {
			// "foo" has no dash and "a-b-c" has two, so neither has exactly the form [org]-[name].
			for (String bad : new String[] { "foo", "a-b-c" }) {
				try {
					EKey.newVersionedFromFullname(ElementType.module, bad, "working");
					fail(bad);
				}
				catch (DorriRiaException e) {
					assertEquals("Expected form of dorriria project directories is [org]-[name], got: " + bad,
							e.getMessage());
				}
			}
		}
		finally {
			DorriRiaContext.end();
		}
	}

	@Test
	public void libraryLayoutOfTagsAndRevisions() throws Exception {
		File lib = new File("lib");
		EKey tag = EKey.newVersioned(ElementType.module, null, "foo", "bar", "1.0");
		// A tag is laid out as <org>-<name>/<tag>.
		assertEquals(new File(lib, "foo-bar/1.0"), tag.getSubDirectory(lib));
		assertEquals("foo-bar/1.0/", tag.asLibraryPath());

		EKey rev = EKey.newRevision(ElementType.module, null, "foo", "bar", "b", "42");
		// A revision adds a branch level, <org>-<name>/<branch>/<revision>; asLibraryPath gives
		// the same path with a trailing slash.
		assertEquals(new File(lib, "foo-bar/b/42"), rev.getSubDirectory(lib));
		assertEquals("foo-bar/b/42/", rev.asLibraryPath());
	}

	@Test
	public void versionTextAndRevisionDefaults() throws Exception {
		assertEquals("rev_42", Version.newRevision("trunk", "42").toString());
		// Trunk is left out of the text, while another branch gets a branch_ prefix and is joined
		// to the revision with '-'.
		assertEquals("branch_b-rev_42", Version.newRevision("b", "42").toString());
		assertEquals("1.0", Version.newTag("1.0").toString());

		// An empty branch and a null revision fall back to trunk and head.
		Version v = Version.newRevision("", null);
		assertFalse(v.isTag());
		assertEquals("trunk", v.getBranch());
		assertEquals("head", v.getRevision());
		assertNull(v.getTag());
	}

	@Test
	public void headAndWorkingAreMoving() throws Exception {
		// A head revision on any branch and the working tag count as moving; a numbered revision
		// does not.
		assertTrue(Version.newRevision("b", "head").isMoving());
		assertTrue(Version.newTag("working").isMoving());
		assertFalse(Version.newRevision("trunk", "42").isMoving());
		// "head" is a revision word; a tag of that name is fixed
		assertFalse(Version.newTag("head").isMoving());
	}

	@Test
	public void withRevisionPutsATagOnTrunkAndKeepsABranch() throws Exception {
		// A tag version has no branch, so withRevision puts it on trunk; a revision version keeps
		// its branch, here b, and only its revision changes.
		EKey k = EKey.newVersioned(ElementType.module, "u", "foo", "bar", "working").withRevision("42");
		assertEquals(EKey.newRevision(ElementType.module, "u", "foo", "bar", "trunk", "42"), k);
		assertEquals(Version.newRevision("b", "7"), Version.newRevision("b", "head").withRevision("7"));
	}

	@Test
	public void keysAreEqualOnAllFiveFields() throws Exception {
		EKey k = EKey.newRevision(ElementType.module, null, "foo", "bar", "trunk", "head");
		Map<EKey, String> map = new HashMap<EKey, String>();
		map.put(k, "found");
		// Empty branch and revision default to trunk and head, so the lookup key equals k and
		// hashes the same.
		assertEquals("found", map.get(EKey.newRevision(ElementType.module, null, "foo", "bar", "", "")));

		// Each assertion changes a single field: type, the second field, org, name, and finally a
		// tag named head in place of a head revision.
		assertNotEquals(k, k.withType(ElementType.component));
		assertNotEquals(k, EKey.newRevision(ElementType.module, "u", "foo", "bar", "trunk", "head"));
		assertNotEquals(k, k.withOrg("other"));
		assertNotEquals(k, EKey.newRevision(ElementType.module, null, "foo", "baz", "trunk", "head"));
		assertNotEquals(k, EKey.newVersioned(ElementType.module, null, "foo", "bar", "head"));
	}

	@Test
	public void configuredKeysAreEqualOnKeyAndConfs() throws Exception {
		EKey k = EKey.newVersioned(ElementType.module, null, "foo", "bar", "1.0");
		Map<CEKey, String> map = new HashMap<CEKey, String>();
		// Conf sets are trimmed and sorted, so "a,b" and "b, a" give equal CEKeys.
		map.put(new CEKey(k, ConfParser.parseConfSet("a,b")), "found");
		CEKey same = new CEKey(EKey.newVersioned(ElementType.module, null, "foo", "bar", "1.0"),
				ConfParser.parseConfSet("b, a"));
		assertEquals("found", map.get(same));
		assertNotEquals(same, new CEKey(k, ConfParser.parseConfSet("a")));
		assertNotEquals(same, new CEKey(k.withOrg("other"), ConfParser.parseConfSet("a,b")));
	}
}
