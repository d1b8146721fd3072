/*
 * Generates the Java source of a JDBC DAO class for one entity of a data model and prints it
 * through the writer and indentation helpers of the base generator. generate drives the output in
 * a fixed order: imports from getIncludeClasses, a class declaration extending AbstrIdDAO,
 * constructors, static select-clause and result-set filler helpers, then methods for join DTOs,
 * fill interfaces, deletions, referring-instance lookups, foreign-key finders and joins, followed
 * by optional import/export methods, save overrides and Gson or Clock members. Action parameters
 * switch features on and off, while the entity's attributes, its DAO block and the data model
 * supply names, types and SQL text. Column order is the shared contract: the constructor's column
 * list, the select clauses, the fillers and the prepared-statement filler all walk the same
 * non-transient attribute list, so generated indexes line up with generated SQL.
 */
package org.evdevia.dmgen.gen.java.file;

import java.io.PrintWriter;
import java.sql.JDBCType;
import java.sql.Types;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.evdevia.dmgen.common.AbstractJavaFileGenerator;
import org.evdevia.dmgen.common.GeneratorException;
import org.evdevia.dmgen.config.GeneratorAction;
import org.evdevia.dmgen.gen.java.common.GeneratorHelper;
import org.evdevia.dmgen.gen.java.concept.DAOInterfaceConceptGenerator;
import org.evdevia.dmgen.gen.java.concept.JdbcDAOConceptGenerator;
import org.evdevia.dmgen.input.DmGenConfigParser;
import org.evdevia.dmutils.api.common.DBTypeHelper;
import org.evdevia.dmutils.api.common.JavaType;
import org.evdevia.dmutils.api.model.Attribute;
import org.evdevia.dmutils.api.model.ConstCondition;
import org.evdevia.dmutils.api.model.DAO;
import org.evdevia.dmutils.api.model.DataModel;
import org.evdevia.dmutils.api.model.DeleteByAttributes;
import org.evdevia.dmutils.api.model.Entity;
import org.evdevia.dmutils.api.model.FillInterface;
import org.evdevia.dmutils.api.model.FillJoinDto;
import org.evdevia.dmutils.api.model.GetReferringInstances;
import org.evdevia.dmutils.api.model.Join;
import org.evdevia.dmutils.api.model.JoinCondition;
import org.evdevia.dmutils.api.model.JoinDto;
import org.evdevia.dmutils.api.model.JoinDtoEntity;
import org.evdevia.dmutils.api.model.JoinParameter;
import org.evdevia.dmutils.api.model.ValueCondition;
import org.evdevia.dmutils.impl.spec.DmGenInputParser;
import org.evdevia.util.lang.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The generator holds the model it reads and emits text only. Indentation is stateful, so every
 * increasePrefix or writeBlockStart in a writer method is paired with a decreasePrefix or
 * writeBlockEnd; an unbalanced pair shifts all later output.
 */
public class JdbcDAOFileGenerator extends AbstractJavaFileGenerator {
	private static final Logger log = LoggerFactory.getLogger("org.evdevia.dmutils.impl.spec.DmGenInputParser");

	/**
	 * Model that every writer reads for entities, foreign keys and the transaction thread-local
	 * key; the constructor rejects null.
	 */
	private DataModel dataModel = null;

	/**
	 * Entity whose DAO is generated. The constructor does not check it, and nearly every writer
	 * dereferences it.
	 */
	private Entity entity = null;

	public JdbcDAOFileGenerator(GeneratorAction action, DataModel dataModel, Entity entity) {
		super(action);
		this.dataModel = dataModel;
		this.entity = entity;
		// Only the data model is validated here; a null entity first fails when generate reads its
		// attributes.
		if (this.dataModel == null) {
			throw new GeneratorException("No DataModel given.");
		}
	}

	/**
	 * Enabled only when the parameter equals "true"; a missing parameter reads as false. When
	 * enabled, generate adds update and updateBatch overrides that reject partial DTOs, and the
	 * include set gains Collection and Iterator.
	 */
	private boolean markPartialDtos() {
		return action.getParameterValue(DmGenConfigParser.getMarkPartialDtosParamName()) != null
			&& "true".equals(action.getParameterValue(DmGenConfigParser.getMarkPartialDtosParamName()));
	}

	/**
	 * Defaults to enabled: an absent parameter turns import/export on, while a present one enables
	 * it only when it equals "true", case-sensitively, so "TRUE" disables it. The setting controls
	 * the extra ImportExportDAO interface, its import, and the getPrimaryKeys and insertOrUpdate
	 * methods.
	 */
	private boolean supportImpExp() {
		return !action.hasParameterValue(DmGenConfigParser.getSupportImpExpParamName())
			|| action.getParameterValue(DmGenConfigParser.getSupportImpExpParamName()).equals("true");
	}

	/**
	 * Opt-in: only the exact value "true" makes writeSelectForUnionMethods emit code and adds the
	 * Set and HashSet imports the generated method needs.
	 */
	private boolean generateSelectForUnion() {
		return "true".equals(action.getParameterValue(DmGenConfigParser.getGenerateSelectForUnionParamName()));
	}

	private String getEntityVocClassName() {
		return action.getParameterValue(DmGenConfigParser.getEntityVocClassParamName());
	}

	@Override
	protected void generate(PrintWriter printWriter, String packageName) {
		// The JSON readers are generated as instance methods that use the gson field, so a static
		// filler could not call them. The combination is therefore rejected before any text is
		// written.
		if (hasJsonb() && makeFillerMethodsStatic())
			throw new RuntimeException("Cannot generate jdbc dao with json if the filler methods should be generated as static.");

		// Primary key first, base-entity attributes included. This order fixes the column order
		// that the constructor, the select clauses, the fillers and fillPreparedStatementFromDto
		// share.
		List<Attribute> attributeList = entity.getAllAttributesIncludingBaseEntitiesPKFirst();
		writeln();
		writeIncludes(this.getIncludeClasses());
		writeln();
		writeln();
		// Only a DAO block explicitly marked abstract makes the generated class abstract; an
		// entity without a DAO block gets a concrete class.
		boolean abstractDAO = entity.getDAO() != null && entity.getDAO().isAbstract();
		String entityCodeName = entity.getCodeName();
		// With import/export support the class also implements ImportExportDAO. The methods that
		// interface needs are written near the end by writeGetPrimaryKeysMethod and
		// writeInsertOrUpdateByMapMethod.
		String[] interfaces = this.supportImpExp()
				? new String[] { DAOInterfaceConceptGenerator.getDAOInterfaceName(entity), "ImportExportDAO" }
				: new String[] { DAOInterfaceConceptGenerator.getDAOInterfaceName(entity) };
		this.writeClassDeclaration("public",
			abstractDAO,
			JdbcDAOConceptGenerator.getJdbcDAOName(entity),
			"AbstrIdDAO<" + entityCodeName + ">",
			interfaces);

		// Transient attributes have no column and are dropped everywhere. Generated attributes are
		// still read back but never written, so the second list, passed to the constructor as the
		// writable columns, leaves them out.
		List<Attribute> attributeListWithoutTransients = attributeList.stream()
				.filter(a -> !a.isTransient()).collect(Collectors.toList());
		List<Attribute> attributeListWithoutTransientsAndGenerated = attributeListWithoutTransients.stream()
				.filter(a -> !a.isGenerated()).collect(Collectors.toList());
		this.writeDefaultConstructor(abstractDAO, attributeListWithoutTransients, attributeListWithoutTransientsAndGenerated);
		this.writeln();
		this.writeSmallContentConstructor();
		this.writeln();
		this.writeIdGeneratorContentConstructor();
		this.writeln();
		// Per-column JSON getters and setters are emitted only when some attribute is JSONB; the
		// fillers and the prepared-statement filler call them by the name get<Attr> or set<Attr>.
		if (this.hasJsonb())
			this.writeJsonPreparedStatementHelpers();

		this.writeGetStringWithoutExceptionsMethod();
		this.writeln();
		this.writeGetBytesWithoutExceptionsMethod();
		this.writeln();
		this.writeSelectNullClauseMethod(attributeListWithoutTransients);
		this.writeln();
		this.writeSelectDtoClauseMethod(attributeListWithoutTransients);
		this.writeln();
		this.writeFillDtoFromResultSetMethod(attributeListWithoutTransients);
		this.writeln();
		this.writeStaticFillDtoFromResultSetMethod(attributeListWithoutTransients);
		writeln();
		this.writeDtoNumberOfAttributesMethod();
		this.writeln();
		this.writeFillJoinDtoMethods();
		this.writeFillInterfaceMethods();
		this.writeDeleteByAttributesMethods();
		this.writeGetReferringInstancesMethods();
		this.writeSelectForUnionMethods();
		// The partial-instance guards depend on the DTOs offering isOnlyPartialInstance, which the
		// same parameter is expected to turn on for the DTO classes.
		if (this.markPartialDtos()) {
			this.writeUpdateMethod();
			this.writeUpdateBatchMethod();
		}
		this.writeJoinDtoSelectMethods();
		this.writeFillPreparedStatementMethod(attributeListWithoutTransients);
		this.writeGetByForeignKeyMethods();
		this.writeGetByMultipleForeignKeysMethods();
		this.writeJoinMethods();
		if (this.supportImpExp()) {
			this.writeGetPrimaryKeysMethod();
			this.writeln();
			this.writeInsertOrUpdateByMapMethod();
			this.writeln();
		}
		// Overrides are needed only when a create-timestamp attribute exists. Clearing that field
		// before the super call makes fillPreparedStatementFromDto substitute the current clock
		// time, so a saved row never keeps a caller-supplied creation time.
		if (this.isOverrideSaveNeeded()){
			this.writeOverriddenSave();
			this.writeln();
			this.writeOverriddenSaveBatch();
		}
		// The gson and clock members are written last. clock is declared with
		// java.time.Clock.systemUTC() as its initial value and can be replaced through the
		// generated setter.
		if (this.hasJsonb())
			this.writeGsonProperty();
		if (this.hasCreateTistAttribute())
			this.writeClockProperty();

		this.writeBlockEnd();
	}

	/**
	 * Walks all attributes including base entities and writes a reader and a writer for each JSONB
	 * column. The iteration order only affects where the helpers appear in the output.
	 */
	private void writeJsonPreparedStatementHelpers() {
		List<Attribute> attributeList = entity.getAllAttributesIncludingBaseEntities();
		for (Attribute attr : attributeList) {
			if (attr.getDBType() == DmGenInputParser.JSONB) {
				this.writeJsonPreparedStatementGetter(attr);
				this.writeJsonPreparedStatementSetter(attr);
			}
		}
	}

	/**
	 * Generated reader: reads the column as text through JDBCHelper.getString and keeps null as
	 * null. Otherwise Gson parses the text with an anonymous TypeToken, so generic code types such
	 * as List<String> keep their type arguments.
	 */
	private void writeJsonPreparedStatementGetter(Attribute attr) {
		this.writeBlockStart("protected " + attr.getCodeType() + " get"
			+ GeneratorHelper.getWithFirstCharCap(attr.getCodeName()) + "(ResultSet resultSet, int index) throws SQLException {");
		this.writePrefixedln("String str = JDBCHelper.getString(resultSet, index);");
		this.writeBlockStart("if (str == null) {");
		this.writePrefixedln("return null;");
		this.writeBlockEnd();
		this.writePrefixedln("return this.gson.fromJson(str, new TypeToken<" + attr.getCodeType() + ">() {}.getType());");
		this.writeBlockEnd();
	}


	/**
	 * Generated writer: a null value is bound with setNull and Types.OTHER. A non-null value is
	 * serialized with the same TypeToken and bound with setObject as Types.OTHER rather than as a
	 * plain string parameter.
	 */
	private void writeJsonPreparedStatementSetter(Attribute attr) {
		this.writeBlockStart("protected void set"+ GeneratorHelper.getWithFirstCharCap(attr.getCodeName())+ "(PreparedStatement statement, int index, " + attr.getCodeType() + " " + attr.getCodeName() + ") throws SQLException {");
		this.writeBlockStart("if (" + attr.getCodeName() + " == null) {");
		this.writePrefixedln("statement.setNull(index, Types.OTHER);");
		this.writePrefixedln("return;");
		this.writeBlockEnd();
		// writeBlockStart indents the argument lines. Because no brace is closed, the explicit
		// decreasePrefix brings the closing ");" back to the level of the call.
		this.writeBlockStart("String json = gson.toJson(");
		this.writePrefixedln(attr.getCodeName()+",");
		this.writePrefixedln("new TypeToken<" + attr.getCodeType() + ">() {}.getType()");
		this.decreasePrefix();
		this.writePrefixedln(");");
		this.writePrefixedln("statement.setObject(index, json, Types.OTHER);");
		this.writeBlockEnd();
		this.writeln();
	}

	private void writeGsonProperty() {
		this.writeMemberVariable("Gson", "gson");
		this.writeMemberGetter("Gson", "gson");
		this.writeMemberSetter("Gson", "gson");
	}

	private void writeClockProperty() {
		this.writeMemberVariable("private", false, false, "java.time.Clock", "clock", "java.time.Clock.systemUTC()");
		this.writeMemberGetter("java.time.Clock", "clock");
		this.writeMemberSetter("java.time.Clock", "clock");
	}


