/*
 * Identifies an element by type, universe (null meaning the default), org, name and version, all
 * in final fields. Factories create tag or branch-and-revision versions, with-methods return
 * changed copies, and the formatting methods derive display names and library paths. equals and
 * hashCode cover all five fields, which lets keys serve in maps such as the resolved-element
 * cache.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.common.IElementKey;
import dorriria.api.common.IVersion;
import dorriria.util.ObjectUtil;

import java.io.File;

public class EKey implements IElementKey {

	public final ElementType type;
	public final String universe;
	public final String org;
	public final String name;
	public final Version version;
	

	/**
	 * Default universe with the "working" tag.
	 */
	public static EKey newWorkingKey (ElementType type, String org, String name) throws DorriRiaException {
		return newVersioned(type, null, org, name, "working");
	}

	/**
	 * When no type is given it is read from the directory's meta files, and the directory name
	 * must have the org-name form.
	 */
	public static EKey newWorkingKey (ElementType type, File projectDir) throws DorriRiaException {
		if (type == null) {
			type = DorriRiaUtil.determineElementType(projectDir);
		}
		return newVersionedFromFullname(type, projectDir.getName(), "working");
	}

	/**
	 * Needs exactly one hyphen: "org-lib" gives org "org" and name "lib". "my-org-lib" splits into
	 * three parts and is rejected, and so is "org-", since split drops the trailing empty part.
	 */
	public static EKey newVersionedFromFullname (ElementType type, String org_name, String version) throws DorriRiaException {
		String[] parts = org_name.split("-");
		if (parts.length != 2) {
			throw DorriRiaUtil.newProblem("Expected form of dorriria project directories is [org]-[name], got: " + org_name);
		}
		return newVersioned (type, null, parts[0], parts[1], version);
	}

	public static EKey newRevision (ElementType type, String universe, String org, String name, String branch, String revision) throws DorriRiaException {
		return new EKey(type, universe, org, name, Version.newRevision(branch, revision));
	}
	
	public static EKey newVersioned (ElementType type, String universe, String org, String name, String version) throws DorriRiaException {
		return new EKey(type, universe, org, name, Version.newTag(version));
	}

	/**
	 * Type and version are null; the formatting methods tolerate a null version, but withRevision,
	 * getSubDirectory and asLibraryPath need one.
	 */
	public static EKey newUnversioned (String universe, String org, String name) {
		return new EKey(null, universe, org, name, null);
	}
	
	public EKey (ElementType type, String universe, String org, String name, Version version) {
		super();
		this.type = type;
		this.universe = universe;
		this.org = org;
		this.name = name;
		
		this.version = version;
	}

	public EKey withOrg (String newOrg) {
		return new EKey(this.type, this.universe, newOrg, this.name, this.version);
	}

	public EKey withVersion (Version version) {
		return new EKey(this.type, this.universe, this.org, this.name, version);
	}

	public EKey withRevision (String revision) {
		return withVersion(version.withRevision(revision));
	}

	public EKey withType (ElementType type) {
		return new EKey(type, this.universe, this.org, this.name, this.version);
	}

	
	public String getDefaultWorkspaceName () {
		return org + "-" + name;
	}
	
	public boolean isDefaultUniverse() {
		return universe == null;
	}
	
	public String fullname() {
		return org + "-" + name;
	}
	
	/**
	 * The version follows after another hyphen, and a null version leaves just org-name.
	 */
	public String fullnameAndVersion() {
		String result = fullname();
		if (version != null) {
			result = result + "-" + version;
		}
		return result;
	}
	

	/**
	 * A non-null universe is prepended with a slash, giving universe/org-name-version.
	 */
	public String fullnameAndVersionAndUniverse() {
		String result = fullnameAndVersion();
		if (universe != null) {
			result = universe + "/" + result;
		}
		return result;
	}
	
	@Override
	public String toString() {
		return type + " " + fullnameAndVersionAndUniverse();
	}
	


	/**
	 * A tag gives libraryDir/org-name/tag; otherwise the path is
	 * libraryDir/org-name/branch/revision.
	 */
	public File getSubDirectory (File libraryDir) {
		File dir4module = new File(libraryDir, fullname());
		if (version.isTag()) {
			File dir4version = new File(dir4module, version.getTag());
			return dir4version;			
		} else {
			File dir4branch = new File(dir4module, version.getBranch());
			File dir4revision = new File(dir4branch, version.getRevision());						
			return dir4revision;			
		}
	}
	
	/**
	 * Same layout as getSubDirectory, but relative and ending with a slash.
	 */
	public String asLibraryPath () {
		if (version.isTag()) {
			return fullname() + "/" + version.getTag() + "/" ;
		} else {
			return fullname() + "/" + version.getBranch() + "/" + version.getRevision() + "/";
		}
	}
    
	@Override
	public int hashCode() {
		// A sum over the same five fields that equals compares, so equal keys hash alike.
		return 
			ObjectUtil.hashOf(type) +
			ObjectUtil.hashOf(universe) +
			ObjectUtil.hashOf(org) +
			ObjectUtil.hashOf(name) +
			ObjectUtil.hashOf(version);
	}
	
	@Override
	public boolean equals(Object obj) {
		EKey other = (EKey)obj;
		return
			ObjectUtil.areEqual(type, other.type) &&
			ObjectUtil.areEqual(universe, other.universe) &&
			ObjectUtil.areEqual(org, other.org) &&
			ObjectUtil.areEqual(name, other.name) &&
			ObjectUtil.areEqual(version, other.version);
	}

	@Override
	public String getOrg() {
		return org;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ElementType getType() {
		return type;
	}

	@Override
	public IVersion getVersion() {
		return version;
	}
}
