/*
 * The kinds of element a key can name: component or module.
 */
package dorriria.api.common;

public enum ElementType {
	component, module;
}
