/*
 * Decides whether a switched sub-logger and its children write anything.
 */
package dorriria.api.log;

public interface ISwitch {
	boolean isOn();
}
