/*
 * Checked exception for problems reported to the user, created with an element prefix by
 * DorriRiaUtil.newProblem.
 */
package dorriria.core;

public class DorriRiaException extends Exception {

	public DorriRiaException(String msg) {
		super(msg);
	}
	
	public DorriRiaException(String msg, Throwable t) {
		super(msg, t);
	}
}
