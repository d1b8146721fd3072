/*
 * Base for generators that each print one Java source file. generate opens a UTF-8 PrintWriter on
 * the target file, writes the package line, passes the same writer to the subclass, and closes it
 * in a finally block. Subclasses build the file from the protected write helpers. These helpers
 * share the writer field and an indentation depth. Each opening helper (class, interface, enum or
 * constructor start) raises the depth after printing its header, and finishClass or writeBlockEnd
 * lowers it, so every opener must be matched by exactly one closer.
 */
package org.evdevia.dmgen.common;

import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.evdevia.dmgen.config.GeneratorAction;
import org.evdevia.dmgen.gen.java.common.BasicJavaGenerator;
import org.evdevia.dmgen.gen.java.common.GeneratorHelper;
import org.evdevia.dmutils.api.model.Attribute;
import org.evdevia.dmutils.api.model.Entity;
import org.evdevia.dmutils.api.model.JoinDto;
import org.evdevia.dmutils.api.model.JoinDtoEntity;

public abstract class AbstractJavaFileGenerator implements JavaFileGenerator {

	/**
	 * The write helpers print to this field, which generate(File, String) assigns before it calls
	 * the subclass.
	 */
	protected PrintWriter writer = null;

	/**
	 * Current nesting depth; writePrefix prints this many indentation steps before a line.
	 */
	protected int offset = 0;

	/**
	 * Each depth level adds stepSize copies of stepString, so with these values a depth of 2 gives
	 * two tabs.
	 */
	private int stepSize = 1;

	private String stepString = "\t";

	protected GeneratorAction action;

	public AbstractJavaFileGenerator(GeneratorAction action) {
		super();
		this.action = action;
	}

	@Override
	public void generate(File file, String packageName) {
		try {
			this.writer = new PrintWriter(file, "utf-8");
			BasicJavaGenerator.writePackageDeclaration(this.writer, packageName);
			this.generate(writer, packageName);
		} catch (Exception e) {
			// Any failure, whether opening the file or a GeneratorException thrown by the
			// subclass, is wrapped in a new GeneratorException, and the finally block still closes
			// the writer.
			throw new GeneratorException("Generation failed.", e);
		} finally {
			// Skips closing when no writer has ever been assigned, for example when the first call
			// could not open the file.
			if (this.writer != null) {
				this.writer.close();
			}
		}
	}

	/**
	 * Called with the writer already placed after the package line; implementations write the
	 * imports and type bodies.
	 */
	protected abstract void generate(PrintWriter writer, String packageName);

	protected void increasePrefix() {
		this.offset++;
	}

	protected void decreasePrefix() {
		// Stops an unmatched closer from driving the depth below zero.
		if (this.offset == 0) {
			throw new GeneratorException("Cannot decrease prefix since it is already zero.");
		}
		this.offset--;
	}

	protected void writePrefix() {
		for (int n = 0; n < this.offset * this.stepSize; n++) {
			this.writer.write(this.stepString);
		}
	}

	protected void writeln() {
		this.writer.println();
	}

	private String concatStrings(String[] strings, String separator) {
		// Joins the entries with a comma and a space, so {"A","B"} gives "A, B". It returns null
		// for an empty array so that callers leave out the extends or implements clause.
		if (strings.length > 0) {
			String retString = "";
			for (int n = 0; n < strings.length; n++) {
				retString += strings[n];
				if (n < strings.length - 1) {
					retString += ", ";
				}
			}
			return retString;
		}
		return null;
	}

	protected void writePackageDeclaration(PrintWriter writer, String packageName) {
		writer.println("package " + packageName + ";");
	}

	/**
	 * Prints one import line per entry, in the set's iteration order and without indentation.
	 */
	protected void writeIncludes(Set<String> includes) {
		for (String include : includes) {
			this.writer.println("import " + include + ";");
		}
	}

	/**
	 * Collects imports across every entity of the join by calling the Entity overload for each
	 * local code name.
	 */
	protected void updateIncludeSet(Set<String> includes, JoinDto joinDto) {
		Iterator<String> localCodeNameIterator = joinDto.getLocalCodeNameIterator();
		while (localCodeNameIterator.hasNext()) {
			String localCodeName = localCodeNameIterator.next();
			JoinDtoEntity joinDtoEntity = joinDto.getJoinDtoEntityByLocalCodeName(localCodeName);
			Entity entity = joinDtoEntity.getEntity();
			updateIncludeSet(includes, entity);
		}
	}

	protected void updateIncludeSet(Set<String> includes, Entity entity) {
		Iterator<Attribute> attributeIterator = entity.getAttributeIterator();
		while (attributeIterator.hasNext()) {
			updateIncludeSet(includes, attributeIterator.next());
		}
	}

	/**
	 * Only the code type "Date" adds an import, java.util.Date; the set keeps that import once
	 * however many attributes use it.
	 */
	protected void updateIncludeSet(Set<String> includes, Attribute attribute) {
		String codeType = attribute.getCodeType();
		if (codeType.equals("Date")) {
			includes.add("java.util.Date");
		}
	}

