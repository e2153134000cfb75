/*
 * Lists the tasks the tool runs and classifies each one: the two Eclipse tasks are IDE tasks, the
 * Eclipse tasks and fetch_source use test scope, and building and cleaning use main scope.
 */
package dorriria.core;

import dorriria.api.common.Scope;

public enum Task {
	eclipse_setup,
	eclipse_unsetup,
	build_release,
	build_clean, 
	fetch_source;

	public boolean isIDE() {
		switch (this) {
		case eclipse_setup:
		case eclipse_unsetup:
			return true;
		case fetch_source:
		case build_release:
		case build_clean:
			return false;
		}
		// Reached only if a constant is added to the enum without a matching case here; getScope
		// has the same guard.
		throw new Error();
	}

	public Scope getScope() {
		switch (this) {
		case eclipse_setup:
		case eclipse_unsetup:
		case fetch_source:
			return Scope.TEST;
		case build_release:
		case build_clean:
			return Scope.MAIN;
		}
		throw new Error();
	}
	
	public Scope getBuilderScope() {
		// TODO -- allow task to specify more scopes
		return getScope();
	}
}
