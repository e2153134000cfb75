package example.app;

import example.lib.Greeting;

/** A workspace module of the example: depends on the released module example-lib. */
public class App {
	public static String welcome() {
		return Greeting.greet("workspace");
	}
}
