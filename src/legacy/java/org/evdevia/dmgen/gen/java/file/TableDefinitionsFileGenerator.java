/*
 * Generates the Java source of a class that holds string constants for every database table and
 * column of the data model, plus a constructor that builds a list of TableInfo schema
 * descriptions. generate writes the imports, the class header, the constants and a "setup" field,
 * then the constructor body, then a getter. In the constructor, writeTableInfos declares one local
 * TableInfo per entity, and writeTableSetup then lists those locals in the same
 * getDBEntityIterator order. When hi-lo id generation is on, an extra idGenerator table comes
 * first. Shared naming helpers keep every generated reference in line with the declared constants.
 */
package org.evdevia.dmgen.gen.java.file;

import java.io.PrintWriter;
import java.sql.Types;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.evdevia.dmgen.common.AbstractJavaFileGenerator;
import org.evdevia.dmgen.common.DBTypeTransformer;
import org.evdevia.dmgen.config.GeneratorAction;
import org.evdevia.dmgen.gen.java.common.GeneratorHelper;
import org.evdevia.dmutils.api.model.Attribute;
import org.evdevia.dmutils.api.model.DataModel;
import org.evdevia.dmutils.api.model.Entity;
import org.evdevia.dmutils.api.model.Index;

/**
 * For each entity, a public static string constant will be written to this class (that represents the DB table).
 *
 * For each non-transient attribute of the table, a constant will be written to represent the DB-Name of this column.
 */
public class TableDefinitionsFileGenerator extends AbstractJavaFileGenerator {

	private DataModel dataModel = null;
	private String className = null;

	/**
	 * Foreign key names are cut to this length, while single-column index names longer than it
	 * abort generation.
	 */
	private static final int MAX_IDENTIFIER_LENGTH = 30;

	/**
	 * Running number put into foreign key names. It is incremented per foreign key across all
	 * entities and is never reset here, so numbering continues from entity to entity and across
	 * repeated generate calls on the same instance.
	 */
	private int fkCount = 0;

	public TableDefinitionsFileGenerator(GeneratorAction action, DataModel dataModel, String className) {
		super(action);
		this.dataModel = dataModel;
		this.className = className;
	}

	@Override
	protected void generate(PrintWriter printWriter,String packageName) {
		this.writeln();
		this.writeIncludes(this.getIncludeClasses());
		this.writeln();
		this.writeClassDeclaration(className);
		this.writeln();
		this.writeConstants();
		this.writeMemberVariable("List<TableInfo>", "setup");
		this.writeln();
		this.writePublicDefaultConstructorStart(className);
		this.writeTableInfos();
		this.writeTableSetup();
		this.writeBlockEnd();
		this.writeln();
		this.writeSetupGetter();
		this.writeBlockEnd();
	}

	/**
	 * Writes the string constants existing for each table (themselves containing constants for all attributes).
	 */
	private void writeConstants() {

		// For an entity with DB name "person" and an attribute "name", this writes TB_PERSON =
		// "person" and COL_PERSON__NAME = "name".
		Iterator<Entity> entityIterator = this.dataModel.getDBEntityIterator();
		while (entityIterator.hasNext()) {
			Entity entity = entityIterator.next();

			String dbName = entity.getDBName();
			this.writeMemberVariable("public", true, true, "String", this.getTableConstantName(entity), "\"" + dbName + "\"");

			Iterator<Attribute> attributeIterator = entity.getNonTransientAttributeIteratorIncludingBaseEntities();
			while (attributeIterator.hasNext()) {
				Attribute attribute = attributeIterator.next();

				String attributeDBName = attribute.getDBName();
				this.writeMemberVariable("public",true, true, "String", this.getAttributeConstantName(entity, attribute), "\""
						+ attributeDBName + "\"");
			}
			this.writeln();
		}
		this.writeln();
	}

