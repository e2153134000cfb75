/*
 * Distinguishes workspace and library directories; the one-letter code prefixes element text in
 * DorriRiaUtil.formatElement.
 */
package dorriria.core;

public enum DorriRiaMode {

	workspace ("W"),
	library ("L"),
	;
	
	public final String code;
	DorriRiaMode (String code) {
		this.code = code;
	}
}
