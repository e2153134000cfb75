package dorriria.api;

import dorriria.api.plugin.BuildPluginProblem;

import java.io.File;
import java.util.Collection;

/**
 * The files one input of an assembler yields.
 */
public interface IInput {
	Collection<File> getArtifacts();

	File expectLoneArtifact() throws BuildPluginProblem;
}
