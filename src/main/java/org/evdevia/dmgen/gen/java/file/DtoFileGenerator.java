/*
 * Emits the Java source of a DTO class or interface for one data-model entity, writing through the
 * writer and indentation helpers inherited from the base generator. generate() fixes the output
 * order: imports, declaration, serialVersionUID, bookkeeping fields, attribute fields,
 * constructors, accessors, equals/hashCode, toString, then finishClass. Switches come from action
 * parameters (import/export support, partial marking, attribute tracking, copy constructor) and
 * from the data model (equals, toString). With tracking on, each attribute has a position counted
 * across its base entities. The getter path receives that position through the attributeIndex
 * field, which withAttributeIndex sets only for one call.
 */
package org.evdevia.dmgen.gen.java.file;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.evdevia.dmgen.common.AbstractJavaFileGenerator;
import org.evdevia.dmgen.config.GeneratorAction;
import org.evdevia.dmgen.gen.java.common.GeneratorHelper;
import org.evdevia.dmgen.input.DmGenConfigParser;
import org.evdevia.dmutils.api.model.Attribute;
import org.evdevia.dmutils.api.model.DataModel;
import org.evdevia.dmutils.api.model.Entity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance generates one file: the model and entity are fixed at construction, and the only
 * state that changes is attributeIndex while getters are written.
 */
public class DtoFileGenerator extends AbstractJavaFileGenerator {

	private static final Logger log = LoggerFactory.getLogger(DtoFileGenerator.class);
	
	private DataModel dataModel = null;
	private Entity entity = null;
	
	public DtoFileGenerator(GeneratorAction action, DataModel dataModel, Entity entity) {
		super(action);
		this.dataModel = dataModel;
		this.entity = entity;
	}
	