	private void writeTableInfos() {
		// The id generator table has a single non-nullable BIGINT column NEXT_ID with precision 20
		// as its primary key. Its name falls back to ID_GENERATOR when the model gives none.
		if (this.dataModel.useHiLoIdGenerator()) {
			String idGeneratorTableName = this.dataModel.getIdGeneratorTableName() != null
					? this.dataModel.getIdGeneratorTableName() : "ID_GENERATOR";
			this.writeVariableConstructorInitialisation(
				"TableInfo",
				"idGenerator",
				"\"" + idGeneratorTableName + "\"");
			this.writePrefix();
			this.writer.println("idGenerator.setColumns(Arrays.asList(new ColumnInfo(\"NEXT_ID\", Types.BIGINT, 20, null, false, null)));");
			this.writePrefix();
			this.writer.println("idGenerator.setPrimaryKey(new PrimaryKeyInfo(\"PK_ID_GENERATOR_TABLE\", \"NEXT_ID\"));");
		}

		Iterator<Entity> entityIterator = this.dataModel.getDBEntityIterator();
		while (entityIterator.hasNext()) {
			Entity entity = entityIterator.next();

			// The local variable name comes from the entity's code name, while the table name
			// argument is the unquoted TB_ constant, so the generated code refers to the constant.
			this.writeVariableConstructorInitialisation(
				"TableInfo",
				this.getTableInfoLocalName(entity),
				this.getTableConstantName(entity));
			this.writePrefix();
			this.writer.println(this.getTableInfoLocalName(entity) + ".setColumns(Arrays.asList(new ColumnInfo[] {");
			this.increasePrefix();
			Iterator<Attribute> attributeIterator = entity.getNonTransientAttributeIteratorIncludingBaseEntities();
			while (attributeIterator.hasNext()) {
				Attribute attribute = attributeIterator.next();

				String attributeConstant = this.getAttributeConstantName(entity, attribute);
				// For a foreign key column, precision and scale are taken from the referenced
				// entity's primary key so both columns match. An explicit DB type string on the
				// attribute itself still takes precedence for the type.
				Attribute usedAttribute = attribute.isForeignKeyAttribute() ? attribute
						.getForeignKeyEntity().getPrimaryKeyAttribute() : attribute;
				int attributeDBType = attribute.isForeignKeyAttribute() ? attribute
						.getForeignKeyEntity().getPrimaryKeyAttribute()
						.getDBType() : attribute.getDBType();
				String dbType = attribute.getDBTypeString()!=null ? DBTypeTransformer.getDBTypeFromString(attribute.getDBTypeString()) : DBTypeTransformer.transformToString(attributeDBType);
				String precision = this.getPrecision(usedAttribute);
				String scale = this.getScale(usedAttribute);
				String nullable = attribute.isNullable() ? "true" : "false";
				String defaultValue = "null";
				boolean primaryKey = attribute.isPrimaryKey();

				this.writePrefix();
				// The extra trailing "true" argument is written only for the primary key column,
				// and only when neither hi-lo nor extern id generation is used.
				if (primaryKey && !this.dataModel.useHiLoIdGenerator() && !this.dataModel.useExternIdGenerator()) {
					this.writeConstructorCall("ColumnInfo", new String[]{attributeConstant,dbType,precision,scale,nullable,defaultValue,"true" });
				} else {
					this.writeConstructorCall("ColumnInfo",new String[]{attributeConstant,dbType,precision,scale,nullable,defaultValue });
				}
				// A comma follows each column except the last, which instead closes the array and
				// the setColumns call and restores the indentation.
				if (attributeIterator.hasNext()) {
					this.writer.println(",");
				} else {
					this.decreasePrefix();
					this.writeln();
					this.writePrefix();
					this.writer.println("}));");
				}
			}
			Iterator<Attribute> foreignKeyIterator = entity.getNonTransientForeignKeyIteratorIncludingBaseEntities();
			// The setForeignKeys call is opened only when at least one foreign key exists, so
			// entities without any get no empty list.
			boolean hasForeignKeys = foreignKeyIterator.hasNext();
			if (hasForeignKeys) {
				this.writePrefix();
				this.writer.println(this.getTableInfoLocalName(entity) + ".setForeignKeys(Arrays.asList(new ForeignKeyInfo[] {");
				this.increasePrefix();
			}
			while (foreignKeyIterator.hasNext()) {
				Attribute attribute = foreignKeyIterator.next();

				Entity foreignEntity = attribute.getForeignKeyEntity();
				Attribute foreignEntityPrimaryKey = foreignEntity.getPrimaryKeyAttribute();

				// The name is a quoted literal, while the other three arguments are unquoted
				// constant names. With fkCount 3, entity "order" and attribute "customer_id", the
				// name is FK_3_ORDER__CUSTOMER_ID (23 characters, not cut).
				String fkName = "\"" + this.getForeignKeyConstantName(entity, this.fkCount++, attribute) + "\"";
				String fkColName = this.getAttributeConstantName(entity, attribute);
				String fkEntityName = this.getTableConstantName(foreignEntity);
				String fkPKName = this.getAttributeConstantName(foreignEntity, foreignEntityPrimaryKey);

				this.writePrefix();
				this.writeConstructorCall("ForeignKeyInfo", new String[]{ fkName,fkColName,fkEntityName,fkPKName });
				if (foreignKeyIterator.hasNext()) {
					this.writer.println(",");
				} else {
					this.decreasePrefix();
					this.writeln();
					this.writePrefix();
					this.writer.println("}));");
				}
			}
			Attribute primaryKey = entity.getPrimaryKeyAttribute();
			// Entities without a primary key attribute get no setPrimaryKey call.
			if (primaryKey != null) {

				this.writePrefix();
				this.writer.println(this.getTableInfoLocalName(entity) + ".setPrimaryKey(");
				this.increasePrefix();

				String pkName = "\"" + this.getPrimaryKeyConstantName(entity) + "\"";
				String pkColName = this.getAttributeConstantName(entity, primaryKey);

				this.writePrefix();
				this.writeConstructorCall("PrimaryKeyInfo",new String[]{ pkName, pkColName });
				this.decreasePrefix();
				this.writeln();
				this.writePrefix();
				this.writer.println(");");

			}

			// single-column indices requested on attributes
			for (Attribute attribute : entity.getAllAttributesIncludingBaseEntities()) {
				// The default index name is upper-cased: entity "person" with attribute "name"
				// gives PERSON_NAME_INDEX. An explicit indexName is used exactly as given.
				if (attribute.createIndex()) {
					String attributeDBName = attribute.getDBName();
					String attributeConstantName = this.getAttributeConstantName(entity, attribute);
					String entityDBName = entity.getDBName();
					String indexName;
					if (attribute.getIndexName() != null) {
						indexName = attribute.getIndexName();
					} else {
						indexName = (entityDBName + "_" + attributeDBName + "_index").toUpperCase();
					}
					// Unlike foreign key names, which are silently truncated, an over-long index
					// name throws and stops generation.
					if (indexName.length() > MAX_IDENTIFIER_LENGTH) {
						throw new RuntimeException("Index name [" + indexName + "] is longer than ["
								+ MAX_IDENTIFIER_LENGTH
								+ "] characters.  Please specify a shorter name using attribute indexName.");
					}

					this.writePrefix();
					// The column argument is the unquoted attribute constant, and the last
					// argument is always an empty string literal.
					String uniqueString = attribute.hasUniqueIndex() ? "true" : "false";
					this.writer.println(this.getTableInfoLocalName(entity) + ".addIndex(new IndexInfo(\"" + indexName
							+ "\", " + attributeConstantName + ", " + uniqueString + ", \"\"));");

				}
			}
			// indices defined on the entity
			for (Index index : entity.getAllIndices()) {
				String indexName = index.getName();
				boolean isUnique = index.isUnique();
				List<Attribute> attributes = index.getAttributes();
				// Builds a Java expression rather than a literal. For columns X and Y of table A
				// the result is COL_A__X+","+COL_A__Y, which the generated code evaluates to a
				// comma-separated column list.
				String columnString = "";
				boolean first = true;
				for (Attribute attribute : attributes) {
					String attributeConstant = this.getAttributeConstantName(entity, attribute);
					if (!first){
						columnString += "+\",\"+";
					} else {
						first = false;
					}
					columnString += attributeConstant;

				}
				this.writePrefix();
				this.writer.println(this.getTableInfoLocalName(entity) + ".addIndex(new IndexInfo(\"" + indexName + "\", "
						+ columnString + ", " + isUnique + ", \"\"));");
			}
			// Blank line separating the statements of consecutive entities.
			this.writer.println();
		}
	}

