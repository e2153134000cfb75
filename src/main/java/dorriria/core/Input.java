/*
 * Holds one named build input and its artifact files; expectLoneArtifact returns the single
 * artifact, or throws BuildPluginProblem naming the key and the count when there are zero or
 * several.
 */
package dorriria.core;

import dorriria.api.IInput;
import dorriria.api.plugin.BuildPluginProblem;

import java.io.File;
import java.util.Collection;

public class Input implements IInput {
	final String key;
	final Collection<File> artifacts;

	public Input(String key, Collection<File> artifacts) {
		this.key = key;
		this.artifacts = artifacts;
	}
	
	public Collection<File> getArtifacts() {
		return artifacts;
	}
	
	public File expectLoneArtifact() throws BuildPluginProblem {
		if(artifacts.size() != 1)
			throw new BuildPluginProblem("Expected single artifact in input '"+key+"', got  "+artifacts.size());
		return artifacts.iterator().next();
	}
}
