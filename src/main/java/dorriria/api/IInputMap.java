/*
 * Gives an assembler its inputs by name and the files each input yields. The get methods only look
 * up. The expect methods are the ones declared to throw BuildPluginProblem, so a caller can fail
 * on a missing or ambiguous input.
 */
package dorriria.api;

import dorriria.api.plugin.BuildPluginProblem;

import java.io.File;
import java.util.Collection;

/**
 * An assembler's inputs by name.
 */
public interface IInputMap {
	IInput getInput(String name);

	IInput expectInput(String name) throws BuildPluginProblem;

	IInput expectLoneInput() throws BuildPluginProblem;

	Collection<String> inputKeys();

	Collection<File> getArtifacts(String input);

	Collection<File> getArtifacts(String input, Collection<File> defaultArtifacts);

	Collection<File> expectArtifacts(String input) throws BuildPluginProblem;

	Collection<File> expectArtifacts() throws BuildPluginProblem;

	File expectLoneArtifact() throws BuildPluginProblem;

	File expectLoneArtifactForInput(String input) throws BuildPluginProblem;
}
