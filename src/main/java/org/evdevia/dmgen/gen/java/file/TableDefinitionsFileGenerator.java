/*
 * Emits the Java source of a class that declares string constants for every database table and
 * column name, and whose constructor builds a TableInfo for each database entity with its columns,
 * foreign keys, primary key and indexes, then gathers them into a list returned by getSetup.
 * generate fixes the order of output: imports, class header, constants, the setup field, the
 * constructor body (writeTableInfos then writeTableSetup), the getter and the closing braces. All
 * text goes through the inherited writer and prefix methods, so each increasePrefix must be
 * matched by a decreasePrefix or a block end. fkCount is the only state that changes while
 * writing.
 */
package org.evdevia.dmgen.gen.java.file;

import java.io.PrintWriter;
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
 * Generate a java file that corresponds to table definitions.  It builds
 * the TableInfo setup that is used to generate the tables and writes
 * symbolic constants for the table and column names.
 */
public class TableDefinitionsFileGenerator extends AbstractJavaFileGenerator {

	/* The data model holds the entities, attributes and flags. */
	private DataModel dataModel = null;
	
	/* The class name to write */
	private String className = null;
	
	/**
	 * Used when the action has no maxIdentifierLength parameter; index names longer than the limit
	 * raise an error, while foreign key names are cut down to it.
	 */
	private static final int DEFAULT_MAX_IDENTIFIER_LENGTH = 30;

	/**
	 * Shared across all entities and never reset, so every foreign key written by this instance
	 * gets a distinct number, starting at 0.
	 */
	private int fkCount = 0;

	public TableDefinitionsFileGenerator(GeneratorAction action, DataModel dataModel, String className) {
		super(action);
		this.dataModel = dataModel;
		this.className = className;
	}

	/**
	 * Constants must come before the constructor that refers to them, and the getter is written
	 * only after the constructor block has been closed.
	 */
	@Override
	protected void generate(PrintWriter printWriter, String packageName) {
		writeln();
		writeIncludes(getIncludeClasses());
		writeln();
		writeClassDeclaration(className);
		writeln();
		writeConstants();
		writeMemberVariable("List<TableInfo>", "setup");
		writeln();

		writePublicDefaultConstructorStart(className);
		writeTableInfos();
		writeTableSetup();
		writeBlockEnd();

		writeln();
		writeSetupGetter();

		writeBlockEnd();
	}
	
	/**
	 * Write all the constants that represent table and attribute names.  
	 */
	private void writeConstants() {
		Iterator<Entity> entityIterator = dataModel.getDBEntityIterator();
		while (entityIterator.hasNext()) {
			Entity entity = entityIterator.next();

			// Entity constant.
			String dbName = entity.getDBName();
			// For an entity whose DB name is "orders", this writes a String member TB_ORDERS with
			// the value "orders".
			writeMemberVariable("public", true, true, "String", getTableConstantName(entity), "\"" + dbName + "\"");

			// Attribute constants.
			Iterator<Attribute> attrIter = entity.getNonTransientAttributeIteratorIncludingBaseEntities();
			while (attrIter.hasNext()) {
				Attribute attribute = attrIter.next();

				// Transient attributes get no constant, which matches the later steps that also
				// skip them.
				if (attribute.isTransient()) {
					continue;
				}
				
				String attributeDBName = attribute.getDBName();

				writeMemberVariable("public", true, true, "String", getAttributeConstantName(entity, attribute), "\"" + attributeDBName + "\"");

			} // end for attr iter

			writeln();
		} // end for entity iter
		writeln();
	}
	
