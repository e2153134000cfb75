/*
 * Represents a component part. Its release file names come from name templates that are built once
 * the declaration is initialized. Its assembly description is walked with the project helper's
 * AssemblyVisitor to collect module selections and selected components, keyed by path. It supplies
 * ComponentCPart and ComponentBuildPlan instances for each configuration. initDeclaration must run
 * before the template getters or releaseSourceFileName are used, because both templates are
 * assigned only there.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.log.ILogger;
import dorriria.conf.ConfSet;
import dorriria.util.NameTemplate;
import dorriria.xml.ComponentXml;
import dorriria.xml.Xml;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Component extends Part<ComponentXml.DorririaComponent> {

	private NameTemplate templateOutput;
	private NameTemplate templateSource;

	public Component(DorriRiaMode mode, File directory, DorriRia dorriria,
			EKey key, ElementNature nature) throws DorriRiaException {
		super(mode, directory, dorriria, key, nature);
	}

	@Override
	public void initDeclaration(ComponentXml.DorririaComponent declaration)
			throws DorriRiaException {
		super.initDeclaration(declaration);
		this.templateOutput = nameTemplateOfOutput();
		this.templateSource = nameTemplateOfSource();
	}

	@Override
	CPart newCPart(ConfSet conf, ConfSet confSelected) {
		return new ComponentCPart(this, conf, confSelected);
	}

	@Override
	BuildPlan newBuildPlan(DorriRiaRunner runner, ConfSet confSet,
			ILogger logger)
			throws DorriRiaException {
		return new ComponentBuildPlan(runner, logger, this,
				confSet);
	}

	@Override
	public ComponentProjectHelper newProjectHelper() throws DorriRiaException {
		return new ComponentProjectHelper(this);
	}

	@Override
	public ComponentProjectHelper getProjectHelper() {
		return (ComponentProjectHelper) super.getProjectHelper();
	}

	@Override
	public ElementType getType() {
		return ElementType.component;
	}

	public Map<String, ? extends Iterable<ComponentXml.Include>> getModuleSelectionXml(
			final ConfSet conf) throws DorriRiaException {
		final Map<String, Iterable<ComponentXml.Include>> result = new HashMap<String, Iterable<ComponentXml.Include>>();
		// An anonymous visitor subclass fills the result map from its callback; go() runs the walk
		// before the map is returned.
		getProjectHelper().new AssemblyVisitor(conf) {
			@Override
			public void visitModuleSelection(String path, ComponentXml.ModuleSelection moduleSelection) {
				List<ComponentXml.Include> includes = moduleSelection.includes;
				ComponentXml.OurModule ours = moduleSelection.ourModule;

				// An ourModule element adds an include that points at this component itself, with
				// source "local", the requested confs and this key's org, name, revision, branch
				// and tag.
				if (ours != null) {
					// add reference to ourselves
					ComponentXml.Include inc = new ComponentXml.Include();
					inc.source = "local";
					inc.org = key.org;
					inc.name = key.name;
					inc.confs = conf.toString();
					inc.revision = key.version.getRevision();
					inc.branch = key.version.getBranch();
					inc.version = key.version.getTag();
					inc.dependencies = ours.dependencies;

					// Builds a new list instead of adding to moduleSelection.includes, so the
					// declaration's own list stays unchanged.
					List<ComponentXml.Include> extended = new ArrayList<ComponentXml.Include>(
							includes.size() + 1);
					extended.addAll(includes);
					extended.add(inc);
					includes = extended;
				}

				result.put(path, includes);
			}

		}.go();

		return result;
	}

	public Map<String, Xml.SelectAndMap> getSelectedComponentsXml(final ConfSet conf)
			throws DorriRiaException {
		final Map<String, Xml.SelectAndMap> result = new HashMap<String, Xml.SelectAndMap>();
		getProjectHelper().new AssemblyVisitor(conf) {
			@Override
			void visitComponent(String path, Xml.SelectAndMap component) {
				result.put(path, component);
			}
		}.go();

		return result;
	}

	public String releaseSourceFileName() {
		String result = getNameTemplateOfSource().apply(new NameTemplate.Model() {
			@Override
			public String getValue(String varname) {
				// Only the version variable is supplied; every other variable gets null from this
				// model.
				if ("version".equals(varname)) {
					return key.version + "";
				}
				return null;
			}
		});
		return result;
	}

	public NameTemplate getNameTemplateOfOutput() {
		return templateOutput;
	}

	public NameTemplate getNameTemplateOfSource() {
		return templateSource;
	}

	private NameTemplate nameTemplateBase() throws DorriRiaException {
		String name = getDeclaration().release.name;
		// Falls back to the component's name when the release declares no name.
		if (name == null)
			name = getName();

		NameTemplate result = NameTemplate.parse(name);

		// A name with no version variable gets a "-" and the version variable appended, so a name
		// "app" renders as app-1.2 for version 1.2.
		if (!result.hasVar("version"))
			result.appendVar("-", "version");
		return result;
	}

	private NameTemplate nameTemplateOfOutput() throws DorriRiaException {
		NameTemplate result = nameTemplateBase();

		// Output names also carry the confs after a "-", and a declared suffix such as "zip" is
		// added as ".zip" at the end.
		if (!result.hasVar("confs"))
			result.appendVar("-", "confs");

		String suffix = getDeclaration().release.suffix;
		if (suffix != null) {
			NameTemplate s = NameTemplate.parse("." + suffix);
			result.append(s);
		}

		return result;
	}

	private NameTemplate nameTemplateOfSource() throws DorriRiaException {
		// The source name is the base template only, with neither confs nor suffix.
		return nameTemplateBase();
	}

}
