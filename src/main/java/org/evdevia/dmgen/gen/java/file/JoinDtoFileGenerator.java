/*
 * Generates the source of one join DTO class: sorted imports, a class implementing the configured
 * interface (java.io.Serializable by default), a serialVersionUID derived from the fields, a field
 * with setter and getter for each selected non-transient attribute of each non-transient
 * participant, and one getter per participant that rebuilds its entity DTO. The participant and
 * attribute filters are re-run in each pass. Every pass therefore sees the same lists in the same
 * order. The action's partial-DTO parameters decide the entity DTO constructor arguments.
 */
package org.evdevia.dmgen.gen.java.file;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.evdevia.dmgen.common.AbstractJavaFileGenerator;
import org.evdevia.dmgen.config.GeneratorAction;
import org.evdevia.dmgen.gen.java.common.GeneratorHelper;
import org.evdevia.dmgen.input.DmGenConfigParser;
import org.evdevia.dmutils.api.model.Attribute;
import org.evdevia.dmutils.api.model.DataModel;
import org.evdevia.dmutils.api.model.Entity;
import org.evdevia.dmutils.api.model.JoinDto;
import org.evdevia.dmutils.api.model.JoinDtoEntity;

/**
 * Writes a join DTO: one field per selected attribute of each participant (filled by the JDBC DAO's
 * fill&lt;Name&gt;FromResultSet through its setters), and one getter per participant that builds that
 * participant's entity DTO from those fields.
 */
public class JoinDtoFileGenerator extends AbstractJavaFileGenerator {

	private JoinDto joinDto = null;

	public JoinDtoFileGenerator(GeneratorAction action, DataModel dataModel, JoinDto joinDto) {
		super(action);
		this.joinDto = joinDto;
	}

	/** The join DTO member holding a participant's attribute: contact, name gives contactName. */
	public static String getFullMemberVariableName(String localCodeName, String attributeCodeName) {
		// Local name contact and attribute name give contactName; the field, the accessors and the
		// participant getter all derive the member name through this method.
		return localCodeName + GeneratorHelper.getWithFirstCharCap(attributeCodeName);
	}

	/** The SQL alias of an entity's table: its code name with the first char lowered. */
	public static String getDBLocalName(DataModel dataModel, String entityCodeName) {
		return GeneratorHelper.getWithFirstCharLowered(entityCodeName);
	}

	@Override
	protected void generate(PrintWriter printWriter, String packageName) {
		String fullInterfaceName = getFullInterfaceName();
		List<JoinDtoEntity> participants = getParticipants();
		writeln();
		writeIncludes(getIncludeClasses(fullInterfaceName, participants));
		writeln();
		// The interface is declared by its simple name, the part after the last dot:
		// java.io.Serializable gives Serializable. A name without a dot is used whole, because
		// lastIndexOf returns -1.
		writeClassDeclaration(joinDto.getName(), new String[] { fullInterfaceName.substring(fullInterfaceName.lastIndexOf('.') + 1) });
		writeln();
		// [codeType, memberName, ...] of the fields: the serialVersionUID input and the field list
		List<String> fieldTypesAndNames = new ArrayList<>();
		for (JoinDtoEntity participant : participants) {
			for (Attribute attribute : getSelectedAttributes(participant)) {
				fieldTypesAndNames.add(attribute.getCodeType());
				fieldTypesAndNames.add(getFullMemberVariableName(participant.getLocalCodeName(), attribute.getCodeName()));
			}
		}
		// The UID hashes every type and name in field order. Adding, removing, renaming, retyping
		// or reordering a selected attribute changes it, while an unchanged selection keeps it the
		// same across runs.
		writeSerialVersionId(fieldTypesAndNames);
		writeln();
		// Steps by two over the flat pairs: index n holds the code type and n + 1 the member name.
		for (int n = 0; n < fieldTypesAndNames.size(); n += 2) {
			writeMemberVariable(fieldTypesAndNames.get(n), fieldTypesAndNames.get(n + 1));
		}
		writeln();
		for (JoinDtoEntity participant : participants) {
			for (Attribute attribute : getSelectedAttributes(participant)) {
				String memberName = getFullMemberVariableName(participant.getLocalCodeName(), attribute.getCodeName());
				writeTransformingMemberSetters(attribute.getCodeType(), attribute.getCodeTypeString(), memberName);
				writeTransformingMemberGetters(attribute.getCodeType(), attribute.getCodeTypeString(), memberName);
			}
		}
		for (int n = 0; n < participants.size(); n++) {
			if (n > 0) {
				writeln();
			}
			writeParticipantGetter(participants.get(n));
		}
		finishClass();
	}

