/*
 * Writes the single TableDefinitions source file for the whole data model and hands its content to
 * TableDefinitionsFileGenerator.
 */
package org.evdevia.dmgen.gen.java.concept;

import java.io.File;

import org.evdevia.dmgen.common.AbstractJavaConceptGenerator;
import org.evdevia.dmgen.config.GeneratorAction;
import org.evdevia.dmgen.gen.java.file.TableDefinitionsFileGenerator;
import org.evdevia.dmutils.api.model.DataModel;

/** Generates the TableDefinitions class: the table and column names and the table setup. */
public class TableDefinitionsConceptGenerator extends AbstractJavaConceptGenerator {

	/**
	 * Used both for the file name and as the class name passed to the file generator, so the two
	 * always agree.
	 */
	private static final String CLASS_NAME = "TableDefinitions";

	private DataModel dataModel = null;

	public TableDefinitionsConceptGenerator(GeneratorAction action, DataModel dataModel) {
		super(action);
		this.dataModel = dataModel;
	}

	@Override
	public void generateFiles(File baseDirectory, String basePackageName) {
		File file = createFile(baseDirectory, CLASS_NAME + ".java");
		new TableDefinitionsFileGenerator(generatorAction, this.dataModel, CLASS_NAME).generate(file, basePackageName);
	}
}
