package example.tool;

import example.app.App;

/** A workspace module of the example: depends on the workspace module example-app. */
public class Tool {
	public static void main(String[] args) {
		System.out.println(App.welcome());
	}
}
