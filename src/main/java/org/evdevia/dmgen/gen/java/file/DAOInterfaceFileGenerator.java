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

/**
 * Generates the DAO interface for an entity. The generated interface extends
 * <code>IIdDAO&lt;Entity&gt;</code> and declares foreign key getters, join methods,
 * delete-by-attributes methods and get-referring-instances methods.
 */
public class DAOInterfaceFileGenerator extends AbstractJavaFileGenerator {

	private DataModel dataModel = null;

	// Entity for which we we want to create the interface.
	private Entity entity = null;

	public DAOInterfaceFileGenerator(GeneratorAction action, DataModel dataModel, Entity entity) {
		super(action);
		this.dataModel = dataModel;
		this.entity = entity;
	}

	/**
	 * Order of output: imports, declaration, foreign key getters, joins, delete-by-attributes
	 * methods, referring-instance methods, closing brace.
	 */
	@Override
	protected void generate(PrintWriter writer, String packageName) {
		// General overview:
		//
		// Write includes
		// Write interface declaration
		// Write interface content
		// Write end of class

		writeln();

		// Write includes
		writeIncludes(getIncludeClasses());

		writeln();
		writeln();

		String entityCodeName = this.entity.getCodeName();

		// Add DAO interface declaration
		String[] interfaceImplemented = new String[] { "IIdDAO<" + entityCodeName + ">" };

		// The interface name must match the one the concept generator used for the file name.
		writeInterfaceDeclaration(DAOInterfaceConceptGenerator.getDAOInterfaceName(this.entity), interfaceImplemented);

		writeln();
		writeByForeignKeyGetters();
		writeJoinMethods();
		writeDeleteByAttributesMethods();
		writeGetReferringInstancesMethods();
		writeln();

		writeBlockEnd();
	}

	/**
	 * This returns a set containing the full type name of classes that need to be included.
	 */
	private Set<String> getIncludeClasses() {

		// A set, so imports added more than once, such as java.util.List, are written once.
		Set<String> retSet = new HashSet<String>();

		/*
		 * Need to (fully) add:
		 * - entity class from base package
		 * - IIdDAO base interface
		 * - List and Collection from java.util where needed
		 * - foreign entity, join DTO and ForeignKeyInstance classes where needed
		 */

		// DAO base interface
		retSet.add("org.evdevia.util.sql.dao.IIdDAO");

		// entity class from base package
		String entityPkg = action.getParameterValue(DmGenConfigParser.getDtoPackageParamName());
		// Imports are built by plain concatenation, so the DTO package parameter must be set.
		String entityName = entity.getCodeName();
		retSet.add(entityPkg + "." + entityName);

		// Conditionally for getByForeign-attr-s and joins
		// (a) java.util.List
		// We potentially need this because we need the "List" return type of the getter method
		if (entity.getForeignKeyIteratorIncludingBaseEntities().hasNext() || (this.entity.getDAO() != null && this.entity.getDAO().getJoins() != null && this.entity.getDAO().getJoins().size() > 0)) {
			retSet.add("java.util.List");
		}

		// (b) java.util.Collection and the foreign entity DTO classes

		Iterator<Attribute> it = entity.getForeignKeyIteratorIncludingBaseEntities();

		while (it.hasNext()) {
			Attribute fkAttribute = it.next();

			// If the attribute is transient, don't try to import the class
			if (fkAttribute.isTransient()) {
				continue;
			}

			// Collection is needed only for the getBy*s methods, which only non-transient foreign
			// keys get.
			String foreignEntityCodeName = fkAttribute.getForeignKeyEntity().getCodeName();
			retSet.add("java.util.Collection");
			retSet.add(action.getParameterValue(DmGenConfigParser.getDtoPackageParamName()) + "." + foreignEntityCodeName);
		}

		
		// Join DTOs are imported from their own package parameter, not the DTO package.
		String joinDtoPackageName = action.getParameterValue(DmGenConfigParser.getJoinDtoPackageParamName());

		if (this.entity.getDAO() != null) {
			DAO dao = this.entity.getDAO();

			// Add import statements for joins.
			// All joins end up with List<JoinDto> as the returned object.
			// So "java.util.List" was already added above, only the special JoinDTO's need to be added.
			for (Join join : dao.getJoins()) {
				JoinDto joinDto = join.getJoinDto();
				retSet.add(joinDtoPackageName + "." + joinDto.getName());
			}
				
				
			// Add import for the ForeignKeyInstance returned by getReferringInstances methods
			List<GetReferringInstances> getReferringInstances = this.entity.getDAO().getGetReferringInstances();
			if (getReferringInstances != null && getReferringInstances.size() > 0) {
				// List is added again here because an entity may have referring-instance methods
				// but no foreign keys or joins.
				retSet.add("org.evdevia.util.sql.helper.ForeignKeyInstance");
				retSet.add("java.util.List");
			}
		}

		return retSet;

	}

