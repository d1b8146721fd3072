/*
 * Contract for generators that write output under a base directory and package.
 */
package org.evdevia.dmgen.common;

import java.io.File;

public interface JavaConceptGenerator{

	public void generate(File file, String packageName);
}
