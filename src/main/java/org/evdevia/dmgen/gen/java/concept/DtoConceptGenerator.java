/*
 * Writes one source file for every entity of the data model, transient ones included, and hands
 * its content to DtoFileGenerator.
 */
package org.evdevia.dmgen.gen.java.concept;

import java.io.File;
import java.util.Iterator;

import org.evdevia.dmgen.common.AbstractJavaConceptGenerator;
import org.evdevia.dmgen.config.GeneratorAction;
import org.evdevia.dmgen.gen.java.file.DtoFileGenerator;
import org.evdevia.dmutils.api.model.DataModel;
import org.evdevia.dmutils.api.model.Entity;

/** Generates one DTO class (or interface) per entity. */
public class DtoConceptGenerator extends AbstractJavaConceptGenerator {

	private DataModel dataModel = null;

	public DtoConceptGenerator(GeneratorAction action, DataModel dataModel) {
		super(action);
		this.dataModel = dataModel;
	}

	@Override
	public void generateFiles(File baseDirectory, String basePackageName) {
		Iterator<Entity> entityIterator = this.dataModel.getEntityIterator();
		while (entityIterator.hasNext()) {
			Entity entity = entityIterator.next();
			// Unlike the DAO generator, no entity is skipped here, and the file name comes from
			// getGenCodeName, the name of the generated class or interface.
			File file = createFile(baseDirectory, entity.getGenCodeName() + ".java");
			new DtoFileGenerator(generatorAction, this.dataModel, entity).generate(file, basePackageName);
		}
	}
}