	protected void writeInterfaceDeclaration(String interfaceName) {
		this.writeInterfaceDeclaration(interfaceName, new String[0]);
	}

	protected void writeInterfaceDeclaration(String interfaceName, String[] superInterfaces) {
		String interfacesString = concatStrings(superInterfaces, ",");
		this.writePrefix();
		// Prints, for example, "public interface Foo extends A, B {" and raises the depth for the
		// body.
		this.writer.println("public interface " + interfaceName + (interfacesString != null ? " extends " + interfacesString : "") + " {");
		this.increasePrefix();
	}

	protected void writeEnumDeclaration(String enumName) {
		this.writePrefix();
		this.writer.println("public enum " + enumName + " {");
		this.increasePrefix();
	}

	protected void writeClassDeclaration(String className) {
		this.writeClassDeclaration(className, new String[0]);
	}

	protected void writeClassDeclaration(String className, String[] interfaces) {
		this.writeClassDeclaration("public", false, className, null, interfaces);
	}

	/**
	 * Emits the access modifier, optional abstract, and the extends and implements clauses in that
	 * order. A null superClass or an empty interfaces array drops the matching clause.
	 */
	protected void writeClassDeclaration(String accessModifier, boolean isAbstractClass, String className, String superClass, String[] interfaces) {
		String interfacesString = concatStrings(interfaces, ",");
		this.writePrefix();
		this.writer.println(accessModifier + (isAbstractClass ? " abstract" : "") + " class " + className + (superClass != null ? " extends " + superClass : "")
				+ (interfacesString != null ? " implements " + interfacesString : "") + " {");
		this.increasePrefix();
	}

	/**
	 * Lowers the depth before printing, so the brace lines up with the declaration it closes.
	 */
	protected void finishClass() {
		this.decreasePrefix();
		this.writePrefix();
		this.writer.println("}");
	}

	protected void writePublicDefaultConstructorStart(String className) {
		this.writePrefix();
		this.writer.println("public " + className + "() {");
		this.increasePrefix();
	}

	/**
	 * Prints one parameter per map entry, in the map's key order: the key is the type and the name
	 * is GeneratorHelper.getWithFirstCharLowered applied to the value. The closing ") {" follows
	 * the last entry.
	 */
	protected void writePublicConstructorStartWithDefaultParameterNames(String className, Map<String, String> parameterTypeToName) {
		this.writePrefix();
		this.writer.print("public " + className + "(");
		Iterator<String> parameterTypesIterator = parameterTypeToName.keySet().iterator();
		while (parameterTypesIterator.hasNext()) {
			String parameterType = parameterTypesIterator.next();
			this.writer.print(parameterType + " " + GeneratorHelper.getWithFirstCharLowered(parameterTypeToName.get(parameterType)));
			if (parameterTypesIterator.hasNext()) {
				this.writer.print(", ");
			} else {
				this.writer.println(") {");
			}
		}
		this.increasePrefix();
	}

	protected void writeMemberVariable(String codeType, String codeName) {
		this.writeMemberVariable("private", codeType, codeName);
	}

	protected void writeMemberVariable(String accessModifier, String codeType, String codeName) {
		this.writeMemberVariable(accessModifier, false, false, codeType, codeName, null);
	}

	/**
	 * With isStatic and isFinal set and a default of "0L", this prints "private static final long
	 * x = 0L;".
	 */
	protected void writeMemberVariable(String accessModifier, boolean isStatic, boolean isFinal, String codeType, String codeName, String defaultValue) {
		this.writePrefix();
		this.writer.println(accessModifier + (isStatic ? " static" : "") + (isFinal ? " final" : "") + " " + codeType + " " + codeName + (defaultValue != null ? " = " + defaultValue : "")
				+ ";");
	}

	/**
	 * Local-variable form with no access modifier; a null defaultValue leaves the variable
	 * uninitialised.
	 */
	protected void writeVariableDeclaration(String codeType, String codeName, String defaultValue) {
		this.writePrefix();
		this.writer.println(codeType + " " + codeName + (defaultValue != null ? " = " + defaultValue : "") + ";");
	}

	/**
	 * Returns the name derived from the type, so the caller can refer to the new local afterwards.
	 */
	protected String writeVariableDefaultConstructorInitialisation(String codeType) {
		String codeName = GeneratorHelper.getWithFirstCharLowered(codeType);
		this.writeVariableDefaultConstructorInitialisation(codeType, codeName);
		return codeName;
	}

	protected void writeVariableDefaultConstructorInitialisation(String codeType, String codeName) {
		this.writeVariableConstructorInitialisation(codeType, codeName, "");
	}

	/**
	 * Prints "Type name = new Type(params);" at the current depth.
	 */
	protected void writeVariableConstructorInitialisation(String codeType, String codeName, String constructorParameters) {
		String defaultValue = "new " + codeType + "(" + constructorParameters + ")";
		this.writeVariableDeclaration(codeType, codeName, defaultValue);
	}

