// Stand-in for the svn repository provider plug-in: it drives Debian's `svn` command-line client.
package dorriria.repo.svn;

import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractRepositoryProvider;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.RepositoryPluginException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class SvnRepositoryProvider extends AbstractRepositoryProvider {
	private ILogger logger;
	private String username, password;

	public SvnRepositoryProvider() {
	}

	@Override
	public SvnRepository getRepository(String url) {
		return new SvnRepository(this, url);
	}

	/** Null when svn says the folder is no working copy (E155007) or not under version control (W155010). */
	@Override
	public AbstractWorkingCopy getWorkingCopy(File dir) throws RepositoryPluginException {
		Result r = exec("info", "--show-item", "repos-root-url", dir.getAbsolutePath());
		if (r.code != 0) {
			if (r.err.contains("155007") || r.err.contains("155010"))
				return null;
			throw r.failure();
		}
		return new SvnWorkingCopy(this, dir, getRepository(r.out.trim()));
	}

	@Override
	public void initLogger(ILogger logger) {
		this.logger = logger;
	}

	@Override
	public void initCredentials(File loginsFile) {
		if (loginsFile == null || !loginsFile.isFile())
			return;
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(loginsFile)) {
			p.load(in);
		} catch (IOException e) {
			log("Could not read " + loginsFile + ": " + e.getMessage());
			return;
		}
		username = p.getProperty("username");
		password = p.getProperty("password");
	}

	void log(String msg) {
		if (logger != null)
			logger.log(msg);
	}

	/** Runs svn and returns its standard output; a non-zero exit throws. */
	String svn(String... args) throws RepositoryPluginException {
		Result r = exec(args);
		if (r.code != 0)
			throw r.failure();
		return r.out;
	}

	Result exec(String... args) throws RepositoryPluginException {
		List<String> cmd = new ArrayList<>(List.of("svn"));
		cmd.addAll(Arrays.asList(args));
		cmd.add("--non-interactive");
		if (username != null)
			cmd.addAll(List.of("--username", username));
		if (password != null)
			cmd.addAll(List.of("--password", password));
		String shown = String.join(" ", cmd);
		File errFile = null;
		try {
			errFile = File.createTempFile("svn", ".err");
			Process p = new ProcessBuilder(cmd).redirectError(errFile).start();
			p.getOutputStream().close();
			String out;
			try (InputStream in = p.getInputStream()) {
				out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			int code = p.waitFor();
			return new Result(shown, code, out, Files.readString(errFile.toPath(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RepositoryPluginException("Could not run " + shown + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RepositoryPluginException("Interrupted: " + shown, e);
		} finally {
			if (errFile != null)
				errFile.delete();
		}
	}

	record Result(String cmd, int code, String out, String err) {
		RepositoryPluginException failure() {
			return new RepositoryPluginException(cmd + " failed (exit " + code + "):\n" + err.trim());
		}
	}
}
