/*
 * Tracks and drives the build of one configured part in a per-configuration intermediate directory
 * under the part's build directory, with a work marker there covering the build. State is read
 * from disk. Clean means neither the intermediate directory nor the release file exists. Dirty
 * means some output exists but the marker is not complete or, for moving versions, the inputs are
 * newer than the release directory. build runs buildPrep, the subclass's buildRun and buildEnd in
 * that order.
 */
package dorriria.core;

import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.WorkMarker;

import java.io.File;
import java.io.IOException;

public abstract class BuildProject<P extends Part> extends Project<P> {
	private File intermediateDir;
	private WorkMarker buildMarker;

	BuildProject(CPart cpart) {
		super(cpart);
		String confDir = getConfiguration().asDirectoryName();
		this.intermediateDir =  new File(getPart().getBuildDirectory(), confDir);
		this.buildMarker = new WorkMarker(intermediateDir);
	}

	public boolean isProjectDirty() {
		return false;
	}

	@Override
	public BuildMode mode() {
		return BuildMode.build;
	}

	public void clean() throws Exception {
		FileUtil.deleteDir(getIntermediateDirectory());
		FileUtil.deleteDir(cpart.release.getFile());
	}

	public boolean isClean() {
		return !hasIntermediateDirectory() && !hasRelease();
	}

	public boolean isReleased() {
		return !isClean() && !isDirty();
	}

	public boolean isDirty() {
		if (isClean()) return false;
		if (!buildMarker.isComplete()) return true;
		// Only moving versions compare timestamps; e.g. inputs modified at 2000 ms against a
		// newest release file at 1500 ms make the build dirty.
		if (getPart().key.version.isMoving()) {
			long inputDate = cpart.lastModificationOfInput();
			long outputDate = FileUtil.deepLastModified(cpart.getReleaseDirectory());
			return inputDate > outputDate;
		}
		return false;
	}

	public File getIntermediateDirectory() {
		return intermediateDir;
	}

	public boolean hasIntermediateDirectory() {
		return intermediateDir.exists();
	}

	public boolean hasRelease() {
		return cpart.release.getFile().exists();
	}

	public void build() throws Exception {
		buildPrep();
		buildRun();
		buildEnd();
	}
	
	protected void buildPrep() throws IOException {
		buildMarker.create(); // try obtain exclusive access
		getIntermediateDirectory().mkdirs();
	}
	
	public abstract void buildRun() throws Exception;
	
	/**
	 * Reached only when buildRun returns normally, so a failed build leaves its marker in place.
	 */
	protected void buildEnd() throws Exception {
		cpart.registerRelease();
		
		// Copy the part.xml file into the target release directory
		// TODO neater way?
		String filename = DorriRiaUtil.elementType2xmlName(getPart().getType());
		FileUtil.copyToDirIfNewer(new File(getPart().getMetaDirectory(), filename), getPart().getReleaseDirectory());
		
		// Autocreate ignore list to workspaces
		if (cpart.part.isWorkspace()) {
			cpart.getPart().addIgnores(CollectionUtil.newList("build", "release"));
		}
		
		buildMarker.remove(); // remove marker
		
		// Touching the release directory last gives it the newest timestamp for the date
		// comparison in isDirty.
		cpart.getReleaseDirectory().setLastModified(System.currentTimeMillis());
	}
}
