/*
 * Runs DoWorkspace's build_release and build_clean tasks over the example projects and checks
 * ordering, skipping, outputs and error reports. build wraps ws.program, puts task=build_release
 * first and fails the test if the output mentions a PROBLEM. Runs expected to fail, and the
 * build_clean run, call ws.program directly instead. Builds are judged by the order of "-
 * executing" lines, by "queued" and "skipping" lines on reruns, and by the entries of the jars and
 * zips produced. Several tests rewrite the copied example's meta XML files to set up a case, which
 * only affects the workspace of that test.
 */
package dorriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** Building workspace modules and a component, cleaning, problems. */
public class WorkspaceBuildTest {
	final ExampleWorkspace ws;

	public WorkspaceBuildTest() throws Exception {
		ws = new ExampleWorkspace();
	}

	private ExampleWorkspace.Result build(String project, String... args) throws Exception {
		// One slot more than args: the task goes first and the caller's args are copied after it;
		// e.g. ("verbose") becomes ("task=build_release", "verbose").
		String[] all = new String[args.length + 1];
		all[0] = "task=build_release";
		System.arraycopy(args, 0, all, 1, args.length);
		ExampleWorkspace.Result r = ws.program(project, DoWorkspace.class, all);
		// Any "PROBLEM" text fails the test, with the whole output as the message.
		assertFalse(r.output, r.output.contains("PROBLEM"));
		return r;
	}

	@Test
	public void modulesBuildTheirDependenciesFirstAndSkipWhatIsDone() throws Exception {
		ExampleWorkspace.Result r = build("example-tool");
		// Dependencies run first: the library fetch comes before example-app, which comes before
		// example-tool.
		assertTrue(r.output, r.output.indexOf("- executing fetch artifacts  module dorriria/example-lib-1.0")
				< r.output.indexOf("- executing build release    module example-app-working"));
		assertTrue(r.output, r.output.indexOf("- executing build release    module example-app-working")
				< r.output.indexOf("- executing build release    module example-tool-working"));
		assertTrue(ws.file("_dorriria/library/dorriria/example-lib/1.0/release/_default/main/java.classes.jar").isFile());
		// The tool's jar must hold only its own class, not the classes of its dependencies.
		assertEquals(List.of("example/tool/Tool.class"),
				ExampleWorkspace.zipEntries(ws.file("example-tool/release/_default/main/java.classes.jar")));
		assertTrue(ws.file("example-app/release/_default/main/java.classes.jar").isFile());

		r = build("example-tool");
		// A second run with nothing changed marks the element DONE when it is queued, then skips
		// it.
		assertTrue(r.output, r.output.contains("queued DONE   build release    module example-tool-working"));
		assertTrue(r.output, r.output.contains("- skipping build release    module example-tool-working"));

		// no-skipping forces the build although the outputs are current.
		r = build("example-tool", "no-skipping");
		assertTrue(r.output, r.output.contains("- executing build release    module example-tool-working"));

		File source = ws.file("example-tool/src/main/java/example/tool/Tool.java");
		// Moving the source's timestamp a minute into the future makes it newer than the last
		// build, so only example-tool is queued as dirty while example-app stays DONE.
		assertTrue(source.setLastModified(System.currentTimeMillis() + 60000));
		r = build("example-tool");
		assertTrue(r.output, r.output.contains("queued (dirty) build release    module example-tool-working"));
		assertTrue(r.output, r.output.contains("queued DONE   build release    module example-app-working"));
	}

	@Test
	public void singleFolderLayoutIsCompiled() throws Exception {
		// With the sources moved to src_main, the build must still find them through the
		// single-folder layout.
		assertTrue(ws.file("example-app/src/main/java").renameTo(ws.file("example-app/src_main")));
		build("example-app");
		assertTrue(ExampleWorkspace.zipEntries(ws.file("example-app/release/_default/main/java.classes.jar")).contains("example/app/App.class"));
	}

	@Test
	public void aWorkspaceBuilderRunsFromItsCheckedInJar() throws Exception {
		// Builds a module example-builder by hand from three files: a checked-in jar copied from
		// the published build.java release, that release's build-plugin.xml, and a module.xml
		// depending on the checked-in jar.
		assertTrue(ws.file("example-builder/meta").mkdirs() && ws.file("example-builder/checkedin").mkdirs());
		Files.copy(new File("target/public/dorriria-build.java/1.0/release/_default/main/java.classes.jar").toPath(),
				ws.file("example-builder/checkedin/builder.jar").toPath());
		Files.copy(new File("stubs/public/dorriria-build.java/1.0/meta/build-plugin.xml").toPath(),
				ws.file("example-builder/meta/build-plugin.xml").toPath());
		ws.write("example-builder/meta/module.xml", "<dorriria-module dorriria-version=\"pre-1.0\"><dependencies><checked-in name=\"builder.jar\"/></dependencies></dorriria-module>");
		// example-builder gets example-app's build file, and example-tool's build file is switched
		// from the public build.java builder to the local one named builder.
		String build = ws.read("example-app/meta/module-build.xml");
		ws.write("example-builder/meta/module-build.xml", build);
		ws.write("example-tool/meta/module-build.xml", build.replace("source=\"public\" org=\"dorriria\" name=\"build.java\" version=\"1.0\"", "source=\"local\" name=\"builder\""));

		ExampleWorkspace.Result r = build("example-tool", "verbose");
		// verbose prints the plugin's class path, with the workspace root shown as [workspace].
		assertTrue(r.output, r.output.contains("plugin runtime path for 'module example-builder-working': \n"
				+ "    [workspace]/example-builder/checkedin/builder.jar\n"));
		assertEquals(List.of("example/tool/Tool.class"),
				ExampleWorkspace.zipEntries(ws.file("example-tool/release/_default/main/java.classes.jar")));
	}