	/**
	 * True as soon as one attribute, base entities included, has a create-timestamp variant other
	 * than NONE, so its result always matches hasCreateTistAttribute.
	 */
	private boolean isOverrideSaveNeeded() {
		List<Attribute> attributeList = entity.getAllAttributesIncludingBaseEntities();
		for (Attribute attr : attributeList) {
			if (this.isNullOnSaveRequired(attr)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Create-timestamp attributes are the only ones cleared before save, because the
	 * prepared-statement filler computes their value when it finds null.
	 */
	private boolean isNullOnSaveRequired(Attribute attr) {
		if (attr.getCreateTistAttribute() != Attribute.CreateTistVariants.NONE)
			return true;
		return false;
	}

	/**
	 * Writes a save override that sets each create-timestamp field of the passed DTO to null,
	 * modifying the caller's object, and then delegates to super.save. For an entity Order with a
	 * createdAt attribute the body is order.setCreatedAt(null); followed by return
	 * super.save(order);.
	 */
	private void writeOverriddenSave() {
		String entityCodeName = entity.getCodeName();
		// Lowers only the first character of the code name; Locale.ROOT avoids locale-specific
		// case rules such as the Turkish dotless i.
		String entityVarName = entityCodeName.substring(0,1).toLowerCase(Locale.ROOT)+entityCodeName.substring(1);
		List<Attribute> attributeList = entity.getAllAttributesIncludingBaseEntities();
		this.writePrefix();
		this.writer.println("public " + entityCodeName + " save(" + entityCodeName + " " + entityVarName + ") {");
		this.increasePrefix();
		for (Attribute attr : attributeList) {
			if (this.isNullOnSaveRequired(attr)) {
				String attrName = GeneratorHelper.getWithFirstCharCap(attr.getCodeName());
				this.writePrefix();
				this.writer.println(entityVarName + ".set" + attrName + "(null); // generate instead");
			}
		}
		this.writePrefix();
		this.writer.println("return super.save(" + entityVarName + ");");
		this.writeBlockEnd();
	}

	/**
	 * Same clearing for batches: the generated loop visits every DTO of the list, named by the
	 * lowered entity name plus "s", e.g. orders, before calling super.saveBatch with the whole
	 * list.
	 */
	private void writeOverriddenSaveBatch() {
		String entityCodeName = entity.getCodeName();
		String entityVarName = GeneratorHelper.getWithFirstCharLowered(entityCodeName);
		List<Attribute> attributeList = entity.getAllAttributesIncludingBaseEntities();
		this.writePrefix();
		this.writer.println("public List<" + entityCodeName +"> saveBatch(List<" + entityCodeName+ "> " + entityVarName + "s) {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("for(" + entityCodeName + " " + entityVarName  + " : " + entityVarName + "s) {");
		this.increasePrefix();
		for (Attribute attr : attributeList) {
			if (this.isNullOnSaveRequired(attr)) {
				String attrName = GeneratorHelper.getWithFirstCharCap(attr.getCodeName());
				this.writePrefix();
				this.writer.println(entityVarName + ".set" + attrName + "(null); // generate instead");
			}
		}
		// Closes the generated for loop; the next writeBlockEnd closes the method.
		this.writeBlockEnd();
		this.writePrefix();
		this.writer.println("return super.saveBatch(" + entityVarName + "s);");
		this.writeBlockEnd();
	}

	/**
	 * Scans all attributes including base entities. generate and getIncludeClasses both call it,
	 * and each call scans the list again.
	 */
	private boolean hasJsonb(){
        List<Attribute> attributeList = entity.getAllAttributesIncludingBaseEntities();
        for (Attribute attr : attributeList) {
            if (attr.getDBType() == DmGenInputParser.JSONB) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Decides whether the clock member is written; the generated create-timestamp expressions read
	 * this.clock.
	 */
	private boolean hasCreateTistAttribute() {
		List<Attribute> attributeList = entity.getAllAttributesIncludingBaseEntities();
		for (Attribute attr : attributeList) {
			if (attr.getCreateTistAttribute() != Attribute.CreateTistVariants.NONE)
				return true;
		}
		return false;
	}

	/**
	 * Defaults to static: an unset parameter or "true" makes the fill...FromResultSet methods
	 * static, and any other value makes them instance methods. writeJoinMethods requires static
	 * fillers, since it calls them through a class name, and JSONB columns forbid them.
	 */
	private boolean makeFillerMethodsStatic() {
		String str = action.getParameterValue("makeFillerMethodsStatic");
		return str == null || "true".equals(str);
	}

	/**
	 * Writes the no-argument constructor, which passes the DTO class, the primary key's code name,
	 * the table name and the column names to the super constructor. Without generated attributes
	 * the column names follow as plain arguments. Otherwise two String arrays are passed: all
	 * non-transient columns, then the writable ones.
	 */
	private void writeDefaultConstructor(boolean abstractDAO, List<Attribute> attributeList, List<Attribute> writableAttributeList) {
		String entityCodeName = entity.getCodeName();
		this.writePublicDefaultConstructorStart(JdbcDAOConceptGenerator.getJdbcDAOName(entity));
		this.writePrefix();
		this.writer.println("super(" + entityCodeName + ".class,");
		this.increasePrefix();
		// Short class name of the configured table-definitions class. When it is set, its
		// constants replace quoted literal table and column names.
		String tableDefinitionsShortName = getTableDefinitionsShortName();
		this.writePrefix();
		Attribute primaryKeyAttribute = entity.getPrimaryKeyAttribute();
		// The primary key goes in by its code name, not its DB name. An entity without a primary
		// key fails here with a NullPointerException.
		this.writer.println("\"" + primaryKeyAttribute.getCodeName() + "\", ");
		this.writePrefix();
		if (tableDefinitionsShortName != null) {
			this.writer.println(tableDefinitionsShortName + "." + TableDefinitionsFileGenerator.getTableConstantName(entity) + ",");
		} else {
			this.writer.println("\"" + entity.getDBName() + "\",");
		}
		// List equality is element-wise and both lists come from the same source, so they differ
		// exactly when some attribute was filtered out as generated.
		boolean hasReadOnlyAttributes = !writableAttributeList.equals(attributeList);
		if (hasReadOnlyAttributes)
			this.writeBlockStart("new String[] {");
		for (int n = 0; n < attributeList.size(); n++) {
			Attribute attribute = attributeList.get(n);
			if (!attribute.isTransient()) {
				// The comma depends on the position in the list, so the last entry gets none: for
				// columns id and name the output is "id", and then "name".
				String commaPostfix = n < attributeList.size() - 1 ? "," : "";
				this.writePrefix();
				if (tableDefinitionsShortName != null) {
					this.writer.println(
						tableDefinitionsShortName + "." + TableDefinitionsFileGenerator.getAttributeConstantName(entity, attribute) + commaPostfix);
				} else {
					this.writer.println("\"" + attribute.getDBName() + "\"" + commaPostfix);
				}
			}
		}
		// Closes the first array by hand. writeBlockStart raised the prefix, so it is lowered
		// first, and "}" is written without a newline so that ", new String[] {" continues on the
		// same line.
		if (hasReadOnlyAttributes) {
			decreasePrefix();
			this.writePrefix();
			this.write("}");
		}
		if (hasReadOnlyAttributes) {
			this.writeBlockStart(", new String[] {");
			// In the second array every entry ends with a comma, which Java accepts as a trailing
			// comma in an array initializer.
			for (Attribute attribute : writableAttributeList) {
				if (tableDefinitionsShortName != null) {
					this.writePrefixedln(tableDefinitionsShortName + "." + TableDefinitionsFileGenerator.getAttributeConstantName(entity, attribute) + ",");
				} else {
					this.writePrefixedln("\"" + attribute.getDBName() + "\",");
				}
			}
			decreasePrefix();
			this.writePrefix();
			this.write("}");
		}
		// Closes the super call, directly after the last column name when there are no read-only
		// attributes.
		this.writePrefix();
		this.writer.println(");");
		// Undoes the increasePrefix done after "super(" before closing the constructor block.
		this.decreasePrefix();
		this.writeBlockEnd();
	}

	/**
	 * The generated constructor chains to the default one, so the class and column setup always
	 * runs first, then sets the SQL generator and the thread-local key through inherited setters.
	 */
	private void writeSmallContentConstructor() {
		String className = JdbcDAOConceptGenerator.getJdbcDAOName(entity);
		this.writePrefix();
		this.writer.print("public " + className + "(SQLStatementGenerator sqlGenerator, String threadLocalKey)");
		this.writer.print(" {");
		this.increasePrefix();
		this.writeln();
		this.writePrefix();
		this.writeln("this();");
		this.writePrefix();
		this.writeln("this.setGenerator(sqlGenerator);");
		this.writePrefix();
		this.writeln("this.setThreadLocalKey(threadLocalKey);");
		this.writeBlockEnd();
	}

	/**
	 * Chains to the two-argument constructor and then sets the id generator, so all three
	 * constructors share the same base setup.
	 */
	private void writeIdGeneratorContentConstructor() {
		String className = JdbcDAOConceptGenerator.getJdbcDAOName(entity);
		this.writePrefix();
		this.writer.print("public " + className + "(SQLStatementGenerator sqlGenerator, String threadLocalKey, IdGenerator idGenerator)");
		this.writer.print(" {");
		this.increasePrefix();
		this.writeln();
		this.writePrefix();
		this.writeln("this(sqlGenerator, threadLocalKey);");
		this.writePrefix();
		this.writeln("this.setIdGenerator(idGenerator);");
		this.writeBlockEnd();
	}

	/**
	 * Returns a Java expression, not a statement, that reads one column at indexStr and yields the
	 * attribute's code type. indexStr may be a side-effecting expression such as ++columnIndex or
	 * a literal such as "1", and every branch evaluates it exactly once. The checks run in order,
	 * JSONB, ARRAY, BLOB, BigInteger, then JDBCHelper or plain ResultSet getters, and the first
	 * match wins.
	 */
	private String getFetchFromResultSetString(Attribute attribute, String indexStr) {
		String attributeCodeType = attribute.getCodeType();
		JavaType codeTypeClass = attribute.getCodeTypeClass();
		int attributeDBType = attribute.getDBType();

		// JSONB goes through the generated instance helper get<Attr>(rs, index); this is why JSON
		// columns rule out static fillers.
		if (attributeDBType == DmGenInputParser.JSONB) {
			return "get" + GeneratorHelper.getWithFirstCharCap(attribute.getCodeName()) + "(rs, " + indexStr + ")";
		}

		if (attributeDBType == Types.ARRAY) {
			// the driver returns boxed elements: a primitive array is unboxed as the write path boxes it
			String elementType = attributeCodeType.substring(0, attributeCodeType.length() - 2);
			// For long[] the expression is Arrays.stream((Object[])
			// sqlArray.getArray()).mapToLong(a -> ((Number) a).longValue()).toArray(). For an
			// object array such as String[] the driver's array is only cast.
			String arrayExpr = Character.isLowerCase(attributeCodeType.charAt(0))
				? "java.util.Arrays.stream((Object[]) sqlArray.getArray()).mapTo" + GeneratorHelper.getWithFirstCharCap(elementType)
					+ "(a -> ((Number) a)." + elementType + "Value()).toArray()"
				: "sqlArray.getArray()";
			// A SQL NULL array stays null through the Optional. The lambda cannot throw the
			// checked SQLException from getArray, so the exception is wrapped in the unchecked
			// DAOException.
			return "java.util.Optional.ofNullable(rs.getArray(" + indexStr + "))" +
				".map(sqlArray -> {" +
				" try { return (" + attribute.getCodeType() + ") " + arrayExpr + "; }" +
				" catch (SQLException e) { throw new org.evdevia.util.aop.DAOException(e); }" +
				" })" +
				".orElse(null)";
		}

		// BLOB columns whose code type is a string are decoded as UTF-8 by the generated
		// getStringWithoutException, which maps null bytes to null. Other BLOBs are returned as
		// raw byte arrays.
		if (attributeDBType == Types.BLOB) {
            if (codeTypeClass.isString()) {
				return "getStringWithoutException(rs.getBytes(" + indexStr + "))";
			} else {
				return "rs.getBytes(" + indexStr + ")";
			}
		} else if ("BigInteger".equals(attributeCodeType)) {
			return "java.util.Optional.ofNullable(rs.getBigDecimal(" + indexStr + ")).map(java.math.BigDecimal::toBigInteger).orElse(null)";
		} else {
			// The remaining types are split by needsJDBCHelper. Numeric and boolean columns and
			// the UtcSeconds and I18nString types use JDBCHelper, e.g. JDBCHelper.getLong(rs,
			// ++columnIndex). VARCHAR and DATE columns call rs.getString or rs.getDate directly.
			// Any other type aborts generation in the postfix lookup.
			boolean needsJDBCHelper = this.needsJDBCHelper(attribute);
			String jdbcResultSetGetter;
			if (needsJDBCHelper) {
				jdbcResultSetGetter = this.getJDBCHelperGetterMethod(attribute.getCodeTypeString(), attributeDBType);
				return jdbcResultSetGetter + "(rs, " + indexStr + ")";
			} else {
				jdbcResultSetGetter = this.getResultSetGetterMethod(attribute.getCodeTypeString(), attributeDBType);
				return "rs." + jdbcResultSetGetter + "(" + indexStr + ")";
			}
		}
	}
	
	/**
	 * The generated decoder must catch UnsupportedEncodingException because new String(byte[],
	 * String) declares it. UTF-8 is supported by every Java platform, so the rethrow as
	 * RuntimeException is not expected to run.
	 */
	private void writeGetStringWithoutExceptionsMethod() {
		this.writePrefix();
		this.writer.println("private static String getStringWithoutException(byte[] data) {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("if (data == null) return null;");
		this.writePrefix();
		this.writer.println("try {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("return new String(data, \"UTF-8\");");
		this.decreasePrefix();
		this.writePrefix();
		this.writer.println("} catch(UnsupportedEncodingException e) {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("throw new RuntimeException(e);");
		// Two block ends: the first closes the catch, the second closes the method.
		this.writeBlockEnd();
		this.writeBlockEnd();
	}

	/**
	 * Encoder counterpart used for String BLOB columns in fillPreparedStatementFromDto. It has no
	 * null check; the generated caller tests for null before calling it.
	 */
	private void writeGetBytesWithoutExceptionsMethod() {
		this.writePrefix();
		this.writer.println("private static byte[] getBytesWithoutException(String s) {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("try {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("return s.getBytes(\"UTF-8\");");
		this.decreasePrefix();
		this.writePrefix();
		this.writer.println("} catch(UnsupportedEncodingException e) {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("throw new RuntimeException(e);");
		this.writeBlockEnd();
		this.writeBlockEnd();
	}

	/**
	 * Writes two static methods that return one NULL column per attribute, so their width matches
	 * getSelectClauseForDto. For columns id and name with the prefix "p_" the result is "NULL AS
	 * p_id,NULL AS p_name "; without a prefix it is "NULL,NULL ".
	 */
	private void writeSelectNullClauseMethod(List<Attribute> attributeList) {
		this.writePrefixedln("public static String getSelectNullClauseForDto() {");
		this.increasePrefix();
		this.writePrefixedln("return getSelectNullClauseForDto(null);");
		this.writeBlockEnd();
		this.writePrefixedln("public static String getSelectNullClauseForDto(String columnNamePrefix) {");
		this.increasePrefix();
		this.writePrefixed("return ");
		// The separator depends on the position in the list, which holds only non-transient
		// attributes here, so the last column gets no comma and the trailing space is added after
		// the loop.
		for (int n = 0; n < attributeList.size(); n++) {
			Attribute attribute = attributeList.get(n);
			if (!attribute.isTransient()) {
				String attributeDBName = attribute.getDBName();
				this.write("\"NULL\" ");
				this.writeOptionalColumnAlias(attributeDBName);
				if (n < attributeList.size() - 1) {
					this.writeln(" + \",\"");
					this.writePrefixed("     + ");
				}
			}
		}
		this.writeln("+ \" \";");
		this.writeBlockEnd();
	}

	/**
	 * Writes three overloads. The shorter ones default the qualifier to the table's DB name and
	 * omit aliases. With the qualifier "p" and the prefix "x_" for columns id and name the result
	 * is "p.id AS x_id,p.name AS x_name ".
	 */
	private void writeSelectDtoClauseMethod(List<Attribute> attributeList) {
		String defaultEntityLocalName = entity.getDBName();
		this.writePrefixedln("public static String getSelectClauseForDto() {");
		this.increasePrefix();
		this.writePrefixedln("return getSelectClauseForDto(\"" + defaultEntityLocalName + "\", null);");
		this.writeBlockEnd();
		this.writePrefixedln("public static String getSelectClauseForDto(String entityLocalName) {");
		this.increasePrefix();
		this.writePrefixedln("return getSelectClauseForDto(entityLocalName, null);");
		this.writeBlockEnd();
		this.writePrefixedln("public static String getSelectClauseForDto(String entityLocalName, String columnNamePrefix) {");
		this.increasePrefix();
		this.writePrefixed("return ");
		for (int n = 0; n < attributeList.size(); n++) {
			Attribute attribute = attributeList.get(n);
			if (!attribute.isTransient()) {
				String attributeDBName = attribute.getDBName();
				this.write("entityLocalName + \"." + attributeDBName + "\"");
				this.writeOptionalColumnAlias(attributeDBName);
				if (n < attributeList.size() - 1) {
					this.writeln(" + \",\"");
					this.writePrefixed("     + ");
				}
			}
		}
		this.writeln(" + \" \";");
		this.writeBlockEnd();
	}

	/**
	 * The generated fragment adds " AS <prefix><column>" only when a prefix is passed at runtime;
	 * the column name itself is fixed when the code is generated.
	 */
	private void writeOptionalColumnAlias(String attributeDBName) {
		this.write(" + (columnNamePrefix == null ? \"\" : \" AS \" + columnNamePrefix + \""+ attributeDBName +"\")");
	}

	/**
	 * Protected instance filler that keeps a local int counter starting at 0. Each read uses
	 * ++columnIndex, so it consumes columns 1, 2, ... in the list's order from the start of the
	 * row.
	 */
	private void writeFillDtoFromResultSetMethod(List<Attribute> attributeList){
		String entityCodeName = this.entity.getCodeName();
		this.writePrefix();
        this.writer.println("protected "+ entityCodeName + " fillDtoFromResultSet(ResultSet rs) throws SQLException {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("int columnIndex = 0;");
		this.writeFillDtoMethodBody(entityCodeName, attributeList, "++columnIndex");
		this.writeBlockEnd();
	}

	/**
	 * Public fill<Entity>FromResultSet variants. The first takes a shared AtomicInteger, so a
	 * caller can read several entities from one wide row, each continuing after the last column of
	 * the previous one. The one-argument form starts from 0, so its first read is column 1.
	 */
	private void writeStaticFillDtoFromResultSetMethod(List<Attribute> attributeList) {
		String entityCodeName = this.entity.getCodeName();
		String staticModifier = this.makeFillerMethodsStatic() ? "static " : "";
		this.writePrefix();
		this.writer.println("public "+ staticModifier + entityCodeName + " fill" + entityCodeName + "FromResultSet(ResultSet rs, AtomicInteger columnIndex) throws SQLException {");
		this.increasePrefix();
		this.writeFillDtoMethodBody(entityCodeName, attributeList, "columnIndex.incrementAndGet()");
		this.writeBlockEnd();
		this.writePrefix();
		this.writer.println("public "+ staticModifier + entityCodeName + " fill" + entityCodeName + "FromResultSet(ResultSet rs) throws SQLException {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("return fill" + entityCodeName + "FromResultSet(rs, new AtomicInteger(0));");
		this.writeBlockEnd();
	}

	/**
	 * Creates the DTO with its default constructor, emits one setter call per non-transient
	 * attribute with the fetch expression as argument, and returns the DTO. The increment
	 * expression is pasted into every fetch, so its side effect advances the column once per
	 * attribute.
	 */
	private void writeFillDtoMethodBody(String entityCodeName, List<Attribute> attributeList, String increment) {
		String retValueName = this.writeVariableDefaultConstructorInitialisation(entityCodeName);
		for (Attribute attribute : attributeList) {
			if (attribute.isTransient()) {
				continue;
			}
			String attributeCodeName = attribute.getCodeName();
			String setterName = this.getSetterName(attributeCodeName);
			String paramValue = this.getFetchFromResultSetString(attribute, increment);
			this.writeSetterInvocation(retValueName, setterName, paramValue);
		}
		this.writeReturnStatement(retValueName);
	}

	/**
	 * For each fill-DTO entry of the DAO block, writes the filler and a getNumberOf...Attributes
	 * method that returns the column count the filler reported while it was written.
	 */
	private void writeFillJoinDtoMethods() {
		JoinDto joinDto;

		log.info("Starting writeFillJoinDtoMethods");
		if (this.entity.getDAO() != null) {
			List<FillJoinDto> fillJoinDtos = this.entity.getDAO().getFillDtos();
			for (FillJoinDto fillJoinDto : fillJoinDtos) {
				joinDto = fillJoinDto.getDto();
				int numberOfAttributes = this.writeFillJoinDtoMethod(joinDto);
				this.writeJoinDtoNumberOfAttributesMethod(joinDto, numberOfAttributes);
			}
			if (!fillJoinDtos.isEmpty()) {
				this.writeln();
			}
		}
	}

	/**
	 * Wraps a value so that hash sets compare by reference instead of by equals. Two distinct
	 * Entity objects that are equal count as different, while repeated references to one interface
	 * object collapse into one element.
	 */
	private class Identity<T> {
		private final T value;

		public Identity(T value) {
			this.value = value;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (obj.getClass() != this.getClass())
				return false;
			Identity<?> o = (Identity<?>) obj;
			// Reference comparison, which stays consistent with the System.identityHashCode used
			// in hashCode.
			return this.value == o.value;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(value);
		}

		public T get() {
			return value;
		}
	}

	/**
	 * Works in two passes. The first writes one select-clause method per FillInterface entry and
	 * collects the distinct interface entities. The second writes, once per interface, a nested
	 * Impl class, its filler and its attribute count, so entries that name the same interface
	 * object share one Impl and one filler.
	 */
	private void writeFillInterfaceMethods() {
		int numberOfAttributes;

		log.info("Starting writeFillInterfaceMethods");
		if (this.entity.getDAO() != null) {
			List<FillInterface> fillInterfaces = this.entity.getDAO().getFillInterfaces();
			// Identity deduplicates by reference, and LinkedHashSet keeps first-seen order, so the
			// output order follows the DAO block.
			Set<Identity<Entity>> interfaces = new LinkedHashSet<>();
			for (FillInterface fillInterface : fillInterfaces) {
				interfaces.add(new Identity<>(fillInterface.getInterface()));
				this.writeFillInterfaceSelectMethod(fillInterface);
			}
			for (Identity<Entity> interface_ : interfaces) {
				this.writeInterfaceImpl(interface_.get());
				numberOfAttributes = this.writeFillInterfaceMethod(interface_.get());
				this.writeInterfaceNumberOfAttributesMethod(interface_.get(), numberOfAttributes);
			}
			if (!fillInterfaces.isEmpty()) {
				this.writeln();
			}
		}
	}

	/**
	 * The name must match the call that writeJoinMethods emits, which invokes
	 * fill<JoinDto>FromResultSet on the DAO class of the join DTO's fill-method location.
	 */
	private String getFillJoinDtoMethodName(JoinDto joinDto) {
		String joinDtoCodeName = joinDto.getName();
		return "fill" + joinDtoCodeName + "FromResultSet";
	}

	private String getFillInterfaceMethodName(Entity interface_) {
		return "fill" + interface_.getCodeName() + "FromResultSet";
	}

	private String getNumberOfJoinDtoAttributesMethodName(JoinDto joinDto) {
		String joinDtoCodeName = joinDto.getName();
		return "getNumberOf" + joinDtoCodeName + "Attributes";
	}

	private String getNumberOfInterfaceAttributesMethodName(Entity interface_) {
		return "getNumberOf" + interface_.getCodeName() + "Attributes";
	}


	/**
	 * Writes the filler method for a join DTO.
	 *
	 * @param joinDto the join DTO to fill
	 * @return the number of attributes read from the result set
	 */
	private int writeFillJoinDtoMethod(JoinDto joinDto) {
		String joinDtoCodeName = joinDto.getName();
		log.info("Starting writeFillJoinDtoMethod");
		// Follows the same static switch as the entity fillers; writeJoinMethods refuses to run
		// unless it yields static.
		String staticModifier = this.makeFillerMethodsStatic() ? "static " : "";
		this.writeln();
		this.writePrefix();
		this.writer.println("public "+ staticModifier + joinDtoCodeName+" "+getFillJoinDtoMethodName(joinDto)+"(ResultSet rs) throws SQLException {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("int columnIndex = 0;");
		String retValueName = this.writeVariableDefaultConstructorInitialisation(joinDtoCodeName);
		Iterator<String> localNameIterator;
		// n counts the emitted setter calls, which equals the number of columns read, and becomes
		// the generated attribute count.
		int n = 0;
		localNameIterator = joinDto.getLocalCodeNameIterator();
		while (localNameIterator.hasNext()){
			String localCodeName = localNameIterator.next();
            // This local shadows the entity field; inside the loop it is the joined entity bound
            // to the current local name.
            Entity entity = joinDto.getEntityByLocalCodeName(localCodeName);
            // A transient joined entity contributes neither columns nor setters.
            // getAttributeSpecifiers also skips transient entities and attributes, which keeps the
            // reads aligned with the select clause.
            if (entity.isTransient()) {
				continue;
			}
			log.info("Starting writeFillJoinDtoMethod for localName "+localCodeName);

			Iterator<Attribute> attributeIterator = joinDto.getAttributeIteratorByLocalCodeName(localCodeName);
            while (attributeIterator.hasNext()){
                Attribute attribute = attributeIterator.next();
                if (attribute.isTransient()) {
                    continue;
                }
                String attributeName = attribute.getCodeName();
                // The setter targets the flattened member named by JoinDtoFileGenerator from local
                // name and attribute name, so the DTO class generated there must use the same
                // naming rule.
                String fullMemberName = JoinDtoFileGenerator.getFullMemberVariableName(localCodeName, attributeName);
				String setterName = getSetterName(fullMemberName);
				String paramValue = getFetchFromResultSetString(attribute, "++columnIndex");
                this.writeSetterInvocation(retValueName, setterName, paramValue);
                n++;
            }
		}

        this.writeReturnStatement(retValueName);
        this.writeBlockEnd();
		return n;
	}


	/**
	 * Writes a protected static nested class implementing the interface, with one private field
	 * and transforming getters and setters per attribute. Transient attributes get fields too, but
	 * the filler never sets them, so they keep their default values.
	 */
	private void writeInterfaceImpl(Entity interface_) {
		this.writeClassDeclaration("protected static", false, interface_.getCodeName()+"Impl", null, new String[] { interface_.getCodeName() });
		List<Attribute> attrs = interface_.getAllAttributesIncludingBaseEntities();
		for (Attribute attr : attrs)
			this.writeMemberVariable("private", attr.getCodeType(), attr.getCodeName());
		this.writeln();
		this.writeln();
		this.writeln();
		for (Attribute attr : attrs) {
			this.writeTransformingMemberGetters(attr.getCodeType(), attr.getCodeTypeString(), attr.getCodeName());
			this.writeTransformingMemberSetters(attr.getCodeType(), attr.getCodeTypeString(), attr.getCodeName());
		}
		this.writeBlockEnd();
	}

	/**
	 * Always writes a static filler, regardless of makeFillerMethodsStatic. It instantiates
	 * <Interface>Impl, fills it in the interface's attribute order with ++columnIndex and returns
	 * the number of columns read.
	 */
	private int writeFillInterfaceMethod(Entity interface_) {
		log.info("Starting writeFillJoinDtoMethod");
		String implCodeName = interface_.getCodeName()+"Impl";
		this.writeln();
		this.writePrefix();
		this.writer.println("public static "+interface_.getCodeName()+" "+getFillInterfaceMethodName(interface_)+"(ResultSet rs) throws SQLException {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("int columnIndex = 0;");
		String retValueName = this.writeVariableDefaultConstructorInitialisation(implCodeName);
		int n = 0;
		// Walks the interface's own attributes, base interfaces included, skipping transient ones;
		// each read advances the column by one.
		for (Attribute attribute : interface_.getAllAttributesIncludingBaseEntities()) {
			if (attribute.isTransient())
				continue;
			this.writeSetterInvocation(retValueName, getSetterName(attribute.getCodeName()), this.getFetchFromResultSetString(attribute, "++columnIndex"));
			n++;
		}
		writeReturnStatement(retValueName);
		this.writeBlockEnd();
		return n;
	}


	/**
	 * A blank separator line follows only when at least one delete method was written.
	 */
	private void writeDeleteByAttributesMethods() {
		if (this.entity.getDAO() != null) {
			List<DeleteByAttributes> deleteByAttributesLists = this.entity.getDAO().getDeleteByAttributes();
			for (DeleteByAttributes deleteByAttributes : deleteByAttributesLists) {
				this.writeDeleteByAttributeMethod(deleteByAttributes);
			}
			if (!deleteByAttributesLists.isEmpty()) {
				this.writeln();
			}
		}
	}

	/**
	 * Generates a void method, named in the DAO block, with one final parameter per listed
	 * attribute, which deletes rows where every attribute equals its parameter. For attributes
	 * tenantId and userId on table acl the SQL is DELETE FROM acl WHERE tenant_id = ? AND user_id
	 * = ? .
	 */
	private void writeDeleteByAttributeMethod(DeleteByAttributes deleteByAttributes) {
		int n;
		String name = deleteByAttributes.getName();
		List<String> attributeCodeNames = deleteByAttributes.getAttributes();
		List<Attribute> attributes = new ArrayList<Attribute>();
		for (String attributeCodeName : attributeCodeNames) {
			Attribute attribute = entity.getAttributeByCodeNameIncludingBaseEntities(attributeCodeName);
			attributes.add(attribute);
		}
		this.writeln();
		this.writePrefix();
		this.writer.print("public void " + name + "(");
		for (n = 0; n < attributes.size(); n++) {
			Attribute attribute = attributes.get(n);
			String type = attribute.getCodeType();
			this.writer.print("final " + type + " " + attribute.getCodeName());
			if (n < attributes.size() - 1) {
				this.writer.print(", ");
			}
		}
		this.writer.println(") {");
		this.increasePrefix();
		this.writeln();
		this.writePrefix();
		this.writer.print("String sql = \"DELETE FROM " + entity.getDBName() + " WHERE ");
		for (n = 0; n < attributes.size(); n++) {
			Attribute attribute = attributes.get(n);
			this.writer.print(attribute.getDBName() + " = ? ");
			if (n < attributes.size() - 1) {
				this.writer.print("AND ");
			}
		}
		this.writer.println("\";");
		this.writeln();
		this.writePrefix();
		this.writer.println("performWithPreparedStatement(sql, new JdbcPreparedStatementAction<Void>() {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("public Void perform(PreparedStatement statement) throws Exception {");
		this.increasePrefix();
		this.writeln();
		this.writePrefix();
		// Parameters are bound from index 1 in the same order as the WHERE clause lists them.
		this.writer.println("int currIndex = 1;");
		for (n = 0; n < attributes.size(); n++) {
			this.writePrefix();
			Attribute attribute = attributes.get(n);
			int attributeDBType = attribute.getDBType();
			// Only BIGINT attributes can be bound. Any other type stops generation with
			// UnsupportedOperationException instead of producing code that cannot bind the value.
			if (attributeDBType == Types.BIGINT) {
				this.writer.println("statement.setLong(currIndex++, " + attribute.getCodeName() + ");");
			} else {
				throw new UnsupportedOperationException(
					"Attribute [" + attribute.getCodeName() + "] has not yet supported type [" + attributeDBType);
			}
		}
		this.writeln();
		this.writePrefix();
		this.writer.println("statement.execute();");
		// The action is typed Void, so null is its only possible return value.
		this.writeReturnStatement("null");
		this.writeBlockEnd();
		this.decreasePrefix();
		this.writePrefix();
		this.writer.println("});");
		this.writeBlockEnd();
	}

	/**
	 * This list is null-checked, and a blank line is written whenever it is present, even when
	 * empty.
	 */
	private void writeGetReferringInstancesMethods() {
		if (this.entity.getDAO() != null) {
			List<GetReferringInstances> getReferringInstancesList = this.entity.getDAO().getGetReferringInstances();
			if (getReferringInstancesList != null) {
				for (GetReferringInstances getReferringInstances : getReferringInstancesList) {
					this.writeGetReferringInstancesMethod(getReferringInstances);
				}
				this.writeln();
			}
		}
	}

	/**
	 * First collects every (entity, attribute) pair in the model whose non-transient foreign key
	 * points to this entity, matched by code name. Abstract and transient entities are skipped,
	 * and entities not listed are skipped when the entry restricts them. Then writes a single-id
	 * overload that wraps the id in a list and a list overload that runs one UNION ALL query over
	 * all pairs.
	 */
	private void writeGetReferringInstancesMethod(GetReferringInstances getReferringInstances) {
		String name = getReferringInstances.getName();
		Map<String, Entity> entityCodeNameToEntity = getReferringInstances.getEntityCodeNameToEntity();
		List<Pair<Entity,Attribute>> matchingForeignKeyPairs = new ArrayList<Pair<Entity,Attribute>>();
		List<Entity> entities = this.dataModel.getAllEntities();
		for (Entity currEntity : entities) {
			if (currEntity.isAbstract() || currEntity.isTransient()) {
				continue;
			}
			List<Attribute> attributes = currEntity.getAllAttributesIncludingBaseEntities();
			for (Attribute attribute : attributes) {
				if (attribute.isTransient()) {
					continue;
				}
				if (attribute.isForeignKeyAttribute() && attribute.getForeignKeyEntity() != null && attribute.getForeignKeyEntity().getCodeName().equals(this.entity.getCodeName())) {
					// A null map means no restriction, so every referring entity is included.
					if ((entityCodeNameToEntity == null || entityCodeNameToEntity.containsKey(currEntity.getCodeName()))) {
						Pair<Entity,Attribute> pair = new Pair<Entity,Attribute>(currEntity, attribute);
						matchingForeignKeyPairs.add(pair);
					}
				}
			}
		}

		this.writeln();
		this.writePrefix();
		this.writer.println("public List<ForeignKeyInstance> " + name + "(Long id) {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("List<Long> idList = new ArrayList<Long>();");
		this.writePrefix();
		this.writer.println("idList.add(id);");
		this.writeReturnStatement("this."+name+"(idList)");
		this.writeBlockEnd();

		this.writeln();
		this.writePrefix();
		this.writer.println("public List<ForeignKeyInstance> " + name + "(List<Long> ids) {");
		this.increasePrefix();
		this.writePrefix();
		// With no referring pairs the generated list method simply returns a new empty list.
		if (matchingForeignKeyPairs.size() == 0) {
			this.writeReturnStatement("new ArrayList<ForeignKeyInstance>();");
		} else {
			// An empty id list would produce "IN ()", which SQL rejects, so the generated code
			// returns an empty list first.
			this.writer.println("if (ids.size() == 0) {");
			this.increasePrefix();
			this.writeReturnStatement("new ArrayList<ForeignKeyInstance>()");
			this.writeBlockEnd();
			this.writePrefix();
			// The placeholder list is built at runtime: for three ids it becomes (?, ?, ?).
			this.writer.println("String wildcardString = \"(\";");
			this.writePrefix();
			this.writer.println("for (int n = 0; n < ids.size(); n++) {");
			this.increasePrefix();
			this.writePrefix();
			this.writer.println("wildcardString += \"?\" + (n < ids.size() - 1 ? \", \" : \")\");");
			this.writeBlockEnd();
			this.writePrefix();
			this.writer.println("String sql = \"\"");
			this.increasePrefix();
			int n = 0;
			String ownEntityDBName = this.entity.getDBName();
			Attribute ownPrimaryKeyAttribute = this.entity.getPrimaryKeyAttribute();
			String ownPrimaryKeyDBName = ownPrimaryKeyAttribute.getDBName();
			// Ids are bound with setLong, so the own primary key and every referring foreign key
			// must be BIGINT; any other type aborts generation.
			if(ownPrimaryKeyAttribute.getDBType() != Types.BIGINT) {
				throw new UnsupportedOperationException("Generation of getReferringInstances methods only supports primary keys of type Long.");
			}
			for (n = 0; n < matchingForeignKeyPairs.size(); n++) {
				Pair<Entity,Attribute> foreignKeyPair = matchingForeignKeyPairs.get(n);
				Entity foreignKeyEntity = foreignKeyPair.getFirst();
				String foreignKeyEntityDBName = foreignKeyEntity.getDBName();
				Attribute foreignPrimaryKeyAttribute = foreignKeyEntity.getPrimaryKeyAttribute();
				Attribute foreignKeyAttribute = foreignKeyPair.getSecond();
				String foreignKeyAttributeDBName = foreignKeyAttribute.getDBName();
				if(foreignKeyAttribute.getDBType() != Types.BIGINT) {
					throw new UnsupportedOperationException("Generation of getReferringInstances methods only supports primary keys of type Long.");
				}
				this.writePrefix();
				// Each branch selects the own id, the referring id and two string placeholders
				// that carry the referring entity and attribute names into columns 3 and 4, e.g.
				// SELECT own.id, invoice.id, ?, ? FROM customer own, invoice WHERE
				// invoice.customer_id = own.id AND own.id IN (?, ?) .
				this.writer.println("+ \"SELECT own."+ownPrimaryKeyDBName+", "+foreignKeyEntityDBName+"."+foreignPrimaryKeyAttribute.getDBName()+", ?, ? \"");
				this.writePrefix();
				this.writer.println("+ \"FROM "+ownEntityDBName+" own, "+foreignKeyEntityDBName+" \"");
				this.writePrefix();
				this.writer.println("+ \"WHERE "+foreignKeyEntityDBName+"."+foreignKeyAttributeDBName+" = own."+ownPrimaryKeyDBName+" \"");
				this.writePrefix();
				this.writer.print("+ \"AND own."+ownPrimaryKeyDBName+" IN \" + wildcardString + \" \"");
				// Branches are joined with UNION ALL, which keeps duplicate rows; the last branch
				// ends the Java statement with a semicolon.
				if (n < matchingForeignKeyPairs.size() - 1) {
					this.writer.println();
					this.writePrefix();
					this.writer.println("+ \"UNION ALL \"");
				} else {
					this.writer.println(";");
				}
			}
			this.decreasePrefix();
			this.writeln();
			this.writePrefix();
			this.writer.println("return performWithPreparedStatement(sql, new JdbcPreparedStatementAction<List<ForeignKeyInstance>>() {");
			this.increasePrefix();
			this.writePrefix();
			this.writer.println("public List<ForeignKeyInstance> perform(PreparedStatement statement) throws Exception {");
			this.increasePrefix();
			this.writeln();
			this.writePrefix();
			this.writer.println("int currIndex = 1;");
			// Binding follows the order of the SQL text: per branch, the two name strings and then
			// every id. With two pairs and three ids the indexes therefore run from 1 to 10.
			for (Pair<Entity,Attribute> foreignKeyPair : matchingForeignKeyPairs) {
				Entity foreignKeyEntity = foreignKeyPair.getFirst();
				String foreignKeyEntityCodeName = foreignKeyEntity.getCodeName();
				Attribute foreignKeyAttribute = foreignKeyPair.getSecond();
				String foreignKeyAttributeCodeName = foreignKeyAttribute.getCodeName();
				this.writePrefix();
				this.writer.println("statement.setString(currIndex++, \"" + foreignKeyEntityCodeName + "\");");
				this.writePrefix();
				this.writer.println("statement.setString(currIndex++, \"" + foreignKeyAttributeCodeName + "\");");
				this.writePrefix();
				this.writer.println("for (int n = 0; n < ids.size(); n++) {");
				this.increasePrefix();
				this.writePrefix();
				this.writer.println("statement.setLong(currIndex++, ids.get(n));");
				this.writeBlockEnd();
			}
			this.writeln();
			this.writeln();
			this.writePrefix();
			this.writer.println("ResultSet rs = statement.executeQuery();");
			this.writePrefix();
			this.writer.println("List<ForeignKeyInstance> foreignKeyInstances = new ArrayList<ForeignKeyInstance>();");
			this.writePrefix();
			this.writer.println("while(rs.next()) {");
			this.increasePrefix();
			this.writePrefix();
			this.writer.println("ForeignKeyInstance foreignKeyInstance = new ForeignKeyInstance();");
			this.writePrefix();
			// Result columns 1 to 4 are the own id, the referring id, the entity name and the
			// attribute name, in the order the branches select them.
			this.writer.println("foreignKeyInstance.setOwnId(JDBCHelper.getLong(rs, 1));");
			this.writePrefix();
			this.writer.println("foreignKeyInstance.setForeignId(JDBCHelper.getLong(rs, 2));");
			this.writePrefix();
			this.writer.println("foreignKeyInstance.setForeignEntity(rs.getString(3));");
			this.writePrefix();
			this.writer.println("foreignKeyInstance.setForeignKeyAttribute(rs.getString(4));");
			this.writePrefix();
			this.writer.println("foreignKeyInstances.add(foreignKeyInstance);");
			this.writeBlockEnd();
			this.writeReturnStatement("foreignKeyInstances");
			this.writeBlockEnd();
			this.decreasePrefix();
			this.writePrefix();
			this.writer.println("});");
		}
		this.writeBlockEnd();


	}

	/**
	 * The count is fixed when the code is generated and equals the number of columns the entity
	 * fillers consume, since both skip exactly the transient attributes.
	 */
	private void writeDtoNumberOfAttributesMethod() {
		int numberOfAttributes = (int) entity.getAllAttributesIncludingBaseEntities().stream().filter(a -> !a.isTransient()).count();
		this.writeln();
		this.writePrefix();
		this.writer.println("public static int getNumberOfDtoAttributes() {");
		this.increasePrefix();
		this.writeReturnStatement(Integer.toString(numberOfAttributes));
		this.writeBlockEnd();
	}

	private void writeJoinDtoNumberOfAttributesMethod(JoinDto joinDto, int numberOfAttributes) {
		this.writeln();
		this.writePrefix();
		this.writer.println("public static int "+getNumberOfJoinDtoAttributesMethodName(joinDto)+"() {");
		this.increasePrefix();
		this.writeReturnStatement(Integer.toString(numberOfAttributes));
		this.writeBlockEnd();
	}

	private void writeInterfaceNumberOfAttributesMethod(Entity interface_, int numberOfAttributes) {
		this.writeln();
		this.writePrefix();
		this.writer.println("public static int "+getNumberOfInterfaceAttributesMethodName(interface_)+"() {");
		this.increasePrefix();
		this.writeReturnStatement(Integer.toString(numberOfAttributes));
		this.writeBlockEnd();
	}

	/**
	 * For each fill-DTO entry, writes its two select-clause methods and then one variant per
	 * interface the DTO is also filled through.
	 */
	private void writeJoinDtoSelectMethods() {
		JoinDto joinDto;

		log.info("Starting writeJoinDtoSelectMethods");
		if (this.entity.getDAO() != null) {
			List<FillJoinDto> fillDtos = this.entity.getDAO().getFillDtos();
			for (FillJoinDto fillJoinDto : fillDtos) {
				joinDto = fillJoinDto.getDto();
				this.writeJoinDtoSelectMethod(joinDto);
				for (JoinDto interface_ : fillJoinDto.getInterfaces()) {
					this.writeJoinDtoInterfaceSelectMethod(joinDto, interface_);
				}
			}
			if (!fillDtos.isEmpty()) {
				this.writeln();
			}
		}
	}

	private String getJoinDtoSelectMethodName(JoinDto joinDto) {
		String joinDtoCodeName = joinDto.getName();
		return "get" + joinDtoCodeName + "SelectClause";
	}

	private String getPrefixedJoinDtoSelectMethodName(JoinDto joinDto) {
		String joinDtoCodeName = joinDto.getName();
		return "getPrefixed" + joinDtoCodeName + "SelectClause";
	}

	private String getJoinDtoInterfaceSelectMethodName(JoinDto joinDto, JoinDto interface_) {
		String joinDtoCodeName = joinDto.getName();
		return "get" + joinDtoCodeName + "SelectClauseUsing" + interface_.getName();
	}

	private String getFillInterfaceSelectMethodName(FillInterface fillInterface) {
		return "getSelectClauseFor" + fillInterface.getInterfaceCodeName() + "Using" + fillInterface.getEntityCodeName();
	}

	/**
	 * Nothing is written unless the select-for-union parameter is "true" and the entity has a DAO
	 * block.
	 */
	private void writeSelectForUnionMethods() {
		if (this.generateSelectForUnion()) {
			if (this.entity.getDAO() != null) {
				List<FillJoinDto> fillJoinDtos = this.entity.getDAO().getFillDtos();
				for (FillJoinDto fillJoinDto : fillJoinDtos) {
					JoinDto joinDto = fillJoinDto.getDto();
					this.writeSelectForUnionMethod(joinDto);
				}
				this.writeln();
			}
		}
	}

	/**
	 * The generated method builds a column list for one UNION branch. For each non-abstract,
	 * non-transient joined entity it emits the qualified columns when the entity's local code name
	 * was passed, and otherwise as many NULLs, so all branches have the same width. With entity a
	 * (id, name) and entity b (id), a call with "a" returns "a.id, a.name, NULL".
	 */
	private void writeSelectForUnionMethod(JoinDto joinDto) {
		this.writeln();
		List<JoinDtoEntity> joinDtoEntitiesToProcess;
		this.writePrefix();
		this.writer.println("protected String getSelectClauseFor"+joinDto.getName()+"Union(String... localNames) {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("String result = \"\";");
		this.writePrefix();
		this.writer.println("Set<String> localNamesSet = new HashSet<String>();");
		this.writePrefix();
		this.writer.println("for (int n = 0; n < localNames.length; n++) {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("localNamesSet.add(localNames[n]);");
		this.writeBlockEnd();
		joinDtoEntitiesToProcess = new ArrayList<JoinDtoEntity>();
		for (Iterator<String> localNameIterator = joinDto.getLocalCodeNameIterator(); localNameIterator.hasNext(); ) {
			String localName = localNameIterator.next();
			JoinDtoEntity joinDtoEntity = joinDto.getJoinDtoEntityByLocalCodeName(localName);
			// Abstract and transient joined entities contribute no columns to the union list.
			if (joinDtoEntity.getEntity().isAbstract() || joinDtoEntity.getEntity().isTransient()) {
				continue;
			}
			joinDtoEntitiesToProcess.add(joinDtoEntity);
		}
		for (int n = 0; n < joinDtoEntitiesToProcess.size(); n++) {
			JoinDtoEntity joinDtoEntity = joinDtoEntitiesToProcess.get(n);

			String localCodeName = joinDtoEntity.getLocalCodeName();
			String dbLocalName = joinDtoEntity.getLocalDBName();
			Iterator<Attribute> attributes = joinDtoEntity.getAttributes().stream().filter(a -> !a.isTransient()).iterator();
			String attributeString = "";
			String nullString = "";
			while (attributes.hasNext()) {
				attributeString += dbLocalName + "." + attributes.next().getDBName();
				nullString += "NULL";
				if (attributes.hasNext()) {
					attributeString += ", ";
					nullString += ", ";
				}
			}
			this.writePrefix();
			this.writer.println("if (localNamesSet.contains(\"" + localCodeName + "\")) {");
			this.increasePrefix();
			this.writePrefix();
			this.writer.println("result += \"" + attributeString + "\";");
			this.decreasePrefix();
			this.writePrefix();
			this.writer.println("} else {");
			this.increasePrefix();
			this.writePrefix();
			this.writer.println("result += \"" + nullString + "\";");
			this.writeBlockEnd();
			// Separators go only between entities, never after the last one.
			if (n < joinDtoEntitiesToProcess.size() - 1) {
				this.writePrefix();
				this.writer.println("result += \", \";");
			}
		}
		this.writeReturnStatement("result");
		this.writeBlockEnd();
	}

	/**
	 * The generated update rejects DTOs flagged as partial, i.e. filled from a join DTO that did
	 * not read every column, and otherwise delegates to super.update.
	 */
	private void writeUpdateMethod() {
		this.writeln();
		this.writePrefix();
		this.writer.println("public int update(final " + this.entity.getCodeName() + " dto) {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("if (dto.isOnlyPartialInstance()) {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println(
			"throw new UnsupportedOperationException(\"Instance is partial, i.e. attributes are not set.  Please check the attributes clause of a corresponding JoinDto.\");");
		this.decreasePrefix();
		this.writePrefix();
		this.writer.println("} else {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("return super.update(dto);");
		this.writeBlockEnd();
		this.writeBlockEnd();
	}

	/**
	 * Every DTO is checked before delegating, so a single partial instance rejects the whole batch
	 * before anything is updated.
	 */
	private void writeUpdateBatchMethod() {
		this.writeln();
		this.writePrefix();
		this.writer.println("public int[] updateBatch(final Collection<" + this.entity.getCodeName() + "> dtos) {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("Iterator<" + this.entity.getCodeName() + "> it = dtos.iterator();");
		this.writePrefix();
		this.writer.println("while (it.hasNext()) {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("if (it.next().isOnlyPartialInstance()) {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("throw new UnsupportedOperationException(\"Instance is partial, i.e. maybe some of the attributes were not read from the database before.  Please check the attributes clause of a corresponding JoinDto.\");");
		this.writeBlockEnd();
		this.writeBlockEnd();
		this.writePrefix();
		this.writer.println("return super.updateBatch(dtos);");
		this.writeBlockEnd();
	}

	/**
	 * Writes two static methods that return the join DTO's column list as one string literal,
	 * broken onto a new concatenated line every fifth column. The prefixed variant aliases each
	 * column by replacing the dot, e.g. p.name AS p_name, so columns of different tables get
	 * distinct labels.
	 */
	private void writeJoinDtoSelectMethod(JoinDto joinDto) {
		List<String> attributeSpecifiers;
		int n = 0;

		log.info("Starting writeFillJoinDtoMethod");
		this.writeln();
		this.writePrefix();
		this.writer.println("public static String " + this.getJoinDtoSelectMethodName(joinDto) + "() {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.print("return \"");
		// Continuation lines are indented one level further; the matching decreasePrefix follows
		// the closing quote.
		this.increasePrefix();
		attributeSpecifiers = this.getAttributeSpecifiers(joinDto);
		for (n = 0; n < attributeSpecifiers.size(); n++) {
			// The n > 0 test keeps the literal from starting with an empty line. At n = 5, 10, ...
			// the current literal is closed and a "+" line opens the next one.
			if ((n > 0) && ((n % 5) == 0)) {
				this.writer.println("\"");
				this.writePrefix();
				this.writer.print("+ \"");
			}
			// The last column ends with a space instead of a comma, so callers can append further
			// SQL directly.
			this.writer.print(attributeSpecifiers.get(n) + (n < attributeSpecifiers.size() - 1 ? ", " : " "));
		}
		this.writer.println("\";");
		this.decreasePrefix();
		this.writeBlockEnd();

		this.writeln();
		this.writePrefix();
		this.writer.println("public static String " + this.getPrefixedJoinDtoSelectMethodName(joinDto) + "() {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.print("return \"");
		this.increasePrefix();
		for (n = 0; n < attributeSpecifiers.size(); n++) {
			if ((n > 0) && ((n % 5) == 0)) {
				this.writer.println("\"");
				this.writePrefix();
				this.writer.print("+ \"");
			}
			this.writer.print(attributeSpecifiers.get(n) + " AS " + attributeSpecifiers.get(n).replace(".", "_") + (n < attributeSpecifiers.size() - 1 ? ", " : " "));
		}
		this.writer.println("\";");
		this.decreasePrefix();
		this.writeBlockEnd();
	}

	/**
	 * Keeps the column positions of the full join DTO select, but prints NULL for every column
	 * that does not implement the interface. A result set of the DTO's width is thus produced with
	 * only the interface's columns filled.
	 */
	private void writeJoinDtoInterfaceSelectMethod(JoinDto joinDto, JoinDto interface_) {
		Iterator<String> localNameIterator;
		String localName;
		JoinDtoEntity joinDtoEntity;
		int n = 0;

		log.info("Starting writeFillJoinDtoMethod");
		this.writeln();
		this.writePrefix();
		this.writer.println("public static String "+this.getJoinDtoInterfaceSelectMethodName(joinDto, interface_)+"() {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.print("return \"");
		this.increasePrefix();
		Set<Map.Entry<JoinDtoEntity, Attribute>> implementedAttributes = joinDto.getAllAttributesImplementingInterface(interface_);
		n = 0;
		for (localNameIterator = joinDto.getLocalCodeNameIterator(); localNameIterator.hasNext(); ) {
			localName = localNameIterator.next();
			joinDtoEntity = joinDto.getJoinDtoEntityByLocalCodeName(localName);
			if (joinDtoEntity.getEntity().isTransient())
				continue;
			for (Attribute attribute : joinDtoEntity.getAttributes()) {
				if (attribute.isTransient())
					continue;
				// The separator is printed before the line-break check, so a wrapped line ends
				// with ", " and the next line starts with the column.
				if (n != 0)
					this.writer.print(", ");
				if ((n > 0) && ((n % 5) == 0)) {
					this.writer.println("\"");
					this.writePrefix();
					this.writer.print("+ \"");
				}
				// Membership relies on Map.Entry equality of key and value, so a fresh SimpleEntry
				// of the same JoinDtoEntity and Attribute matches the entries in the set.
				if (implementedAttributes.contains(new AbstractMap.SimpleEntry<>(joinDtoEntity, attribute))) {
					String attributeSpecifier = joinDtoEntity.getLocalDBName() + "." + attribute.getDBName();
					this.writer.print(attributeSpecifier);
				} else {
					this.writer.print("NULL");
				}
				n++;
			}
		}
		this.writer.println("\";");
		this.decreasePrefix();
		this.writeBlockEnd();
	}

	/**
	 * Select clause for a FillInterface: the DTO table's columns that implement the interface,
	 * qualified with the DTO entity's DB name and in the interface's attribute order, with the
	 * same five-per-line wrapping.
	 */
	private void writeFillInterfaceSelectMethod(FillInterface fillInterface) {
		List<String> attributeSpecifiers;
		int n = 0;

		log.info("Starting writeFillInterfaceSelectMethod");
		this.writeln();
		this.writePrefix();
		this.writer.println("public static String " + getFillInterfaceSelectMethodName(fillInterface) + "() {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.print("return \"");
		this.increasePrefix();
		attributeSpecifiers = this.getAttributeSpecifiers(fillInterface);
		for (n = 0; n < attributeSpecifiers.size(); n++) {
			if ((n > 0) && ((n % 5) == 0)) {
				this.writer.println("\"");
				this.writePrefix();
				this.writer.print("+ \"");
			}
			this.writer.print(attributeSpecifiers.get(n) + (n < attributeSpecifiers.size() - 1 ? ", " : " "));
		}
		this.writer.println("\";");
		this.decreasePrefix();
		this.writeBlockEnd();
	}

	/**
	 * Writes two overloads. The short one starts an AtomicInteger at 0 and delegates. The long one
	 * binds each non-transient, non-generated attribute with columnIndex.incrementAndGet(), so
	 * parameters run from 1 in the writable-column order given to the constructor, and a caller
	 * can bind several DTOs in one statement through a shared counter.
	 */
	private void writeFillPreparedStatementMethod(List<Attribute> attributes) {
		String entityCodeName = this.entity.getCodeName();
		String varName = GeneratorHelper.getWithFirstCharLowered(entityCodeName);
		this.writePrefixedln("protected void fillPreparedStatementFromDto(PreparedStatement statement, "+ entityCodeName +" " + varName + ") throws SQLException {");
		this.increasePrefix();
		this.writePrefixedln("fillPreparedStatementFromDto(statement, new AtomicInteger(0), " + varName + ");");
		this.writeBlockEnd();
		this.writePrefixedln("protected void fillPreparedStatementFromDto(PreparedStatement statement, AtomicInteger columnIndex, "+ entityCodeName +" " + varName + ") throws SQLException {");
		this.increasePrefix();
		// Generation-time counter used only for the "// column N" comments; the generated code
		// counts with the AtomicInteger.
		int columnIndex = 1;
		for (int n = 0; n < attributes.size(); n++) {
			Attribute attribute = attributes.get(n);
			if (attribute.isTransient()) {
				continue;
			}
			if (attribute.isGenerated())
				continue;

			this.writePrefixedln("// column "+Integer.toString(columnIndex));
			String attributeCodeType = attribute.getCodeType();
			int attributeDBType = attribute.getDBType();
			boolean needsJDBCHelper = this.needsJDBCHelper(attribute);
			String columnIndexStr = "columnIndex.incrementAndGet()";
			String getterString = varName + "." + getGetterName(attribute.getCodeType(), attribute.getCodeName()) + "()";

			// The branch order sets precedence. JSONB always uses its set helper, timestamp and
			// transaction markers override the normal type mapping, and the plain type setters
			// come last.
			if (attributeDBType == DmGenInputParser.JSONB) {
				this.writePrefixedln("set" + GeneratorHelper.getWithFirstCharCap(attribute.getCodeName()) +
					"(statement, " + columnIndexStr + ", " + getterString + ");");
			} else if (attribute.getCreateTistAttribute() != Attribute.CreateTistVariants.NONE) {
				// A create timestamp keeps any value the DTO already has and otherwise takes the
				// clock's current time, in epoch milliseconds for MILLI and in epoch microseconds
				// for any other variant. Two seconds after the epoch, for example, gives 2000 or
				// 2000000.
				String defaultGetter = attribute.getCreateTistAttribute() == Attribute.CreateTistVariants.MILLI ?
					"Instant.now(this.clock).toEpochMilli()" :
					"ChronoUnit.MICROS.between(Instant.EPOCH, Instant.now(this.clock))";
				this.writePrefixedln("JDBCHelper.setLong(statement, " + columnIndexStr + ", " + getterString + " != null ? " + getterString + " : " + defaultGetter + ");");
			} else if (attribute.isMutTistAttribute()) {
				// Mutation timestamps are always overwritten with System.currentTimeMillis(),
				// which ignores both the DTO value and the injected clock.
				this.writePrefixedln("JDBCHelper.setLong(statement, " + columnIndexStr + ", System.currentTimeMillis());");
			} else if (attribute.isCreateTransactionAttribute()) {
				// A create-transaction id keeps an existing value and otherwise takes the Long
				// bound to the model's transaction thread-local key. The mutation-transaction
				// branch below always takes the bound value.
				this.writePrefixedln("JDBCHelper.setLong(statement, " + columnIndexStr + ", " + getterString + " != null ? " + getterString + " : (Long)ThreadLocalManager.getBoundResource(\"" + dataModel.getTransactionIdThreadLocalKey() + "\"));");
			} else if (attribute.isMutTransactionAttribute()) {
				this.writePrefixedln("JDBCHelper.setLong(statement, " + columnIndexStr + ", (Long)ThreadLocalManager.getBoundResource(\"" + dataModel.getTransactionIdThreadLocalKey() + "\"));");
			} else if (attributeDBType == Types.ARRAY) {
				// createArrayOf needs an Object[]: primitive arrays are boxed with mapToObj,
				// object arrays are copied with map. The SQL element type name comes from the
				// attribute's base JDBC type through JDBCType, e.g. BIGINT, and an unknown type
				// code throws IllegalArgumentException at generation time.
				String conversionExpression;
				if (Character.isLowerCase(attributeCodeType.charAt(0)))
					conversionExpression = "java.util.Arrays.stream(" + getterString + ").mapToObj(a -> (Object) a).toArray(Object[]::new)";
				else
					conversionExpression = "java.util.Arrays.stream(" + getterString + ").map(a -> (Object) a).toArray(Object[]::new)";
				String typeName = JDBCType.valueOf(attribute.getBaseDBType()).getName();
				this.writePrefixedln("statement.setArray(" + columnIndexStr + ", "+ getterString + " == null ? null : statement.getConnection().createArrayOf(\"" + typeName + "\", " + conversionExpression + "));");
			} else if(attributeDBType == Types.BLOB) {
				if ("String".equals(attributeCodeType)) {
					this.writePrefixedln("statement.setBytes(" + columnIndexStr + ", " + getterString + " == null ? null : getBytesWithoutException(" + getterString + "));");
				} else {
					this.writePrefixedln("statement.setBytes(" + columnIndexStr + ", " + getterString + ");");
				}
			} else if ("BigInteger".equals(attributeCodeType)) {
				this.writePrefixedln("statement.setBigDecimal(" + columnIndexStr + ", " + getterString + " == null ? null : new BigDecimal(" + getterString + "));");
			} else if (needsJDBCHelper) {
				this.writePrefixedln("JDBCHelper." + getJDBCHelperSetterMethod(attribute.getCodeTypeString(), attributeDBType) +
					"(statement, " + columnIndexStr + ", " + getterString + ");");
			} else {
				// DATE columns turn the DTO's java.util.Date into the java.sql.Date that setDate
				// requires, and null stays null. The temporaries are named after the attribute,
				// e.g. birthdayAsUtilDate, so several DATE columns do not clash in one method.
				if (attributeDBType == Types.DATE) {
					String asUtilVarName = attribute.getCodeName()+"AsUtilDate";
					String asSQLVarName = attribute.getCodeName()+"AsSQLDate";
					this.writePrefixedln("java.util.Date " + asUtilVarName + " = " + getterString + ";");
					this.writePrefixedln("java.sql.Date " + asSQLVarName + " = (" + asUtilVarName + " != null ? new java.sql.Date(" + asUtilVarName + ".getTime()) : null);");
					this.writePrefixedln("statement." + this.getResultSetSetterMethod(attribute.getCodeTypeString(), attributeDBType) + "(" + columnIndexStr + ", " + asSQLVarName + ");");
				} else {
					this.writePrefixedln("statement." + this.getResultSetSetterMethod(attribute.getCodeTypeString(), attributeDBType) + "(" + columnIndexStr + ", " + getterString + ");");
				}
			}

			columnIndex++;
		}
		this.writeBlockEnd();
		this.writeln();
	}

	/**
	 * For each non-transient foreign key, writes three finders: <name>Null for rows whose key is
	 * NULL, one taking the referenced DTO that passes on its primary key, and one taking the key
	 * value itself, bound as the only parameter. Both non-null variants reject null arguments
	 * through Objects.requireNonNull.
	 */
	private void writeGetByForeignKeyMethods() {
		String methodName;
		String fkAttributeCodeType;
		String foreignEntityCodeName;
		String foreignEntityLocalName;
		String foreignEntityVarLocalName;
		int fkAttributeDbType;
		String setterName;
		Attribute fkAttribute;
		Iterator<Attribute> attributeIterator = this.entity.getForeignKeyIteratorIncludingBaseEntities();
		while (attributeIterator.hasNext()) {
			fkAttribute = attributeIterator.next();
			if (fkAttribute.isTransient()) {
				continue;
			}
			methodName = DAOInterfaceFileGenerator.getByForeignKeyGetterMethodName(this.entity, fkAttribute);
			fkAttributeCodeType = fkAttribute.getCodeType();
			fkAttributeDbType = fkAttribute.getDBType();
			foreignEntityCodeName = fkAttribute.getForeignKeyEntity().getCodeName();
			foreignEntityLocalName = GeneratorHelper.getWithFirstCharLowered(foreignEntityCodeName);
			foreignEntityVarLocalName = foreignEntityLocalName+"Id";
			Attribute fkEntityPk = fkAttribute.getForeignKeyEntity().getPrimaryKeyAttribute();
			String fkEntityPkGetter = getGetterName(fkEntityPk.getCodeType(), fkEntityPk.getCodeName());
			String attributeDbConstant = this.getAttributeDbConstant(fkAttribute);
			// The setter comes from the plain ResultSet mapping, e.g. setLong for BIGINT. An
			// unsupported type aborts generation here, before any text is written for this key.
			setterName = getResultSetSetterMethod(fkAttributeCodeType, fkAttributeDbType);

			// Null variant
			this.writeBlockStart("public List<" + this.entity.getCodeName() + "> " + methodName + "Null() {");
			this.writePrefixedln("SQLCondition cond = SQLCondition.isNull(");
			this.increasePrefix();
			this.writePrefixedln("SQLValue.tableColumn(this.getTableName(), " + attributeDbConstant + "));");
			this.decreasePrefix();
			this.writeln();
			// The null variant has no parameter to bind, so its StatementPreparer body is empty.
			this.writeBlockStart("return this.getListWithCondition(cond, new StatementPreparer()  {");
			this.writeBlockStart("public void fillInsertValues(PreparedStatement statement) throws SQLException {");
			this.writeBlockEnd();
			this.writeBlockEnd("});");
			this.writeBlockEnd();
			this.writeln();
			this.writeBlockStart(
				"public List<" + this.entity.getCodeName() + "> " + methodName + "(final " + foreignEntityCodeName + " " +
					foreignEntityLocalName + ") {");
			this.writePrefixedln("Objects.requireNonNull(" + foreignEntityLocalName + ");");
			this.writePrefixedln(
					"return " + methodName + "(" + foreignEntityLocalName + "." + fkEntityPkGetter + "());");

			this.writeBlockEnd();
			this.writeln();

			this.writeBlockStart(
				"public List<" + this.entity.getCodeName() + "> " + methodName + "(final " + fkAttributeCodeType + " " +
					foreignEntityVarLocalName + ") {");
			this.writePrefixedln("Objects.requireNonNull(" + foreignEntityVarLocalName + ");");
			this.writePrefixedln("SQLCondition cond = SQLCondition.eq(");
			this.increasePrefix();
			this.writePrefixedln("SQLValue.tableColumn(this.getTableName(), " + attributeDbConstant + "),");
			this.writePrefixedln("SQLValue.INSERT_VALUE);");
			this.decreasePrefix();
			this.writeln();
			this.writeBlockStart("return this.getListWithCondition(cond, new StatementPreparer()  {");
			this.writeBlockStart("public void fillInsertValues(PreparedStatement statement) throws SQLException {");
			// The condition holds a single value, which is bound at index 1 here.
			this.writePrefixedln("statement."+setterName+"(1, " + foreignEntityVarLocalName + ");");
			this.writeBlockEnd();
			this.writeBlockEnd("});");
			this.writeBlockEnd();
			this.writeln();
		}
	}

	/**
	 * Returns the column reference as Java source: a table-definitions constant when that class is
	 * configured, otherwise the quoted DB name. The constant is always looked up on this entity,
	 * inherited attributes included.
	 */
	private String getAttributeDbConstant(Attribute fkAttribute) {
		String dbConstant;

		String tableDefinitionsClassName = this.getTableDefinitionsClassName();
		if (tableDefinitionsClassName != null) {
			String fkAttributeConstantName = TableDefinitionsFileGenerator.getAttributeConstantName(this.entity, fkAttribute);
			dbConstant = tableDefinitionsClassName + "." + fkAttributeConstantName;
		} else
		{
			dbConstant = "\"" + fkAttribute.getDBName() + "\"";
		}
		return dbConstant;
	}

	/**
	 * The generated finder takes a collection of key values and returns a new empty list for an
	 * empty collection without querying. Otherwise each value becomes an SQLValue through
	 * getSQLValueForId and forms the IN list, so the StatementPreparer binds nothing. The column
	 * is referenced by its quoted DB name even when a table-definitions class is configured.
	 */
	private void writeGetByMultipleForeignKeysMethods() {
		String methodName;
		String fkAttributeCodeType;
		String foreignEntityCodeName;
		String foreignEntityLocalName;
		String foreignEntityVarLocalName;
		Attribute fkAttribute;
		Iterator<Attribute> attributeIterator = this.entity.getForeignKeyIteratorIncludingBaseEntities();
		while (attributeIterator.hasNext()) {
			fkAttribute = attributeIterator.next();
			if (fkAttribute.isTransient()) {
				continue;
			}
			fkAttributeCodeType = fkAttribute.getCodeType();
			foreignEntityCodeName = fkAttribute.getForeignKeyEntity().getCodeName();
			foreignEntityLocalName = GeneratorHelper.getWithFirstCharLowered(foreignEntityCodeName);
			foreignEntityVarLocalName = foreignEntityLocalName+"Id";
			methodName = DAOInterfaceFileGenerator.getByMultipleForeignKeyGetterMethodName(this.entity, fkAttribute);
			this.writePrefix();
			this.writer.println("public List<" + this.entity.getCodeName() + "> " + methodName
				+ "(Collection<" + fkAttributeCodeType + "> " + foreignEntityVarLocalName + ") {");
			this.increasePrefix();
			this.writePrefix();
			this.writer.println("if (" + foreignEntityVarLocalName + ".isEmpty()) {");
			this.increasePrefix();
			this.writePrefix();
			this.writer.println("return new ArrayList<" + this.entity.getCodeName() + ">();");
			this.writeBlockEnd();
			this.writePrefix();
			this.writer.println("SQLValue[] foreignEntityValues = new SQLValue[" + foreignEntityVarLocalName + ".size()];");
			this.writePrefix();
			this.writer.println("int n = 0;");
			this.writePrefix();
			this.writer.println("Iterator<" + fkAttributeCodeType + "> it = " + foreignEntityVarLocalName + ".iterator();");
			this.writePrefix();
			this.writer.println("while(it.hasNext()) {");
			this.increasePrefix();
			this.writePrefix();
			this.writer.println("foreignEntityValues[n] = this.getSQLValueForId(it.next());");
			this.writePrefix();
			this.writer.println("n++;");
			this.writeBlockEnd();
			this.writePrefix();
			this.writer.println("SQLCondition cond = SQLCondition.in(SQLValue.tableColumn(this.getTableName(), \""+fkAttribute.getDBName()+"\"), SQLConstruct.commaParenthesis(foreignEntityValues));");
			this.writePrefix();
			this.writer.println("return this.getListWithCondition(cond, new StatementPreparer()  {");
			this.increasePrefix();
			this.writePrefix();
			this.writer.println("public void fillInsertValues(PreparedStatement statement) throws SQLException {");
			this.increasePrefix();
			this.writeBlockEnd();
			this.decreasePrefix();
			this.writePrefix();
			this.writer.println("});");
			this.writeBlockEnd();
			this.writeln();
		}
	}

	/**
	 * For each join of the DAO block, writes a method, with its signature from
	 * DAOInterfaceFileGenerator, that assembles SELECT columns FROM tables WHERE conditions as one
	 * string. The method binds the value-condition parameters in order and adds one join DTO per
	 * row through the static filler of the DAO class at the join DTO's fill-method location.
	 */
	private void writeJoinMethods() {
		if (this.entity.getDAO() != null) {
			DAO dao = this.entity.getDAO();
			for (Join join : dao.getJoins()) {
				JoinDto joinDto = join.getJoinDto();
				this.writeln();
				this.writePrefix();
				this.writer.println("public " + DAOInterfaceFileGenerator.getJoinMethodSignature(join) + " {");
				this.increasePrefix();
				this.writePrefix();
				this.writer.print("String sql = \"SELECT ");
				this.increasePrefix();
				List<String> attributeSpecifiers = this.getAttributeSpecifiers(joinDto);
				for (int n = 0; n < attributeSpecifiers.size(); n++) {
					// There is no n > 0 guard here, so the first column already starts a new
					// concatenated line after "SELECT ", and so does every fifth one after it.
					if ((n % 5) == 0) {
						this.writer.println("\"");
						this.writePrefix();
						this.writer.print("+ \"");
					}
					this.writer.print(attributeSpecifiers.get(n) + (n < attributeSpecifiers.size() - 1 ? ", " : " "));
				}
				this.writer.println("\"");
				this.decreasePrefix();
				this.writePrefix();
				this.writer.print("+ \"FROM ");
				List<String> entitySpecifiers = this.getEntitySpecifiers(joinDto);
				for (int n = 0; n < entitySpecifiers.size(); n++) {
					this.writer.print(entitySpecifiers.get(n) + (n < entitySpecifiers.size() - 1 ? ", " : " "));
				}
				this.writer.println("\"");
				// getConditions returns join, value and constant conditions in that order. Only
				// value conditions contain "?", so parameter indexes 1, 2, ... follow
				// join.getValueConditions(), just as the binding loop below walks them.
				List<String> conditions = this.getConditions(join);
				// The first condition gets WHERE and the others AND, with the semicolon on the
				// last one. Without conditions it stands alone on its own line. Both branches
				// raise the prefix, which the decreasePrefix after the loop undoes.
				if (conditions.size() > 0) {
					this.writePrefix();
					this.writer.println("+ \"WHERE " + conditions.get(0) + "\"" + (conditions.size() == 1 ? ";" : ""));
					this.increasePrefix();
				} else {
					this.writePrefixedln(";");
					this.increasePrefix();
				}
				for (int n = 1; n < conditions.size(); n++) {
					String condition = conditions.get(n);
					this.writePrefix();
					this.writer.println(
						"+ \"AND " + condition + "\"" + (n < conditions.size() - 1 ? "" : ";"));
				}
				this.decreasePrefix();
				this.writePrefix();
				this.writer.println(
					"return performWithPreparedStatement(sql, new JdbcPreparedStatementAction<List<" + joinDto.getName()
						+ ">>() {");
				this.increasePrefix();
				this.writePrefix();
				this.writer.println(
					"public List<" + joinDto.getName() + "> perform(PreparedStatement statement) throws Exception {");
				this.increasePrefix();
				int parameterIndex = 1;
				for (ValueCondition valueCondition : join.getValueConditions()) {
					JoinParameter parameter = valueCondition.getJoinParameter();
					String parameterName = parameter.getName();
					int dbType = parameter.getDBType();
					this.writePrefix();
					// String parameters use setString directly. Others go through the matching
					// JDBCHelper setter, whose lookup aborts generation for unsupported types.
					if (DBTypeHelper.isString(dbType)) {
						this.writer.println("statement.setString(" + Integer.toString(parameterIndex) + ", " + parameterName + ");");
					} else {
						String setterString = this.getJDBCHelperSetterMethod(parameter.getCodeTypeString(), parameter.getDBType());
						this.writer.println("JDBCHelper." + setterString + "(statement, " +
							Integer.toString(parameterIndex) + ", " + parameterName + ");");
					}
					this.writeln();
					parameterIndex++;
				}
				this.writePrefix();
				this.writer.println("ResultSet rs = statement.executeQuery();");
				this.writePrefix();
				this.writer.println("List<" + joinDto.getName() + "> ret = new ArrayList<" + joinDto.getName() + ">();");
				this.writeln();
				this.writePrefix();
				this.writer.println("while (rs.next()) {");
				this.increasePrefix();
				// Checked for each join after part of the method text is already written;
				// non-static fillers abort generation here.
				if (!this.makeFillerMethodsStatic())
					throw new RuntimeException("Cannot generate dao joins with non-static filler methods.");
				String fillMethodClassName = JdbcDAOConceptGenerator.getJdbcDAOName(joinDto.getFillMethodLocation());
				String fillMethodName = this.getFillJoinDtoMethodName(joinDto);
				this.writePrefix();
				this.writer.println("ret.add(" + fillMethodClassName + "." + fillMethodName + "(rs));");
				this.writeBlockEnd();
				this.writeReturnStatement("ret");
				this.writeBlockEnd();
				this.writePrefix();
				this.writer.println("});");
				this.decreasePrefix();
				this.writeBlockEnd();
			}
		}
	}

	/**
	 * Builds localDBName.column for every non-transient attribute of every non-transient joined
	 * entity, in the join DTO's local-name order. writeFillJoinDtoMethod reads the columns in this
	 * same order.
	 */
	private List<String> getAttributeSpecifiers(JoinDto joinDto) {
		Iterator<String> localNameIterator;
		String localName;
		String localDBName;
		List<String> attributeSpecifiers;

		attributeSpecifiers = new ArrayList<String>();
		for (localNameIterator = joinDto.getLocalCodeNameIterator(); localNameIterator.hasNext(); ) {
			localName = localNameIterator.next();
			JoinDtoEntity joinDtoEntity = joinDto.getJoinDtoEntityByLocalCodeName(localName);
			localDBName = joinDtoEntity.getLocalDBName();
			if (joinDtoEntity.getEntity().isTransient())
				continue;
			for (Iterator<Attribute> it = joinDto.getAttributeIteratorByLocalDBName(localDBName); it.hasNext(); ) {
				Attribute attribute = it.next();
				if (attribute.isTransient())
					continue;
				attributeSpecifiers.add(localDBName + "." + attribute.getDBName());
			}
		}
		return attributeSpecifiers;
	}

	/**
	 * First maps each interface attribute name to the DTO attribute implementing it, counting only
	 * implementations of the interface or its base interfaces and ignoring transient interface
	 * attributes. Then lists the DTO's columns in the interface's attribute order, skipping
	 * attributes that no DTO attribute implements. If two DTO attributes implement the same name,
	 * the later one wins.
	 */
	private List<String> getAttributeSpecifiers(FillInterface fillInterface) {
		List<String> attributeSpecifiers = new ArrayList<>();
		Set<String> baseInterfaceCodeNames = new HashSet<>();
		for (Entity interface_ : fillInterface.getInterface().getAllBaseEntitiesIncludingSelf())
			baseInterfaceCodeNames.add(interface_.getCodeName());
		Map<String, Attribute> dtoAttributesByImplementedCodeName = new HashMap<>();
		for (Attribute dtoAttribute : fillInterface.getEntity().getAllAttributesIncludingBaseEntities()) {
			if (dtoAttribute.getImplementedInterfaceAttributes() != null) {
				for (Attribute implementedAttribute : dtoAttribute.getImplementedInterfaceAttributes()) {
					if (baseInterfaceCodeNames.contains(implementedAttribute.getParentEntity().getCodeName())
						&& !implementedAttribute.isTransient())
						dtoAttributesByImplementedCodeName.put(implementedAttribute.getCodeName(), dtoAttribute);
				}
			}
		}
		for (Attribute interfaceAttribute : fillInterface.getInterface().getAllAttributesIncludingBaseEntities()) {
			Attribute dtoAttribute = dtoAttributesByImplementedCodeName.get(interfaceAttribute.getCodeName());
			if (dtoAttribute != null)
				attributeSpecifiers.add(fillInterface.getEntity().getDBName() + "." + dtoAttribute.getDBName());
		}
		return attributeSpecifiers;
	}

	/**
	 * Builds the FROM entries: the plain table name when the local name is null or equal to it,
	 * otherwise "table alias", e.g. person p.
	 */
	private List<String> getEntitySpecifiers(JoinDto joinDto) {
		String entityDBName;
		String localDBName;
		List<String> entitySpecifiers;

		entitySpecifiers = new ArrayList<String>();
		List<JoinDtoEntity> joinDtoEntities = joinDto.getJoinDtoEntities();
		for (JoinDtoEntity joinDtoEntity : joinDtoEntities) {
			entityDBName = joinDtoEntity.getEntity().getDBName();
			localDBName = joinDtoEntity.getLocalDBName();
			if ((localDBName == null) || (localDBName.equals(entityDBName))) {
				entitySpecifiers.add(entityDBName);
			} else {
				entitySpecifiers.add(entityDBName + " " + localDBName);
			}
		}
		return entitySpecifiers;
	}

	/**
	 * A join condition compares the referencing side's foreign key column with the referenced
	 * table's primary key, e.g. o.customer_id = c.id. Value conditions add column = ?, and
	 * constant conditions embed the formatted value; each entry ends with a space.
	 */
	private List<String> getConditions(Join join) {
		List<String> conditions = new ArrayList<String>();
		JoinDto joinDto = join.getJoinDto();
		for (JoinCondition joinCondition : join.getJoinConditions()) {
			Attribute attribute = joinCondition.getForeignKeyAttribute();
			Entity foreignKeyEntity = attribute.getForeignKeyEntity();

			String primaryKeyName = foreignKeyEntity.getPrimaryKeyAttribute().getDBName();

			String fromLocalName = joinDto.getLocalDBNameByLocalCodeName(joinCondition.getFromLocalName());
			String toLocalName = joinDto.getLocalDBNameByLocalCodeName(joinCondition.getToLocalName());

			String condition = fromLocalName + "." + attribute.getDBName() + " = " +
				toLocalName + "." + primaryKeyName + " ";
			conditions.add(condition);
		}
		for (ValueCondition valueCondition : join.getValueConditions()) {
			String localName = joinDto.getLocalDBNameByLocalCodeName(valueCondition.getLocalName());
			Attribute attribute = valueCondition.getAttribute();
			String attributeDBName = attribute.getDBName();
			String condition = localName + "." + attributeDBName + " = ? ";
			conditions.add(condition);
		}

		for (ConstCondition constCondition : join.getConstConditions()) {
			String localName = joinDto.getLocalDBNameByLocalCodeName(constCondition.getLocalName());
			Attribute attribute = constCondition.getAttribute();
			String attributeDBName = attribute.getDBName();
			String rawValue = constCondition.getValue();
			String formattedValue = this.formatAsDBConstant(rawValue, attribute.getDBType());
			String condition = localName + "." + attributeDBName + " = "+ formattedValue +" ";
			conditions.add(condition);
		}
		return conditions;
	}

	/**
	 * String constants are quoted with inner single quotes doubled, so it's becomes 'it''s'.
	 * Integer types pass through unchanged, and any other type aborts generation.
	 */
	private String formatAsDBConstant(String rawValue, int dbType) {
		if (DBTypeHelper.isString(dbType)) {
			return "'" + rawValue.replace("'", "''") + "'";
		} else if (DBTypeHelper.isIntValue(dbType)) {
			return rawValue;
		}
		throw new GeneratorException("Type "+ dbType +" is not supported by formatAsDBConstant");
	}

	/**
	 * Maps boxed code types to PreparedStatement setters for getPrimaryKeys. Primitives and other
	 * types abort generation, so every non-transient attribute of an import/export entity must use
	 * one of these five types.
	 */
	private String getStatementSetMethodName(String codeType) {
		if (codeType.equals("String")) {
			return "setString";
		} else if (codeType.equals("Long")) {
			return "setLong";
		} else if (codeType.equals("Integer")) {
			return "setInt";
		} else if (codeType.equals("Boolean")) {
			return "setBoolean";
		} else if (codeType.equals("Double")) {
			return "setDouble";
		} else {
			throw new GeneratorException("getStatementSetMethodName not yet implemented for codeType " + codeType);
		}
	}

	/**
	 * The generated method looks up the primary keys of rows whose columns equal the given map
	 * entries. Only keys present in the map add conditions, and the second loop binds them in the
	 * same attribute order, so the placeholders line up. For a map with name and age the SQL is
	 * SELECT p.id FROM person p WHERE p.name = ? AND p.age = ?.
	 */
	private void writeGetPrimaryKeysMethod() {
		Attribute primaryKeyAttribute = entity.getPrimaryKeyAttribute();
		if (primaryKeyAttribute == null) {
			throw new GeneratorException("No primary key defined for entity " + entity.getDBName() + "!");
		}
		String primaryKeyDBName = primaryKeyAttribute.getDBName();
		String entityCodeName = this.entity.getCodeName();
		String entityDBName = this.entity.getDBName();
		// The table alias comes from the local-name rule JoinDtoFileGenerator applies to this
		// entity.
		String entityLocalName = JoinDtoFileGenerator.getDBLocalName(this.dataModel, entityCodeName);
		this.writePrefix();
		this.writer.println("public List<Object> getPrimaryKeys(final Map<String, Object> attributeCodeNameToValue) {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("StringBuffer sql = new StringBuffer(");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("\"SELECT " + entityLocalName + "." + primaryKeyDBName + " \" +");
		this.writePrefix();
		this.writer.println("\"FROM " + entityDBName + " " + entityLocalName + " \" +");
		this.writePrefix();
		this.writer.println("\"WHERE \");");
		this.decreasePrefix();
		this.writer.println();
		this.writeVariableDeclaration("boolean", "first", "true");
		List<Attribute> attributes = entity.getAllAttributesIncludingBaseEntities();
		for (Attribute attribute : attributes) {
			if (attribute.isTransient()) {
				continue;
			}
			String attributeCodeName = attribute.getCodeName();
			String attributeDBName = attribute.getDBName();
			this.writePrefix();
			this.writer.println("if (attributeCodeNameToValue.containsKey(\"" + attributeCodeName + "\")) {");
			this.increasePrefix();
			this.writePrefix();
			this.writer.println("String condition = (first ? \"\" : \" AND \") + \"" + entityLocalName + "."
				+ attributeDBName + " = ?\";");
			this.writePrefix();
			this.writer.println("sql.append(condition);");
			this.writePrefix();
			this.writer.println("first = false;");
			this.writeBlockEnd();
		}
		this.writeln();
		this.writePrefix();
		this.writer.println(
			"return performWithPreparedStatement(sql.toString(), new JdbcPreparedStatementAction<List<Object>>() {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println(
			"public List<Object> perform(PreparedStatement statement) throws Exception {");
		this.increasePrefix();
		this.writeVariableDeclaration("int", "index", "1");
		for (Attribute attribute : attributes) {
			if (attribute.isTransient()) {
				continue;
			}
			String attributeCodeName = attribute.getCodeName();
			String attributeCodeType = attribute.getCodeType();
			this.writePrefix();
			this.writer.println("if (attributeCodeNameToValue.containsKey(\"" + attributeCodeName + "\")) {");
			this.increasePrefix();
			this.writePrefix();
			this.writer.println(
				"statement." + this.getStatementSetMethodName(attributeCodeType) + "(index, (" +
					attributeCodeType + ")attributeCodeNameToValue.get(\"" + attributeCodeName + "\"));");
			this.writePrefix();
			this.writer.println("index++;");
			this.writeBlockEnd();
		}
		this.writePrefix();
		this.writer.println();
		this.writePrefix();
		this.writer.println("ResultSet rs = statement.executeQuery();");
		this.writePrefix();
		this.writer.println("List<Object> ret = new ArrayList<Object>();");
		this.writePrefix();
		this.writer.println("while (rs.next()) {");
		this.increasePrefix();
		this.writePrefix();
		// The key is read from column 1 with the same fetch logic the fillers use.
		this.writer.println("ret.add(" + this.getFetchFromResultSetString(primaryKeyAttribute, "1") + ");");
		this.writeBlockEnd();
		this.writePrefix();
		this.writer.println("return ret;");
		this.writeBlockEnd();
		this.decreasePrefix();
		this.writePrefix();
		this.writer.println("});");
		this.writeBlockEnd();

	}

	/**
	 * The generated method builds the DTO from the map through a map-taking constructor. It
	 * updates when the primary key is set; otherwise it saves and writes the new key back into the
	 * caller's map under the primary key's code name.
	 */
	private void writeInsertOrUpdateByMapMethod() {
		Attribute primaryKeyAttribute = this.entity.getPrimaryKeyAttribute();
		if (primaryKeyAttribute == null) {
			throw new GeneratorException("No primary key defined for entity " + this.entity.getDBName() + "!");
		}
		String entityCodeName = this.entity.getCodeName();
		String entityLocalName = GeneratorHelper.getWithFirstCharLowered(entityCodeName);
		String newEntityLocalName = "new" + entityCodeName;
		this.writePrefix();
		this.writer.println("public void insertOrUpdate(Map<String, Object> attributeCodeNameToValue) {");
		this.increasePrefix();
		this.writeVariableDeclaration(entityCodeName, entityLocalName, "new " + entityCodeName + "(attributeCodeNameToValue)");
		String primaryKeyCodeType = primaryKeyAttribute.getCodeType();
		String primaryKeyCodeName = primaryKeyAttribute.getCodeName();
		String primaryKeyGetter = this.getGetterName(primaryKeyCodeType, primaryKeyCodeName);
		this.writeln();
		this.writePrefix();
		this.writer.println("if (" + entityLocalName + "." + primaryKeyGetter + "() != null) {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("this.update(" + entityLocalName + ");");
		this.decreasePrefix();
		this.writePrefix();
		this.writer.println("} else {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println(entityCodeName + " " + newEntityLocalName + " = this.save(" + entityLocalName + ");");
		this.writePrefix();
		this.writer.println(primaryKeyCodeType + " primaryKey = " + newEntityLocalName + "." + primaryKeyGetter + "();");
		this.writePrefix();
		this.writer.println("attributeCodeNameToValue.put(\"" + primaryKeyCodeName + "\", primaryKey);");
		this.writeBlockEnd();
		this.writeBlockEnd();
	}

	/**
	 * Returns the simple name after the last dot of the configured class, so a.b.Tables gives
	 * Tables, and null when no class is configured.
	 */
	private String getTableDefinitionsClassName() {
		String tableDefinitionsParam =
			this.action.getParameterValue(DmGenConfigParser.getTableDefinitionsClassParamName());
		if (tableDefinitionsParam != null) {
			String[] tokens = tableDefinitionsParam.split("\\.");
			return tokens[tokens.length - 1];
		}
		return null;
	}

	/**
	 * Collects the import set for generate. The HashSet merges entries added by several features,
	 * such as Collection and Iterator for partial DTOs and for foreign keys. Entries mirror
	 * features enabled elsewhere, so generated code that uses a new class needs a matching entry
	 * here.
	 */
	private Set<String> getIncludeClasses() {
		Set<String> retSet = new HashSet<String>();
		retSet.add("java.io.UnsupportedEncodingException");
		retSet.add("java.sql.PreparedStatement");
		retSet.add("java.sql.ResultSet");
		retSet.add("java.sql.SQLException");
		retSet.add("java.util.Map");
		retSet.add("java.util.ArrayList");
		retSet.add("java.util.List");
		retSet.add("org.evdevia.util.sql.dao.AbstrIdDAO");
		retSet.add("org.evdevia.util.sql.helper.JDBCHelper");
		retSet.add("org.evdevia.util.aop.jdbc.JdbcPreparedStatementAction");
		retSet.add("org.evdevia.util.sql.dao.IdGenerator");
		retSet.add("org.evdevia.util.sql.SQLStatementGenerator");
		if (this.markPartialDtos()) {
			retSet.add("java.util.Collection");
			retSet.add("java.util.Iterator");
		}
		// Instant and ChronoUnit are imported unconditionally, although only create-timestamp
		// expressions use them.
		retSet.add("java.time.Instant");
		retSet.add("java.time.temporal.ChronoUnit");

		if (generateSelectForUnion()) {
			retSet.add("java.util.Set");
			retSet.add("java.util.HashSet");
		}

		if (this.hasJsonb()) {
			retSet.add("com.google.gson.Gson");
			retSet.add("java.sql.Types");
			retSet.add("com.google.gson.reflect.TypeToken");
		}

		String tableDefinitionsClass = this.action.getParameterValue(DmGenConfigParser.getTableDefinitionsClassParamName());
		if (tableDefinitionsClass != null) {
			retSet.add(tableDefinitionsClass);
		}

		String dtoPackage = this.action.getParameterValue(DmGenConfigParser.getDtoPackageParamName());
		retSet.add(dtoPackage + "." + entity.getCodeName());
		String daoInterfacePackage = this.action.getParameterValue(DmGenConfigParser.getDAOInterfacePackageParamName());
		String daoInterfaceName = DAOInterfaceConceptGenerator.getDAOInterfaceName(entity);
		retSet.add(daoInterfacePackage + "." + daoInterfaceName);

		String joinDtoPackage = this.action.getParameterValue(DmGenConfigParser.getJoinDtoPackageParamName());
		if (this.entity.getDAO() != null) {
			for (FillJoinDto fillJoinDto : this.entity.getDAO().getFillDtos()) {
				JoinDto joinDto = fillJoinDto.getDto();
				String joinDtoName = joinDto.getName();
				retSet.add(joinDtoPackage + "." + joinDtoName);
				for (JoinDto interface_ : fillJoinDto.getInterfaces()) {
					retSet.add(joinDtoPackage + "." + interface_.getName());
				}
			}
		}

		String joinDtoPackageName = this.action.getParameterValue(DmGenConfigParser.getJoinDtoPackageParamName());
		if (this.entity.getDAO() != null) {
			DAO dao = this.entity.getDAO();
			for (Join join : dao.getJoins()) {
				JoinDto joinDto = join.getJoinDto();
				retSet.add(joinDtoPackageName + "." + joinDto.getName());
			}
			List<GetReferringInstances> getReferringInstances = dao.getGetReferringInstances();
			if ((getReferringInstances != null) && (getReferringInstances.size() > 0)) {
				retSet.add("org.evdevia.util.sql.helper.ForeignKeyInstance");
			}
		}

		if (this.entity.getDAO() != null) {
			for (FillInterface fillInterface : this.entity.getDAO().getFillInterfaces())
				retSet.add(dtoPackage + "." + fillInterface.getInterfaceCodeName());
		}

		// List and Objects back the requireNonNull checks in the single-key finders.
		if (this.entity.getForeignKeyIteratorIncludingBaseEntities().hasNext()) {
			retSet.add("java.util.List");
			retSet.add("java.util.Objects");
		}

		Iterator<Attribute> attributeIterator = this.entity.getAttributeIteratorIncludingBaseEntities();
		while (attributeIterator.hasNext()){
			Attribute attribute = attributeIterator.next();
			String codeType = attribute.getCodeType();
			if ("BigInteger".equals(codeType))
				retSet.add("java.math.BigDecimal");
		}

		Iterator<Attribute> attributeWithBaseIterator = this.entity.getAttributeIteratorIncludingBaseEntities();
		while (attributeWithBaseIterator.hasNext()) {
			Attribute attribute = attributeWithBaseIterator.next();
			if (attribute.isCreateTransactionAttribute() || attribute.isMutTransactionAttribute()) {
				retSet.add("org.evdevia.util.aop.ThreadLocalManager");
				break;
			}
		}

		// Each foreign key imports the referenced DTO for the typed finder overload, along with
		// the criteria and StatementPreparer classes the finders use.
		Iterator<Attribute> fkAttributeIterator = this.entity.getForeignKeyIteratorIncludingBaseEntities();
		while (fkAttributeIterator.hasNext()) {
			Attribute fkAttribute = fkAttributeIterator.next();
			String foreignEntityCodeName = fkAttribute.getForeignKeyEntity().getCodeName();
			retSet.add(this.action.getParameterValue(DmGenConfigParser.getDtoPackageParamName()) + "." + foreignEntityCodeName);
			retSet.add("java.util.Collection");
			retSet.add("java.util.Iterator");
			retSet.add("org.evdevia.util.sql.criteria.SQLCondition");
			retSet.add("org.evdevia.util.sql.criteria.SQLConstruct");
			retSet.add("org.evdevia.util.sql.criteria.SQLValue");
			retSet.add("org.evdevia.util.sql.dao.StatementPreparer");
		}

		if (this.supportImpExp()) {
			retSet.add("org.evdevia.dmutils.api.imp.ImportExportDAO");
		}

		// AtomicInteger is always needed by the filler and prepared-statement overloads.
		retSet.add("java.util.concurrent.atomic.AtomicInteger");

		return retSet;
	}

	private String getTableDefinitionsShortName() {
		String longName = this.action.getParameterValue(DmGenConfigParser.getTableDefinitionsClassParamName());
		if (longName != null) {
			String[] longNameParts = longName.split("\\.");
			return longNameParts[longNameParts.length - 1];
		}
		return null;
	}

	/**
	 * Plain ResultSet getter name, e.g. getLong; PreparedStatement setters share the same suffix.
	 */
	private String getResultSetGetterMethod(String codeType, int dbType) {
		return "get" + this.getResultSetMethodPostfix(codeType, dbType);
	}

	private String getResultSetSetterMethod(String codeType, int dbType) {
		return "set" + this.getResultSetMethodPostfix(codeType, dbType);
	}

	/**
	 * The UtcSeconds code type is checked before the DB type and maps to Date. DB types outside
	 * the six listed, such as TIMESTAMP, abort generation.
	 */
	private String getResultSetMethodPostfix(String codeType, int dbType) {
		if ("UtcSeconds".equals(codeType)) {
			return "Date";
		} else if (dbType == Types.BIGINT) {
			return "Long";
		} else if (dbType == Types.INTEGER) {
			return "Int";
		} else if (dbType == Types.VARCHAR) {
			return "String";
		} else if (dbType == Types.DATE) {
			return "Date";
		} else if (dbType == Types.BOOLEAN) {
			return "Boolean";
		} else if (dbType == Types.DOUBLE) {
			return "Double";
		} else {
			throw new GeneratorException("DB Type "+dbType+" not supported for result set method generation.  Please improve the generator.");
		}
	}

	/**
	 * True for the UtcSeconds and I18nString code types and for INTEGER, BIGINT, BOOLEAN and
	 * DOUBLE columns. VARCHAR and DATE columns fall through to direct ResultSet or
	 * PreparedStatement calls.
	 */
	private boolean needsJDBCHelper(Attribute attribute) {
		String attributeCodeType = attribute.getCodeTypeString();
		int attributeDBType = attribute.getDBType();
		if ("UtcSeconds".equals(attributeCodeType) || "I18nString".equals(attributeCodeType)) {
			return true;
		} else if (attributeDBType == Types.INTEGER || attributeDBType == Types.BIGINT || attributeDBType == Types.BOOLEAN || attributeDBType == Types.DOUBLE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The getter name includes the "JDBCHelper." qualifier and the setter name does not; callers
	 * add it when they write setter calls.
	 */
	private String getJDBCHelperGetterMethod(String codeType, int dbType) {
		return "JDBCHelper.get" + this.getJDBCHelperMethodPostfix(codeType, dbType);
	}

	private String getJDBCHelperSetterMethod(String codeType, int dbType) {
		return "set" + this.getJDBCHelperMethodPostfix(codeType, dbType);
	}

	/**
	 * Code types win over DB types, so a UtcSeconds attribute maps to UtcSeconds whatever its
	 * column type.
	 */
	private String getJDBCHelperMethodPostfix(String codeType, int dbType) {
		if ("UtcSeconds".equals(codeType)) {
			return "UtcSeconds";
		} else if ("I18nString".equals(codeType)) {
			return "I18nString";
		} else if (dbType == Types.BIGINT) {
			return "Long";
		} else if (dbType == Types.INTEGER) {
			return "Int";
		} else if (dbType == Types.BOOLEAN) {
			return "Boolean";
		} else if (dbType == Types.DOUBLE) {
			return "Double";
		} else {
			throw new GeneratorException("DB Type not supported for JDBCHelper method access generation.  Please improve the generator.");
		}
	}
}
