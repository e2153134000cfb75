// Stand-in for the zip assembler plug-in: packs the files of all inputs into one zip, each input's
// files in a folder named after the input (an unnamed input's at the root); where an input holds
// several files, each goes into a numbered sub-folder, since modules export files of one name.
package dorriria.build.assemble;

import dorriria.api.IAssemblerArgument;
import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.BuildPluginException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipAssembler extends AbstractAssembler {

	public ZipAssembler() {
	}

	@Override
	public Collection<File> assemble(IAssemblerArgument arg) throws BuildPluginException {
		Map<String, File> entries = new LinkedHashMap<String, File>();
		try {
			for (String key : arg.getInputMap().inputKeys()) {
				Collection<File> artifacts = arg.getInputMap().getArtifacts(key);
				if (artifacts == null)
					continue;
				String inputPrefix = key == null ? "" : key + "/";
				int i = 0;
				for (File f : artifacts) {
					String prefix = artifacts.size() > 1 ? inputPrefix + (++i) + "/" : inputPrefix;
					if (f.isDirectory()) {
						Path root = f.toPath();
						try (Stream<Path> s = Files.walk(root)) {
							List<Path> files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
							for (Path p : files)
								entries.putIfAbsent(prefix + f.getName() + "/" + root.relativize(p).toString().replace(File.separatorChar, '/'), p.toFile());
						}
					} else {
						entries.putIfAbsent(prefix + f.getName(), f);
					}
				}
			}
		} catch (IOException e) {
			throw new BuildPluginException("Cannot list input files: " + e, e);
		}

		File outDir = arg.getOutputDirectory();
		outDir.mkdirs();
		File zip = new File(outDir, arg.getPropertyMap().getString("name", "assembly") + ".zip");
		arg.getLogger().log("Packing " + entries.size() + " files into " + zip.getName());
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
			for (Map.Entry<String, File> e : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(e.getKey()));
				Files.copy(e.getValue().toPath(), out);
				out.closeEntry();
			}
		} catch (IOException e) {
			throw new BuildPluginException("Cannot write " + zip + ": " + e, e);
		}
		return Collections.singletonList(zip);
	}
}
