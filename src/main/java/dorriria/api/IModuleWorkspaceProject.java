package dorriria.api;

/**
 * A module that stands in the workspace as its own project.
 */
public interface IModuleWorkspaceProject {
	String getName();
}