	@Test
	public void verboseLogsThePluginsRuntimePath() throws Exception {
		ExampleWorkspace.Result r = build("example-app", "verbose");
		// Paths inside the library are printed with its root shown as [library].
		assertTrue(r.output, r.output.contains("plugin runtime path for 'module dorriria/dorriria-build.java-1.0': \n"
				+ "    [library]/dorriria/dorriria-build.java/1.0/release/_default/main/java.classes.jar\n"));
	}

	@Test
	public void componentAssemblesOneReleaseFileForEachSelection() throws Exception {
		build("example-bundle");
		// Without confs the component yields one zip named <name>-<version>.zip, holding the
		// "extra" jar plus three numbered jars.
		File plain = ws.file("example-bundle/release/bundle-working.zip");
		List<String> jars = List.of("jars/1/java.classes.jar", "jars/2/java.classes.jar", "jars/3/java.classes.jar");
		assertEquals(List.of("extra/java.classes.jar", jars.get(0), jars.get(1), jars.get(2)), ExampleWorkspace.zipEntries(plain));

		// confs=docs appends the conf set to the file name and swaps the extra jar for the docs
		// text file.
		build("example-bundle", "confs=docs");
		File docs = ws.file("example-bundle/release/bundle-working-docs.zip");
		assertEquals(List.of("extra/example-docs-1.0.txt", jars.get(0), jars.get(1), jars.get(2)), ExampleWorkspace.zipEntries(docs));
	}

	@Test
	public void buildCleanRemovesBuildAndRelease() throws Exception {
		// Builds first so that build_clean has folders to remove.
		build("example-app");
		assertTrue(ws.file("example-app/build").isDirectory());
		ExampleWorkspace.Result r = ws.program("example-app", DoWorkspace.class, "task=build_clean");
		assertTrue(r.output, r.output.contains("- executing build clean      module example-app-working"));
		assertFalse(ws.file("example-app/build").exists());
		assertFalse(ws.file("example-app/release").exists());
	}

	@Test
	public void problemsEndTheRunNamingTheElement() throws Exception {
		String build = ws.read("example-app/meta/module-build.xml");
		// Swaps in an unknown builder; each case restores or rewrites its file, so the next case
		// starts from a good setup.
		ws.write("example-app/meta/module-build.xml", build.replace("build.java", "assemble.zip"));
		ExampleWorkspace.Result r = ws.program("example-app", DoWorkspace.class, "task=build_release");
		assertTrue(r.output, r.output.contains("!!! PROBLEM: W module example-app-working\nUnknown builder: module dorriria/dorriria-assemble.zip-1.0"));
		ws.write("example-app/meta/module-build.xml", build);

		String module = ws.read("example-tool/meta/module.xml");
		// A source name with no repository defined for it.
		ws.write("example-tool/meta/module.xml", module.replace("source=\"local\"", "source=\"nowhere\""));
		r = ws.program("example-tool", DoWorkspace.class, "task=build_release");
		assertTrue(r.output, r.output.contains("!!! PROBLEM: W module example-tool-working\nBad source, no repository defined"));

		// A mapping without '->' is refused with the message ConfParser gives for it.
		ws.write("example-tool/meta/module.xml", module.replace("name=\"app\"", "name=\"app\" mapping=\"a\""));
		r = ws.program("example-tool", DoWorkspace.class, "task=build_release");
		assertTrue(r.output, r.output.contains("Invalid mapping 'a' - Invalid mapping expression, no '->': a"));

		String assembly = ws.read("example-bundle/meta/component-assembly.xml");
		// A ref that matches no artifact or module-selection id.
		ws.write("example-bundle/meta/component-assembly.xml", assembly.replace("ref=\"extra\"", "ref=\"nothing\""));
		r = ws.program("example-bundle", DoWorkspace.class, "task=build_release");
		assertTrue(r.output, r.output.contains("!!! PROBLEM: W component example-bundle-working\nBad reference, no <artifact> or <module-selection> id for ref: nothing"));

		// Removing the <else> branch leaves the <if> on its own, which the assembly refuses; (?s)
		// lets .* span line breaks.
		ws.write("example-bundle/meta/component-assembly.xml", assembly.replaceAll("(?s)<else>.*</else>", ""));
		r = ws.program("example-bundle", DoWorkspace.class, "task=build_release");
		assertTrue(r.output, r.output.contains("Both conditions <if> && <else> must be present (covering all cases)"));

		// Two unnamed inputs, plus the jars input stripped of its name; unnamed inputs are all
		// reported as "anonymous", so their names clash.
		ws.write("example-bundle/meta/component-assembly.xml", assembly.replace("<input name=\"extra\" ref=\"extra\"/>", "<input ref=\"extra\"/><input ref=\"extra\"/>")
				.replace("<input name=\"jars\">", "<input>"));
		r = ws.program("example-bundle", DoWorkspace.class, "task=build_release");
		assertTrue(r.output, r.output.contains("Multiple inputs must have distinct names: anonymous"));
	}
}
