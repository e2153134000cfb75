package example.user;

import example.util.Util;

/** A workspace module of the example: depends on example-util from the example's svn repository. */
public class User {
	public static void main(String[] args) {
		System.out.println(Util.shout("pinned"));
	}
}
