/*
 * Tests OptionsUtil, which binds name=value command-line arguments onto the public fields of an
 * options object and prints option listings. interpret returns all the problems it finds as
 * messages rather than stopping at the first one. formatOptions lists a class's fields, and
 * formatOptionValues prints the current values of a filtered subset. Opts mixes field types and
 * adds a @Required field and a @DisplayOrder whose empty entry marks a group break.
 */
package dorriria.options;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import dorriria.util.CollectionUtil;

public class OptionsUtilTest {

	public enum Mode {
		fast, slow
	}

	/**
	 * Listed fields print first, with a blank line where "" stands, then a blank line and the
	 * remaining fields in alphabetical order.
	 */
	@DisplayOrder({ "name", "", "repositoryType", "mode" })
	public static class Opts {
		@Required
		public String name = null;
		public boolean verbose = false;
		public int retries = 3;
		public Mode mode = Mode.fast;
		public File outputDir = null;
		public String repositoryType = "svn";
		public String confs = "";
	}

	/** Ends with "" like DoWorkspace.Options, so the break before the rest meets a second one. */
	@DisplayOrder({ "name", "", "repositoryType", "mode", "" })
	public static class EndsWithBreak extends Opts {
	}

	/**
	 * Narrows OptionsUtil.interpret to Opts for the tests below.
	 */
	private static List<String> interpret(Opts o, String... args) {
		return OptionsUtil.interpret(o, args);
	}

	@Test
	public void bindsDashedKeysBareKeysAndValuesHoldingEquals() {
		Opts o = new Opts();
		// Dashed keys map to camel-case fields, e.g. repository-type to repositoryType; the value
		// is split at the first '=' only, and a bare key sets a boolean to true.
		List<String> errors = interpret(o, "name=app", "repository-type=a=b", "verbose", "retries=7", "mode=slow",
				"output-dir=build/x");
		assertEquals(Arrays.asList(), errors);
		assertEquals("app", o.name);
		assertEquals("a=b", o.repositoryType);
		assertEquals(true, o.verbose);
		assertEquals(7, o.retries);
		assertEquals(Mode.slow, o.mode);
		assertEquals(new File("build/x"), o.outputDir);
	}

	@Test
	public void emptyValueLeavesTheFieldUnchangedAndDoesNotSetARequiredOne() {
		Opts o = new Opts();
		// An empty value is ignored, so the default "svn" stays and name still counts as unset.
		List<String> errors = interpret(o, "name=", "repository-type=");
		assertEquals(Arrays.asList("Required field 'name' not set"), errors);
		assertEquals(null, o.name);
		assertEquals("svn", o.repositoryType);
	}

	@Test
	public void everyProblemIsGatheredAndValidArgumentsStayApplied() {
		Opts o = new Opts();
		// Enum values are case-sensitive, so Slow fails; retries keeps 3 after a bad number, yet
		// the valid repository-type is still applied. Messages follow argument order, with the
		// required-field check last.
		List<String> errors = interpret(o, "bogus=1", "mode=Slow", "retries=many", "repository-type=git");
		assertEquals(Arrays.asList("Invalid configuration property: bogus", "Expected one of 'fast,slow' property 'mode'",
				"For input string: \"many\"", "Required field 'name' not set"), errors);
		assertEquals(Mode.fast, o.mode);
		assertEquals(3, o.retries);
		assertEquals("git", o.repositoryType);
	}

	@Test
	public void listingPutsDisplayOrderFirstThenTheRestAlphabetically() {
		// Types are shown in angle brackets, defaults after "/", required fields with "*"; null
		// fields and the empty confs show no default.
		String expected = "Available Options:-\n"
				+ "                name=<String>*\n"
				+ "\n"
				+ "     repository-type=<String>/svn\n"
				+ "                mode=<Mode>/fast\n"
				+ "\n"
				+ "               confs=<String>\n"
				+ "          output-dir=<File>\n"
				+ "             retries=<int>/3\n"
				+ "             verbose=<boolean>/false\n";
		assertEquals(expected, OptionsUtil.formatOptions(Opts.class));
		// The trailing "" in EndsWithBreak must not add a second blank line before the remaining
		// fields.
		assertEquals(expected, OptionsUtil.formatOptions(EndsWithBreak.class));
	}

	@Test
	public void valueListingKeepsOnlyFilteredFieldsAndOneBreakPerGroup() {
		Opts o = new Opts();
		o.name = "app";
		o.verbose = true;
		// repositoryType and mode are filtered out, so the break around their group is shown once.
		final List<String> shown = Arrays.asList("name", "outputDir", "verbose");
		// accept receives field names such as outputDir, while the output shows dashed names such
		// as output-dir.
		String s = OptionsUtil.formatOptionValues(o, new CollectionUtil.Filter<String>() {
			public boolean accept(String field) {
				return shown.contains(field);
			}
		});
		// Each line starts with "////" and has the name right-aligned to a fixed width; a null
		// value prints as null.
		assertEquals("////                 name: app\n"
				+ "////\n"
				+ "////           output-dir: null\n"
				+ "////              verbose: true\n", s);
	}
}
