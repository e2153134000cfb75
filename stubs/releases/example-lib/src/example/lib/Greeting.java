package example.lib;

/** A released module of the example, served by the public stand-in. */
public class Greeting {
	public static String greet(String name) {
		return "Hello, " + name;
	}
}
