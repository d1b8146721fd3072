package org.evdevia.dmgen.gen.java.common;

import java.util.List;

/** Name and number helpers for the generators. */
public class GeneratorHelper {

	/** Turns "fooBar" into "FooBar". */
	public static String getWithFirstCharCap(String str) {
		// Empty input is returned unchanged; null throws NullPointerException.
		return str.isEmpty() ? str : Character.toUpperCase(str.charAt(0)) + str.substring(1);
	}

	/** Turns "FooBar" into "fooBar". */
	public static String getWithFirstCharLowered(String str) {
		return str.isEmpty() ? str : Character.toLowerCase(str.charAt(0)) + str.substring(1);
	}

	/** A serialVersionUID that stays the same as long as the given strings do. */
	public static long computeSerialVersionId(List<String> parameters) {
		// Long arithmetic wraps silently on overflow. An empty list returns this seed.
		long hash = 1125899906842597L;
		for (String parameter : parameters) {
			for (int n = 0; n < parameter.length(); ++n) {
				hash = 31 * hash + parameter.charAt(n);
			}
			// The separator keeps boundaries apart: ["ab","c"] hashes as "ab;c;", ["a","bc"] as
			// "a;bc;".
			hash = 31 * hash + ';';
		}
		return hash;
	}
}
