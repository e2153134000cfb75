/*
 * Exercises Xml.deserialize on files written to a temporary folder. The file name picks the
 * document type, and attributes and nested elements fill fields, kept in document order. Absent
 * containers come back as empty lists rather than null. A root without the accepted version
 * attribute, or an unknown file name, makes deserialize throw with a fixed message.
 */
package dorriria.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so tests can all write
	 * "module.xml" without seeing each other's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The name matters as much as the content: deserialize picks the document type from it, so a
	 * valid module document under another name is rejected.
	 */
	private File write(String name, String xml) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * fail throws an AssertionError, which is an Error rather than an Exception, so the catch
	 * below does not swallow it when deserialize wrongly succeeds. Only the exact message is
	 * compared, not the exception type.
	 */
	private void assertRejected(File f, String message) {
		try {
			Xml.deserialize(f);
			fail(f.getName());
		}
		catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void moduleReadsDependenciesCheckedInsAndConfigurations() throws Exception {
		// A root of dorriria-module in a file named module.xml yields a ModuleXml.DorririaModule.
		ModuleXml.DorririaModule m = (ModuleXml.DorririaModule) Xml.deserialize(write("module.xml",
				"<dorriria-module dorriria-version=\"pre-1.0\">\n"
						+ "	<configurations>\n"
						+ "		<configuration name=\"debug\" use-in-name=\"false\" suffix=\"dbg\" aliases=\"d,dev\"/>\n"
						+ "		<configuration name=\"docs\"/>\n"
						+ "	</configurations>\n"
						+ "	<dependencies>\n"
						+ "		<dependency source=\"public\" org=\"example\" name=\"lib\" version=\"1.0\" confs=\"debug\" mapping=\"a->b\"/>\n"
						+ "		<dependency source=\"local\" name=\"app\" branch=\"b\" revision=\"42\"/>\n"
						+ "		<checked-in name=\"tool.jar\" type=\"jar\" scope=\"compile\"/>\n"
						+ "	</dependencies>\n"
						+ "</dorriria-module>\n"));
		assertEquals("pre-1.0", m.dorririaVersion);

		assertEquals(2, m.configurations.size());
		Xml.Configuration debug = m.configurations.get(0);
		assertEquals("debug", debug.name);
		// useInName is a Boolean object: "false" reads as Boolean.FALSE, while the second
		// configuration, with no such attribute, gets null. Callers can therefore tell "not set"
		// from "false".
		assertEquals(Boolean.FALSE, debug.useInName);
		assertEquals("dbg", debug.suffix);
		// The aliases attribute is kept as the raw string, commas included, not split.
		assertEquals("d,dev", debug.aliases);
		assertNull(m.configurations.get(1).useInName);

		// dependency and checked-in elements under one dependencies element land in separate
		// lists, two in list and one in checkedIns.
		assertEquals(2, m.dependencies.list.size());
		Xml.SelectAndMap lib = m.dependencies.list.get(0);
		assertEquals("public", lib.source);
		assertEquals("example", lib.org);
		assertEquals("lib", lib.name);
		assertEquals("1.0", lib.version);
		assertEquals("debug", lib.confs);
		assertEquals("a->b", lib.mapping);
		Xml.SelectAndMap app = m.dependencies.list.get(1);
		// An attribute left out of the element, here org on the local dependency, reads as null.
		assertNull(app.org);
		assertEquals("b", app.branch);
		assertEquals("42", app.revision);

		assertEquals(1, m.dependencies.checkedIns.size());
		ModuleXml.CheckedIn jar = m.dependencies.checkedIns.get(0);
		assertEquals("tool.jar", jar.name);
		assertEquals("jar", jar.type);
		assertEquals("compile", jar.scope);
	}

	/** BuildPlan, Part and ModuleBuildPlan loop over these lists without a null check. */
	@Test
	public void absentListsComeBackEmpty() throws Exception {
		ModuleXml.DorririaModule m = (ModuleXml.DorririaModule) Xml.deserialize(write("module.xml",
				"<dorriria-module dorriria-version=\"pre-1.0\"><dependencies/></dorriria-module>"));
		// Only an empty dependencies element is present; repositories, usings and configurations
		// are absent altogether.
		assertTrue(m.repositories.isEmpty());
		assertTrue(m.usings.isEmpty());
		assertTrue(m.configurations.isEmpty());
		assertTrue(m.dependencies.list.isEmpty());
		assertTrue(m.dependencies.checkedIns.isEmpty());
	}

	@Test
	public void componentAssemblyReadsAssemblersSelectionsAndConditionals() throws Exception {
		ComponentXml.DorririaComponentAssembly a = (ComponentXml.DorririaComponentAssembly) Xml.deserialize(write(
				"component-assembly.xml",
				"<dorriria-component-assembly dorriria-version=\"pre-1.0\">\n"
						+ "	<assembly release=\"bundle\">\n"
						+ "		<assembly-result name=\"bundle\">\n"
						+ "			<assembler source=\"public\" org=\"dorriria\" name=\"assemble.zip\" version=\"1.0\">\n"
						+ "				<input name=\"jars\">\n"
						+ "					<module-selection artifact-type=\"java.classes.jar\">\n"
						+ "						<our-module/>\n"
						+ "						<include source=\"public\" org=\"example\" name=\"lib\" version=\"1.0\" dependencies=\"false\"/>\n"
						+ "						<include source=\"local\" name=\"util\"/>\n"
						+ "					</module-selection>\n"
						+ "				</input>\n"
						+ "				<input ref=\"extra\"/>\n"
						+ "				<property key=\"name\" value=\"bundle\" confs=\"docs\"/>\n"
						+ "			</assembler>\n"
						+ "		</assembly-result>\n"
						+ "		<assembly-result name=\"extra\">\n"
						+ "			<if confs=\"docs\">\n"
						+ "				<component source=\"public\" org=\"example\" name=\"docs\" version=\"1.0\"/>\n"
						+ "			</if>\n"
						+ "			<else ref=\"bundle\"/>\n"
						+ "		</assembly-result>\n"
						+ "	</assembly>\n"
						+ "</dorriria-component-assembly>\n"));
		assertEquals("bundle", a.assembly.release);
		assertEquals(2, a.assembly.assemblyResults.size());

		ComponentXml.AssemblyResult bundle = a.assembly.assemblyResults.get(0);
		assertEquals("bundle", bundle.name);
		ComponentXml.Assembler assembler = bundle.assembler;
		// Both input elements are kept in document order, the named one first and the ref-only one
		// second.
		assertEquals(2, assembler.inputList.size());
		ComponentXml.Input jars = assembler.inputList.get(0);
		assertEquals("jars", jars.name);
		ComponentXml.ModuleSelection ms = jars.moduleSelection;
		assertEquals("java.classes.jar", ms.artifactType);
		// dependencies defaults to true: our-module and the second include leave it out and read
		// true, and only the include with dependencies="false" reads false.
		assertTrue(ms.ourModule.dependencies);
		assertEquals(2, ms.includes.size());
		assertFalse(ms.includes.get(0).dependencies);
		assertEquals("lib", ms.includes.get(0).name);
		assertTrue(ms.includes.get(1).dependencies);
		// No exclude element is given, and the list is still empty rather than null.
		assertTrue(ms.excludes.isEmpty());
		ComponentXml.Input extra = assembler.inputList.get(1);
		assertEquals("extra", extra.ref);
		assertNull(extra.name);
		assertEquals(1, assembler.propsList.size());
		Xml.Property p = assembler.propsList.get(0);
		assertEquals("name", p.key);
		// The value comes through getValue(), while key and confs are read as fields.
		assertEquals("bundle", p.getValue());
		assertEquals("docs", p.confs);

		ComponentXml.AssemblyResult conditional = a.assembly.assemblyResults.get(1);
		// A result built from if and else elements has no assembler, so that field stays null.
		assertNull(conditional.assembler);
		assertEquals("docs", conditional.if_.confs);
		assertEquals("docs", conditional.if_.component.name);
		assertEquals("bundle", conditional.else_.ref);
	}

	@Test
	public void rootMustCarryTheSupportedVersion() throws Exception {
		assertRejected(write("module.xml", "<dorriria-module><dependencies/></dorriria-module>"),
				"No 'dorriria-version' attribute defined in root element");
		// Only "pre-1.0" is accepted in these tests; "1.0" is reported as unsupported along with
		// the value found.
		assertRejected(write("module.xml", "<dorriria-module dorriria-version=\"1.0\"><dependencies/></dorriria-module>"),
				"Unsupported format-version attribute defined in root element: 1.0");
	}

	@Test
	public void unknownFileNameIsRejected() throws Exception {
		// The content is the same valid module document as above, so the rejection comes from the
		// file name alone.
		assertRejected(write("modules.xml", "<dorriria-module dorriria-version=\"pre-1.0\"><dependencies/></dorriria-module>"),
				"Unknown file: modules.xml");
	}
}
