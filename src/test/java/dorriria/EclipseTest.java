/*
 * Runs the workspace command on an example workspace and checks both its printed output and the
 * files that Eclipse setup writes or removes. The constructor builds a new ExampleWorkspace, and
 * JUnit creates one test instance per test method, so the two tests do not share a workspace.
 */
package dorriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** eclipse_setup and eclipse_unsetup. */
public class EclipseTest {
	final ExampleWorkspace ws;

	public EclipseTest() throws Exception {
		ws = new ExampleWorkspace();
	}

	@Test
	public void setupWritesTheProjectFilesAndRedoesAChangedSelection() throws Exception {
		// Setting up example-tool in debug also queues its workspace dependency example-app.
		ExampleWorkspace.Result r = ws.program("example-tool", DoWorkspace.class, "confs=debug");
		assertTrue(r.output, r.output.contains("queued        eclipse setup    module example-app-working \n"));
		assertTrue(r.output, r.output.contains("- executing eclipse setup    module example-tool-working debug -"));
		assertTrue(ws.read("example-tool/.project"), ws.read("example-tool/.project").contains("<name>example-tool</name>"));
		String classpath = ws.read("example-tool/.classpath");
		assertTrue(classpath, classpath.contains("<classpathentry kind=\"src\" path=\"src/main/java\"/>"));
		// A released dependency becomes a lib entry that holds the canonical path of its jar in
		// the library.
		assertTrue(classpath, classpath.contains("<classpathentry kind=\"lib\" path=\""
				+ ws.file("_dorriria/library/dorriria/example-lib/1.0/release/_default/main/java.classes.jar").getCanonicalPath() + "\"/>"));
		// A workspace dependency becomes a reference to its project, not to a jar.
		assertTrue(classpath, classpath.contains("<classpathentry combineaccessrules=\"false\" kind=\"src\" path=\"/example-app\"/>"));
		assertEquals("[\"debug\"]", ws.read("example-tool/.configuration"));

		// Running again with the same confs queues setup without the dirty mark.
		r = ws.program("example-tool", DoWorkspace.class, "confs=debug");
		assertTrue(r.output, r.output.contains("queued        eclipse setup    module example-tool-working debug"));

		// Changing confs marks setup dirty and rewrites .configuration with the new selection.
		r = ws.program("example-tool", DoWorkspace.class, "confs=release");
		assertTrue(r.output, r.output.contains("queued (dirty) eclipse setup    module example-tool-working release"));
		assertEquals("[\"release\"]", ws.read("example-tool/.configuration"));
	}

	@Test
	public void unsetupRemovesTheProjectFile() throws Exception {
		// The first run writes example-app's .project, which unsetup must then remove.
		ws.program("example-app", DoWorkspace.class);
		assertTrue(ws.file("example-app/.project").isFile());
		ExampleWorkspace.Result r = ws.program("example-app", DoWorkspace.class, "task=eclipse_unsetup");
		assertTrue(r.output, r.output.contains("- executing eclipse unsetup  module example-app-working  -"));
		assertFalse(ws.file("example-app/.project").exists());
	}
}
