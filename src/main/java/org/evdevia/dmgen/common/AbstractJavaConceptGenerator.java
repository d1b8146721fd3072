/*
 * Base for generators that emit files into one directory. generate makes sure the directory
 * exists, throwing a GeneratorException if it cannot be created, then calls generateFiles.
 */
package org.evdevia.dmgen.common;

import java.io.File;

import org.evdevia.dmgen.config.GeneratorAction;

public abstract class AbstractJavaConceptGenerator implements JavaConceptGenerator {

	protected GeneratorAction generatorAction;

	public AbstractJavaConceptGenerator(GeneratorAction generatorAction) {
		super();
		this.generatorAction = generatorAction;
	}

	@Override
	public void generate(File baseDirectory, String basePackageName) {
		if (!baseDirectory.isDirectory()) {
			boolean result = baseDirectory.mkdirs();
			if (!result) {
				throw new GeneratorException("Could not create base directory " + baseDirectory);
			}
		}
		this.generateFiles(baseDirectory, basePackageName);
	}
	
	protected abstract void generateFiles(File baseDirectory, String basePackageName);

	/**
	 * Only builds the path; the file itself appears when a writer opens it. A missing directory is
	 * created again without its result being checked.
	 */
	protected File createFile(File baseDirectory, String fileName) {
		String absolutePath = baseDirectory.getAbsolutePath();
		if (!baseDirectory.exists()) {
			baseDirectory.mkdirs();
		}
		return new File(absolutePath + File.separator + fileName);
	}
}
