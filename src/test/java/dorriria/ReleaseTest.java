/*
 * Exercises DoRelease against two kinds of repository: the shared http server from
 * ExampleWorkspace.publicUrl, and a local svn repository built in the workspace by the
 * make-svn-repo script. Most tests run the program from example-app, then check its progress lines
 * and the files left under _dorriria/library, output-library or output-directory. One test drives
 * DorriRia in-process instead, between DorriRiaContext.start and end, to check that resolving a
 * library part is cached by key. The svn tests expect the script's repository to have head
 * revision 3, and they need the svn command on the path.
 */
package dorriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import dorriria.core.DorriRia;
import dorriria.core.DorriRiaContext;
import dorriria.core.EKey;
import dorriria.core.GeneralOptions;
import dorriria.core.RepositoryContext;
import dorriria.repo.http.HttpRepository;

import org.junit.Test;

/** Releases from http and svn repositories, sources, pinning, ignores. */
public class ReleaseTest {
	final ExampleWorkspace ws;

	public ReleaseTest() throws Exception {
		ws = new ExampleWorkspace();
	}

	/**
	 * Every release here runs from the example-app folder; the org and name arguments choose what
	 * is released.
	 */
	private ExampleWorkspace.Result release(String... args) throws Exception {
		return ws.program("example-app", DoRelease.class, args);
	}

	@Test
	public void releasedPartsComeFromAnHttpRepository() throws Exception {
		String repositoryArg = "repository-url=" + ExampleWorkspace.publicUrl();
		ExampleWorkspace.Result r = release("repository-type=http", repositoryArg, "org=example", "name=lib", "version=1.0");
		// A tagged version such as 1.0 is fetched as artifacts rather than built from source.
		assertTrue(r.output, r.output.contains("- executing fetch artifacts  module example-lib-1.0"));
		// The artifact lands in the workspace library at a path ending in
		// example-lib/1.0/release/_default/main, where _default is the directory form of an empty
		// conf set.
		assertTrue(ws.file("_dorriria/library/dorriria/example-lib/1.0/release/_default/main/java.classes.jar").isFile());

		// The released component is copied into output-directory as a text file named
		// <org>-<name>-<version>.txt.
		r = release("repository-type=http", repositoryArg, "org=example", "name=docs", "version=1.0", "output-directory=" + ws.file("out"));
		assertTrue(r.output, r.output.contains("Copying released component"));
		assertEquals("Example documentation, a released component of the public stand-in.\n", ws.read("out/example-docs-1.0.txt"));
	}

	@Test
	public void anUntypedKeyIsFetchedOnce() throws Exception {
		// Only home is set, pointing at the workspace's _dorriria folder, so the library resolves
		// inside the copy.
		GeneralOptions options = new GeneralOptions();
		options.home = ws.file("_dorriria");
		DorriRia dorriria = new DorriRia(options);
		RepositoryContext repo = new RepositoryContext(new HttpRepository(null, ExampleWorkspace.publicUrl()));
		// Element type and the second key field are null, so the key is untyped; it must still
		// resolve to a single cached element.
		EKey key = EKey.newVersioned(null, null, "example", "lib", "1.0");
		// resolveLibraryPart needs a started context; the end call in finally clears it even when
		// an assertion fails.
		DorriRiaContext.start(dorriria.context);
		try {
			// assertSame rather than assertEquals: the second call must return the very same
			// object, and only one element may be recorded.
			assertSame(dorriria.resolveLibraryPart(repo, key), dorriria.resolveLibraryPart(repo, key));
			assertEquals(1, dorriria.getResolvedLibraryElements().size());
		} finally {
			DorriRiaContext.end();
		}
	}

	@Test
	public void releasesAreBuiltFromAnSvnRepository() throws Exception {
		String repositoryArg = "repository-url=" + ws.makeSvnRepository();
		// With no repository-type the svn provider is detected; trunk head resolves to revision 3,
		// so the version prints as rev_3.
		ExampleWorkspace.Result r = release(repositoryArg, "org=example", "name=util", "output-library=" + ws.file("released"));
		assertTrue(r.output, r.output.contains("*using repository provider 'svn'"));
		assertTrue(r.output, r.output.contains("head -> 3"));
		assertTrue(r.output, r.output.contains("- executing fetch source     module example-util-rev_3"));
		// Revision keys are laid out as <org>-<name>/<branch>/<revision> in the library, here
		// trunk/3.
		assertTrue(ws.file("released/example-util/trunk/3/release/_default/main/java.classes.jar").isFile());
		assertTrue(ws.file("released/example-util/trunk/3/meta/module.xml").isFile());

		r = release(repositoryArg, "org=example", "name=pack", "output-directory=" + ws.file("out"));
		assertTrue(r.output, r.output.contains("- executing build release    component example-pack-rev_3"));
		// The component zip is named after name and version without the org, and it holds a single
		// jar entry.
		assertEquals(List.of("jars/java.classes.jar"), ExampleWorkspace.zipEntries(ws.file("out/pack-rev_3.zip")));
	}

