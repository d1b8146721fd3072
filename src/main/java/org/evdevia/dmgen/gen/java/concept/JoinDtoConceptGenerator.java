/*
 * Writes one source file for each join DTO of the data model, named after the join DTO. It logs
 * each one at info level before handing the content to JoinDtoFileGenerator.
 */
package org.evdevia.dmgen.gen.java.concept;

import java.io.File;

import org.apache.maven.plugin.logging.Log;
import org.evdevia.dmgen.common.AbstractJavaConceptGenerator;
import org.evdevia.dmgen.config.GeneratorAction;
import org.evdevia.dmgen.gen.java.file.JoinDtoFileGenerator;
import org.evdevia.dmutils.api.model.DataModel;
import org.evdevia.dmutils.api.model.JoinDto;

/** Generates one class per join DTO of the data model. */
public class JoinDtoConceptGenerator extends AbstractJavaConceptGenerator {

	private DataModel dataModel = null;

	/**
	 * Maven plugin log, used only for the progress line written before each join DTO.
	 */
	private Log log = null;

	public JoinDtoConceptGenerator(GeneratorAction action, DataModel dataModel, Log log) {
		super(action);
		this.dataModel = dataModel;
		this.log = log;
	}

	@Override
	public void generateFiles(File baseDirectory, String basePackageName) {
		// Join DTOs are visited in the model's list order; an empty list writes nothing and logs
		// nothing.
		for (JoinDto joinDto : this.dataModel.getAllJoinDtos()) {
			log.info("JoinDtoConceptGenerator will generate for JoinDto [" + joinDto.getName() + "]");
			File file = createFile(baseDirectory, joinDto.getName() + ".java");
			new JoinDtoFileGenerator(generatorAction, this.dataModel, joinDto).generate(file, basePackageName);
		}
	}
}
