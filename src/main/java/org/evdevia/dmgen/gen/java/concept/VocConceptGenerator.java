/*
 * Writes the single EntityVoc enum source file for the whole model. ENUM_NAME names both the file
 * and the enum handed to VocFileGenerator.
 */
package org.evdevia.dmgen.gen.java.concept;

import java.io.File;

import org.evdevia.dmgen.common.AbstractJavaConceptGenerator;
import org.evdevia.dmgen.config.GeneratorAction;
import org.evdevia.dmgen.gen.java.file.VocFileGenerator;
import org.evdevia.dmutils.api.model.DataModel;

/** Generates the EntityVoc enum: one constant per entity code name. */
public class VocConceptGenerator extends AbstractJavaConceptGenerator {

	private static final String ENUM_NAME = "EntityVoc";

	/**
	 * Unlike the per-entity generators, this one passes the whole model on in one call rather than
	 * iterating it here.
	 */
	private DataModel dataModel = null;

	public VocConceptGenerator(GeneratorAction action, DataModel dataModel) {
		super(action);
		this.dataModel = dataModel;
	}

	@Override
	public void generateFiles(File baseDirectory, String basePackageName) {
		File file = createFile(baseDirectory, ENUM_NAME + ".java");
		new VocFileGenerator(generatorAction, this.dataModel, ENUM_NAME).generate(file, basePackageName);
	}
}