	/**
	 * Write all the TableInfo instances.  
	 */
	private void writeTableInfos() {
		// With the hi-lo id generator, one extra table is written: a single non-nullable BIGINT
		// column NEXT_ID with precision 20, named after the data model setting or ID_GENERATOR
		// when that is null.
		if (dataModel.useHiLoIdGenerator()) {
			/* Create an ID_GENERATOR table for the id values */
			String idGeneratorTableName = dataModel.getIdGeneratorTableName() != null ? dataModel.getIdGeneratorTableName() : "ID_GENERATOR";
			writeVariableConstructorInitialisation("TableInfo", "idGenerator", "\"" + idGeneratorTableName + "\"");
			writePrefix();
			writer.println("idGenerator.setColumns(Arrays.asList(new ColumnInfo(\"NEXT_ID\", Types.BIGINT, 20, null, false, null)));");
			writePrefix();
			writer.println("idGenerator.setPrimaryKey(new PrimaryKeyInfo(\"PK_ID_GENERATOR_TABLE\", \"NEXT_ID\"));");
		}
		
		Iterator<Entity> entityIterator = dataModel.getDBEntityIterator();
		while (entityIterator.hasNext()) {
			Entity entity = entityIterator.next();

			/* Columns */
			/* Startup the table INFO */
			writeVariableConstructorInitialisation("TableInfo", getTableInfoLocalName(entity), getTableConstantName(entity));
			writePrefix();
			writer.println(getTableInfoLocalName(entity) + ".setColumns(Arrays.asList(new ColumnInfo[] {");
			increasePrefix();

			Iterator<Attribute> attrIter = entity.getNonTransientAttributeIteratorIncludingBaseEntities();
			while (attrIter.hasNext()) {
				Attribute attribute = attrIter.next();
				
				if (attribute.isTransient()) {
					continue;
				}

				String attributeConstant = getAttributeConstantName(entity, attribute);

				// A foreign key column takes its precision and scale from the referenced entity's
				// primary key, so it matches the key it points to; nullability and any explicit DB
				// type string still come from the attribute itself.
				Attribute usedAttribute = attribute;
				if (attribute.isForeignKeyAttribute()) {
					Entity fKeyEntity = attribute.getForeignKeyEntity();
					usedAttribute = fKeyEntity.getPrimaryKeyAttribute();
				}

				int attributeDBType;
				if (attribute.isForeignKeyAttribute()) {
					Entity fKeyEntity = attribute.getForeignKeyEntity();
					attributeDBType = fKeyEntity.getPrimaryKeyAttribute().getDBType();
				} else {
					attributeDBType = attribute.getDBType();
				}

				String dbType = null;
				// An explicit type string on the attribute takes priority over the numeric
				// java.sql.Types value chosen above.
				if (attribute.getDBTypeString() != null) {
					// Database specific type information.
					dbType = DBTypeTransformer.getDBTypeFromString(attribute.getDBTypeString());
				} else {
					// Standard type information like used in
					// java.sql.Types
					dbType = DBTypeTransformer.transformToString(attributeDBType);
				}

				String precision = getPrecision(usedAttribute);
				String scale = getScale(usedAttribute);

				String nullable = attribute.isNullable() ? "true" : "false";
				
				// No default values are generated.
				String defaultValue = "null";
				
				// Whether primary key.
				boolean primaryKey = attribute.isPrimaryKey();

				// Build statement.
				writePrefix();
				// The seven-argument ColumnInfo form, ending in "true", is written only for a
				// primary key column when neither the hi-lo nor the extern id generator is in use.
				if (primaryKey && !((dataModel.useHiLoIdGenerator() || dataModel.useExternIdGenerator()))) {
					writeConstructorCall("ColumnInfo", new String[] { attributeConstant, dbType, precision, scale, nullable, defaultValue, "true" });
				} else {
					writeConstructorCall("ColumnInfo", new String[] { attributeConstant, dbType, precision, scale, nullable, defaultValue });
				}
				// The lookahead decides between a separating comma and closing the array and the
				// setColumns call after the last column.
				if (attrIter.hasNext()) {
					writer.println(",");
				} else {
					decreasePrefix();
					writeln();
					writePrefix();
					writer.println("}));");
				}
			}
			
			/* Foreign keys */
			Iterator<Attribute> attrRelIter = entity.getNonTransientForeignKeyIteratorIncludingBaseEntities();
			// setForeignKeys is written only when the entity has at least one foreign key, so no
			// empty array is produced.
			boolean hasForeignKeys = attrRelIter.hasNext();
			if (hasForeignKeys) {
				writePrefix();
				writer.println(getTableInfoLocalName(entity) + ".setForeignKeys(Arrays.asList(new ForeignKeyInfo[] {");
				increasePrefix();
			}
			while (attrRelIter.hasNext()) {
				Attribute attribute = attrRelIter.next();
				
				if (attribute.isTransient()) {
					continue;
				}

				Entity fkEntity = attribute.getForeignKeyEntity();
				Attribute fkPkAttribute = fkEntity.getPrimaryKeyAttribute();
				
				// Post-increment: the first foreign key uses number 0, and the counter keeps
				// rising across entities.
				String fkName = "\"" + getForeignKeyConstantName(entity, fkCount++, attribute) + "\"";
				String fkColName = getAttributeConstantName(entity, attribute);
				String fkEntityName = getTableConstantName(fkEntity);
				String fkPKName = getAttributeConstantName(fkEntity, fkPkAttribute);
				
				writePrefix();
				writeConstructorCall("ForeignKeyInfo", new String[] { fkName, fkColName, fkEntityName, fkPKName });

				if (attrRelIter.hasNext()) {
					writer.println(",");
				} else {
					decreasePrefix();
					writeln();
					writePrefix();
					writer.println("}));");
				}
			}

			/* Primary keys */
			Attribute primaryKey = entity.getPrimaryKeyAttribute();
			// A PrimaryKeyInfo named PK_ plus the upper-cased table name is written only when the
			// entity has a non-transient primary key.
			if (primaryKey != null && !primaryKey.isTransient()) {
				writePrefix();
				writer.println(getTableInfoLocalName(entity) + ".setPrimaryKey(");
				increasePrefix();
				
				String pkName = "\"" + getPrimaryKeyConstantName(entity) + "\"";
				String pkColName = getAttributeConstantName(entity, primaryKey);

				writePrefix();
				writeConstructorCall("PrimaryKeyInfo", new String[] { pkName, pkColName });
				
				decreasePrefix();
				writeln();
				writePrefix();
				writer.println(");"); 
			}
			
			/* Index rules. Loop through attributes, looking for indexes. */
			Iterator<Attribute> attributeIterator = entity.getAllAttributesIncludingBaseEntities().iterator();
			
			while (attributeIterator.hasNext()) {
				Attribute attribute = attributeIterator.next();
				
				if (attribute.isTransient()) {
					continue;
				}
				
				// Only attributes flagged for an index get one here; composite indexes come from
				// the entity's Index list below.
				if (! attribute.createIndex()) {
					continue;
				}
				
				String attributeDBName = attribute.getDBName();
				String attributeConstantName = getAttributeConstantName(entity, attribute);
				String entityDBName = entity.getDBName();
				String indexName;
				if (attribute.getIndexName() != null) {
					indexName = attribute.getIndexName();
				} else {
					// Default name example: entity "orders" with attribute "status" gives
					// ORDERS_STATUS_INDEX, which has 19 characters.
					indexName = (entityDBName + "_" + attributeDBName + "_index").toUpperCase();
				}
				// Explicit and default names are both checked; unlike foreign key names, an index
				// name that is too long stops generation instead of being shortened.
				if (indexName.length() > getMaxIdentifierLength()) {
					throw new RuntimeException("Index name [" + indexName + "] is longer than [" + getMaxIdentifierLength() + "] characters.  Please specify a shorter name using attribute indexName.");
				}
				writePrefix();
				// The unique flag is written as a literal true or false, and the last IndexInfo
				// argument is always an empty string.
				String uniqueString = attribute.hasUniqueIndex() ? "true" : "false";
				writer.println(getTableInfoLocalName(entity) + ".addIndex(new IndexInfo(\"" + indexName + "\", " + attributeConstantName + ", " + uniqueString + ", \"\"));");
			}
			
			/* Index rules from entity indices. */
			Iterator<Index> indexIterator = entity.getAllIndices().iterator();
			
			while (indexIterator.hasNext()) {
				Index index = indexIterator.next();
				
				String indexName = index.getName();
				boolean isUnique = index.isUnique();
				List<Attribute> attributes = index.getAttributes();
				String columnString = "";
				
				boolean first = true;
				
				// The column list is built as a Java expression joining constants with +","+, for
				// example COL_A__X+","+COL_A__Y, which the generated class evaluates to the
				// comma-separated column names; transient attributes are dropped.
				for (Attribute attribute : attributes) {
					if (attribute.isTransient()) {
						continue;
					}
					String attributeConstant = getAttributeConstantName(entity, attribute);
					if (!first) {
						columnString += "+\",\"+";
					} else {
						first = false;
					}
					columnString += attributeConstant;
				}
				writePrefix();
				// Names from entity indices are written as given, with no length check.
				writer.println(getTableInfoLocalName(entity) + ".addIndex(new IndexInfo(\"" + indexName + "\", " + columnString + ", " + isUnique + ", \"\"));");
			}
			
			writer.println();
		} 
	}
	