	// Write getter methods returning instances by foreign key.
	private void writeByForeignKeyGetters() {
		// Write getters for all foreign key attributes.
		Iterator<Attribute> it = this.entity.getForeignKeyIteratorIncludingBaseEntities();

		// Each non-transient foreign key yields four methods. For entity "Order" with Long
		// "customerId" to "Customer": getByCustomerNull(), getByCustomer(Customer customer),
		// getByCustomer(Long customerId), getByCustomers(Collection<Long> customerId).
		while (it.hasNext()) {
			Attribute fkAttribute = it.next();

			// If the attribute is transient, don't add getter
			if (fkAttribute.isTransient()) {
				continue;
			}

			String fkAttributeType = fkAttribute.getCodeType();

			String methodName = getByForeignKeyGetterMethodName(this.entity, fkAttribute);
			String foreignEntityCodeName = fkAttribute.getForeignKeyEntity().getCodeName();
			String foreignEntityLocalName = GeneratorHelper.getWithFirstCharLowered(foreignEntityCodeName);
			// Parameter names come from the foreign entity, not the attribute, so two keys to the
			// same entity share parameter names.
			String foreignEntityVarLocalName = GeneratorHelper.getWithFirstCharLowered(foreignEntityCodeName) + "Id";

			// Generate interface -> getBy*Null(), getBy*(entity) and getBy*(id) methods
			writePrefixedln("public List<" + this.entity.getCodeName() + "> " + methodName + "Null();");
			
			// Entity and id overloads share a name and differ only in parameter type.
			writePrefixedln("public List<" + this.entity.getCodeName() + "> " + methodName + "(" + foreignEntityCodeName + " " + foreignEntityLocalName + ");");
			writePrefixedln("public List<" + this.entity.getCodeName() + "> " + methodName + "(" + fkAttributeType + " " + foreignEntityVarLocalName + ");");
			writeln();

			// Generate interface -> getBy*s(collection) method
			writePrefixedln("public List<" + this.entity.getCodeName() + "> " + getByMultipleForeignKeyGetterMethodName(this.entity, fkAttribute) + "(Collection<" + fkAttributeType + "> " + foreignEntityVarLocalName + ");");
			writeln();
		}
	}

	// Write Join methods
	private void writeJoinMethods() {
		if (this.entity.getDAO() != null) {
			DAO dao = this.entity.getDAO();

			// Write all join methods
			for (Join join : dao.getJoins()) {
				writeln();
				writePrefix();
				writer.println("public " + DAOInterfaceFileGenerator.getJoinMethodSignature(join) + ";");
			}
		}
	}

	private void writeDeleteByAttributesMethods() {
		if (this.entity.getDAO() != null) {
			List<DeleteByAttributes> deleteByAttributesLists = this.entity.getDAO().getDeleteByAttributes();

			for (DeleteByAttributes deleteByAttributes : deleteByAttributesLists) {
				writeDeleteByAttributeMethod(deleteByAttributes);
			}
		}
	}

	private void writeDeleteByAttributeMethod(DeleteByAttributes deleteByAttributes) {
		String name = deleteByAttributes.getName();
		List<String> attributeCodeNames = deleteByAttributes.getAttributes();

		List<Attribute> attributes = new ArrayList<>();

		// Create list from code names in DeleteByAttributes
		for (String attributeCodeName : attributeCodeNames) {
			// Code names are looked up across base entities too, so inherited attributes may be
			// used.
			Attribute attribute = this.entity.getAttributeByCodeNameIncludingBaseEntities(attributeCodeName);
			attributes.add(attribute);
		}

		writeln();
		writePrefix();

		// Example: name "deleteByStatus" with ["status"] gives "public void deleteByStatus(final
		// String status);". An empty list gives "()".
		writer.print("public void " + name + "(");
		for (int n = 0; n < attributes.size(); n++) {
			Attribute attribute = attributes.get(n);

			String type = attribute.getCodeType();

			writer.print("final " + type + " " + attribute.getCodeName());

			if (n < attributes.size() - 1) {
				writer.print(", ");
			}
		}
		writer.println(");");
	}

