/*
 * Contract for generators that write one Java source file in a given package.
 */
package org.evdevia.dmgen.common;

import java.io.File;

public interface JavaFileGenerator {

	public void generate(File file, String packageName);
}