	/** Writes get&lt;LocalCodeName&gt;(), which builds the participant's entity DTO from the fields. */
	private void writeParticipantGetter(JoinDtoEntity participant) {
		Entity entity = participant.getEntity();
		String localCodeName = participant.getLocalCodeName();
		List<Attribute> selectedAttributes = getSelectedAttributes(participant);
		writePrefixedln("public " + entity.getCodeName() + " " + getGetterName(localCodeName) + "() {");
		increasePrefix();
		// The generated getter constructs the entity DTO with the arguments from
		// getDtoConstructorParameters, copies each selected field in through its setter, then
		// returns it.
		writeVariableConstructorInitialisation(entity.getCodeName(), localCodeName, getDtoConstructorParameters(entity, selectedAttributes));
		for (Attribute attribute : selectedAttributes) {
			writeSetterInvocation(localCodeName, getSetterName(attribute.getCodeName()),
					"this." + getFullMemberVariableName(localCodeName, attribute.getCodeName()));
		}
		writeReturnStatement(localCodeName);
		writeBlockEnd();
	}

	/** The arguments of the entity DTO's constructor: which attributes are defined, whether it is partial, or none. */
	private String getDtoConstructorParameters(Entity entity, List<Attribute> selectedAttributes) {
		List<Attribute> allAttributes = entity.getAllAttributesIncludingBaseEntities();
		// Tracking takes precedence over marking. With tracking, each attribute of the full chain
		// maps to whether it was selected. For attributes id, name and email with id and name
		// selected, this gives new boolean[] {true, true, false}. Transient attributes are never
		// in the selection, so they are always false.
		if (isParameterTrue(DmGenConfigParser.getTrackPartialDtoAttributesParamName())) {
			return "new boolean[] {" + allAttributes.stream().map(a -> String.valueOf(selectedAttributes.contains(a)))
					.collect(Collectors.joining(", ")) + "}";
		}
		if (isParameterTrue(DmGenConfigParser.getMarkPartialDtosParamName())) {
			// With marking only, the argument is true when some non-transient attribute was left
			// out of the selection; the example above gives true. With neither parameter, the
			// constructor gets no arguments.
			return String.valueOf(allAttributes.stream().anyMatch(a -> !a.isTransient() && !selectedAttributes.contains(a)));
		}
		return "";
	}

	private boolean isParameterTrue(String parameterName) {
		// Only the exact string true counts; a missing parameter, TRUE or yes all read as false.
		return "true".equals(action.getParameterValue(parameterName));
	}

	/** The non-transient participants, in order. */
	private List<JoinDtoEntity> getParticipants() {
		// Transient here also covers abstract and interface entities, so their participants are
		// dropped from the fields, the imports and the getters alike.
		return joinDto.getJoinDtoEntities().stream().filter(p -> !p.getEntity().isTransient()).collect(Collectors.toList());
	}

	/** The participant's selected non-transient attributes, in the order the DAO fills them. */
	private List<Attribute> getSelectedAttributes(JoinDtoEntity participant) {
		return participant.getAttributes().stream().filter(a -> !a.isTransient()).collect(Collectors.toList());
	}

	private String getFullInterfaceName() {
		String implementedInterface = action.getParameterValue(DmGenConfigParser.getDtoGenImplementedInterfaceParamName());
		return implementedInterface != null ? implementedInterface : "java.io.Serializable";
	}

	private Set<String> getIncludeClasses(String fullInterfaceName, List<JoinDtoEntity> participants) {
		// The TreeSet sorts the imports and drops duplicates, such as the same entity DTO joined
		// twice or a type shared by several attributes.
		Set<String> retSet = new TreeSet<>();
		retSet.add(fullInterfaceName);
		String dtoPackage = action.getParameterValue(DmGenConfigParser.getDtoPackageParamName());
		for (JoinDtoEntity participant : participants) {
			retSet.add(dtoPackage + "." + participant.getEntity().getCodeName());
			for (Attribute attribute : getSelectedAttributes(participant)) {
				String codeType = attribute.getCodeType();
				if ("BigInteger".equals(codeType)) {
					retSet.add("java.math.BigInteger");
				} else if ("I18nString".equals(codeType)) {
					retSet.add("org.evdevia.util.aop.i18n.I18nString");
				}
				addTransformingImports(retSet, codeType, attribute.getCodeTypeString());
				updateIncludeSet(retSet, attribute);
			}
		}
		return retSet;
	}
}
