package dorriria.core;

public enum ActionStatus {
	todo, done, dirty;
	
	String displayString() {
		switch (this) {
		case todo: return "";
		case done: return "DONE";
		case dirty: return "(dirty)";
		default:
			throw new Error("!");
		}
	}
}