	/**
	 * Lists the locals declared by writeTableInfos, in the same iteration order. Each entry gets a
	 * trailing comma except the last, which closes the Arrays.asList call.
	 */
	private void writeTableSetup() {
		this.writePrefix();
		this.writer.println("this.setup = Arrays.asList(");
		this.increasePrefix();
		Iterator<Entity> entityIterator = this.dataModel.getDBEntityIterator();
		if (this.dataModel.useHiLoIdGenerator()) {
			this.writePrefix();
			// When there are no entities, idGenerator is the only entry and ends the call.
			this.writer.println("idGenerator" + (entityIterator.hasNext() ? "," : ");"));
		}
		while (entityIterator.hasNext()) {
			Entity entity = entityIterator.next();
			this.writePrefix();
			this.writer.println(this.getTableInfoLocalName(entity) + (entityIterator.hasNext() ? "," : ");"));
		}
		this.decreasePrefix();
	}

	private void writeSetupGetter() {

		this.writePrefix();
		// The getter returns the list assigned in the constructor, and writeBlockEnd closes the
		// method.
		this.writer.println("public List<TableInfo> getSetup() {");
		this.increasePrefix();
		this.writePrefix();
		this.writer.println("return this.setup;");
		this.writeBlockEnd();

	}

	/**
	 * Returns the import names needed by the generated class.
	 *
	 * @return Fully qualified name of each imported class.
	 */
	private Set<String> getIncludeClasses() {
		// Uses a HashSet, so this method fixes no order for the imports.
		Set<String> retSet = new HashSet<String>();

		// default imports
		retSet.add("java.sql.Types");
		retSet.add("java.util.Arrays");
		retSet.add("java.util.List");

		retSet.add("org.evdevia.jdbc2xml.schema.ColumnInfo");
		retSet.add("org.evdevia.jdbc2xml.schema.ForeignKeyInfo");
		retSet.add("org.evdevia.jdbc2xml.schema.IndexInfo");
		retSet.add("org.evdevia.jdbc2xml.schema.PrimaryKeyInfo");
		retSet.add("org.evdevia.jdbc2xml.schema.TableInfo");

		return retSet;
	}

