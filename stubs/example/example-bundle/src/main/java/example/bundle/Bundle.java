package example.bundle;

/** The module of the example's component, packed into its release. */
public class Bundle {
	public static final String NAME = "bundle";
}
