/*
 * Checked exception raised while parsing configuration mapping text, carrying only a message.
 */
package dorriria.conf;

public class MappingException extends Exception {
	public MappingException(String msg) {
		super(msg);
	}
}
