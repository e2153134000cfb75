/*
 * Gives each test its own temporary copy of the stubs/example tree and runs the programs as child
 * JVMs inside it. The constructor copies the tree, and file, read and write address paths relative
 * to that copy. program builds a java command on the test class path, appends a public-url
 * argument from publicUrl and hands it to run. run waits for the process and returns its exit code
 * together with stdout and stderr merged. publicUrl starts one shared server process per test JVM
 * and caches its URL in a static field, so every workspace talks to the same server.
 */
package dorriria;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Test helper: a copy of stubs/example, the public stand-in server started once on a free loopback
 * port, and the two programs run in their own process from inside a project folder.
 */
class ExampleWorkspace {
	/**
	 * Cached base URL of the shared server, null until the first publicUrl call; the synchronized
	 * static method guards it.
	 */
	private static String publicUrl;

	final File dir;

	ExampleWorkspace() throws IOException {
		// Each instance gets a fresh directory, so tests that rename or rewrite files never see
		// one another's changes.
		dir = Files.createTempDirectory("dorriria-ws").toFile();
		Path from = new File("stubs/example").toPath();
		try (Stream<Path> s = Files.walk(from)) {
			// Files.walk yields a directory before its contents, so the target folder already
			// exists when its files are copied.
			for (Path p : (Iterable<Path>) s::iterator) {
				// Resolving through the relative path's string lets from and dir belong to
				// different file systems; e.g. stubs/example/example-app/meta becomes
				// <dir>/example-app/meta.
				Path to = dir.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	static synchronized String publicUrl() throws IOException {
		if (publicUrl == null) {
			// Port 0 leaves the choice of port to the server; the URL it prints as its first
			// output line is read back below.
			Process server = new ProcessBuilder(javaCommand(), "stubs/server/PublicServer.java", "target/public", "0")
					.redirectErrorStream(true).start();
			// Stops the server when the test JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			publicUrl = line.substring(line.indexOf("http://"));
		}
		return publicUrl;
	}

	private static String javaCommand() {
		// Uses the same JVM that runs the tests, so the child programs run on the same Java.
		return new File(System.getProperty("java.home"), "bin/java").getPath();
	}

	File file(String path) {
		return new File(dir, path);
	}

	String read(String path) throws IOException {
		return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
	}

	void write(String path, String content) throws IOException {
		Files.write(file(path).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/** Makes the example's svn repository in the workspace and returns its URL. */
	String makeSvnRepository() throws Exception {
		// Runs from the current directory because the script path is relative to it; the script's
		// trimmed output is taken as the URL.
		return run(new File("."), "bash", "stubs/example/make-svn-repo.sh", dir.getPath()).output.trim();
	}

	static List<String> zipEntries(File zip) throws IOException {
		try (ZipFile z = new ZipFile(zip)) {
			// Sorted so tests can compare entry lists whatever order the zip stores them in.
			return Collections.list(z.entries()).stream().map(ZipEntry::getName).sorted().toList();
		}
	}

	static class Result {
		final int exit;
		final String output;

		Result(int exit, String output) {
			this.exit = exit;
			this.output = output;
		}

		@Override
		public String toString() {
			return "exit " + exit + "\n" + output;
		}
	}

	/** DoRelease or DoWorkspace in the project folder, with public-url pointed at the stand-in. */
	Result program(String project, Class<?> main, String... args) throws Exception {
		// The child inherits the test class path, so it runs the classes under test.
		List<String> command = new ArrayList<String>(Arrays.asList(javaCommand(), "-cp", System.getProperty("java.class.path"), main.getName()));
		command.addAll(Arrays.asList(args));
		// Appended after the caller's arguments.
		command.add("public-url=" + publicUrl());
		return run(file(project), command.toArray(new String[0]));
	}

	static Result run(File cwd, String... command) throws Exception {
		Process p = new ProcessBuilder(command).directory(cwd).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so the child cannot block on a full pipe;
		// stderr is merged, so error text shows up in output too.
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Result(p.waitFor(), output);
	}
}
