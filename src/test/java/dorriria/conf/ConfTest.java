/*
 * Tests ConfSet, the sorted set of conf names, and the conf mappings ConfParser reads. Covers
 * parsing, the directory, file-name and JSON forms, inclusion, and how a mapping picks target
 * confs from the confs present.
 */
package dorriria.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ConfTest {

	/**
	 * Shorthand for ConfParser.parseConfSet, used throughout.
	 */
	private static ConfSet set(String s) throws MappingException {
		return ConfParser.parseConfSet(s);
	}

	@Test
	public void parseConfSetTrimsAndSortsAndBlankIsEmpty() throws Exception {
		// Null and blank input both give the shared EMPTY instance, checked by identity.
		assertSame(ConfSet.EMPTY, set(null));
		assertSame(ConfSet.EMPTY, set("  "));
		ConfSet cs = set(" b , a ");
		assertEquals(Arrays.asList("a", "b"), cs.toStringCollection());
		assertEquals("a,b", cs.toString());
	}

	@Test
	public void directoryAndFileNameForms() throws Exception {
		assertEquals("_default", ConfSet.EMPTY.asDirectoryName());
		// Directory names are the sorted names joined with '-'; an empty set becomes _default.
		assertEquals("a-b", set("b,a").asDirectoryName());

		ConfSet abc = set("c,a,b");
		// The listed names are left out of the file-name form, and leaving out all of them gives
		// an empty string.
		assertEquals("a-c", abc.asFileTrailingPart(Arrays.asList("b")));
		assertEquals("a-b-c", abc.asFileTrailingPart(Collections.<String>emptyList()));
		assertEquals("", abc.asFileTrailingPart(Arrays.asList("a", "b", "c")));
		// the ignored values are dropped from a copy only
		assertEquals("a,b,c", abc.toString());
	}

	@Test
	public void jsonRoundTripAndBadJsonIsAnIOException() throws Exception {
		ConfSet cs = set("b,a");
		assertEquals("[\"a\",\"b\"]", cs.asJson());
		assertEquals(cs, ConfSet.fromJson(cs.asJson()));
		assertTrue(ConfSet.fromJson("[]").isEmpty());
		try {
			// An unclosed array must fail with an IOException whose message starts with the parse
			// prefix.
			ConfSet.fromJson("[\"a\"");
			fail();
		}
		catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Could not parse JSON: "));
		}
	}

	@Test
	public void includesAll() throws Exception {
		ConfSet ab = set("a,b");
		assertTrue(ab.includesAll(set("a")));
		assertTrue(ab.includesAll(ConfSet.EMPTY));
		assertFalse(ab.includesAll(set("a,c")));
		// Every set includes EMPTY, but EMPTY does not include a set with a name in it.
		assertFalse(ConfSet.EMPTY.includesAll(set("a")));
	}

	@Test
	public void mappingWithoutArrowIsRejected() {
		// "a->b;c" fails because its second expression, c, has no arrow; every expression needs
		// one.
		for (String bad : new String[] { "a", "", "a->b;c" }) {
			try {
				ConfParser.parseMapping(bad);
				fail(bad);
			}
			catch (MappingException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid mapping expression, no '->': "));
			}
		}
	}

	@Test
	public void mappingUnitesTheTargetsOfEveryExpressionWhoseSourcesAreAllPresent() throws Exception {
		// Three expressions: a,b->x, then c->y,x, then ->base. An empty source list always
		// matches, so base is always chosen; e.g. {a,b,c} matches all three and gives {base,x,y},
		// while {a} matches only the last.
		ConfMapping m = ConfParser.parseMapping("a,b->x; c->y,x ; ->base");
		assertEquals(set("base"), m.select(ConfSet.EMPTY));
		assertEquals(set("base"), m.select(set("a")));
		assertEquals(set("base,x"), m.select(set("a,b")));
		assertEquals(set("base,x,y"), m.select(set("a,b,c")));

		// No expression matches, so the result is an empty set.
		assertTrue(ConfParser.parseMapping("a->b").select(set("c")).isEmpty());
	}
}
