/*
 * Parses mapping text into ConfMapping and ConfSet objects. Expressions are separated by ';', each
 * one splits once on '->' into a source list and a target list, and each list splits on ',' with
 * every name trimmed.
 */
package dorriria.conf;

import java.util.Collection;
import java.util.HashSet;

public abstract class ConfParser {
	public static ConfMapping parseMapping(String mapping) throws MappingException {
		String[] exprStrs = mapping.split(";");
		Collection<ConfMapping.Expr> exprs = new HashSet<ConfMapping.Expr> ();
		for (String e: exprStrs) {
			exprs.add(parseExpr(e));
		}
		return new ConfMapping(exprs);
	}
	
	private static ConfMapping.Expr parseExpr(String e) throws MappingException {
		// The limit of 2 keeps any later '->' inside the target text; e.g. "a->b->c" gives source
		// "a" and target "b->c", which becomes the single name "b->c".
		String ee[] = e.split("->", 2);
		if (ee.length < 2) throw new MappingException("Invalid mapping expression, no '->': " + e);
		String from = ee[0];
		String to = ee[1];
		return new ConfMapping.Expr(parseConfSet(from), parseConfSet(to));
	}
	
	public static ConfSet parseConfSet(String confs) throws MappingException {
		// Null or blank text yields the shared EMPTY set rather than a set holding one empty name.
		if (confs == null || "".equals(confs.trim())) {
			return ConfSet.EMPTY;
		}
		ConfSet.Builder r = new ConfSet.Builder();
		String[] selectionList = confs.split(",");
		for (String s: selectionList) {
			r.add(parseConf(s));
		}
		return r.build();
	}
	
	private static String parseConf(String s) throws MappingException {
		return s.trim();
	}
}
