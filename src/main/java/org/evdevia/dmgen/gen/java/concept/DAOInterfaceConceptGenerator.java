/*
 * Walks the data model's entities and writes one DAO interface source file for each entity that
 * has a table. The file is named after the interface, so the two names match.
 */
package org.evdevia.dmgen.gen.java.concept;

import java.io.File;
import java.util.Iterator;

import org.evdevia.dmgen.common.AbstractJavaConceptGenerator;
import org.evdevia.dmgen.config.GeneratorAction;
import org.evdevia.dmgen.gen.java.file.DAOInterfaceFileGenerator;
import org.evdevia.dmutils.api.model.DataModel;
import org.evdevia.dmutils.api.model.Entity;

/** Generates one DAO interface per non-transient entity. */
public class DAOInterfaceConceptGenerator extends AbstractJavaConceptGenerator {

	private DataModel dataModel = null;

	public DAOInterfaceConceptGenerator(GeneratorAction action, DataModel dataModel) {
		super(action);
		this.dataModel = dataModel;
	}

	@Override
	public void generateFiles(File baseDirectory, String basePackageName) {
		Iterator<Entity> entityIterator = this.dataModel.getEntityIterator();
		while (entityIterator.hasNext()) {
			Entity entity = entityIterator.next();
			// Entity.isTransient is also true for abstract and interface entities, so none of
			// those get a DAO interface.
			if (!entity.isTransient()) {
				File file = createFile(baseDirectory, getDAOInterfaceName(entity) + ".java");
				new DAOInterfaceFileGenerator(generatorAction, this.dataModel, entity).generate(file, basePackageName);
			}
		}
	}

	/** The simple name of the entity's DAO interface, after the runtime's IIdDAO. */
	public static String getDAOInterfaceName(Entity entity) {
		// An entity with code name Customer gives ICustomerDAO, which is also the base name of the
		// file written for it.
		return "I" + entity.getCodeName() + "DAO";
	}
}