	@Test
	public void sourceIsPackedWithTheLibraryAndTheSeed() throws Exception {
		String repositoryArg = "repository-url=" + ws.makeSvnRepository();
		// The "source" flag also writes a -source zip whose root folder is pack-rev_3, bundling
		// the seed and the library entries of both example-pack and example-util.
		release(repositoryArg, "org=example", "name=pack", "source", "output-directory=" + ws.file("out"));
		List<String> entries = ExampleWorkspace.zipEntries(ws.file("out/pack-rev_3-source.zip"));
		String library = "pack-rev_3/_dorriria/library/dorriria/";
		for (String e : new String[] { "pack-rev_3/_dorriria/seed/version", "pack-rev_3/_dorriria/seed/build.xml",
				library + "example-pack/trunk/3/meta/component-assembly.xml", library + "example-util/trunk/3/meta/module.xml",
				library + "example-util/trunk/3/project/src/main/java/example/util/Util.java" }) {
			assertTrue(entries.toString(), entries.contains(e));
		}
		// The folder the source zip is packed from must not be left behind in output-directory.
		assertTrue(!ws.file("out/pack-rev_3").exists());
	}

	@Test
	public void repositoryIsGuessedFromAWorkingCopy() throws Exception {
		String url = ws.makeSvnRepository();
		ExampleWorkspace.Result r = release("org=example", "name=util");
		// With no repository-url, the URL is taken from the seed folder, which must be a working
		// copy of the new repository.
		assertTrue(r.output, r.output.contains("... using location [workspace]/_dorriria/seed to locate repository\n  Repository: " + url));
		assertTrue(r.output, r.output.contains("head -> 3"));

		// Once an example-util checkout exists in the workspace, it is used instead of the seed to
		// locate the repository.
		ExampleWorkspace.run(ws.dir, "svn", "checkout", "-q", url + "/example-util/trunk", "example-util");
		r = release("org=example", "name=util");
		assertTrue(r.output, r.output.contains("... using location [workspace]/example-util to locate repository"));
	}

	@Test
	public void dependencyFromANamedRepositoryIsPinned() throws Exception {
		String url = ws.makeSvnRepository();
		// Fetching sources for example-user pulls its dependency from the named svn repository and
		// records the pinned revision in module.revisions.
		ExampleWorkspace.Result r = ws.program("example-user", DoWorkspace.class, "task=fetch_source");
		assertTrue(r.output, r.output.contains("- executing fetch source     module example-util-rev_3"));
		assertTrue(ws.file("_dorriria/library/dorriria/example-util/trunk/3/project/src/main/java/example/util/Util.java").isFile());
		// The revisions file is a JSON object mapping repository URL to revision, with slashes
		// escaped as \/.
		assertEquals("{\"" + url.replace("/", "\\/") + "\":\"3\"}", ws.read("example-user/meta/module.revisions"));

		ExampleWorkspace.run(ws.dir, "svn", "checkout", "-q", url + "/example-util/trunk", "example-util");
		// Runs the default task, eclipse_setup in the listing ProgramsTest checks, so the checkout
		// is set up as a workspace project; example-user then builds it as "working".
		ws.program("example-util", DoWorkspace.class);
		r = ws.program("example-user", DoWorkspace.class, "task=build_release");
		assertTrue(r.output, r.output.contains("- executing build release    module example-util-working"));
		assertEquals("{\"" + url.replace("/", "\\/") + "\":\"workspace\"}", ws.read("example-user/meta/module.revisions"));
		// The checkout's svn:ignore must list the generated Eclipse and build folders in this
		// order, and propget adds a final blank line.
		assertEquals(".configuration\n.project\n.settings\ngen\n.classpath\nbuild\nrelease\n\n", ExampleWorkspace.run(ws.file("example-util"), "svn", "propget", "svn:ignore", ".").output);
	}
}
