/*
 * Maps input names to inputs for a build plugin; put fills it, and putting an existing name
 * replaces the earlier input. Lookups come in two kinds: getInput and getArtifacts return null or
 * a given default when the name is missing, while the expect methods throw BuildPluginProblem. The
 * no-argument expect methods work on the one input held, and the artifact variants then ask that
 * input for its files. As a result, expectLoneArtifact fails when there are several inputs or when
 * the chosen input has other than exactly one artifact.
 */
package dorriria.core;

import dorriria.api.IInput;
import dorriria.api.IInputMap;
import dorriria.api.plugin.BuildPluginProblem;
import dorriria.util.StringUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class InputMap implements IInputMap {
	private final Map<String,IInput> inputs;
	
	public InputMap() {
		inputs = new HashMap<String,IInput>(1);
	}
	
	public IInput getInput(String name) {
		return inputs.get(name);
	}
	
	public IInput expectInput(String name) throws BuildPluginProblem {
		IInput r = getInput(name);
		if(r == null)
			throw new BuildPluginProblem("Expected named input '"+name+"'");
		return r;
	}
	
	public IInput expectLoneInput() throws BuildPluginProblem {
		if(inputs.size() > 1) 
			throw new BuildPluginProblem("Expected single input, got several inputs: "+StringUtil.join(",",inputs.keySet()));
		return inputs.values().iterator().next();
	}
	
	public Collection<String> inputKeys() {
		return inputs.keySet();
	}
	
	public Collection<File> getArtifacts(String input) {
		IInput r = getInput(input);
		if(r == null)
			return null;
		else
			return r.getArtifacts();
	}
	
	public Collection<File> getArtifacts(String input, Collection<File> defaultArtifacts) {
		IInput r = getInput(input);
		if(r == null)
			return defaultArtifacts;
		else
			return r.getArtifacts();
	}
	
	public Collection<File> expectArtifacts(String input) throws BuildPluginProblem {
		return expectInput(input).getArtifacts();
	}
	
	public Collection<File> expectArtifacts() throws BuildPluginProblem {
		return expectLoneInput().getArtifacts();
	}
	
	public File expectLoneArtifact() throws BuildPluginProblem {
		return expectLoneInput().expectLoneArtifact();
	}
	
	public File expectLoneArtifactForInput(String input) throws BuildPluginProblem {
		return expectInput(input).expectLoneArtifact();
	}
	
	public void put(String key, IInput value) {
		inputs.put(key, value);
	}
}