	/**
	 * @return Constant name that represents a specific table (entity).
	 */
	public static String getTableConstantName(Entity entity) {
		// For example, DB name "person" gives TB_PERSON.
		return "TB_" + entity.getDBName().toUpperCase();
	}

	/**
	 * @return Constant name that represents a specific attribute.
	 */
	public static String getAttributeConstantName(Entity entity, Attribute attribute) {
		// A double underscore separates the table part from the column part, as in
		// COL_PERSON__NAME.
		return "COL_" + entity.getDBName().toUpperCase() + "__" + attribute.getDBName().toUpperCase();
	}

	private String getPrimaryKeyConstantName(Entity entity) {
		// For example, DB name "person" gives PK_PERSON.
		return "PK_" + entity.getDBName().toUpperCase();
	}

	private String getForeignKeyConstantName(Entity entity, int number, Attribute attribute) {
		String name = "FK_" + number + "_" + entity.getDBName().toUpperCase() + "__" + attribute.getDBName().toUpperCase();
		// cut off names longer than the maximum identifier length
		if (name.length() > MAX_IDENTIFIER_LENGTH) {
			// The running number sits near the front of the name, so it survives the cut and keeps
			// truncated names apart.
			name = name.substring(0, MAX_IDENTIFIER_LENGTH);
		}
		return name;
	}

	private String getTableInfoLocalName(Entity entity) {
		return GeneratorHelper.getWithFirstCharLowered(entity.getCodeName());
	}

	/**
	 * The result is inserted verbatim as source text, so "null" becomes a Java null literal. An
	 * explicit type string yields a size only for names starting with lowercase "varchar" or
	 * "varbinary", taken between the first brackets: "varchar(100)" gives "100", while
	 * "VARCHAR(100)" gives "null". A matching prefix without brackets throws.
	 */
	private String getPrecision(Attribute attribute) {
		if (attribute.getDBTypeString()!=null){
			String dbTypeString = attribute.getDBTypeString();
			if (!dbTypeString.startsWith("varchar") && !dbTypeString.startsWith("varbinary")){
				return "null";
			} else {
				int beforeIndex = dbTypeString.indexOf("(");
				int afterIndex = dbTypeString.indexOf(")");
				if (beforeIndex!=-1 && afterIndex!=-1){
					String precisionString = dbTypeString.substring(beforeIndex+1,afterIndex);
					return precisionString;
				}
				throw new IllegalArgumentException("Expecting a string like varchar(100), was unable to locate the brackets in the string.");
			}
		} else if (attribute.getPrecision() != null) {
			return attribute.getPrecision().toString();
		}
		String codeType = attribute.getCodeType();
		int dbType = attribute.getDBType();
		if ("BigInteger".equals(codeType)) {
			return "40";
		}
		else if (dbType == Types.INTEGER) {
			return "10";
		} else if (dbType == Types.BIGINT) {
			return "20";
		} else if (dbType == Types.VARCHAR) {
			return "255";
		} else {
			return "null";
		}
	}

	private String getScale(Attribute attribute) {
		// Only BigInteger attributes get a scale of 0. All others get the source literal null.
		String codeType = attribute.getCodeType();
		if ("BigInteger".equals(codeType)) {
			return "0";
		}
		return "null";
	}

}