	/**
	 * For an interface entity only the declaration and the interface accessor variants are
	 * emitted; every class-only block below is guarded by !entity.isInterface().
	 */
	@Override
	protected void generate(PrintWriter printWriter, String packageName) {
		writeln();
		writeIncludes(getIncludeClasses());
		writeln();
		if (entity.isInterface()) {
			// A null list of base interfaces becomes an empty array, so writeInterfaceDeclaration
			// always receives an array.
			writeInterfaceDeclaration(
					entity.getGenCodeName(), 
					entity.getBaseInterfaceCodeNames() != null ? entity.getBaseInterfaceCodeNames().toArray(new String[0]) : new String[0]
			);
		} else {
			// The set removes duplicates, so a name that is both configured and listed as
			// implemented is declared once; HashSet iteration decides the order of the declared
			// interfaces.
			final Set<String> interfaces = new HashSet<>();
			// This is non-null only for a root entity; a subclass gets null here and takes its
			// interfaces from its superclass.
			final String interfaceName = getInterface();
			if (interfaceName != null)
				interfaces.add(interfaceName);
			if (entity.getImplementedInterfaceCodeNames() != null) 
				interfaces.addAll(entity.getImplementedInterfaceCodeNames());
			if (entity.getExternalInterfaces() != null) 
				interfaces.addAll(entity.getExternalInterfaces());
			writeClassDeclaration(
					"public", 
					entity.isAbstract(), 
					entity.getGenCodeName(), 
					getSuperClass(), 
					interfaces.toArray(new String[0])
					);
		}
		writeln();
		writeln();
		if (!entity.isInterface()) {
			// The parameters are the type/name pairs built by
			// getSerialVersionIdGenerationParameters, covering base-entity attributes as well.
			writeSerialVersionId(getSerialVersionIdGenerationParameters());
			writeln();
		}
		// The bookkeeping fields are declared only on the root class; subclasses inherit them
		// because they are protected.
		if (markPartialDtos() && entity.getBaseEntity() == null && !entity.isInterface()) {
			writeMemberVariable("protected", false, false, "boolean", "__partialInstance", "false");
			// The blank lines are skipped when the tracking field follows, so the two bookkeeping
			// fields stay adjacent.
			if (!trackPartialDtoAttributes()) {
				writeln();
				writeln();
			}
		}
		if (trackPartialDtoAttributes() && entity.getBaseEntity() == null && !entity.isInterface()) {
			writeMemberVariable("protected", false, false, "boolean[]", "__definedAttributes", "null");
			writeln();
			writeln();
		}
		if (!entity.isInterface()) {
			for (Iterator<Attribute> i = entity.getAttributeIterator(); i.hasNext();) {
				final Attribute attribute = i.next();
				// Secret attributes become transient fields, so Java serialization leaves them
				// out.
				writeMemberVariable("private" + (attribute.getSecret() ? " transient" : ""), attribute.getCodeType(), attribute.getCodeName());
			}
			writeln();
		}
		if (!entity.isInterface()) {
			writePublicDefaultConstructorStart(entity.getGenCodeName());
			writeBlockEnd();
			writeln();
		}
		if (generateCopyConstructor() && !entity.isInterface()) {
			writeCopyConstructor();
			writeln();
		}
		if (markPartialDtos() && !entity.isInterface()) {
			writePartialConstructor();
		}
		if (trackPartialDtoAttributes() && !entity.isInterface()) {
			writeTrackPartialDtoAttributesConstructor();
		}
		if (doesSupportImpExp() && !entity.isInterface()) {
			writeMapConstructor();
		}
		// The accessor exists only on the root class; subclasses inherit it together with the
		// flag.
		if (markPartialDtos() && entity.getBaseEntity() == null && !entity.isInterface()) {
			writePrefix();
			writer.println("public boolean isOnlyPartialInstance() {");
			increasePrefix();
			writePrefix();
			writer.println("return this.__partialInstance;");
			writeBlockEnd();
		}
		if (trackPartialDtoAttributes() && entity.getBaseEntity() == null && !entity.isInterface()) {
			writeAttributeCheck();
		}
		// attribute indices continue after those of the base entities
		int attributeIndex = entity.getNumberOfBaseEntityAttributes();
		for (Iterator<Attribute> i = entity.getAttributeIterator(); i.hasNext();) {
			final Attribute attribute = i.next();
			if (entity.isInterface()) {
				writeTransformingInterfaceMemberSetters(attribute.getCodeType(), attribute.getCodeTypeString(), attribute.getCodeName());
			} else {
				writeTransformingMemberSetters(attribute.getCodeType(), attribute.getCodeTypeString(), attribute.getCodeName());
			}
			if (entity.isInterface()) {
				writeTransformingInterfaceMemberGetters(attribute.getCodeType(), attribute.getCodeTypeString(), attribute.getCodeName());
			} else {
				// Only the class getter takes the index; it is installed into attributeIndex for
				// the duration of this call.
				writeTransformingMemberGetters(attribute.getCodeType(), attribute.getCodeTypeString(), attribute.getCodeName(), attributeIndex);
			}
			if (attribute.getImplementedInterfaceAttributes() != null) {
				for (Attribute implementedAttribute : attribute.getImplementedInterfaceAttributes()) {
					if (entity.isInterface()) {
						// Interface attributes may not implement other attributes; an Error aborts
						// generation of the file.
						throw new Error("interface attribute has implements.");
					}
					// When the names are equal, the regular accessors already match the interface.
					// When they differ, a getter and setter named after the interface attribute
					// forward to this attribute's accessors.
					if (!implementedAttribute.getCodeName().equals(attribute.getCodeName())) {
						writeTransformingDelegatingMemberGetters(implementedAttribute.getCodeType(), implementedAttribute.getCodeTypeString(), implementedAttribute.getCodeName(), attribute.getCodeName());
						writeTransformingDelegatingMemberSetters(implementedAttribute.getCodeType(), implementedAttribute.getCodeTypeString(), implementedAttribute.getCodeName(), attribute.getCodeName());
					}
				}
			}
			writeln();
			attributeIndex++;
		}
		// equals and hashCode are emitted together and skip the same transient attributes, so
		// equal objects get equal hash codes.
		if (dataModel.generateEquals() && !entity.isInterface()) {
			writeEquals();
			writeln();
			writeHashCode();
			writeln();
		}
		if (dataModel.generateToString() && !entity.isInterface()) {
			writeToString();
		}
		finishClass();
	}
	
	private boolean doesSupportImpExp() {
		// A missing parameter means support is on; a set value enables it only when it is exactly
		// "true", so "TRUE" or "yes" turns it off.
		return (action.getParameterValue(DmGenConfigParser.getSupportImpExpParamName()) == null) || "true".equals(action.getParameterValue(DmGenConfigParser.getSupportImpExpParamName()));
	}

	private boolean markPartialDtos() {
		// This is off by default; only the exact string "true" turns it on.
		return 
			action.getParameterValue(DmGenConfigParser.getMarkPartialDtosParamName()) != null 
			&& "true".equals(action.getParameterValue(DmGenConfigParser.getMarkPartialDtosParamName()));
	}
	
