/*
 * Builds the enum from getAllEntities, so transient, abstract and interface entities get constants
 * too.
 */
package org.evdevia.dmgen.gen.java.file;

import java.io.PrintWriter;
import java.util.Iterator;

import org.evdevia.dmgen.common.AbstractJavaFileGenerator;
import org.evdevia.dmgen.config.GeneratorAction;
import org.evdevia.dmutils.api.model.DataModel;

/** Writes an enum with one constant per entity code name, in document order. */
public class VocFileGenerator extends AbstractJavaFileGenerator {

	private DataModel dataModel = null;
	private String enumName = null;

	public VocFileGenerator(GeneratorAction action, DataModel dataModel, String enumName) {
		super(action);
		this.dataModel = dataModel;
		this.enumName = enumName;
	}

	@Override
	protected void generate(PrintWriter printWriter, String packageName) {
		writeln();
		writeEnumDeclaration(enumName);
		// An explicit iterator lets each line check whether another constant follows. Entities A
		// and B give the lines A, and B, with no trailing comma; with no entities the enum body is
		// empty.
		for (Iterator<String> i = dataModel.getAllEntities().stream().map(e -> e.getCodeName()).iterator(); i.hasNext();) {
			String codeName = i.next();
			writePrefixedln(codeName + (i.hasNext() ? "," : ""));
		}
		finishClass();
	}
}