	protected String writeVariableConstructorInitialisation(String codeType, String constructorParameters) {
		String codeName = GeneratorHelper.getWithFirstCharLowered(codeType);
		this.writeVariableConstructorInitialisation(codeType, codeName, constructorParameters);
		return codeName;
	}

	/**
	 * Writes inline with no indentation and no line end, so the caller must place it inside a line
	 * it finishes itself.
	 */
	protected void writeConstructorCall(String className, String[] parameters) {
		this.writer.print("new ");
		this.writeMethodCall(className, parameters);
	}

	protected void writeMethodCall(String methodName, String[] parameters) {
		this.writer.print(methodName + "(");
		// The separator goes only between arguments, so an empty array yields "name()".
		for (int n = 0; n < parameters.length; n++) {
			this.writer.print(parameters[n] + (n < parameters.length - 1 ? ", " : ""));
		}
		this.writer.print(")");
	}

	protected String getSetterName(String codeName) {
		String codeNameCap = GeneratorHelper.getWithFirstCharCap(codeName);
		return "set" + codeNameCap;
	}

	protected void writeInterfaceMemberSetter(String codeType, String codeName) {
		this.writePrefix();
		this.writer.println("public void " + this.getSetterName(codeName) + "(" + codeType + " " + codeName + ");");
	}

	/**
	 * Writes a three-line method whose assignment is indented one level deeper, and restores the
	 * depth before the closing brace.
	 */
	protected void writeMemberSetter(String codeType, String codeName) {
		this.writePrefix();
		this.writer.println("public void " + getSetterName(codeName) + "(" + codeType + " " + codeName + ") {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("this." + codeName + " = " + codeName + ";");
		this.decreasePrefix();
		this.writePrefix();
		this.writer.println("}");
	}

	/**
	 * Returns "get" plus the capitalised name for every codeType; the is-accessors for Boolean are
	 * built separately by the writers below.
	 */
	protected String getGetterName(String codeType, String codeName) {
		String codeNameCap = GeneratorHelper.getWithFirstCharCap(codeName);
		return "get" + codeNameCap;
	}

	protected void writeInterfaceMemberGetter(String codeType, String codeName) {
		this.writePrefix();
		this.writer.println("public " + codeType + " " + this.getGetterName(codeType, codeName) + "();");
		// A Boolean type also gets an is-prefixed accessor declaration, separated by a blank line.
		if (codeType.equals("Boolean")) {
			this.writer.println();
			this.writePrefix();
			String codeNameCap = GeneratorHelper.getWithFirstCharCap(codeName);
			String getterName = "is" + codeNameCap;
			this.writer.println("public " + codeType + " " + getterName + "();");
		}
	}

	protected void writeMemberGetter(String codeType, String codeName) {
		this.writePrefix();
		this.writer.println("public " + codeType + " " + this.getGetterName(codeType, codeName) + "() {");
		this.increasePrefix();
		this.writeReturnStatement("this." + codeName);
		this.decreasePrefix();
		this.writePrefix();
		this.writer.println("}");

		if (codeType.equals("Boolean")) {
			this.writer.println();
			this.writePrefix();
			String codeNameCap = GeneratorHelper.getWithFirstCharCap(codeName);
			String getterName = "is" + codeNameCap;
			this.writer.println("public " + codeType + " " + getterName + "() {");
			this.increasePrefix();
			// The is-method returns false rather than failing when the field is null.
			this.writeReturnStatement("this." + codeName + " != null && this." + codeName);
			this.decreasePrefix();
			this.writePrefix();
			this.writer.println("}");
		}
	}

	protected void writeSetterInvocation(String varName, String setterName, String parameterValue) {
		this.writePrefix();
		this.writer.println(varName + "." + setterName + "(" + parameterValue + ");");
	}

	protected void writeReturnStatement(String varName) {
		this.writePrefix();
		this.writer.println("return " + varName + ";");
	}

	protected void writeBlockEnd() {
		this.decreasePrefix();
		this.writePrefix();
		this.writer.println("}");
	}

	/**
	 * Closes a block that sits inside call parentheses: after lowering the depth, an argument of 2
	 * prints "}));".
	 */
	protected void writeInsideBracketsBlockEnd(int numberOfNormalBrackets) {
		this.decreasePrefix();
		this.writePrefix();
		this.writer.print("}");
		for (int n = 0; n < numberOfNormalBrackets; n++) {
			this.writer.print(")");
		}
		this.writer.println(";");
	}

	protected void writeSerialVersionId(List<String> parameters) {
		// GeneratorHelper computes the ID from the given parameters, and the L suffix makes the
		// literal a long.
		long serialVersionId = GeneratorHelper.computeSerialVersionId(parameters);
		String serialVersionIdAsString = String.valueOf(serialVersionId) + "L";
		this.writeMemberVariable("private", true, true, "long", "serialVersionUID", serialVersionIdAsString);
	}
}