	private boolean generateCopyConstructor() {
		// The parameter name is given literally here rather than taken from DmGenConfigParser.
		final String value = action.getParameterValue("generateCopyConstructor");
		return value != null && "true".equals(value);
	}
	
	private boolean trackPartialDtoAttributes() {
		return 
			action.getParameterValue(DmGenConfigParser.getTrackPartialDtoAttributesParamName()) != null 
			&& "true".equals(action.getParameterValue(DmGenConfigParser.getTrackPartialDtoAttributesParamName()));
	}
	
	/**
	 * A base entity's fields are copied through super(...); the root class copies the bookkeeping
	 * fields itself before the attributes are assigned.
	 */
	private void writeCopyConstructor() {
		writePrefix();
		final String variableName = GeneratorHelper.getWithFirstCharLowered(entity.getCodeName());
		writer.println("public " + entity.getGenCodeName() + "(" + entity.getGenCodeName() + " " + variableName + ") {");
		increasePrefix();
		if (entity.getBaseEntity() != null) {
			writePrefix();
			writeln("super(" + variableName + ");");
		}
		if (entity.getBaseEntity() == null && markPartialDtos()) {
			writePrefix();
			writeln("this.__partialInstance = " + variableName + ".__partialInstance;");
		}
		if (entity.getBaseEntity() == null && trackPartialDtoAttributes()) {
			writePrefix();
			// The generated code clones the array so the copy's defined flags are independent; a
			// null array stays null.
			writeln("this.__definedAttributes = " + variableName + ".__definedAttributes == null ? null : " + variableName + ".__definedAttributes.clone();");
		}
		for (Iterator<Attribute> i = entity.getAllAttributes().iterator(); i.hasNext();) {
			final Attribute attribute = i.next();
			writePrefix();
			// getCopyExpression returns the source expression unchanged, so each field is assigned
			// by reference and arrays or other mutable values are shared with the original.
			writeln("this." + attribute.getCodeName() + " = " + getCopyExpression(attribute.getCodeType(), variableName + "." + attribute.getCodeName()) + ";");
		}
		writeBlockEnd();
	}
	
	/**
	 * The type is ignored and the expression is returned as-is for every attribute.
	 */
	private String getCopyExpression(String codeType, String prevExpr) {
		return prevExpr;
	}
	
	private void writePartialConstructor() {
		writePrefix();
		// The generated constructor sets only the flag; all attribute fields keep their default
		// values.
		writer.println("public " + entity.getGenCodeName() + "(boolean __partialInstance) {");
		increasePrefix();
		writePrefix();
		writer.println("this.__partialInstance = __partialInstance;");
		writeBlockEnd();
		writeln();
	}
	
	private void writeTrackPartialDtoAttributesConstructor() {
		writePrefix();
		writer.println("public " + entity.getGenCodeName() + "(boolean[] __definedAttributes) {");
		increasePrefix();
		// When marking is also on, the generated code makes __partialInstance true if any flag is
		// false. For example, {true,false,true} gives true and an empty array gives false; the
		// loop needs a non-null array.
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
		// The caller's array is stored without copying, so later changes to it affect the DTO.
		writer.println("this.__definedAttributes = __definedAttributes;");
		writeBlockEnd();
		writeln();
	}
	
