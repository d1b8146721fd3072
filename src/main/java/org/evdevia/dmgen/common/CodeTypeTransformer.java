/*
 * Maps a class to its simple name, so java.util.Date gives "Date".
 */
package org.evdevia.dmgen.common;

public class CodeTypeTransformer {
	
	public static String transformToString(Class<?> codeType) {
		return codeType.getSimpleName();
	}
}
