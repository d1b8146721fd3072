/*
 * Generates the Java source of a DTO class for one entity. generate writes imports, then a class
 * declaration. That class extends the base entity's class when there is one; otherwise it
 * implements a configured interface or java.io.Serializable. It goes on to write the serial
 * version id, optional partial-instance fields, the entity's own fields, constructors, setters and
 * getters, then equals, hashCode and toString when the data model asks for them. Action parameters
 * switch on the partial marking, the attribute tracking and the map constructor. The flag fields
 * and their accessors are emitted only on root entities, and subclasses reach them as protected
 * members. Fields and accessors cover only the entity's own attributes, while imports and serial
 * id input also include base-entity attributes.
 */
package org.evdevia.dmgen.gen.java.file;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.evdevia.dmgen.common.AbstractJavaFileGenerator;
import org.evdevia.dmgen.config.GeneratorAction;
import org.evdevia.dmgen.gen.java.common.GeneratorHelper;
import org.evdevia.dmgen.input.DmGenConfigParser;
import org.evdevia.dmutils.api.model.Attribute;
import org.evdevia.dmutils.api.model.DataModel;
import org.evdevia.dmutils.api.model.Entity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DtoFileGenerator extends AbstractJavaFileGenerator {

	private static final Logger log = LoggerFactory.getLogger(DtoFileGenerator.class);
	private DataModel dataModel = null;
	private Entity entity = null;

	public DtoFileGenerator(GeneratorAction action, DataModel dataModel, Entity entity) {
		super(action);
		this.dataModel = dataModel;
		this.entity = entity;
	}

	@Override
	protected void generate(PrintWriter printWriter, String packageName) {
		writeln();
		writeIncludes(getIncludeClasses());
		writeln();
		String interfaceName = getInterface();
		// getInterface is null exactly when the entity has a base entity, so subclasses declare no
		// interface of their own.
		String[] interfaceArray = interfaceName != null ? new String[] { getInterface() } : new String[] {};
		writeClassDeclaration("public", entity.isAbstract(), entity.getGenCodeName(), getSuperClass(), interfaceArray);
		writeln();
		writeln();
		writeSerialVersionId(getSerialVersionIdGenerationParameters());
		writeln();
		// The protected flag is declared only on the root class. The two blank lines are skipped
		// here when the tracking array follows, since that block writes them.
		if (markPartialDtos() && entity.getBaseEntity() == null) {
			writeMemberVariable("protected", false, false, "boolean", "__partialInstance", "false");
			if (!trackPartialDtoAttributes()) {
				writeln();
				writeln();
			}
		}
		if (trackPartialDtoAttributes() && entity.getBaseEntity() == null) {
			writeMemberVariable("protected", false, false, "boolean[]", "__definedAttributes", "null");
			writeln();
			writeln();
		}
		Iterator<Attribute> attributeIterator = entity.getAttributeIterator();
		while (attributeIterator.hasNext()) {
			Attribute attribute = attributeIterator.next();
			writeMemberVariable(attribute.getCodeType(), attribute.getCodeName());
		}
		writeln();
		writePublicDefaultConstructorStart(entity.getGenCodeName());
		writeBlockEnd();
		writeln();
		// Unlike the fields, these constructors are written for subclasses too, and they assign
		// the flag fields the root class declares.
		if (markPartialDtos()) {
			writePartialConstructor();
		}
		if (trackPartialDtoAttributes()) {
			writeTrackPartialDtoAttributesConstructor();
		}
		if (doesSupportImpExp()) {
			writeMapConstructor();
		}
		if (markPartialDtos() && entity.getBaseEntity() == null) {
			writePrefix();
			writer.println("public boolean isOnlyPartialInstance() {");
			increasePrefix();
			writePrefix();
			writer.println("return this.__partialInstance;");
			writeBlockEnd();
		}
		if (trackPartialDtoAttributes() && entity.getBaseEntity() == null) {
			writeAttributeCheck();
		}
		attributeIterator = entity.getAttributeIterator();
		// Indexes into the tracking array count base-entity attributes first. If the base chain
		// has 3 attributes, this entity's first attribute gets index 3.
		int attributeIndex = entity.getNumberOfBaseEntityAttributes();
		while (attributeIterator.hasNext()) {
			Attribute attribute = attributeIterator.next();
			writeMemberSetter(attribute.getCodeType(), attribute.getCodeName());
			writeMemberGetter(attribute.getCodeType(), attribute.getCodeTypeString(), attribute.getCodeName(),
					attributeIndex);
			writeln();
			++attributeIndex;
		}

		if (dataModel.generateEquals()) {
			writeEquals();
			writeln();
			writeHashCode();
			writeln();
		}

		if (dataModel.generateToString())
			writeToString();

		finishClass();
	}

	/**
	 * Import/export support is on when the parameter is absent. Any value other than "true" turns
	 * it off. The two partial-DTO switches below are the reverse: off unless the value is exactly
	 * "true".
	 */
	private boolean doesSupportImpExp() {
		return action.getParameterValue(DmGenConfigParser.getSupportImpExpParamName()) == null
				|| "true".equals(action.getParameterValue(DmGenConfigParser.getSupportImpExpParamName()));

	}

	private boolean markPartialDtos() {
		return (action.getParameterValue(DmGenConfigParser.getMarkPartialDtosParamName()) != null
				&& "true".equals(action.getParameterValue(DmGenConfigParser.getMarkPartialDtosParamName())));
	}

	private boolean trackPartialDtoAttributes() {
		return (action.getParameterValue(DmGenConfigParser.getTrackPartialDtoAttributesParamName()) != null
				&& "true".equals(action.getParameterValue(DmGenConfigParser.getTrackPartialDtoAttributesParamName())));
	}

	private void writePartialConstructor() {
		writePrefix();
		writer.println("public " + entity.getGenCodeName() + "(boolean __partialInstance) {");
		increasePrefix();
		writePrefix();
		writer.println("this.__partialInstance = __partialInstance;");
		writeBlockEnd();
		writeln();
	}

	/**
	 * When marking is also on, the instance counts as partial if any entry is false. For example,
	 * {true, false} gives true, while an empty array gives false.
	 */
	private void writeTrackPartialDtoAttributesConstructor() {
		writePrefix();
		writer.println("public " + entity.getGenCodeName() + "(boolean[] __definedAttributes) {");
		increasePrefix();
		if (markPartialDtos()) {
			writePrefix();
			writer.println("this.__partialInstance = false;");
			writePrefix();
			writer.println("for (boolean defined : __definedAttributes) {");
			increasePrefix();
			writePrefix();
			writer.println("this.__partialInstance |= !defined;");
			writeBlockEnd();
		}
		writePrefix();
		writer.println("this.__definedAttributes = __definedAttributes;");
		writeBlockEnd();
		writeln();
	}

	/**
	 * Generated body: a subclass first passes the map to super(...), which Java requires as the
	 * first constructor statement. Each own attribute is then set from the map with an unchecked
	 * cast to its code type, or set to null when its key is absent.
	 */
	private void writeMapConstructor() {
		writePrefix();
		writer.println("public " + entity.getGenCodeName() + "(Map<String, Object> attributeCodeNameToValue) {");
		increasePrefix();
		if (entity.getBaseEntity() != null) {
			writePrefix();
			writer.println("super(attributeCodeNameToValue);");
		}
		Iterator<Attribute> attributeIterator = entity.getAttributeIterator();
		while (attributeIterator.hasNext()) {
			Attribute attribute = attributeIterator.next();
			String attributeCodeType = attribute.getCodeType();
			String attributeCodeName = attribute.getCodeName();
			writePrefix();
			writer.println("if (attributeCodeNameToValue.containsKey(\"" + attributeCodeName + "\")) {");
			increasePrefix();
			writePrefix();
			writer.println(getSetterName(attributeCodeName) + "((" + attributeCodeType
					+ ")attributeCodeNameToValue.get(\"" + attributeCodeName + "\"));");
			decreasePrefix();
			writePrefix();
			writer.println("} else {");
			increasePrefix();
			writePrefix();
			writer.println(getSetterName(attributeCodeName) + "(null);");
			writeBlockEnd();
		}
		writeBlockEnd();
	}

	/**
	 * getClass() is compared rather than using instanceof, so an instance never equals an instance
	 * of a different subclass. Subclasses chain super.equals. With no base and no attributes, the
	 * expression collapses to "return true;".
	 */
	private void writeEquals() {
		writePrefix();
		writer.println("public boolean equals(Object other) {");
		increasePrefix();
		writePrefix();
		writer.println("if (other == null) { return false; }");
		writePrefix();
		writer.println("if (this == other) { return true; }");
		writePrefix();
		writer.println("if (this.getClass() != other.getClass()) { return false; }");
		writePrefix();
		writer.println(entity.getGenCodeName() + " o = (" + entity.getGenCodeName() + ") other;");
		writePrefix();
		writer.append("return ");
		increasePrefix();
		boolean first = true;
		if (entity.getBaseEntity() != null) {
			writer.append("super.equals(other)");
			first = false;
		}
		Iterator<Attribute> attributeIterator = entity.getAttributeIterator();
		while (attributeIterator.hasNext()) {
			Attribute attribute = attributeIterator.next();
			if (!first) {
				writer.println();
				writePrefix();
				writer.append("&& ");
			}
			writer.append("Objects.equals(" + attribute.getCodeName() + ", o." + attribute.getCodeName() + ")");
			first = false;
		}
		if (first) {
			writer.append("true");
		}
		writer.println(";");
		decreasePrefix();
		writeBlockEnd();
	}

	/**
	 * Subclasses feed super.hashCode() in as the first value, so inherited state affects the hash
	 * just as equals checks it.
	 */
	private void writeHashCode() {
		writePrefix();
		writer.println("public int hashCode() {");
		increasePrefix();
		writePrefix();
		writer.append("return Objects.hash(");
		increasePrefix();
		boolean first = true;
		if (entity.getBaseEntity() != null) {
			writer.append("super.hashCode()");
			first = false;
		}
		Iterator<Attribute> attributeIterator = entity.getAttributeIterator();
		while (attributeIterator.hasNext()) {
			Attribute attribute = attributeIterator.next();
			if (!first) {
				writer.println(",");
				writePrefix();
			}
			writer.append(attribute.getCodeName());

			first = false;
		}
		writer.println(");");
		decreasePrefix();
		writeBlockEnd();
	}

	/**
	 * For a root entity Order with id 5 and name x, the generated method returns "Order[id = 5,
	 * name = x]". A subclass starts with "super = " followed by the parent's toString, then a
	 * comma.
	 */
	private void writeToString() {
		writePrefix();
		writer.println("public String toString() {");
		increasePrefix();
		writePrefix();
		writer.println("StringBuilder builder = new StringBuilder(\"" + entity.getGenCodeName() + "[\");");

		boolean first = true;
		if (entity.getBaseEntity() != null) {
			writePrefix();
			writer.println("builder.append(\"super = \");");
			writePrefix();
			writer.println("builder.append(super.toString());");
			first = false;
		}

		Iterator<Attribute> attributeIterator = entity.getAttributeIterator();
		while (attributeIterator.hasNext()) {
			Attribute attribute = attributeIterator.next();

			if (!first) {
				writePrefix();
				writer.println("builder.append(\", \");");
			}

			writePrefix();
			writer.println("builder.append(\"" + attribute.getCodeName() + " = \");");
			writePrefix();
			writer.println("builder.append(" + attribute.getCodeName() + ");");

			first = false;
		}

		writePrefix();
		writer.println("builder.append(\"]\");");
		writePrefix();
		writer.println("return builder.toString();");
		writeBlockEnd();
	}

	/**
	 * The generated check throws only when a tracking array is present and the entry is false. The
	 * default constructor leaves the array null, so every attribute counts as defined.
	 */
	private void writeAttributeCheck() {
		writePrefix();
		writer.println("protected void checkAttributeDefinition(int attributeIndex, String attributeCodeName) {");
		increasePrefix();
		writePrefix();
		writer.println(
				"if (this.__definedAttributes != null && !this.__definedAttributes[attributeIndex]) {");
		increasePrefix();
		writePrefix();
		writer.println("throw new RuntimeException(\"Attribute \" + attributeCodeName + \" is not defined in this "
				+ "dto.  Most probably, you want to check the JoinDto this Dto was extracted from in datamodel.\");");
		writeBlockEnd();

		writeBlockEnd();
	}

	/**
	 * Every getter calls the check first when tracking is on. A Boolean attribute also gets an
	 * is-getter that returns false for null. An attribute whose declared type is OffsetDateTime
	 * holds epoch milliseconds, so it gets an extra getter that converts them to an OffsetDateTime
	 * in UTC, or to null.
	 */
	protected void writeMemberGetter(String codeType, String originalCodeType, String codeName, int attributeIndex) {
		writePrefix();
		writer.println("public " + codeType + " " + getGetterName(codeType, codeName) + "() {");
		increasePrefix();
		if (trackPartialDtoAttributes()) {
			writePrefix();
			writer.println("this.checkAttributeDefinition(" + attributeIndex + ", \"" + codeName + "\");");
		}
		writeReturnStatement("this." + codeName);
		decreasePrefix();
		writePrefix();
		writer.println("}");

		if (codeType.equals("Boolean")) {
			writer.println();
			writePrefix();
			String codeNameCap = GeneratorHelper.getWithFirstCharCap(codeName);
			String getterName = "is" + codeNameCap;
			writer.println("public " + codeType + " " + getterName + "() {");
			increasePrefix();
			if (trackPartialDtoAttributes()) {
				writer.println("this.checkAttributeDefinition(" + attributeIndex + ", \"" + codeName + "\");");
			}
			writeReturnStatement("this." + codeName + " != null && this." + codeName);
			decreasePrefix();
			writePrefix();
			writer.println("}");
		}

		if ("OffsetDateTime".equals(originalCodeType)) {
			writer.println();
			writePrefix();
			String codeNameCap = GeneratorHelper.getWithFirstCharCap(codeName);
			String getterName = "get" + codeNameCap + "AsOffsetDateTime";
			writer.println("public OffsetDateTime " + getterName + "() {");
			increasePrefix();
			if (trackPartialDtoAttributes()) {
				writer.println("this.checkAttributeDefinition(" + attributeIndex + ", \"" + codeName + "\");");
			}
			writeReturnStatement("this." + codeName + " == null ? null : OffsetDateTime.ofInstant(Instant.ofEpochMilli(this." + codeName
					+ "), ZoneOffset.UTC)");
			decreasePrefix();
			writePrefix();
			writer.println("}");
		}

	}

	/**
	 * Map serves the map constructor and Objects serves equals and hashCode; toString needs
	 * neither. The java.time imports are needed only by the extra OffsetDateTime getter.
	 */
	private Set<String> getIncludeClasses() {
		Set<String> retSet = new HashSet<String>();
		if (doesSupportImpExp()) {
			retSet.add("java.util.Map");
		}
		if (dataModel.generateEquals()) {
			retSet.add("java.util.Objects");
		}
		String fullInterfaceName = getFullInterfaceName();
		if (fullInterfaceName != null)
			retSet.add(fullInterfaceName);
		Iterator<Attribute> attributeIterator = entity.getAttributeIteratorIncludingBaseEntities();
		while (attributeIterator.hasNext()) {
			Attribute attribute = attributeIterator.next();
			String codeType = attribute.getCodeType();
			String originalCodeType = attribute.getCodeTypeString();
			if ("BigInteger".equals(codeType)) {
				retSet.add("java.math.BigInteger");
			} else if ("I18nString".equals(codeType)) {
				retSet.add("org.evdevia.util.aop.i18n.I18nString");
			}
			if ("OffsetDateTime".equals(originalCodeType)) {
				retSet.add("java.time.OffsetDateTime");
				retSet.add("java.time.Instant");
				retSet.add("java.time.ZoneOffset");
			}
		}
		updateIncludeSet(retSet, entity);
		return retSet;
	}

	/**
	 * Yields a flat list of type, name pairs for every attribute, base ones included. Adding,
	 * renaming or retyping any of them changes what is passed to writeSerialVersionId.
	 */
	private List<String> getSerialVersionIdGenerationParameters() {
		List<String> retList = new ArrayList<String>();
		Iterator<Attribute> attributeIterator = entity.getAttributeIteratorIncludingBaseEntities();
		while (attributeIterator.hasNext()) {
			Attribute attribute = attributeIterator.next();
			retList.add(attribute.getCodeType());
			retList.add(attribute.getCodeName());
		}
		return retList;
	}

	private String getSuperClass() {
		if (entity.getBaseEntity() != null)
			return entity.getBaseEntity().getCodeName();
		return null;
	}

	/**
	 * Null for subclasses. Otherwise it returns the configured interface parameter, with
	 * java.io.Serializable as the fallback.
	 */
	private String getFullInterfaceName() {
		if (entity.getBaseEntity() != null)
			return null;
		if (action.hasParameterValue(getImplementedInterfaceParameterName())) {
			return action.getParameterValue(getImplementedInterfaceParameterName());
		}

		else
			return "java.io.Serializable";
	}

	/**
	 * Takes the simple name after the last dot, so "java.io.Serializable" gives "Serializable". A
	 * name without dots is returned whole.
	 */
	private String getInterface() {
		String fullName = getFullInterfaceName();
		if (fullName != null) {
			String[] fullNameParts = fullName.split("\\.");
			return fullNameParts[fullNameParts.length - 1];
		}
		return null;
	}

	private String getImplementedInterfaceParameterName() {
		return DmGenConfigParser.getDtoGenImplementedInterfaceParamName();
	}

}