	private void writeMapConstructor() {
		writePrefix();
		writer.println("public " + entity.getGenCodeName() + "(Map<String, Object> attributeCodeNameToValue) {");
		increasePrefix();
		// Base-entity attributes are filled by the superclass map constructor; the loop below
		// covers only this entity's own attributes.
		if (entity.getBaseEntity() != null) {
			writePrefix();
			writer.println("super(attributeCodeNameToValue);");
		}
		for (Iterator<Attribute> i = entity.getAttributeIterator(); i.hasNext();) {
			final Attribute attribute = i.next();
			final String attributeCodeType = attribute.getCodeType();
			final String attributeCodeName = attribute.getCodeName();
			writePrefix();
			// A present key is cast to the attribute type and passed to the setter. A missing key,
			// or a key mapped to null, passes null. A value of the wrong type fails the cast with
			// ClassCastException at run time.
			writer.println("if (attributeCodeNameToValue.containsKey(\"" + attributeCodeName + "\")) {");
			increasePrefix();
			writePrefix();
			writer.println(getSetterName(attributeCodeName) + "((" + attributeCodeType + ")attributeCodeNameToValue.get(\"" + attributeCodeName + "\"));");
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
	
	private void writeEquals() {
		final boolean baseEntityMode = entity.getBaseEntity() != null;
		writePrefix();
		writer.println("public boolean equals(java.lang.Object other) {");
		increasePrefix();
		writePrefix();
		writer.println("if (other == null) { return false; }");
		writePrefix();
		writer.println("if (this == other) { return true; }");
		writePrefix();
		// The exact class comparison means a subclass instance never equals a base-class instance,
		// even when the shared fields match.
		writer.println("if (this.getClass() != other.getClass()) { return false; }");
		writePrefix();
		writer.println(entity.getGenCodeName() + " o = (" + entity.getGenCodeName() + ") other;");
		writePrefix();
		writer.append("return ");
		increasePrefix();
		boolean first = true;
		// The superclass comparison goes first, so base-entity fields are compared by the base
		// class's own equals.
		if (baseEntityMode) {
			writer.append("super.equals(other)");
			first = false;
		}
		for (Iterator<Attribute> i = entity.getAttributeIterator(); i.hasNext();) {
			final Attribute attribute = i.next();
			// Transient attributes are left out of the comparison; this uses isTransient, a
			// separate property from getSecret, which decides the transient keyword on fields.
			if (attribute.isTransient()) {
				continue;
			}		
			if (!first) {
				writer.println();
				writePrefix();
				writer.append("&& ");
			}
			writer.append(getEquality(attribute.getCodeName(), "o." + attribute.getCodeName(), attribute.getCodeType()));
			first = false;
		}
		// With no base entity and no compared attribute, the method becomes "return true;", so
		// every two instances of the class are equal.
		if (first) {
			writer.append("true");
		}
		writer.println(";");
		decreasePrefix();
		writeBlockEnd();
	}
	
	private String getEquality(String a, String b, String codeType) {
		// For example, "int[]" gives Arrays.equals, "String[]" or "int[][]" gives
		// Arrays.deepEquals, and "List<int[]>" gives Objects.equals because it does not end in [].
		if (codeType.endsWith("[]")) {
			switch (codeType) {
			case "boolean[]":
			case "byte[]":
			case "short[]":
			case "int[]":
			case "long[]":
			case "char[]":
			case "double[]":
			case "float[]":
				return "Arrays.equals(" + a + "," + b + ")";
			default:
				return "Arrays.deepEquals(" + a + "," + b + ")";
			}
		} else {
			return "Objects.equals(" + a + "," + b + ")";
		}
	}
	
	private void writeHashCode() {
		final boolean baseEntityMode = entity.getBaseEntity() != null;
		writePrefix();
		writer.println("public int hashCode() {");
		increasePrefix();
		writePrefix();
		// The arguments are comma-separated on separate lines. If no base entity and no
		// non-transient attribute exist, the result is Objects.hash(), which returns 1.
		writer.append("return Objects.hash(");
		increasePrefix();
		boolean first = true;
		if (baseEntityMode) {
			writer.append("super.hashCode()");
			first = false;
		}
		for (Iterator<Attribute> i = entity.getAttributeIterator(); i.hasNext();) {
			final Attribute attribute = i.next();
			if (attribute.isTransient()) {
				continue;
			}		
			if (!first) {
				writer.println(",");
				writePrefix();
			}
			writer.append(getHashCode(attribute.getCodeName(), attribute.getCodeType()));
			first = false;
		}
		writer.println(");");
		decreasePrefix();
		writeBlockEnd();
	}

	/**
	 * A non-array value is passed by name; Objects.hash boxes it and uses its hashCode, with 0 for
	 * null. Arrays are hashed by content to agree with getEquality.
	 */
	private String getHashCode(String value, String codeType) {
		if (codeType.endsWith("[]")) {
			switch (codeType) {
			case "boolean[]":
			case "byte[]":
			case "short[]":
			case "int[]":
			case "long[]":
			case "char[]":
			case "double[]":
			case "float[]":
				return "Arrays.hashCode(" + value + ")";
			default:
				return "Arrays.deepHashCode(" + value + ")";
			}
		} else {
			return value;
		}
	}

	private void writeToString() {
		final boolean baseEntityMode = entity.getBaseEntity() != null;
		writePrefix();
		writer.println("public String toString() {");
		increasePrefix();
		writePrefix();
		// The output looks like "Order[super = ..., id = 5, tags = [a, b]]". Unlike equals and
		// hashCode, every attribute is printed, including transient ones.
		writer.println("StringBuilder builder = new StringBuilder(\"" + entity.getGenCodeName() + "[\");");
		boolean first = true;
		if (baseEntityMode) {
			writePrefix();
			writer.println("builder.append(\"super = \");");
			writePrefix();
			writer.println("builder.append(super.toString());");
			first = false;
		}
		// Counting starts where generate starts, so toString checks the same flag positions as the
		// getters.
		int attributeIndex = entity.getNumberOfBaseEntityAttributes();
		for (Iterator<Attribute> i = entity.getAttributeIterator(); i.hasNext();) {
			final Attribute attribute = i.next();
			if (!first) {
				writePrefix();
				writer.println("builder.append(\", \");");
			}
			writePrefix();
			writer.println("builder.append(\"" + attribute.getCodeName() + " = \");");
			if (trackPartialDtoAttributes()) {
				writePrefix();
				// A null flag array means all attributes are defined. An undefined attribute
				// prints as *missing* and is never read.
				writer.println("if (this.__definedAttributes == null || this.__definedAttributes[" + attributeIndex + "]) {");
				increasePrefix();
			}
			writePrefix();
			writer.println("builder.append(" + getToString(attribute.getCodeName(), attribute.getCodeType()) + ");");
			if (trackPartialDtoAttributes()) {
				decreasePrefix();
				writePrefix();
				writer.println("} else {");
				increasePrefix();
				writePrefix();
				writer.println("builder.append(\"*missing*\");");
				writeBlockEnd();
			}
			first = false;
			attributeIndex++;
		}		
		writePrefix();
		writer.println("builder.append(\"]\");");
		writePrefix();
		writer.println("return builder.toString();");
		writeBlockEnd();
	}
	
	private void writeAttributeCheck() {
		writePrefix();
		// The generated check throws only when a flag array exists and the flag at this index is
		// false; a null array allows every attribute.
		writer.println("protected void checkAttributeDefinition(int attributeIndex, String attributeCodeName) {");
		increasePrefix();
		writePrefix();
		writer.println("if (this.__definedAttributes != null && !this.__definedAttributes[attributeIndex]) {");
		increasePrefix();
		writePrefix();
		writer.println("throw new RuntimeException(\"Attribute \" + attributeCodeName + \" is not defined in this dto.  Most probably, you want to check the JoinDto this Dto was extracted from in datamodel.\");");
		writeBlockEnd();
		writeBlockEnd();
	}
	
	/**
	 * This follows the same array classification as getEquality: primitive arrays print with
	 * Arrays.toString, other arrays with Arrays.deepToString, and anything else with
	 * Objects.toString, which prints "null" for null.
	 */
	private String getToString(String value, String codeType) {
		if (codeType.endsWith("[]")) {
			switch (codeType) {
			case "boolean[]":
			case "byte[]":
			case "short[]":
			case "int[]":
			case "long[]":
			case "char[]":
			case "double[]":
			case "float[]":
				return "Arrays.toString(" + value + ")";
			default:
				return "Arrays.deepToString(" + value + ")";
			}
		} else {
			return "Objects.toString(" + value + ")";
		}
	}

	private Set<String> getIncludeClasses() {
		// The insertion-ordered set gives a stable import order and drops duplicates, such as
		// BigInteger used by several attributes.
		final Set<String> retSet = new LinkedHashSet<String>();
		if (doesSupportImpExp())
			retSet.add("java.util.Map");
		if (dataModel.generateEquals() || dataModel.generateToString()) {
			retSet.add("java.util.Objects");
			retSet.add("java.util.Arrays");
		}
		final String fullInterfaceName = getFullInterfaceName();
		if (fullInterfaceName != null)
			retSet.add(fullInterfaceName);
		// Base-entity attributes are included, because the copy and map constructors and the
		// accessors can refer to their types.
		for (Iterator<Attribute> i = entity.getAttributeIteratorIncludingBaseEntities(); i.hasNext();) {
			final Attribute attribute = i.next();
			if (attribute.isTransient()) {
				continue;
			}
			final String codeType = attribute.getCodeType();
			final String originalCodeType = attribute.getCodeTypeString();
			if ("BigInteger".equals(codeType)) {
				retSet.add("java.math.BigInteger");
			} else if ("I18nString".equals(codeType)) {
				retSet.add("org.evdevia.util.aop.i18n.I18nString");
			}
			addTransformingImports(retSet, codeType, originalCodeType);
		}
		// The base generator makes its final changes to the set for this entity.
		updateIncludeSet(retSet, entity);
		return retSet;
	}

	private List<String> getSerialVersionIdGenerationParameters() {
		// The result is a flat list of type/name pairs of non-transient attributes, for example
		// [int, id, String, name].
		final List<String> retList = new ArrayList<>();
		for (Iterator<Attribute> i = entity.getAttributeIteratorIncludingBaseEntities(); i.hasNext();) {
			final Attribute attribute = i.next();
			if (attribute.isTransient()) {
				continue;
			}
			retList.add(attribute.getCodeType());
			retList.add(attribute.getCodeName());
		}
		return retList;
	}
	
	/**
	 * The result is the base entity's code name, or null for a root entity.
	 */
	private String getSuperClass() {
		if (entity.getBaseEntity() != null)
			return entity.getBaseEntity().getCodeName();
		else 
			return null;
	}

	private String getFullInterfaceName() {
		// Only root entities name an interface: the configured parameter if it is set, otherwise
		// java.io.Serializable.
		if (entity.getBaseEntity() != null) {
			return null;
		}
		if (action.hasParameterValue(getImplementedInterfaceParameterName()))
			return action.getParameterValue(getImplementedInterfaceParameterName());
		else
			return "java.io.Serializable";
	}
	
	private String getInterface() {
		final String fullName = getFullInterfaceName();
		if (fullName != null) {
			// For example, "java.io.Serializable" yields "Serializable"; a name without a dot is
			// returned whole.
			final String[] fullNameParts = fullName.split("\\.");
			return fullNameParts[fullNameParts.length - 1];
		}
		return null;
	}
	
	private String getImplementedInterfaceParameterName() {
		return DmGenConfigParser.getDtoGenImplementedInterfaceParamName();
	}
	

	/**
	 * The attribute position for the getter being written. It is null whenever no
	 * withAttributeIndex call is running.
	 */
	private Integer attributeIndex = null;
	
	/**
	 * The finally block clears the index even if the body throws, so a stale index cannot reach a
	 * later getter. A nested call would clear the outer index when it returns.
	 */
	private <T> T withAttributeIndex(int attributeIndex, Supplier<T> fun) {
		this.attributeIndex = attributeIndex;
		try {
			return fun.get();
		} finally {
			this.attributeIndex = null;
		}
	}
	
	/**
	 * This is the same as the Supplier overload, for bodies that return nothing.
	 */
	private void withAttributeIndex(int attributeIndex, Runnable fun) {
		this.attributeIndex = attributeIndex;
		try {
			fun.run();
		} finally {
			this.attributeIndex = null;
		}
	}

	@Override
	protected void writeMemberGetter(String codeType, String codeName) {
		// A call outside withAttributeIndex fails here with a NullPointerException carrying this
		// message.
		Objects.requireNonNull(attributeIndex, "Did not set attributeIndex for writeMemberGetter.");
		writePrefix();
		writer.println("public " + codeType + " " + getGetterName(codeType, codeName) + "() {");
		increasePrefix();
		// With tracking on, the generated getter first calls checkAttributeDefinition, so reading
		// an attribute not marked defined throws at run time.
		if (trackPartialDtoAttributes()) {
			writePrefix();
			writePrefixedln("this.checkAttributeDefinition(" + attributeIndex + ", \"" + codeName + "\");");
		}
		writeReturnStatement("this." + codeName);
		decreasePrefix();
		writePrefix();
		writer.println("}");
	}

	/**
	 * This runs the superclass getter writer with the given index installed in attributeIndex.
	 */
	protected void writeMemberGetter(String codeType, String codeName, int attributeIndex) {
		withAttributeIndex(attributeIndex, () -> {
			super.writeMemberGetter(codeType, codeName);
		});
	}

	/**
	 * This wraps the superclass transforming getters, so any call they make into the overridden
	 * writeMemberGetter finds the index set.
	 */
	protected void writeTransformingMemberGetters(String codeType, String originalCodeType, String codeName, int attributeIndex) {
		withAttributeIndex(attributeIndex, () -> {
			super.writeTransformingMemberGetters(codeType, originalCodeType, codeName);
		});
	}
}
