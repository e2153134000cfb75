package example.util;

/** A module of the example's svn repository. */
public class Util {
	public static String shout(String s) {
		return s.toUpperCase();
	}
}
