package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.util.ObjectUtil;
import dorriria.util.StringUtil;
import dorriria.util.WorkMarker;

import java.io.File;

public abstract class Action {
	public final ActionStatus status;
	public final Part part;
	public final CPart cpart;
	
	/**
	 * In progress is checked before complete, so a marker reporting both yields dirty.
	 */
	private static ActionStatus marker2status(WorkMarker marker) {
		if (marker.isInProgress()) return ActionStatus.dirty;
		if (marker.isComplete()) return ActionStatus.done;
		return ActionStatus.todo;		
	}
	
	private Action(ActionStatus status, Part part, CPart cpart) {
		this.status = status;
		this.part = part;
		this.cpart = cpart;
	}

	public Action(WorkMarker marker, Part part, CPart cpart) {
		this(marker2status(marker), part, cpart);
	}
	
	/**
	 * Takes the part from the cpart, so cpart must not be null with this constructor.
	 */
	public Action(ActionStatus status, CPart cpart) {
		this(status, cpart.part, cpart);
	}
	
	public abstract String getDisplayName();

	public abstract void run_(ILogger logger) throws Exception;

	/**
	 * Hook called after run_; run passes false. The default does nothing.
	 */
	public void finish(boolean skipped) throws Exception {
		// override if needed
	}
	
	/**
	 * If run_ throws, finish is never reached, so a failed step registers no release.
	 */
	public final void run(ILogger logger) throws Exception {
		run_(logger);
		finish(false);
	}
	
	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares.
		return ObjectUtil.hashOf(part) + ObjectUtil.hashOf(cpart);
	}
	
	@Override
	public boolean equals(Object obj) {
		// Requires an exact class match, so a FetchSource never equals a BuildRelease on the same
		// part. obj must not be null.
		if (this.getClass() != obj.getClass()) return false;
		Action b = (Action)obj;
		
		// TODO use interfaces for equality, not code
		if (!this.part.equals(b.part)) return false;
		if (!ObjectUtil.areEqual(this.cpart, b.cpart)) return false;
		
		return true;
	}
	
	public String format() {
		// The display name is padded to 16 columns so that part keys line up. The configuration is
		// appended only for actions bound to a cpart.
		return StringUtil.rpad(16, getDisplayName()) + " " + part.key.toString() + (cpart == null ? "" : " " + cpart.configuration);
	}
	
	@Override
	public String toString() {
		return format();
	}
	
	// --- ACTIONS ---
	
	static class FetchSource extends Action {
		final WorkMarker marker;
		
		public FetchSource(WorkMarker marker, Part part) {
			super(marker, part, null);
			this.marker = marker;
		}
		
		@Override
		public String getDisplayName() {
			return "fetch source";
		}
		
		@Override
		public void run_(ILogger logger) throws Exception {
			assert !part.isWorkspace();
			// The marker stays in place for the whole fetch and is removed only after fetchProject
			// returns, so a failed fetch leaves it behind.
			marker.create();
			// TODO logging
			DorriRia dorriria = part.dorriria;
			dorriria.logger.log(part.key.fullnameAndVersionAndUniverse() + " -> fetching source");
			AbstractSourceRepository repo = (AbstractSourceRepository) part.getRepository();
			repo.fetchProject(part.getProjectDirectory(), part.key);
			marker.remove();
		}
	}
	
	static class FetchArtifacts extends Action {
		final WorkMarker marker;
		
		public FetchArtifacts(WorkMarker marker, CPart cpart) {
			super(marker, cpart.part, cpart);
			this.marker = marker;
		}
	
		@Override
		public String getDisplayName() {
			return "fetch artifacts";
		}
		
		@Override
		public void run_(ILogger logger) throws Exception {
			marker.create();
			AbstractReleaseRepository repo = (AbstractReleaseRepository) part.getRepository();
			// A module is fetched with its configuration into a "main" subdirectory of the
			// configuration's release directory. Any other type fetches one release file, named by
			// the ComponentCPart, into the part's release directory, so there cpart must be a
			// ComponentCPart.
			if (cpart.part.key.type == ElementType.module) {
				File dir = new File(cpart.getReleaseDirectory(), "/main");
				repo.fetchModuleRelease(dir, part.key, cpart.configuration);
			} else {
				String filename = ((ComponentCPart) cpart).releaseFileName();
				repo.fetchComponentRelease(part.getReleaseDirectory(), part.key, filename);
			}
			marker.remove();
		}
		
		@Override
		public void finish(boolean skipped) throws Exception {
			// Registers the release even though nothing was built, so fetched artifacts become
			// known the same way built ones do.
			cpart.registerRelease();
		}
	}
	
	static class EclipseSetup extends Action {
		public EclipseSetup(ActionStatus status, CPart cpart) {
			super(status, cpart);
		}
		
		@Override
		public String getDisplayName() {
			return "eclipse setup";
		}
		
		@Override
		public void run_(ILogger logger) throws Exception {
			EclipseProject proj = cpart.eclipse;
			// A dirty project is torn down first so setup starts from nothing.
			if (status == ActionStatus.dirty) {
				proj.unsetup();
			}
			proj.setup();
		}
	}
	
	static class EclipseUnsetup extends Action {
		public EclipseUnsetup(ActionStatus status, CPart cpart) {
			super(status, cpart);
		}
		
		@Override
		public String getDisplayName() {
			return "eclipse unsetup";
		}
		
		@Override
		public void run_(ILogger logger) throws Exception {
			cpart.eclipse.unsetup();
		}
	}
	
	static class BuildRelease extends Action {
		final DorriRiaRunner runner;

		public BuildRelease(ActionStatus status, CPart cpart, DorriRiaRunner runner) {
			super(status, cpart);
			this.runner = runner;
		}

		@Override
		public String getDisplayName() {
			return "build release";
		}
		
		@Override
		public void run_(ILogger logger) throws Exception {
			BuildProject proj = cpart.build;
			// Leftover output of a dirty build is removed before building again.
			if (status == ActionStatus.dirty) {
				proj.clean();
			}
			proj.build();
		}
		
		@Override
		public void finish(boolean skipped) throws Exception {
			// Besides registering, adds the cpart to runner.releases.
			cpart.registerRelease();
			runner.releases.add(cpart);
		}
	}
	
	static class BuildClean extends Action {
		public BuildClean(ActionStatus status, CPart cpart) {
			super(status, cpart);
		}
		
		@Override
		public String getDisplayName() {
			return "build clean";
		}
		
		@Override
		public void run_(ILogger logger) throws Exception {
			part.buildClean();
		}
	}

	
}