	// Write GetReferringInstances methods
	private void writeGetReferringInstancesMethods() {
		if (this.entity.getDAO() != null) {
			// getReferringInstances is a list of objects
			List<GetReferringInstances> getReferringInstancesList = this.entity.getDAO().getGetReferringInstances();

			// Generate all getReferringInstances to methods.
			for (GetReferringInstances getReferringInstances : getReferringInstancesList) {
				writeGetReferringInstancesMethod(getReferringInstances);
			}
		}
	}

	// Write single getReferringInstances method for interface
	private void writeGetReferringInstancesMethod(GetReferringInstances getReferringInstances) {
		String name = getReferringInstances.getName();

		writeln();
		writePrefix();
		// Two overloads per entry: a single Long id and a List<Long> of ids.
		writer.println("public List<ForeignKeyInstance> " + name + "(Long id);");

		// Also generate method that takes multiple id's
		writePrefix();
		writer.println("public List<ForeignKeyInstance> " + name + "(List<Long> ids);");
	}

	// Generate the name of the getter method that returns instances by <foreign key>.
	public static String getByForeignKeyGetterMethodName(Entity entity, Attribute attribute) {

		// Algorithm
		// Strip any trailing 'Id' from the attribute code name, e.g. "contactId" -> "contact".
		// If the entity already has an attribute with the stripped name, use the full attribute code name instead.
		// Then prepend "getBy" with the first char of the chosen name capitalized.

		String attributeCodeName = attribute.getCodeName();

		// Only a trailing "Id" is stripped: "contactId" gives "contact", "contactID" stays as is.
		String shortAttributeCodeName = (attributeCodeName.endsWith("Id") ? attributeCodeName.substring(0, attributeCodeName.length() - 2) : attributeCodeName);

		// "contactId" gives "getByContact", but "getByContactId" if the entity itself has an
		// attribute "contact". The check skips base entity attributes.
		return "getBy" + GeneratorHelper.getWithFirstCharCap(entity.hasAttributeByCodeName(shortAttributeCodeName) ? attributeCodeName : shortAttributeCodeName);
	}

	// Generate the name of the getter method that returns instances by multiple <foreign key> values.
	public static String getByMultipleForeignKeyGetterMethodName(Entity entity, Attribute attribute) {

		// Algorithm
		// Same name choice as getByForeignKeyGetterMethodName, with an "s" appended.

		String attributeCodeName = attribute.getCodeName();

		// Must make the same choice as getByForeignKeyGetterMethodName so the single and plural
		// names stay paired.
		String shortAttributeCodeName = (attributeCodeName.endsWith("Id") ? attributeCodeName.substring(0, attributeCodeName.length() - 2) : attributeCodeName);

		String chosenCodeName = entity.hasAttributeByCodeName(shortAttributeCodeName) ? attributeCodeName : shortAttributeCodeName;
		// Plural is a plain "s": "contactId" gives "getByContacts".
		String pluralCodeName = chosenCodeName + "s";
		return "getBy" + GeneratorHelper.getWithFirstCharCap(pluralCodeName);
	}

	public static String getJoinMethodName(Join join) {
		return "get" + join.getName();
	}

	public static String getJoinMethodSignature(Join join) {

		// Join "Orders" with DTO "OrderRow" and parameter Long customerId gives "List<OrderRow>
		// getOrders(final Long customerId)". No parameters gives "()".
		String signature = "List<" + join.getJoinDto().getName() + "> " + getJoinMethodName(join) + "(";

		List<JoinParameter> joinParameters = join.getJoinParameters();

		for (int n = 0; n < joinParameters.size(); n++) {
			JoinParameter joinParameter = joinParameters.get(n);

			String type = joinParameter.getCodeType();
			String name = joinParameter.getName();

			signature += "final " + type + " " + name;

			if (n < joinParameters.size() - 1) {
				signature += ", ";
			}
		}

		signature += ")";

		return signature;
	}

}
