/*
 * Checks how DoRelease and DoWorkspace react to their command lines, each run as a child process
 * in a fresh ExampleWorkspace. Covers the "?" option listing, several bad arguments reported in
 * one run, a folder without a project descriptor, a project path leading out of the workspace, and
 * debug output. Assertions match the merged stdout and stderr text and pass it as the failure
 * message, so a failing test shows the whole output.
 */
package dorriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Listings, bad arguments, folders that are no project, debug. */
public class ProgramsTest {
	final ExampleWorkspace ws;

	public ProgramsTest() throws Exception {
		// JUnit makes a new instance for each test, so every test gets its own temporary copy of
		// the example.
		ws = new ExampleWorkspace();
	}

	@Test
	public void printsOptionListings() throws Exception {
		ExampleWorkspace.Result r = ws.program("example-app", DoRelease.class, "?");
		assertEquals(0, r.exit);
		// Required options carry a trailing "*" and defaults follow a "/", as the repository-type
		// line below shows.
		assertTrue(r.output, r.output.startsWith("Available Options:-\n                 org=<String>*\n                name=<String>*\n"));
		assertTrue(r.output, r.output.contains("     repository-type=<String>/svn\n"));
		// Checks relative order only: output-directory must be listed before element-type.
		assertTrue(r.output, r.output.indexOf("output-directory") < r.output.indexOf("element-type"));

		r = ws.program("example-app", DoWorkspace.class, "?");
		assertTrue(r.output, r.output.startsWith("Available Options:-\n                task=<Task>/eclipse_setup\n"));
	}

	@Test
	public void badArgumentsArePrintedTogetherAndExitWith1() throws Exception {
		// Three bad arguments plus two required fields left unset; all five messages must appear
		// in the same run, which exits with 1.
		ExampleWorkspace.Result r = ws.program("example-app", DoRelease.class, "foo=1", "elementType=bad", "home=missing");
		assertEquals(1, r.exit);
		for (String problem : new String[] { "Invalid configuration property: foo",
				"Expected one of 'component,module' property 'elementType'", "Required field 'org' not set",
				"Required field 'name' not set", "_dorriria directory does not exist: missing" }) {
			assertTrue(r.output, r.output.contains(problem));
		}
	}

	@Test
	public void folderWithoutDescriptorIsAProblem() throws Exception {
		ws.file("notes").mkdirs();
		ExampleWorkspace.Result r = ws.program("notes", DoWorkspace.class);
		// Compared with the canonical path because the program reports the resolved folder.
		assertTrue(r.output, r.output.contains("!!! PROBLEM: Not an dorriria directory: " + ws.file("notes").getCanonicalPath()));
	}

	@Test
	public void projectOutsideTheWorkspaceExitsWith1() throws Exception {
		ExampleWorkspace other = new ExampleWorkspace();
		File outside = other.file("example-elsewhere").getCanonicalFile();
		// Moves a project out of the other workspace, so the relative path from ws.dir leads
		// outside ws, e.g. ../<other temp dir>/example-elsewhere.
		assertTrue(other.file("example-tool").renameTo(outside));
		ExampleWorkspace.Result r = ws.program("example-app", DoWorkspace.class,
				"project=" + ws.dir.getCanonicalFile().toPath().relativize(outside.toPath()));
		assertEquals(1, r.exit);
		assertTrue(r.output, r.output.contains("Not an dorriria project."));
	}

	@Test
	public void debugListsTheRuntimePathAndTheProblemsStackTrace() throws Exception {
		ws.file("notes").mkdirs();
		ExampleWorkspace.Result r = ws.program("notes", DoWorkspace.class, "debug");
		assertTrue(r.output, r.output.contains("dorriria runtime path: \n"));
		// The child's class path includes target/classes, printed on its own line with a
		// four-space indent.
		assertTrue(r.output, r.output.contains("\n    " + new File("target/classes").getAbsolutePath() + "\n"));
		assertTrue(r.output, r.output.contains("dorriria.core.DorriRiaException: Not an dorriria directory"));
		// The stack trace must include the DorriRiaUtil.determineElementType frame the problem
		// came through.
		assertTrue(r.output, r.output.contains("\tat dorriria.core.DorriRiaUtil.determineElementType"));
	}
}
