/*
 * Checks how NameTemplate fills a parsed name pattern from a Model. Literal text is kept, and each
 * {prefix|name} or {name} part is replaced by its value, with the prefix dropped when the value is
 * empty or missing. It also covers hasVar, parts appended after parsing, and the error for an
 * unclosed variable.
 */
package dorriria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import dorriria.core.DorriRiaContext;
import dorriria.core.DorriRiaException;

public class NameTemplateTest {

	/**
	 * Turns the name, value, name, value arguments into a map, and the anonymous Model answers
	 * each lookup from it; a name that was not passed gives null from Map.get.
	 */
	private static String apply(NameTemplate t, Object... keyValues) {
		final Map<String, String> values = CollectionUtil.newMap(keyValues);
		return t.apply(new NameTemplate.Model() {
			public String getValue(String name) {
				return values.get(name);
			}
		});
	}

	@Test
	public void variablesAreReplacedAndAMissingValueDropsItsPrefix() throws Exception {
		NameTemplate t = NameTemplate.parse("lib{-|conf}.jar");
		assertEquals("lib-x.jar", apply(t, "conf", "x"));
		// An empty value counts as missing, so the "-" prefix goes with it.
		assertEquals("lib.jar", apply(t, "conf", ""));
		assertEquals("lib.jar", apply(t));

		// The last closing brace ends no variable and stays as literal text.
		t = NameTemplate.parse("{org}_{name}}");
		assertEquals("o_n}", apply(t, "org", "o", "name", "n"));
		assertEquals("_}", apply(t));
	}

	@Test
	public void hasVarSeesOnlyVariables() throws Exception {
		NameTemplate t = NameTemplate.parse("version{-|confs}");
		assertTrue(t.hasVar("confs"));
		assertFalse(t.hasVar("version"));
		assertFalse(t.hasVar("-"));
	}

	/** As Component builds the output name: base name, then "-" version, "-" confs and ".suffix". */
	@Test
	public void appendedVariablesAndTemplatesFollowTheParsedOnes() throws Exception {
		NameTemplate t = NameTemplate.parse("foo");
		t.appendVar("-", "version");
		t.appendVar("-", "confs");
		NameTemplate suffix = NameTemplate.parse(".zip");
		t.append(suffix);
		// The expected outputs below have no "!", so t is expected to keep the suffix's parts as
		// they were when appended.
		suffix.appendText("!");

		assertTrue(t.hasVar("version"));
		// No confs value is given, so its "-" is dropped: "foo" + "-1.0" + ".zip".
		assertEquals("foo-1.0.zip", apply(t, "version", "1.0"));
		assertEquals("foo-1.0-a-b.zip", apply(t, "version", "1.0", "confs", "a-b"));
	}

	@Test
	public void unterminatedVariableIsAProblem() throws Exception {
		// The element and type are not read when a problem is made.
		DorriRiaContext.start(new DorriRiaContext(null, null, null));
		try {
			for (String bad : new String[] { "lib{conf", "lib{-|conf" }) {
				try {
					NameTemplate.parse(bad);
					fail(bad);
				}
				catch (DorriRiaException e) {
					// substring(3) cuts off "lib", so the message names the rest from the brace
					// on, e.g. "{-|conf".
					assertEquals("Invalid expression '" + bad + "': Unterminated variable: " + bad.substring(3),
							e.getMessage());
				}
			}
		}
		finally {
			DorriRiaContext.end();
		}
	}
}
