// Stand-in for the Java builder plug-in: compiles a module's java sources with javax.tools into
// its "java.classes" output (copying resources along), and writes the Eclipse .classpath.
package dorriria.build.java.compile;

import dorriria.api.IBuilderArgument;
import dorriria.api.IGenConfArgument;
import dorriria.api.IModuleBuildProject;
import dorriria.api.IModuleRelease;
import dorriria.api.IModuleWorkspaceProject;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IEclipseNature;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class JavaBuilder extends AbstractBuilder implements IEclipseNature {

	public JavaBuilder() {
	}

	@Override
	public void build(IBuilderArgument arg) throws BuildPluginException {
		ILogger log = arg.getLogger();
		List<File> srcDirs = arg.getInputDirs("java");
		if (srcDirs.isEmpty()) {
			log.log("No java source folders");
			return;
		}
		File out = arg.getOutputDir("java.classes");
		out.mkdirs();

		IModuleBuildProject project = arg.getModuleBuildProject();
		Set<File> classPath = new LinkedHashSet<File>();
		for (IModuleRelease d : project.getDependencies(arg.getScope()))
			classPath.addAll(d.getArtifacts(Scope.MAIN, "java.classes.jar"));
		classPath.addAll(project.getCheckedInArtifacts(arg.getScope(), "java.classes.jar"));

		List<File> sources = new ArrayList<File>();
		try {
			for (File dir : srcDirs) {
				Path root = dir.toPath();
				for (Path p : walk(root)) {
					if (p.toString().endsWith(".java")) {
						sources.add(p.toFile());
					} else {
						Path target = out.toPath().resolve(root.relativize(p).toString());
						Files.createDirectories(target.getParent());
						Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		} catch (IOException e) {
			throw new BuildPluginException("Cannot read sources or copy resources: " + e, e);
		}
		if (sources.isEmpty()) {
			log.log("No java source files");
			return;
		}

		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		List<String> options = new ArrayList<String>();
		options.add("-d");
		options.add(out.getPath());
		if (!classPath.isEmpty()) {
			options.add("-classpath");
			options.add(classPath.stream().map(File::getPath).collect(Collectors.joining(File.pathSeparator)));
		}
		options.add("-encoding");
		options.add("UTF-8");

		log.log("Compiling " + sources.size() + " source files");
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
		boolean ok;
		try (StandardJavaFileManager fm = compiler.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8)) {
			ok = compiler.getTask(null, fm, diagnostics, options, null, fm.getJavaFileObjectsFromFiles(sources)).call();
		} catch (IOException | RuntimeException e) {
			throw new BuildPluginException("Java compiler failed: " + e, e);
		}
		if (!ok) {
			StringBuilder sb = new StringBuilder("Compilation failed:");
			for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics())
				sb.append('\n').append(d);
			throw new BuildPluginException(sb.toString());
		}
	}

	@Override
	public void generateEclipseProjectSettings(IGenConfArgument arg) throws BuildPluginException {
		File projectDir = arg.getProjectDirectory();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n");
		Set<String> srcFolders = new LinkedHashSet<String>();
		srcFolders.add(arg.getSrcFolder(false, Scope.MAIN, "java"));
		srcFolders.add(arg.getSrcFolder(false, Scope.TEST, "java"));
		for (String src : srcFolders) {
			if (new File(projectDir, src).isDirectory())
				entry(sb, "kind=\"src\" path=\"" + esc(src) + "\"");
		}
		for (IModuleRelease r : arg.getReleasedDependencies(Scope.TEST)) {
			for (File f : r.getArtifacts(Scope.MAIN, "java.classes.jar"))
				entry(sb, "kind=\"lib\" path=\"" + esc(f.getAbsolutePath()) + "\"");
		}
		for (IModuleWorkspaceProject p : arg.getWorkspaceDependencies(Scope.TEST))
			entry(sb, "combineaccessrules=\"false\" kind=\"src\" path=\"/" + esc(p.getName()) + "\"");
		entry(sb, "kind=\"con\" path=\"org.eclipse.jdt.launching.JRE_CONTAINER\"");
		entry(sb, "kind=\"output\" path=\"bin\"");
		sb.append("</classpath>\n");

		arg.getLogger().log("Writing .classpath");
		try {
			Files.write(new File(projectDir, ".classpath").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new BuildPluginException("Cannot write .classpath: " + e, e);
		}
	}

	private static List<Path> walk(Path root) throws IOException {
		try (Stream<Path> s = Files.walk(root)) {
			return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
	}

	private static void entry(StringBuilder sb, String attributes) {
		sb.append("\t<classpathentry ").append(attributes).append("/>\n");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