	/**
	 * Write the final assignment of the arrays.
	 */
	private void writeTableSetup() {
		
		writePrefix();
		writer.println("this.setup = Arrays.asList(");
		increasePrefix();
		
		Iterator<Entity> entityIterator = dataModel.getDBEntityIterator();

		// The iterator is created first so its hasNext can tell whether idGenerator is the last
		// list element and must close the call; idGenerator always comes first in the list,
		// followed by the entities in iterator order.
		if (dataModel.useHiLoIdGenerator()) {
			writePrefix();
			writer.println("idGenerator" + (entityIterator.hasNext() ? "," : ");"));
		}
		
		while (entityIterator.hasNext()) {
			Entity entity = entityIterator.next();
			writePrefix();
			writer.println(getTableInfoLocalName(entity) + (entityIterator.hasNext() ? "," : ");"));
		}
		decreasePrefix();
	}

	private void writeSetupGetter() {
		writePrefix();
		// Returns the list that the constructor assigned to setup.
		writer.println("public List<TableInfo> getSetup() {");
		increasePrefix();
		writePrefix();
		writer.println("return this.setup;");
		writeBlockEnd();
	}

	private Set<String> getIncludeClasses() {
		
		// Every import needed by the generated code: the JDBC type codes, Arrays and List, and the
		// schema classes it instantiates.
		Set<String> retSet = new HashSet<String>();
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
	 * Return a constant name for a table.
	 * 
	 * @param entity
	 * @return a constant name for a table.
	 */
	public static String getTableConstantName(Entity entity) {
		// Example: DB name "orders" gives TB_ORDERS.
		return "TB_" + entity.getDBName().toUpperCase();
	}

	/**
	 * Return a constant name for a attribute.
	 * 
	 * @param entity
	 * @param attribute
	 * @return a constant name for a attribute.
	 */
	public static String getAttributeConstantName(Entity entity, Attribute attribute) {
		// A double underscore separates table and column, for example COL_ORDERS__CUSTOMER_ID, so
		// names that differ only in where the table name ends stay distinct.
		return "COL_" + entity.getDBName().toUpperCase() + "__" + attribute.getDBName().toUpperCase();
	}
	
	
	/**
	 * Return a name for a primary key.
	 * @param entity
	 * @return a name for a primary key.
	 */
	private String getPrimaryKeyConstantName(Entity entity) {
		return "PK_" + entity.getDBName().toUpperCase();
	}

	/**
	 * Return a name for a foreign key.
	 * @param entity
	 * @return a name for a foreign key.
	 */
	private String getForeignKeyConstantName(Entity entity, int number, Attribute attribute) {
		// Example with the default limit of 30: FK_3_CUSTOMER_ORDERS__SHIPPING_ADDRESS_ID has 41
		// characters and is cut to FK_3_CUSTOMER_ORDERS__SHIPPING; the leading number keeps cut
		// names apart.
		String name = "FK_" + number + "_" + entity.getDBName().toUpperCase() + "__" + attribute.getDBName().toUpperCase();
		
		if (name.length() > getMaxIdentifierLength()) {
			name = name.substring(0, getMaxIdentifierLength());
		}
		
		return name;
	}

	/**
	 * Return the name of the local TableInfo variable within a method.
	 * @param entity
	 * @return the name of the local TableInfo variable within a method.
	 */
	private String getTableInfoLocalName(Entity entity) {
		// The local variable name comes from the entity's code name rather than its DB name, and
		// must be the same in writeTableInfos and writeTableSetup.
		return GeneratorHelper.getWithFirstCharLowered(entity.getCodeName());
	}
	
	/**
	 * Return the precision element.
	 * 
	 * @param attribute
	 * @return the precision element.
	 */
	private String getPrecision(Attribute attribute) {
		
		// Order of precedence: an explicit type string, then an explicit precision, then a default
		// chosen from the code type or DB type.
		if (attribute.getDBTypeString() != null) {
			
			String dbTypeString = attribute.getDBTypeString();
			
			// The prefix test is case-sensitive, and any other type string yields "null" with no
			// attempt to parse it.
			if (!dbTypeString.startsWith("varchar") && !dbTypeString.startsWith("varbinary")) {
				return "null";
			}
			
			int beforeIndex = dbTypeString.indexOf("(");
			int afterIndex = dbTypeString.indexOf(")");
			
			if (beforeIndex != -1 && afterIndex != -1) {
				// Takes the text between the first "(" and the first ")", so "varchar(100)" gives
				// "100".
				String precisionString = dbTypeString.substring(beforeIndex + 1, afterIndex);
				return precisionString;
			}
			
			throw new IllegalArgumentException("Expecting a string like varchar(100), was unable to locate the brackets in the string.");
		}
			
		if (attribute.getPrecision() != null) {
			return attribute.getPrecision().toString();
		}
				
		String codeType = attribute.getCodeType();
		int dbType = attribute.getDBType();

		// Defaults: BigInteger gets 40, INTEGER 10, BIGINT 20 and VARCHAR 255; every other type
		// gets "null".
		if ("BigInteger".equals(codeType)) {
			return "40";
		} if (dbType == java.sql.Types.INTEGER) {
			return "10";
		} else if (dbType == java.sql.Types.BIGINT) {
			return "20";
		} else if (dbType == java.sql.Types.VARCHAR) {
			return "255";
		}

		return "null";
	}

	private String getScale(Attribute attribute) {
		String codeType = attribute.getCodeType();
		// Only the BigInteger code type gets a scale, 0; all others get "null".
		if ("BigInteger".equals(codeType)) {
			return "0";
		}
		
		return "null";
	}
	
	/**
	 * Get the maximum identifier name length.
	 * @return the maximum identifier name length.
	 */
	private int getMaxIdentifierLength() {
		// Read again on every call; a value that is not a number makes Integer.valueOf throw
		// NumberFormatException.
		String maxIdentifierLengthValue = action.getParameterValue("maxIdentifierLength");
		
		return maxIdentifierLengthValue != null ? Integer.valueOf(maxIdentifierLengthValue) : DEFAULT_MAX_IDENTIFIER_LENGTH;
	}
}
