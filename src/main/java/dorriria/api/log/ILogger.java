package dorriria.api.log;

/**
 * The log that the program and its plug-ins write to. Sub-loggers nest under their parent.
 */
public interface ILogger {

	void log(String msg);

	void log(Throwable t);

	/**
	 * The heading is printed only if a line is logged before it is replaced or cleared with null.
	 */
	void setProvisionalHeading(String heading);

	ILogger newSubLogger(String name);

	ILogger newSubLogger(ISwitch on);

	/**
	 * Ends a run's output.
	 */
	void prime();
}
