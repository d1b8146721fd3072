/*
 * Generates the Java source of a DAO interface for one entity, printing through the inherited
 * writer, indentation prefix and block helpers. generate first writes the import set. It then
 * declares an interface that extends IIdDAO typed with the entity's code name. Method declarations
 * follow in a fixed order: foreign-key lookups, joins, delete-by-attributes, then
 * referring-instance queries. The imports and the method writers walk the same foreign keys and
 * DAO lists, so any type a new declaration uses must also be added in getIncludeClasses. The name
 * and signature builders are public static and need no instance.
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
import org.evdevia.dmgen.gen.java.concept.DAOInterfaceConceptGenerator;
import org.evdevia.dmgen.input.DmGenConfigParser;
import org.evdevia.dmutils.api.model.Attribute;
import org.evdevia.dmutils.api.model.DAO;
import org.evdevia.dmutils.api.model.DataModel;
import org.evdevia.dmutils.api.model.DeleteByAttributes;
import org.evdevia.dmutils.api.model.Entity;
import org.evdevia.dmutils.api.model.GetReferringInstances;
import org.evdevia.dmutils.api.model.Join;
import org.evdevia.dmutils.api.model.JoinDto;
import org.evdevia.dmutils.api.model.JoinParameter;

public class DAOInterfaceFileGenerator extends AbstractJavaFileGenerator {

	private DataModel dataModel = null;
	private Entity entity = null;
	
	public DAOInterfaceFileGenerator(GeneratorAction action, DataModel dataModel, Entity entity) {
		super(action);
		this.dataModel = dataModel;
		this.entity = entity;
	}
	
	@Override
	protected void generate(PrintWriter printWriter, String packageName) {
		writeln();
		writeIncludes(getIncludeClasses());
		writeln();
		writeln();
		String entityCodeName = entity.getCodeName();
		// The interface name comes from DAOInterfaceConceptGenerator, so that class and this file
		// must agree on it.
		writeInterfaceDeclaration(DAOInterfaceConceptGenerator.getDAOInterfaceName(entity), new String[] { "IIdDAO<" + entityCodeName + ">" });
		writeln();
		writeByForeignKeyGetters();
		writeJoinMethods();
		writeDeleteByAttributesMethods();
		writeGetReferringInstancesMethods();
		writeln();
		writeBlockEnd();
	}

	private Set<String> getIncludeClasses() {
		Set<String> retSet = new HashSet<>();
		retSet.add("org.evdevia.util.sql.dao.IIdDAO");
		retSet.add(action.getParameterValue(DmGenConfigParser.getDtoPackageParamName()) + "." + entity.getCodeName());
		// && binds tighter than ||. List is therefore imported when there is at least one foreign
		// key, because the by-key getters return List, or when the DAO has a non-empty join list.
		if(entity.getForeignKeyIteratorIncludingBaseEntities().hasNext() || 
				entity.getDAO()!=null && entity.getDAO().getJoins()!=null && entity.getDAO().getJoins().size()>0) {
			retSet.add("java.util.List");
		}
		for(Iterator<Attribute> attributeIterator=entity.getForeignKeyIteratorIncludingBaseEntities();
				attributeIterator.hasNext();) {
			Attribute fkAttribute = attributeIterator.next();
			String foreignEntityCodeName = fkAttribute.getForeignKeyEntity().getCodeName();
			// Added once per foreign key, but the HashSet keeps one copy, as it does for repeated
			// foreign entity imports.
			retSet.add("java.util.Collection");
			retSet.add(action.getParameterValue(DmGenConfigParser.getDtoPackageParamName()) + "." + foreignEntityCodeName);
		}
		String joinDtoPackageName = action.getParameterValue(DmGenConfigParser.getJoinDtoPackageParamName());
		if (entity.getDAO()!=null) {
			DAO dao = entity.getDAO();
			// Each join's DTO is imported from the package named by the join-DTO parameter, not
			// from the DTO package.
			for(Join join : dao.getJoins()) {
				JoinDto joinDto = join.getJoinDto();
				retSet.add(joinDtoPackageName+"."+joinDto.getName());
			}
			List<GetReferringInstances> getReferringInstances = dao.getGetReferringInstances();
			// Both imports serve the return type List<ForeignKeyInstance> written by
			// writeGetReferringInstancesMethod.
			if (getReferringInstances != null && getReferringInstances.size()>0) {
				retSet.add("org.evdevia.util.sql.helper.ForeignKeyInstance");
				retSet.add("java.util.List");
			}
		}

		return retSet;
	}

	/**
	 * Each foreign key, including those inherited from base entities, yields three declarations.
	 * Example: attribute customerId of type Long refers to Customer, and the entity has no
	 * attribute named customer. The output is getByCustomer(Customer customer), getByCustomer(Long
	 * customerId) and getByCustomers(Collection<Long> customerId).
	 */
	private void writeByForeignKeyGetters() {
		for(Iterator<Attribute> attributeIterator=entity.getForeignKeyIteratorIncludingBaseEntities();
				attributeIterator.hasNext();) {
			Attribute fkAttribute = attributeIterator.next();

			String fkAttributeType = fkAttribute.getCodeType();
			
			String methodName = getByForeignKeyGetterMethodName(entity, fkAttribute);
			String foreignEntityCodeName = fkAttribute.getForeignKeyEntity().getCodeName();
			String foreignEntityLocalName = GeneratorHelper.getWithFirstCharLowered(foreignEntityCodeName);
			String foreignEntityVarLocalName = GeneratorHelper.getWithFirstCharLowered(foreignEntityCodeName) + "Id";
			
			writePrefix();
			writer.println("public List<" + entity.getCodeName() + "> " + methodName + "(" + foreignEntityCodeName + " " + foreignEntityLocalName + ");");
			writePrefix();
			writer.println("public List<" + entity.getCodeName() + "> " + methodName + "(" + fkAttributeType + " " + foreignEntityVarLocalName + ");");
			writeln();
			writePrefix();
			writer.println("public List<" + entity.getCodeName() + "> " + 
					getByMultipleForeignKeyGetterMethodName(entity, fkAttribute) + 
					"(Collection<" + fkAttributeType + "> " + foreignEntityVarLocalName + ");");
			writeln();
		}
	}

	private void writeJoinMethods() {
		if(entity.getDAO()!=null) {
			DAO dao = entity.getDAO();
			// The signature text omits the modifier and the semicolon, so both are added here.
			for(Join join : dao.getJoins()) {
				writeln();
				writePrefix();
				writer.println("public " + getJoinMethodSignature(join) + ";");
			}
		}
	}

	private void writeDeleteByAttributesMethods() {
		if(entity.getDAO()!=null) {
			List<DeleteByAttributes> deleteByAttributesLists = entity.getDAO().getDeleteByAttributes();
			for(DeleteByAttributes deleteByAttributes : deleteByAttributesLists) {
				writeDeleteByAttributeMethod(deleteByAttributes);
			}
		}
	}
	
	/**
	 * Attribute code names are resolved against this entity and its base entities, and the
	 * parameters keep the listed order. A separator is printed after every parameter but the last.
	 * An empty attribute list gives a method with no parameters.
	 */
	private void writeDeleteByAttributeMethod(DeleteByAttributes deleteByAttributes) {
		String name = deleteByAttributes.getName();
		List<String> attributeCodeNames = deleteByAttributes.getAttributes();
		List<Attribute> attributes = new ArrayList<>();
		for(String attributeCodeName : attributeCodeNames) {
			Attribute attribute = entity.getAttributeByCodeNameIncludingBaseEntities(attributeCodeName);
			attributes.add(attribute);
		}
		writeln();
		writePrefix();
		writer.print("public void " + name + "(");
		for(int n=0; n<attributes.size(); n++) {
			Attribute attribute = attributes.get(n);
			String type = attribute.getCodeType();
			writer.print("final " + type + " " + attribute.getCodeName());
			if(n<attributes.size()-1) {
				writer.print(", ");
			}
		}
		writer.println(");");
	}

	private void writeGetReferringInstancesMethods() {
		if(entity.getDAO()!=null) {
			List<GetReferringInstances> getReferringInstancesList = entity.getDAO().getGetReferringInstances();
			for(GetReferringInstances getReferringInstances : getReferringInstancesList) {
				writeGetReferringInstancesMethod(getReferringInstances);
			}
		}
	}

	private void writeGetReferringInstancesMethod(GetReferringInstances getReferringInstances) {
		String name = getReferringInstances.getName();
		writeln();
		writePrefix();
		// Two overloads share the name: one takes a single Long id, the other a List<Long>.
		writer.println("public List<ForeignKeyInstance> " + name + "(Long id);");
		writePrefix();
		writer.println("public List<ForeignKeyInstance> " + name + "(List<Long> ids);");
	}

	/**
	 * A trailing "Id" is stripped from the attribute name, unless the entity already has an
	 * attribute with the stripped name, in which case the full name is kept. Example: "customerId"
	 * gives getByCustomer, but it gives getByCustomerId when the entity also has "customer". A
	 * name without "Id" is used unchanged.
	 */
	public static String getByForeignKeyGetterMethodName(Entity entity, Attribute attribute) {
		String attributeCodeName = attribute.getCodeName();
		String shortAttributeCodeName = attributeCodeName.endsWith("Id")?attributeCodeName.substring(0, attributeCodeName.length()-2):attributeCodeName;
		return "getBy" + GeneratorHelper.getWithFirstCharCap(entity.hasAttributeByCodeName(shortAttributeCodeName)?attributeCodeName:
			shortAttributeCodeName);
	}

	/**
	 * The same choice as getByForeignKeyGetterMethodName, with "s" appended before capitalizing.
	 * "customerId" gives getByCustomers, or getByCustomerIds when "customer" is already an
	 * attribute.
	 */
	public static String getByMultipleForeignKeyGetterMethodName(Entity entity, Attribute attribute) {
		String attributeCodeName = attribute.getCodeName();
		String shortAttributeCodeName = attributeCodeName.endsWith("Id")?attributeCodeName.substring(0, attributeCodeName.length()-2):attributeCodeName;
		String chosenCodeName = entity.hasAttributeByCodeName(shortAttributeCodeName)?attributeCodeName:shortAttributeCodeName;
		return "getBy" + GeneratorHelper.getWithFirstCharCap(chosenCodeName + "s");
	}

	public static String getJoinMethodName(Join join) {
		return "get" + join.getName();
	}

	/**
	 * Builds the return type, name and parameter list only, with no modifier or semicolon. The
	 * join name is appended to "get" as it stands, without capitalizing. Example: join
	 * "OrderLines" with DTO OrderLineDto and one parameter Long orderId gives "List<OrderLineDto>
	 * getOrderLines(final Long orderId)".
	 */
	public static String getJoinMethodSignature(Join join) {
		String signature = "List<" + join.getJoinDto().getName() + "> " + getJoinMethodName(join) + "(";
		List<JoinParameter> joinParameters = join.getJoinParameters();
		for(int n=0; n<joinParameters.size(); n++) {
			JoinParameter joinParameter = joinParameters.get(n);
			String type = joinParameter.getCodeType();
			String name = joinParameter.getName();
			signature += "final " + type + " " + name;
			if(n < joinParameters.size()-1) {
				signature += ", ";
			}
		}
		signature += ")";
		return signature;
	}

}
