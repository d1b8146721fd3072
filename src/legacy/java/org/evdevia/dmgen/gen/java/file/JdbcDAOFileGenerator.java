/*
 * Writes the Java source of a JDBC data access class for one entity of a data model, steered by
 * the generator action's parameters. generate prints the imports from getIncludeClasses, a class
 * declaration extending AbstrIdDAO for the entity, and then a fixed sequence of members:
 * constructor, encoding helpers, select clause builders, result set and statement mappers, join
 * DTO fillers, configured deletes, referring-instance queries, joins, foreign key lookups and
 * optional update guards and import/export methods. All output goes through the inherited writer
 * and indentation prefix, so each writer method must leave the prefix balanced for the next one.
 */
package org.evdevia.dmgen.gen.java.file;

import java.io.PrintWriter;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.evdevia.dmgen.common.AbstractJavaFileGenerator;
import org.evdevia.dmgen.common.GeneratorException;
import org.evdevia.dmgen.config.GeneratorAction;
import org.evdevia.dmgen.gen.java.common.GeneratorHelper;
import org.evdevia.dmgen.gen.java.concept.DAOInterfaceConceptGenerator;
import org.evdevia.dmgen.gen.java.concept.JdbcDAOConceptGenerator;
import org.evdevia.dmgen.input.DmGenConfigParser;
import org.evdevia.dmutils.api.common.DBTypeHelper;
import org.evdevia.dmutils.api.model.Attribute;
import org.evdevia.dmutils.api.model.ConstCondition;
import org.evdevia.dmutils.api.model.DAO;
import org.evdevia.dmutils.api.model.DataModel;
import org.evdevia.dmutils.api.model.DeleteByAttributes;
import org.evdevia.dmutils.api.model.Entity;
import org.evdevia.dmutils.api.model.GetReferringInstances;
import org.evdevia.dmutils.api.model.Join;
import org.evdevia.dmutils.api.model.JoinCondition;
import org.evdevia.dmutils.api.model.JoinDto;
import org.evdevia.dmutils.api.model.JoinDtoEntity;
import org.evdevia.dmutils.api.model.JoinParameter;
import org.evdevia.dmutils.api.model.ValueCondition;
import org.evdevia.util.lang.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the model and the entity for one generated file; the inherited action supplies the
 * parameters that the option helpers below read on every call.
 */
public class JdbcDAOFileGenerator extends AbstractJavaFileGenerator {

    /**
     * Progress of join DTO generation is logged under a fixed logger name string rather than one
     * taken from this class.
     */
    private static final Logger       log        = LoggerFactory.getLogger("org.evdevia.dmutils.impl.spec.DmGenInputParser");
    private DataModel                 dataModel  = null;
    private Entity                    entity     = null;

    /**
     * Only a null model is rejected, and only after both fields are set; a null entity passes here
     * and first fails when generate reads its attributes.
     */
    public JdbcDAOFileGenerator(final GeneratorAction action, final DataModel dataModel, final Entity entity) {
        super(action);
        this.dataModel = dataModel;
        this.entity = entity;

        if (this.dataModel == null)
            throw new GeneratorException("No DataModel given.");
    }

    /**
     * True only when the mark-partial-DTOs parameter is exactly "true"; any other value, or no
     * value, leaves out the partial-instance update guards and the Collection and Iterator imports
     * they use.
     */
    private boolean markPartialDtos() {
        return action.getParameterValue(DmGenConfigParser.getMarkPartialDtosParamName()) != null &&
                "true".equals(action.getParameterValue(DmGenConfigParser.getMarkPartialDtosParamName()));
    }

    /**
     * Unlike the other flags this one defaults to on: import/export support is enabled when the
     * parameter is absent and disabled only when it is present with a value other than "true". It
     * controls both the extra ImportExportDAO interface and the getPrimaryKeys and insertOrUpdate
     * members.
     */
    private boolean supportImpExp() {
        return ! action.hasParameterValue(DmGenConfigParser.getSupportImpExpParamName())
                || action.getParameterValue(DmGenConfigParser.getSupportImpExpParamName()).equals("true");
    }

    /**
     * Off unless the parameter equals "true"; the same test also decides whether the Set and
     * HashSet imports needed by the union helpers are added.
     */
    private boolean generateSelectForUnion() {
        return "true".equals(action.getParameterValue(DmGenConfigParser.getGenerateSelectForUnionParamName()));
    }

    private String getEntityVocClassName() {
        return action.getParameterValue(DmGenConfigParser.getEntityVocClassParamName());
    }

    @Override
    protected void generate(final PrintWriter printWriter, final String packageName) {
        // The primary-key-first list is fetched once and reused for the constructor's column
        // names, both select clauses, both result set fillers and fillPreparedStatementFromDto, so
        // column positions agree across all of them; the primary key is always column or parameter
        // 1.
        List<Attribute> attributeList = entity.getAllAttributesIncludingBaseEntitiesPKFirst();

        writeln();
        writeIncludes(getIncludeClasses());
        writeln();
        writeln();

        {
            // The generated class becomes abstract only when the entity has a DAO configuration
            // that marks it abstract.
            final boolean abstractDAO = entity.getDAO() != null && entity.getDAO().isAbstract();
            final String entityCodeName = entity.getCodeName();

            String[] interfaces;
            // With import/export support the class implements ImportExportDAO in addition to the
            // entity's own DAO interface.
            if (supportImpExp()) {
                interfaces = new String[] { DAOInterfaceConceptGenerator.getDAOInterfaceName(entity), "ImportExportDAO" };
            }
            else {
                interfaces = new String[] { DAOInterfaceConceptGenerator.getDAOInterfaceName(entity) };
            }

            // The superclass is parameterised with the entity's code name, e.g.
            // AbstrIdDAO<Customer>; the class body opened here is closed by the final
            // writeBlockEnd of this block.
            writeClassDeclaration("public", abstractDAO, JdbcDAOConceptGenerator.getJdbcDAOName(entity), "AbstrIdDAO<"
                    + entityCodeName + ">", interfaces);

            // Members are emitted in this fixed order, each followed by a blank line; changing the
            // order only moves members in the generated file, since Java does not depend on member
            // order.
            writeConstructor(abstractDAO, attributeList);
            writeln();
            writeGetStringWithoutExceptionsMethod();
            writeln();
            writeGetBytesWithoutExceptionsMethod();
            writeln();
            writeSelectNullClauseMethod(attributeList);
            writeln();
            writeSelectDtoClauseMethod(attributeList);
            writeln();
            writeSelectDtoClauseWithPrefixMethod(attributeList);
            writeln();
            writeFillDtoFromResultSetMethod(attributeList);
            writeln();
            writeStaticFillDtoFromResultSetMethod(attributeList);
            writeln();
            writeDtoNumberOfAttributesMethod();
            writeln();
            // Each configured fill DTO gets a static filler here; writeJoinMethods later calls
            // such fillers by name, possibly on another generated DAO class.
            writeFillJoinDtoMethods();
            writeln();
            writeDeleteByAttributesMethods();
            writeln();
            writeGetReferringInstancesMethods();
            writeln();

            writeSelectForUnionMethods();
            writeln();

            // The guarded update overrides exist only when partial DTO marking is on, matching the
            // conditional imports in getIncludeClasses.
            if (markPartialDtos()) {
                writeUpdateMethod();
                writeUpdateBatchMethod();
            }
            writeJoinDtoSelectMethods();
            writeln();
            writeFillPreparedStatementMethod(attributeList);
            writeln();
            writeGetByForeignKeyMethods();
            writeGetByMultipleForeignKeysMethods();
            writeJoinMethods();

            // Both import/export members need a primary key and throw GeneratorException when the
            // entity has none.
            if (supportImpExp()) {
                writeGetPrimaryKeysMethod();
                writeln();
                writeInsertOrUpdateByMapMethod();
                writeln();
            }

            writeBlockEnd();
        }

    }

    /**
     * Emits a public no-argument constructor whose super call passes the entity class, the primary
     * key's code name as a string literal, the table name, and then one column name per attribute.
     * With a configured table definitions class such as a.b.Tables the table and columns are
     * written as Tables constants; otherwise they are quoted DB names. Only the last column omits
     * its trailing comma, so the argument list closes cleanly with ");".
     */
    private void writeConstructor(final boolean abstractDAO, final List<Attribute> attributeList) {
        final String entityCodeName = entity.getCodeName();

        writePublicDefaultConstructorStart(JdbcDAOConceptGenerator.getJdbcDAOName(entity));
        writePrefix();
        writer.println("super(" + entityCodeName + ".class,");

        increasePrefix();
        final String tableDefinitionsShortName = getTableDefinitionsShortName();

        writePrefix();
        // An entity without a primary key attribute fails here with a NullPointerException when
        // its code name is read.
        final Attribute primaryKeyAttribute = entity.getPrimaryKeyAttribute();
        writer.println("\"" + primaryKeyAttribute.getCodeName() + "\", ");

        writePrefix();
        if (tableDefinitionsShortName != null) {
            writer.println(tableDefinitionsShortName + "." + TableDefinitionsFileGenerator.getTableConstantName(entity) + ",");
        }
        else {
            writer.println("\"" + entity.getDBName() + "\",");
        }

        // Columns follow the shared attribute order, so the superclass receives them in the same
        // order that fillPreparedStatementFromDto binds its parameters.
        for (int n = 0; n < attributeList.size(); n++) {
            final Attribute attribute = attributeList.get(n);

            final String commaPostfix = (n < attributeList.size() - 1 ? "," : "");
            writePrefix();

            if (tableDefinitionsShortName != null) {
                writer.println(tableDefinitionsShortName + "."
                        + TableDefinitionsFileGenerator.getAttributeConstantName(entity, attribute) + commaPostfix);

            }
            else {
                writer.println("\"" + attribute.getDBName() + "\"" + commaPostfix);
            }
        }
        writePrefix();
        writer.println(");");
        decreasePrefix();
        writeBlockEnd();
    }

    /**
     * Builds the Java expression that reads one column. indexStr is pasted verbatim, so
     * "++columnIndex" advances a counter in the generated code while "1" reads a fixed column.
     * Cases are tried in order: CHAR with array depth 1 is read as bytes, decoded as UTF-8 only
     * for a String code type; BigInteger goes through getBigDecimal; helper-backed types use
     * JDBCHelper; anything else uses a plain ResultSet getter. Example: a BIGINT attribute with
     * "++columnIndex" yields JDBCHelper.getLong(rs, ++columnIndex).
     */
    private String getFetchFromResultSetString(final Attribute attribute, final String indexStr) {
        final String attributeCodeType = attribute.getCodeType();
        final Class<?> codeTypeClass = attribute.getCodeTypeClass();
        final int attributeDBType = attribute.getDBType();
        final Integer arrayDepth = attribute.getArrayDepth();

        if (attributeDBType == Types.CHAR  && arrayDepth != null && arrayDepth.intValue() == 1) {
            if (String.class == codeTypeClass) {
                return "getStringWithoutException(rs.getBytes(" + indexStr + "))";
            }
            return "rs.getBytes(" + indexStr + ")";
        }

        if ("BigInteger".equals(attributeCodeType)) {
            // The Optional chain keeps a SQL NULL as null instead of calling toBigInteger on it.
            return "java.util.Optional.ofNullable(rs.getBigDecimal(" + indexStr + ")).map(java.math.BigDecimal::toBigInteger).orElse(null)";
        }

        final boolean needsJDBCHelper = needsJDBCHelper(attribute);
        if (needsJDBCHelper) {
            final String jdbcHelperGetterMethod = getJDBCHelperGetterMethod(attribute.getCodeTypeString(), attributeDBType);
            return jdbcHelperGetterMethod + "(rs, " + indexStr + ")";
        }
        // Reached only for attributes needsJDBCHelper rejects, so in practice VARCHAR gives
        // rs.getString and DATE gives rs.getDate; any other DB type makes
        // getResultSetMethodPostfix throw a GeneratorException and stops generation.
        final String jdbcResultSetGetter = getResultSetGetterMethod(attribute.getCodeTypeString(), attributeDBType);
        return "rs." + jdbcResultSetGetter + "(" + indexStr + ")";
    }

    /**
     * The generated helper returns null for null input and otherwise decodes UTF-8; the checked
     * UnsupportedEncodingException is rethrown as RuntimeException so the generated mappers need
     * not declare it, and that exception class is therefore always imported.
     */
    private void writeGetStringWithoutExceptionsMethod() {
        writePrefix();
        writer.println("private static String getStringWithoutException(byte[] data) {");
        increasePrefix();

        writePrefix();
        writer.println("if (data == null) return null;");
        writePrefix();
        writer.println("try {");
        increasePrefix();
        writePrefix();
        writer.println("return new String(data, \"UTF-8\");");
        decreasePrefix();
        writePrefix();
        // The try block's closing brace and the catch clause share one line; the two writeBlockEnd
        // calls below close the catch block and then the method.
        writer.println("} catch(UnsupportedEncodingException e) {");
        increasePrefix();
        writePrefix();
        writer.println("throw new RuntimeException(e);");
        writeBlockEnd();

        writeBlockEnd();
    }

    /**
     * Encoding counterpart for writing CHAR arrays. The generated method has no null check of its
     * own; fillPreparedStatementFromDto tests the getter for null before calling it.
     */
    private void writeGetBytesWithoutExceptionsMethod() {
        writePrefix();
        writer.println("private static byte[] getBytesWithoutException(String s) {");
        increasePrefix();

        writePrefix();
        writer.println("try {");
        increasePrefix();
        writePrefix();
        writer.println("return s.getBytes(\"UTF-8\");");
        decreasePrefix();
        writePrefix();
        writer.println("} catch(UnsupportedEncodingException e) {");
        increasePrefix();
        writePrefix();
        writer.println("throw new RuntimeException(e);");
        writeBlockEnd();

        writeBlockEnd();
    }

    private void writeSelectNullClauseMethod(final List<Attribute> attributeList) {
        // returns NULL, NULL, NULL  to display them for a left out instance

        writePrefix();
        // One NULL per attribute, e.g. three attributes give "NULL, NULL, NULL " with a trailing
        // space, so the placeholder list has exactly as many columns as getSelectClauseForDto.
        writer.println("public static String getSelectNullClauseForDto() {");
        increasePrefix();
        
        writePrefix();
        writer.print("return \"");
        for (int n = 0; n < attributeList.size(); n++) {
            writer.print ("NULL" + (n < attributeList.size() - 1 ? ", " : ""));
        }
        writer.println(" \";");
        writeBlockEnd();
    }

    private void writeSelectDtoClauseMethod(final List<Attribute> attributeList) {
        // e.g. TABLE.ID, TABLE.CODE_NAME
        final String entityLocalName = entity.getDBName();

        writePrefix();
        writer.println("public static String getSelectClauseForDto() {");
        increasePrefix();

        writePrefix();
        writer.print("return \"");
        for (int n = 0; n < attributeList.size(); n++) {
            final Attribute attribute = attributeList.get(n);
            final String attributeDBName = attribute.getDBName();

            // Columns are qualified with the table's DB name in the shared order, e.g.
            // CUSTOMER.ID, CUSTOMER.NAME, and the literal ends with a space before its closing
            // quote.
            writer.print(entityLocalName + "." + attributeDBName + (n < attributeList.size() - 1 ? ", " : ""));
        }

        writer.println(" \";");
        writeBlockEnd();
    }

    private void writeSelectDtoClauseWithPrefixMethod(final List<Attribute> attributeList) {
        // e.g. entityLocalName.ID, entityLocalName.CODE_NAME

        writePrefix();
        // Here the qualifier is a runtime argument, so the generated body concatenates it in front
        // of every column. For columns ID and NAME it reads: return entityLocalName + ".ID, " +
        // entityLocalName + ".NAME ";
        writer.println("public static String getSelectClauseForDto(String entityLocalName) {");
        increasePrefix();

        writePrefix();
        writer.print("return ");
        for (int n = 0; n < attributeList.size(); n++) {
            final Attribute attribute = attributeList.get(n);
            final String attributeDBName = attribute.getDBName();

            // Every element but the last closes its literal with ', "' and opens the next
            // concatenation with '+'; the final println supplies the closing space, quote and
            // semicolon.
            writer.print("entityLocalName + \"." + attributeDBName + (n < attributeList.size() - 1 ? ", \" + " : ""));
        }

        writer.println(" \";");
        writeBlockEnd();
    }
    
    /**
     * Emits the protected instance mapper: a local counter starting at 0 is pre-incremented once
     * per attribute, so columns are read from 1 upward in attribute order.
     */
    private void writeFillDtoFromResultSetMethod(final List<Attribute> attributeList) {
        final String entityCodeName = entity.getCodeName();

        writePrefix();
        writer.println("protected " + entityCodeName + " fillDtoFromResultSet(ResultSet rs) throws SQLException {");
        increasePrefix();

        writePrefix();
        writer.println("int columnIndex = 0;");
        
        writeFillDtoMethodBody(entityCodeName, attributeList, "++columnIndex");
        
        writeBlockEnd();
    }
    
    private void writeStaticFillDtoFromResultSetMethod(final List<Attribute> attributeList) {
        final String entityCodeName = entity.getCodeName();

        writePrefix();
        // The static variant threads the position through an AtomicInteger, so successive calls on
        // one row continue where the previous mapping stopped; after a three-attribute entity the
        // counter is 3 and the next call starts reading at column 4.
        writer.println("public static " + entityCodeName + " fill" + entityCodeName + "FromResultSet(ResultSet rs, AtomicInteger columnIndex) throws SQLException {");
        increasePrefix();

        writeFillDtoMethodBody(entityCodeName, attributeList, "columnIndex.incrementAndGet()");
        
        writeBlockEnd();
        

        writePrefix();
        writer.println("public static " + entityCodeName + " fill" + entityCodeName + "FromResultSet(ResultSet rs) throws SQLException {");
        increasePrefix();

        writePrefix();
        // The one-argument overload starts a fresh counter at 0, reading the entity from column 1.
        writer.println("return fill" + entityCodeName + "FromResultSet(rs, new AtomicInteger(0));");
        
        writeBlockEnd();
    }

    /**
     * Shared body for both fillers: creates an instance through the default constructor, writes
     * one setter call per attribute whose argument is the fetch expression built with the given
     * increment expression, and returns the instance. Since the increment runs once per generated
     * setter call, the attribute order here fixes the column order.
     */
    private void writeFillDtoMethodBody(String entityCodeName, List<Attribute> attributeList, String increment) {
        String retValueName = writeVariableDefaultConstructorInitialisation(entityCodeName);

        for (Attribute attribute : attributeList) {
            final String attributeCodeName = attribute.getCodeName();
            final String setterName = getSetterName(attributeCodeName);

            final String paramValue = getFetchFromResultSetString (attribute, increment);

            writeSetterInvocation(retValueName, setterName, paramValue);
        }
        
        writeReturnStatement(retValueName);
    }

    private void writeFillJoinDtoMethods() {
        log.info("Starting writeFillJoinDtoMethods");

        // Without a DAO configuration no fill DTO methods are produced; otherwise every configured
        // fill DTO gets a static filler plus a count method fed by the number of setter calls the
        // filler wrote, so the two stay consistent.
        if (entity.getDAO() != null) {
            final Set<String> fillJoinDtos = entity.getDAO().getFillDtos();
            for (String fillJoinDtoName : fillJoinDtos) {
                final JoinDto joinDto = dataModel.getJoinDtoByName(fillJoinDtoName);
                final int numberOfAttributes = writeFillJoinDtoMethod(joinDto);
                writeJoinDtoNumberOfAttributesMethod(joinDto, numberOfAttributes);
            }
        }
    }

    private String getFillJoinDtoMethodName(final JoinDto joinDto) {
        final String joinDtoCodeName = joinDto.getName();
        // The name depends only on the join DTO, so writeJoinMethods can rebuild the same name to
        // call the filler.
        return "fill" + joinDtoCodeName + "FromResultSet";
    }

    private String getNumberOfJoinDtoAttributesMethodName(final JoinDto joinDto) {
        final String joinDtoCodeName = joinDto.getName();
        return "getNumberOf" + joinDtoCodeName + "Attributes";
    }

    /**
     * Emits a static filler for a join DTO and returns how many attributes it mapped. Local names
     * are walked in iterator order, transient entities are skipped, and each attribute is read
     * from the next column starting at 1 and stored through a setter named after the local code
     * name plus attribute name, as JoinDtoFileGenerator composes it.
     */
    private int writeFillJoinDtoMethod(final JoinDto joinDto) {
        final String joinDtoCodeName = joinDto.getName();

        log.info("Starting writeFillJoinDtoMethod");
        writeln();
        writePrefix();
        writer.println("public static " + joinDtoCodeName + " " + getFillJoinDtoMethodName(joinDto) + "(ResultSet rs) throws SQLException {");
        increasePrefix();

        writePrefix();
        writer.println("int columnIndex = 0;");

        final String retValueName = writeVariableDefaultConstructorInitialisation(joinDtoCodeName);

        int n = 0;
        final Iterator<String> localNameIterator = joinDto.getLocalCodeNameIterator();
        while (localNameIterator.hasNext()) {
            final String localCodeName = localNameIterator.next();
            // This local shadows the entity field, so inside the loop entity means the joined
            // entity rather than the one the DAO is generated for.
            Entity entity = joinDto.getEntityByLocalCodeName(localCodeName);
            if (entity.isTransient())
                continue;

            log.info("Starting writeFillJoinDtoMethod for localName " + localCodeName);

            final Iterator<Attribute> attributeIterator = joinDto.getAttributeIteratorByLocalCodeName(localCodeName);

            while (attributeIterator.hasNext()) {
                Attribute attribute = attributeIterator.next();
                final String attributeName = attribute.getCodeName();
                final String fullMemberName = JoinDtoFileGenerator.getFullMemberVariableName(localCodeName, attributeName);
                final String setterName = getSetterName(fullMemberName);

                final String paramValue = getFetchFromResultSetString(attribute,"++columnIndex");

                writeSetterInvocation(retValueName, setterName, paramValue);

                n++;
            }
        }

        writeReturnStatement(retValueName);

        writeBlockEnd();

        // Returned count equals the number of setter calls written, i.e. the columns this filler
        // consumes.
        return n;
    }

    private void writeDeleteByAttributesMethods() {
        if (entity.getDAO() != null) {
            final List<DeleteByAttributes> deleteByAttributesLists = entity.getDAO().getDeleteByAttributes();

            for (DeleteByAttributes deleteByAttributes : deleteByAttributesLists) {
                writeDeleteByAttributeMethod(deleteByAttributes);
            }
        }
    }

    /**
     * Emits a void method, named by the configuration, taking one final parameter per listed
     * attribute (looked up including base entities). It runs DELETE FROM <table> WHERE A = ? AND B
     * = ? and binds the arguments in the same order. Example: attributes OWNER_ID and TYPE_ID give
     * "DELETE FROM T WHERE OWNER_ID = ? AND TYPE_ID = ? ".
     */
    private void writeDeleteByAttributeMethod(final DeleteByAttributes deleteByAttributes) {
        final String name = deleteByAttributes.getName();

        final List<String> attributeCodeNames = deleteByAttributes.getAttributes();

        final List<Attribute> attributes = new ArrayList<Attribute>();
        for (String attributeCodeName : attributeCodeNames) {
            Attribute attribute = entity.getAttributeByCodeNameIncludingBaseEntities(attributeCodeName);
            attributes.add(attribute);
        }

        writeln();
        writePrefix();
        writer.print("public void " + name + "(");
        for (int n = 0; n < attributes.size(); n++) {
            Attribute attribute = attributes.get(n);
            String type = attribute.getCodeType();

            writer.print("final " + type + " " + attribute.getCodeName());
            if (n < attributes.size() - 1) {
                writer.print(", ");
            }
        }
        writer.println(") {");
        increasePrefix();

        writeln();
        writePrefix();

        writer.print("String sql = \"DELETE FROM " + entity.getDBName() + " WHERE ");
        for (int n = 0; n < attributes.size(); n++) {
            Attribute attribute = attributes.get(n);
            writer.print(attribute.getDBName() + " = ? ");
            if (n < attributes.size() - 1) {
                writer.print("AND ");
            }
        }
        writer.println("\";");

        writeln();
        writePrefix();
        writer.println("performWithPreparedStatement(sql, new JdbcPreparedStatementAction<Void>() {");
        increasePrefix();

        writePrefix();
        writer.println("public Void perform(PreparedStatement statement) throws Exception {");
        increasePrefix();
        writeln();
        writePrefix();
        // Parameter positions start at 1 and follow the attribute order used for the WHERE clause,
        // so the nth argument binds the nth placeholder.
        writer.println("int currIndex = 1;");

        for (int n = 0; n < attributes.size(); n++) {
            writePrefix();
            Attribute attribute = attributes.get(n);
            final int attributeDBType = attribute.getDBType();
            // Only BIGINT attributes can be bound, through setLong; any other DB type aborts
            // generation with an UnsupportedOperationException.
            if (attributeDBType != Types.BIGINT) {
                throw new UnsupportedOperationException("Attribute [" + attribute.getCodeName() + "] has not yet supported type [" + attributeDBType);
            }

            writer.println("statement.setLong(currIndex++, " + attribute.getCodeName() + ");");
        }

        writeln();
        writePrefix();
        writer.println("statement.execute();");

        // The action is typed Void, so the generated perform method returns null after executing
        // the delete.
        writeReturnStatement("null");

        writeBlockEnd();

        decreasePrefix();
        writePrefix();
        writer.println("});");

        writeBlockEnd();
    }

    private void writeGetReferringInstancesMethods() {
        if (entity.getDAO() != null) {
            final List<GetReferringInstances> getReferringInstancesList = entity.getDAO().getGetReferringInstances();
            // A null list is treated like an empty one and produces no methods.
            if (getReferringInstancesList == null)
                return;

            for (GetReferringInstances getReferringInstances : getReferringInstancesList) {
                writeGetReferringInstancesMethod(getReferringInstances);
            }
        }
    }

    /**
     * Collects every foreign key, in all concrete, non-transient entities of the model including
     * their base entity attributes, whose target entity has this entity's code name. When the
     * configuration restricts entity code names, only those referring entities are kept; a null
     * map keeps all of them. The collected pairs then drive both the SQL text and its parameter
     * binding.
     */
    private void writeGetReferringInstancesMethod(GetReferringInstances getReferringInstances) {
        final String name = getReferringInstances.getName();
        Map<String, Entity> entityCodeNameToEntity = getReferringInstances.getEntityCodeNameToEntity();

        // find all foreign keys in the model that refer to this entity
        List<Pair<Entity, Attribute>> matchingForeignKeyPairs = new ArrayList<Pair<Entity, Attribute>>();
        List<Entity> entities = dataModel.getAllEntities();
        for (Entity currEntity : entities) {
            if (currEntity.isAbstract() || currEntity.isTransient())
                continue;
            List<Attribute> attributes = currEntity.getAllAttributesIncludingBaseEntities();
            for (Attribute attribute : attributes) {
                // check if is foreign key attribute
                if (attribute.isForeignKeyAttribute() && attribute.getForeignKeyEntity() != null) {
                    // check that is foreign key attribute to current entity
                    if (attribute.getForeignKeyEntity().getCodeName().equals(entity.getCodeName())) {

                        // check that the entity is included in given entity code names
                        if (entityCodeNameToEntity == null || entityCodeNameToEntity.containsKey(currEntity.getCodeName())) {
                            matchingForeignKeyPairs.add(new Pair<Entity, Attribute>(currEntity, attribute));
                        }
                    }
                }
            }
        }

        writeln();
        writePrefix();
        // The single-id overload wraps the id in a one-element list and delegates to the list
        // overload.
        writer.println("public List<ForeignKeyInstance> " + name + "(Long id) {");
        increasePrefix();

        writePrefix();
        writer.println("List<Long> idList = new ArrayList<Long>();");
        writePrefix();
        writer.println("idList.add(id);");
        
        writeReturnStatement("this." + name + "(idList)");
        writeBlockEnd();

        writeln();
        writePrefix();
        writer.println("public List<ForeignKeyInstance> " + name + "(List<Long> ids) {");
        increasePrefix();

        writePrefix();
        // With no referring foreign key at all, the list overload returns an empty list and
        // contains no SQL.
        if (matchingForeignKeyPairs.size() == 0) {
            writeReturnStatement("new ArrayList<ForeignKeyInstance>();");
        }
        else {
            // An empty id list would leave the IN group without placeholders, so the generated
            // code returns an empty list before building any SQL.
            writer.println("if (ids.size() == 0) {");
            increasePrefix();
            writeReturnStatement("new ArrayList<ForeignKeyInstance>()");
            writeBlockEnd();
            
            writePrefix();
            // The placeholder group is built at run time, e.g. three ids give "(?, ?, ?)" and one
            // id gives "(?)".
            writer.println("String wildcardString = \"(\";");
            writePrefix();
            writer.println("for (int n = 0; n < ids.size(); n++) {");
            increasePrefix();
            writePrefix();
            writer.println("wildcardString += \"?\" + (n < ids.size() - 1 ? \", \" : \")\");");
            writeBlockEnd();
            

            writePrefix();
            writer.println("String sql = \"\"");
            increasePrefix();

            final String ownEntityDBName = entity.getDBName();
            final Attribute ownPrimaryKeyAttribute = entity.getPrimaryKeyAttribute();
            final String ownPrimaryKeyDBName = ownPrimaryKeyAttribute.getDBName();
            // Both the own primary key and each referring foreign key must be BIGINT, because the
            // ids are bound with setLong and read back with JDBCHelper.getLong; otherwise
            // generation stops with UnsupportedOperationException.
            if (ownPrimaryKeyAttribute.getDBType() != Types.BIGINT) {
                throw new UnsupportedOperationException("Generation of getReferringInstances methods only supports primary keys of type Long.");
            }
            
            // One SELECT per referring foreign key, joined by UNION ALL so duplicate rows are
            // kept. Each branch returns the own id, the referring row's primary key and two ?
            // placeholders that are later bound to the referring entity's and attribute's code
            // names, so those names come back as columns 3 and 4.
            for (int n = 0; n < matchingForeignKeyPairs.size(); n++) {
                Pair<Entity, Attribute> foreignKeyPair = matchingForeignKeyPairs.get(n);
                Entity foreignKeyEntity = foreignKeyPair.getFirst();
                final String foreignKeyEntityDBName = foreignKeyEntity.getDBName();
                final Attribute foreignPrimaryKeyAttribute = foreignKeyEntity.getPrimaryKeyAttribute();
                Attribute foreignKeyAttribute = foreignKeyPair.getSecond();
                final String foreignKeyAttributeDBName = foreignKeyAttribute.getDBName();
                if (foreignKeyAttribute.getDBType() != Types.BIGINT) {
                    throw new UnsupportedOperationException("Generation of getReferringInstances methods only supports primary keys of type Long.");
                }
                
                writePrefix();
                writer.println("+ \"SELECT own." + ownPrimaryKeyDBName + ", " + foreignKeyEntityDBName + "." + foreignPrimaryKeyAttribute.getDBName() + ", ?, ? \"");

                writePrefix();
                writer.println("+ \"FROM " + ownEntityDBName + " own, " + foreignKeyEntityDBName + " \"");

                writePrefix();
                writer.println("+ \"WHERE " + foreignKeyEntityDBName + "." + foreignKeyAttributeDBName + " = own." + ownPrimaryKeyDBName + " \"");

                writePrefix();
                // The same placeholder group is inlined into every branch, so the whole id list is
                // bound once per branch.
                writer.print("+ \"AND own." + ownPrimaryKeyDBName + " IN \" + wildcardString + \" \"");

                if (n < matchingForeignKeyPairs.size() - 1) {
                    writer.println();
                    writePrefix();
                    writer.println("+ \"UNION ALL \"");
                }
                else {
                    // Only the last branch ends the concatenated string with a semicolon; earlier
                    // ones continue with a UNION ALL line.
                    writer.println(";");
                }
            }
            decreasePrefix();

            
            writeln();
            writePrefix();
            writer.println("return performWithPreparedStatement(sql, new JdbcPreparedStatementAction<List<ForeignKeyInstance>>() {");
            increasePrefix();
            
            writePrefix();
            writer.println("public List<ForeignKeyInstance> perform(PreparedStatement statement) throws Exception {");
            increasePrefix();
            
            writeln();
            writePrefix();
            // Binding mirrors the SQL text branch by branch: the two code names, then all ids.
            // Example: two referring keys and three ids use 2 × (2 + 3) = 10 parameters.
            writer.println("int currIndex = 1;");
            

            for (Pair<Entity, Attribute> foreignKeyPair : matchingForeignKeyPairs) {
                Entity foreignKeyEntity = foreignKeyPair.getFirst();
                final String foreignKeyEntityCodeName = foreignKeyEntity.getCodeName();
                Attribute foreignKeyAttribute = foreignKeyPair.getSecond();
                final String foreignKeyAttributeCodeName = foreignKeyAttribute.getCodeName();
                
                writePrefix();
                writer.println("statement.setString(currIndex++, \"" + foreignKeyEntityCodeName + "\");");
                
                writePrefix();
                writer.println("statement.setString(currIndex++, \"" + foreignKeyAttributeCodeName + "\");");

                writePrefix();
                writer.println("for (int n = 0; n < ids.size(); n++) {");
                increasePrefix();
                writePrefix();
                writer.println("statement.setLong(currIndex++, ids.get(n));");
                writeBlockEnd();
            }

            writeln();
            writeln();

            writePrefix();
            writer.println("ResultSet rs = statement.executeQuery();");

            writePrefix();
            writer.println("List<ForeignKeyInstance> foreignKeyInstances = new ArrayList<ForeignKeyInstance>();");

            writePrefix();
            writer.println("while(rs.next()) {");
            increasePrefix();
            
            writePrefix();
            writer.println("ForeignKeyInstance foreignKeyInstance = new ForeignKeyInstance();");

            writePrefix();
            // Columns 1 and 2 are the own and referring primary keys, read as Long in line with
            // the BIGINT check above.
            writer.println("foreignKeyInstance.setOwnId(JDBCHelper.getLong(rs, 1));");

            writePrefix();
            writer.println("foreignKeyInstance.setForeignId(JDBCHelper.getLong(rs, 2));");

            writePrefix();
            writer.println("foreignKeyInstance.setForeignEntity(rs.getString(3));");

            writePrefix();
            writer.println("foreignKeyInstance.setForeignKeyAttribute(rs.getString(4));");

            writePrefix();
            writer.println("foreignKeyInstances.add(foreignKeyInstance);");
            
            writeBlockEnd();
            
            writeReturnStatement("foreignKeyInstances");




            writeBlockEnd();
            
            decreasePrefix();
            writePrefix();
            writer.println("});");
        }
        
        writeBlockEnd();
    }


    /**
     * The count is computed at generation time from the entity's attributes including base
     * entities and emitted as a constant, e.g. return 5;.
     */
    private void writeDtoNumberOfAttributesMethod() {
        final int numberOfAttributes = entity.getAllAttributesIncludingBaseEntities().size();

        writeln();
        writePrefix();
        writer.println("public static int getNumberOfDtoAttributes() {");
        increasePrefix();

        writeReturnStatement(Integer.toString(numberOfAttributes));
        writeBlockEnd();
    }

    /**
     * Emits the join DTO's column count, the value returned by writeFillJoinDtoMethod, as a
     * constant method.
     */
    private void writeJoinDtoNumberOfAttributesMethod(final JoinDto joinDto, final int numberOfAttributes) {
        writeln();
        writePrefix();
        writer.println("public static int " + getNumberOfJoinDtoAttributesMethodName(joinDto) + "() {");
        increasePrefix();

        writeReturnStatement(Integer.toString(numberOfAttributes));
        writeBlockEnd();
    }

    private void writeJoinDtoSelectMethods() {
        log.info("Starting writeJoinDtoSelectMethods");

        // Each configured fill DTO also gets a static select clause method, emitted later than its
        // filler.
        if (entity.getDAO() != null) {
            final Set<String> fillJoinDtos = entity.getDAO().getFillDtos();
            for (String fillJoinDtoName : fillJoinDtos) {
                final JoinDto joinDto = dataModel.getJoinDtoByName(fillJoinDtoName);

                writeJoinDtoSelectMethod(joinDto);
            }
        }
    }

    private String getJoinDtoSelectMethodName(final JoinDto joinDto) {
        final String joinDtoCodeName = joinDto.getName();
        return "get" + joinDtoCodeName + "SelectClause";
    }

    /**
     * Union helpers need both the generator option and a DAO configuration; either missing
     * produces nothing.
     */
    private void writeSelectForUnionMethods() {
        if (generateSelectForUnion()) {
            if (entity.getDAO() != null) {
                final Set<String> fillJoinDtos = entity.getDAO().getFillDtos();
                for (String fillJoinDtoName : fillJoinDtos) {
                    final JoinDto joinDto = dataModel.getJoinDtoByName(fillJoinDtoName);

                    writeSelectForUnionMethod(joinDto);
                }
            }
        }
    }

    /**
     * Emits a helper that builds a column list for one branch of a UNION: for each concrete,
     * non-transient entity of the join DTO, the real columns are used when its local code name was
     * passed in, and otherwise the same number of NULLs. Every branch therefore has the same
     * column count regardless of which local names were requested.
     */
    private void writeSelectForUnionMethod(final JoinDto joinDto) {
        writeln();
        
        writePrefix();
        writer.println("protected String getSelectClauseFor" + joinDto.getName() + "Union(String... localNames) {");
        increasePrefix();

        writePrefix();
        writer.println("String result = \"\";");
        
        writePrefix();
        // The varargs are copied into a set so each entity costs one contains lookup; duplicate
        // names have no extra effect.
        writer.println("Set<String> localNamesSet = new HashSet<String>();");
        
        writePrefix();
        writer.println("for (int n = 0; n < localNames.length; n++) {");
        increasePrefix();
        
        writePrefix();
        writer.println("localNamesSet.add(localNames[n]);");
        writeBlockEnd();
        
        final List<JoinDtoEntity> joinDtoEntitiesToProcess = new ArrayList<JoinDtoEntity>();
        
        final Iterator<String> localNameIterator = joinDto.getLocalCodeNameIterator();
        while (localNameIterator.hasNext()) {
            final String localName = localNameIterator.next();
            JoinDtoEntity joinDtoEntity = joinDto.getJoinDtoEntityByLocalCodeName(localName);
            // Abstract and transient entities contribute neither columns nor NULLs.
            if (joinDtoEntity.getEntity().isAbstract()
                    || joinDtoEntity.getEntity().isTransient())
                continue;
            
            joinDtoEntitiesToProcess.add(joinDtoEntity);
        }
        
        for (int n = 0; n < joinDtoEntitiesToProcess.size(); n++) {
            final JoinDtoEntity joinDtoEntity = joinDtoEntitiesToProcess.get(n);
            String localCodeName = joinDtoEntity.getLocalCodeName();
            String dbLocalName = joinDtoEntity.getLocalDBName();
            
            Iterator<Attribute> attributes = joinDtoEntity.getAttributeIterator();
            
            String attributeString = "";
            String nullString = "";
            // Column and NULL strings grow in step, e.g. local DB name A with attributes ID and
            // NAME gives "A.ID, A.NAME" and "NULL, NULL".
            while (attributes.hasNext()) {
                attributeString += dbLocalName + "." + attributes.next().getDBName();
                nullString += "NULL";
                
                if (attributes.hasNext()) {
                    attributeString += ", ";
                    nullString += ", ";
                }
            }
            
            writePrefix();
            // The test uses the local code name, while the columns written are qualified with the
            // local DB name.
            writer.println("if (localNamesSet.contains(\"" + localCodeName + "\")) {");
            increasePrefix();
            
            writePrefix();
            writer.println("result += \"" + attributeString + "\";");

            decreasePrefix();
            writePrefix();
            writer.println("} else {");
            increasePrefix();

            writePrefix();
            writer.println("result += \"" + nullString + "\";");

            writeBlockEnd();
            
            // A separating comma is emitted between entities only, never after the last one.
            if (n < joinDtoEntitiesToProcess.size() - 1) {
                writePrefix();
                writer.println("result += \", \";");
            }
        }
        
        writeReturnStatement("result");
        writeBlockEnd();
    }

    /**
     * Emits an update override that refuses partial instances with an
     * UnsupportedOperationException and otherwise delegates to the superclass update.
     */
    private void writeUpdateMethod() {
        writeln();
        writePrefix();
        writer.println("public int update(final " + entity.getCodeName() + " dto) {");
        increasePrefix();

        writePrefix();
        writer.println("if (dto.isOnlyPartialInstance()) {");
        increasePrefix();
        writePrefix();
        writer.println("throw new UnsupportedOperationException(\"Instance is partial, i.e. attributes are not set.  Please check the attributes clause of a corresponding JoinDto.\");");
        decreasePrefix();
        writePrefix();
        writer.println("} else {");
        increasePrefix();
        writePrefix();
        writer.println("return super.update(dto);");
        writeBlockEnd();

        writeBlockEnd();
    }

    /**
     * The generated batch update checks every DTO first, so one partial instance aborts the whole
     * batch before any row is written.
     */
    private void writeUpdateBatchMethod() {
        writeln();
        writePrefix();
        writer.println("public int[] updateBatch(final Collection<" + entity.getCodeName() + "> dtos) {");
        increasePrefix();

        writePrefix();
        writer.println("Iterator<" + entity.getCodeName() + "> it = dtos.iterator();");
        writePrefix();
        writer.println("while (it.hasNext()) {");
        increasePrefix();
        writePrefix();
        writer.println("if (it.next().isOnlyPartialInstance()) {");
        increasePrefix();
        writePrefix();
        writer.println("throw new UnsupportedOperationException(\"Instance is partial, i.e. maybe some of the attributes were not read from the database before.  Please check the attributes clause of a corresponding JoinDto.\");");

        writeBlockEnd();
        writeBlockEnd();

        writePrefix();
        writer.println("return super.updateBatch(dtos);");

        writeBlockEnd();
    }

    /**
     * Emits a static method returning the join DTO's column list as one string, five specifiers
     * per source line.
     */
    private void writeJoinDtoSelectMethod(final JoinDto joinDto) {
        log.info("Starting writeFillJoinDtoMethod");
        writeln();
        writePrefix();
        writer.println("public static String " + getJoinDtoSelectMethodName(joinDto) + "() {");
        increasePrefix();

        writePrefix();
        writer.print("return \"");

        // Raises the indent for the continuation lines that start with + ".
        increasePrefix();

        final List<String> attributeSpecifiers = getAttributeSpecifiers(joinDto);

        for (int n = 0; n < attributeSpecifiers.size(); n++) {
            // n > 0 keeps the first line from breaking before any column; e.g. seven specifiers
            // give five on the return line and two on one continuation line.
            if (n > 0 && n % 5 == 0) {
                writer.println("\"");
                writePrefix();
                writer.print("+ \"");
            }

            // The last specifier is followed by a space instead of a comma, so the clause can be
            // followed directly by further SQL.
            writer.print(attributeSpecifiers.get(n) + (n < attributeSpecifiers.size() - 1 ? ", " : " "));
        }
        writer.println("\";");
        decreasePrefix();
        writeBlockEnd();
    }

    /**
     * Emits the mapper that binds a DTO's attributes to statement parameters 1..n in the shared
     * attribute order, so the primary key is parameter 1. The branches are tested in order, and
     * the audit attribute cases come before any type-based case, so an audit attribute is bound
     * through them whatever its type.
     */
    private void writeFillPreparedStatementMethod(final List<Attribute> attributes) {
        final String entityCodeName = entity.getCodeName();
        final String varName = GeneratorHelper.getWithFirstCharLowered(entityCodeName);

        writePrefix();
        writer.println("protected void fillPreparedStatementFromDto(PreparedStatement statement, " + entityCodeName + " " + varName
                + ") throws SQLException {");
        increasePrefix();

        for (int n = 0; n < attributes.size(); n++) {
            final Attribute attribute = attributes.get(n);

            final String attributeCodeType = attribute.getCodeType();
            final int attributeDBType = attribute.getDBType();
            final Integer arrayDepth = attribute.getArrayDepth();
            final boolean needsJDBCHelper = needsJDBCHelper(attribute);

            writePrefix();
            final String getterString = varName + "." + getGetterName(attribute.getCodeType(), attribute.getCodeName()) + "()";

            // A creation timestamp keeps the DTO's value when set and falls back to the current
            // time in milliseconds, whereas a mutation timestamp is always overwritten with the
            // current time.
            if (attribute.isCreateTistAttribute()) {
                writer.println("JDBCHelper.setLong(statement, " + Integer.toString(n + 1) + ", " + getterString + " != null ? "+getterString + " : System.currentTimeMillis());");
            }
            else if (attribute.isMutTistAttribute()) {
                writer.println("JDBCHelper.setLong(statement, " + Integer.toString(n + 1) + ", " + "System.currentTimeMillis());");
            }
            else if (attribute.isCreateTransactionAttribute()) {
                writer.println("JDBCHelper.setLong(statement, " + Integer.toString(n + 1) + ", " + getterString + " != null ? "+getterString + " : (Long)ThreadLocalManager.getBoundResource(\"" + dataModel.getTransactionIdThreadLocalKey()+ "\"));");
            }
            else if (attribute.isMutTransactionAttribute()) {
                writer.println("JDBCHelper.setLong(statement, " + Integer.toString(n + 1) + ", " + "(Long)ThreadLocalManager.getBoundResource(\"" + dataModel.getTransactionIdThreadLocalKey()+ "\"));");
            }
            else if (attributeDBType == Types.CHAR && arrayDepth != null && arrayDepth.intValue() == 1) {
                if ("String".equals(attributeCodeType)) {
                    writer.println("statement.setBytes(" + Integer.toString(n + 1) + ", " + getterString + " == null ? null : getBytesWithoutException(" + getterString + "));");
                }
                else {
                    writer.println("statement.setBytes(" + Integer.toString(n + 1) + ", " + getterString + ");");
                }
            }
            else if ("BigInteger".equals(attributeCodeType)) {
                writer.println("statement.setBigDecimal(" + Integer.toString(n + 1) + ", " + getterString + " == null ? null : new BigDecimal(" + getterString + "));");
            }
            else if (needsJDBCHelper) {
                writer.println("JDBCHelper." + getJDBCHelperSetterMethod(attribute.getCodeTypeString(), attributeDBType) + "(statement, "
                        + Integer.toString(n + 1) + ", " + getterString + ");");
            }
            else if (attributeDBType == Types.DATE) {
                final String asUtilVarName = attribute.getCodeName() + "AsUtilDate";
                final String asSQLVarName = attribute.getCodeName() + "AsSQLDate";
                writer.println("java.util.Date " + asUtilVarName + " = " + getterString + ";");
                writePrefix();

                writer.println("java.sql.Date " + asSQLVarName + " = (" + asUtilVarName + " != null ? " + "new java.sql.Date(" + asUtilVarName
                        + ".getTime()) : null);");
                writePrefix();
                writer.println("statement." + getResultSetSetterMethod(attribute.getCodeTypeString(), attributeDBType)
                        + "(" + Integer.toString(n + 1) + ", " + asSQLVarName + ");");
            }
            else {
                // Remaining types use the plain statement setter, which only maps VARCHAR and DATE
                // here; other DB types make getResultSetMethodPostfix throw.
                writer.println("statement." + getResultSetSetterMethod(attribute.getCodeTypeString(), attributeDBType)
                        + "(" + Integer.toString(n + 1) + ", " + getterString + ");");
            }
        }
        writeBlockEnd();
    }

    /**
     * For every foreign key, including those of base entities, emits two overloads of the same
     * lookup: one taking the referenced DTO and one taking the raw key value. Example: a key to
     * Customer gives parameters customer and customerId.
     */
    private void writeGetByForeignKeyMethods() {
        final Iterator<Attribute> attributeIterator = entity.getForeignKeyIteratorIncludingBaseEntities();

        while (attributeIterator.hasNext()) {
            Attribute fkAttribute = attributeIterator.next();

            final String methodName = DAOInterfaceFileGenerator.getByForeignKeyGetterMethodName(entity, fkAttribute);
            final String fkAttributeCodeType = fkAttribute.getCodeType();
            final int fkAttributeDbType = fkAttribute.getDBType();
            final String foreignEntityCodeName = fkAttribute.getForeignKeyEntity().getCodeName();
            final String foreignEntityLocalName = GeneratorHelper.getWithFirstCharLowered(foreignEntityCodeName);
            final String foreignEntityVarLocalName = foreignEntityLocalName + "Id";

            {
                final Attribute fkEntityPk = fkAttribute.getForeignKeyEntity().getPrimaryKeyAttribute();
                final String fkEntityPkGetter = getGetterName(fkEntityPk.getCodeType(), fkEntityPk.getCodeName());

                writePrefix();
                writer
                        .println("public List<" + entity.getCodeName() + "> " + methodName + "(final " + foreignEntityCodeName + " "
                                + foreignEntityLocalName + ") {");
                increasePrefix();

                writePrefix();
                // The DTO overload reads the referenced entity's primary key through its getter
                // and delegates to the key overload, so both run the same query.
                writer.println("return " + methodName + "(" + foreignEntityLocalName + "." + fkEntityPkGetter + "());");

                writeBlockEnd();
                writeln();
            }
            {
                writePrefix();
                writer.println("public List<" + entity.getCodeName() + "> " + methodName + "(final " + fkAttributeCodeType + " "
                        + foreignEntityVarLocalName + ") {");
                increasePrefix();

                writePrefix();

                // INSERT_VALUE marks the placeholder that the generated StatementPreparer fills as
                // parameter 1.
                writer.println("SQLCondition cond = SQLCondition.eq(");
                increasePrefix();

                writePrefix();
                final String tableDefinitionsClassName = getTableDefinitionsClassName();

                // With a table definitions class the column is referenced through its constant;
                // otherwise the DB column name is quoted directly.
                if (tableDefinitionsClassName != null) {
                    final String fkAttributeConstantName = TableDefinitionsFileGenerator.getAttributeConstantName(entity, fkAttribute);
                    writer.println("SQLValue.tableColumn(this.getTableName(), " + tableDefinitionsClassName + "." + fkAttributeConstantName
                            + "),");
                }
                else {
                    writer.println("SQLValue.tableColumn(this.getTableName(), \"" + fkAttribute.getDBName() + "\"),");
                }
                writePrefix();
                writer.println("SQLValue.INSERT_VALUE);");
                decreasePrefix();

                writeln();
                writePrefix();

                writer.println("return this.getListWithCondition(cond, new StatementPreparer()  {");
                increasePrefix();
                writePrefix();

                writer.println("public void fillInsertValues(PreparedStatement statement) throws SQLException {");
                increasePrefix();
                writePrefix();

                // The setter comes from the key's code type and DB type, e.g. BIGINT gives
                // setLong; a type without a mapping stops generation with GeneratorException.
                final String setterName = getResultSetSetterMethod(fkAttributeCodeType, fkAttributeDbType);

                writer.println("statement." + setterName + "(1, " + foreignEntityVarLocalName + ");");
                writeBlockEnd();
                decreasePrefix();
                writePrefix();
                writer.println("});");
                writeBlockEnd();
                writeln();
            }
        }
    }

    /**
     * Emits a collection-based lookup per foreign key that selects all rows whose key column is in
     * the given values.
     */
    private void writeGetByMultipleForeignKeysMethods() {
        final Iterator<Attribute> attributeIterator = entity.getForeignKeyIteratorIncludingBaseEntities();

        while (attributeIterator.hasNext()) {
            Attribute fkAttribute = attributeIterator.next();

            final String fkAttributeCodeType = fkAttribute.getCodeType();

            final String foreignEntityCodeName = fkAttribute.getForeignKeyEntity().getCodeName();
            final String foreignEntityLocalName = GeneratorHelper.getWithFirstCharLowered(foreignEntityCodeName);
            final String foreignEntityVarLocalName = foreignEntityLocalName + "Id";

            {
                writePrefix();
                writer.println("public List<" + entity.getCodeName() + "> "
                        + DAOInterfaceFileGenerator.getByMultipleForeignKeyGetterMethodName(entity, fkAttribute) + "(Collection<"
                        + fkAttributeCodeType + "> " + foreignEntityVarLocalName + ") {");
                increasePrefix();
                writePrefix();
                {
                    // An empty collection returns an empty list without querying, since an IN list
                    // needs at least one element.
                    writer.println("if (" + foreignEntityVarLocalName + ".isEmpty()) {");
                    increasePrefix();
                    writePrefix();
                    writer.println("return new ArrayList<" + entity.getCodeName() + ">();");
                    writeBlockEnd();

                    writePrefix();
                    writer.println("SQLValue[] foreignEntityValues = new SQLValue[" + foreignEntityVarLocalName + ".size()];");
                    writePrefix();
                    writer.println("int n = 0;");
                    writePrefix();
                    writer.println("Iterator<" + fkAttributeCodeType + "> it = " + foreignEntityVarLocalName + ".iterator();");
                    writePrefix();
                    writer.println("while(it.hasNext()) {");
                    increasePrefix();
                    writePrefix();
                    // Each value is turned into an SQLValue through getSQLValueForId and placed
                    // directly in the condition, in the collection's iteration order.
                    writer.println("foreignEntityValues[n] = this.getSQLValueForId(it.next());");
                    writePrefix();
                    writer.println("n++;");
                    writeBlockEnd();
                    writePrefix();
                    // The column is always written as its quoted DB name here, even when a table
                    // definitions class is configured.
                    writer
                            .println("SQLCondition cond = SQLCondition.in(SQLValue.tableColumn(this.getTableName(), \""
                                    + fkAttribute.getDBName()
                                    + "\"), SQLConstruct.commaParenthesis(foreignEntityValues));");
                    writePrefix();

                    writer.println("return this.getListWithCondition(cond, new StatementPreparer()  {");

                    increasePrefix();
                    writePrefix();

                    // the values are already part of the condition, so there is nothing to fill in
                    writer.println("public void fillInsertValues(PreparedStatement statement) throws SQLException {");
                    increasePrefix();
                    writeBlockEnd();
                    decreasePrefix();
                    writePrefix();
                    writer.println("});");
                }
                writeBlockEnd();
                writeln();
            }
        }
    }

    /**
     * For each join configured on the DAO, emits a method with the signature from
     * DAOInterfaceFileGenerator that builds SELECT/FROM/WHERE SQL from the join DTO, binds the
     * join's value parameters, and maps each row through the join DTO's static filler.
     */
    private void writeJoinMethods() {
        if (entity.getDAO() != null) {
            final DAO dao = entity.getDAO();

            for (Join join : dao.getJoins()) {
                final JoinDto joinDto = join.getJoinDto();

                writeln();
                writePrefix();

                writer.println("public " + DAOInterfaceFileGenerator.getJoinMethodSignature(join) + " {");
                increasePrefix();
                
                writePrefix();
                writer.print ("String sql = \"SELECT ");
                increasePrefix();

                final List<String> attributeSpecifiers = getAttributeSpecifiers(joinDto);

                for (int n = 0; n < attributeSpecifiers.size(); n++) {
                    // At n == 0 this also closes the opening "SELECT " literal, so every column
                    // line starts with + "; seven specifiers give one line of five and one of two.
                    if (n % 5 == 0) {
                        writer.println("\"");
                        writePrefix();
                        writer.print("+ \"");
                    }

                    writer.print(attributeSpecifiers.get(n) + (n < attributeSpecifiers.size() - 1 ? ", " : " "));
                }
                writer.println("\"");

                decreasePrefix();
                writePrefix();
                writer.print ("+ \"FROM ");

                // FROM lists every entity of the join DTO, with an alias where the local DB name
                // differs from the table name.
                final List<String> entitySpecifiers = getEntitySpecifiers(joinDto);

                for (int n = 0; n < entitySpecifiers.size(); n++) {
                    writer.print(entitySpecifiers.get(n) + (n < entitySpecifiers.size() - 1 ? ", " : " "));
                }
                writer.println("\"");

                List<String> conditions = getConditions(join);

                if (conditions.size() > 0) {
                    writePrefix();
                    // The first condition starts WHERE and ends the statement at once if it is the
                    // only one.
                    writer.println("+ \"WHERE " + conditions.get(0) + "\"" + (conditions.size() == 1 ? ";" : ""));
                    increasePrefix();
                }
                else {
                    // Without any condition a lone semicolon ends the concatenated SQL string; the
                    // extra indent is balanced by the decreasePrefix after the loop.
                    writePrefix();
                    writer.println(";");
                    increasePrefix();
                }
                for (int n=1; n<conditions.size(); n++) {
                    String condition = conditions.get(n);
                    writePrefix();
                    // Later conditions are joined with AND, and only the last one closes the
                    // statement with a semicolon.
                    writer.println("+ \"AND " + condition + "\"" + (n < conditions.size() -1 ? "" : ";"));
                }
                decreasePrefix();

                writePrefix();
                writer.println("return performWithPreparedStatement(sql, new JdbcPreparedStatementAction<List<"+joinDto.getName()+">>() {");
                increasePrefix();
                
                writePrefix();
                writer.println("public List<" + joinDto.getName() + "> perform(PreparedStatement statement) throws Exception {");
                increasePrefix();
                
                
                // Only value conditions contain ? placeholders, and getConditions places them
                // after join conditions and before constant conditions, so binding value
                // conditions in order from 1 matches their placeholders.
                int parameterIndex = 1;
                for (ValueCondition valueCondition : join.getValueConditions()) {
                    JoinParameter parameter = valueCondition.getJoinParameter();
                    final String parameterName = parameter.getName();
                    final int dbType = parameter.getDBType();
                    
                    writePrefix();
                    
                    // String-typed parameters use setString; all others go through the JDBCHelper
                    // setter chosen by code type and DB type.
                    if (DBTypeHelper.isString(dbType)) {
                        writer.println("statement.setString(" + Integer.toString(parameterIndex) + ", " + parameterName + ");");
                    }
                    else {
                        final String setterString = getJDBCHelperSetterMethod(parameter.getCodeTypeString(), parameter.getDBType());
                        
                        writer.println("JDBCHelper." + setterString + "(statement, "
                                + Integer.toString(parameterIndex) + ", "
                                + parameterName + ");");
                    }
                    writeln();
                    parameterIndex++;
                }
                writePrefix();
                writer.println("ResultSet rs = statement.executeQuery();");
                writePrefix();
                writer.println("List<" + joinDto.getName() + "> ret = new ArrayList<" + joinDto.getName() + ">();");

                writeln();
                writePrefix();
                writer.println("while (rs.next()) {");
                increasePrefix();
                // The filler may live in another entity's DAO, named after the join DTO's fill
                // method location.
                final String fillMethodClassName = JdbcDAOConceptGenerator.getJdbcDAOName(joinDto.getFillMethodLocation());
                final String fillMethodName = getFillJoinDtoMethodName(joinDto);
                writePrefix();

                writer.println("ret.add(" + fillMethodClassName + "." + fillMethodName + "(rs));");
                writeBlockEnd();
                writeReturnStatement("ret");
                writeBlockEnd();
                writePrefix();
                writer.println("});");
                decreasePrefix();

                writeBlockEnd();

            }
        }
    }

    /**
     * Produces localDBName.COLUMN specifiers for every non-transient entity of the join DTO, in
     * local name order, e.g. C.ID and C.NAME for a local DB name C.
     */
    private List<String> getAttributeSpecifiers(final JoinDto joinDto) {
        final List<String> attributeSpecifiers = new ArrayList<String>();

        final Iterator<String> localNameIterator = joinDto.getLocalCodeNameIterator();

        while (localNameIterator.hasNext()) {
            String localName = localNameIterator.next();
            JoinDtoEntity joinDtoEntity = joinDto.getJoinDtoEntityByLocalCodeName(localName);
            final String localDBName = joinDtoEntity.getLocalDBName();
            if (joinDtoEntity.getEntity().isTransient())
                continue;

            Iterator<Attribute> attributeIterator = joinDto.getAttributeIteratorByLocalDBName(localDBName);
            while (attributeIterator.hasNext()) {
                final Attribute attribute = attributeIterator.next();

                attributeSpecifiers.add(localDBName + "." + attribute.getDBName());
            }
        }
        return attributeSpecifiers;
    }

    /**
     * An entity whose local DB name is set and differs from its table name is written as "CUSTOMER
     * C"; otherwise only the table name appears.
     */
    private List<String> getEntitySpecifiers(final JoinDto joinDto) {
        final List<String> entitySpecifiers = new ArrayList<String>();
        final List<JoinDtoEntity> joinDtoEntities = joinDto.getJoinDtoEntities();
        for (JoinDtoEntity joinDtoEntity : joinDtoEntities) {
            String entityDBName = joinDtoEntity.getEntity().getDBName();
            String localDBName = joinDtoEntity.getLocalDBName();

            if (localDBName != null && !localDBName.equals(entityDBName)) {
                entitySpecifiers.add(entityDBName + " " + localDBName);
            } else {
                entitySpecifiers.add(entityDBName);
            }
        }
        return entitySpecifiers;
    }

    /**
     * Conditions come in three groups in fixed order: foreign key joins, ? placeholders for value
     * conditions, then inline constants. A join condition reads e.g. "O.CUSTOMER_ID = C.ID ",
     * using the referenced entity's primary key column.
     */
    private List<String> getConditions(final Join join) {
        final List<String> conditions = new ArrayList<String>();

        JoinDto joinDto = join.getJoinDto();

        for (JoinCondition joinCondition : join.getJoinConditions()) {
            final Attribute attribute = joinCondition.getForeignKeyAttribute();
            final Entity foreignKeyEntity = attribute.getForeignKeyEntity();
            final String primaryKeyName = foreignKeyEntity.getPrimaryKeyAttribute().getDBName();

            final String fromLocalName = joinDto.getLocalDBNameByLocalCodeName(joinCondition.getFromLocalName());
            final String toLocalName = joinDto.getLocalDBNameByLocalCodeName(joinCondition.getToLocalName());

            String condition = fromLocalName + "." + attribute.getDBName() + " " + "= " + toLocalName + "." + primaryKeyName + " ";
            conditions.add(condition);
        }

        for (ValueCondition valueCondition : join.getValueConditions()) {
            final String localName = joinDto.getLocalDBNameByLocalCodeName(valueCondition.getLocalName());

            final Attribute attribute = valueCondition.getAttribute();
            final String attributeDBName = attribute.getDBName();

            String condition = localName + "." + attributeDBName + " = ? ";
            conditions.add(condition);
        }

        for (ConstCondition constCondition : join.getConstConditions()) {
            final String localName = joinDto.getLocalDBNameByLocalCodeName(constCondition.getLocalName());

            final Attribute attribute = constCondition.getAttribute();
            final String attributeDBName = attribute.getDBName();

            final String rawValue = constCondition.getValue();
            // Constants are inlined into the SQL text, so their formatting depends on the
            // attribute's DB type.
            String formattedValue = formatAsDBConstant(rawValue, attribute.getDBType());

            String condition = localName + "." + attributeDBName + " = " + formattedValue + " ";
            conditions.add(condition);
        }

        return conditions;
    }

    /**
     * String constants are quoted with embedded quotes doubled, e.g. O'Brien becomes 'O''Brien';
     * integer constants are used as written; any other type stops generation with
     * GeneratorException.
     */
    private String formatAsDBConstant(final String rawValue, final int dbType) {
        if (DBTypeHelper.isString(dbType))
            return "'" + rawValue.replace("'", "''") + "'";

        if (DBTypeHelper.isIntValue(dbType))
            return rawValue;

        throw new GeneratorException("Type " + dbType + " is not supported by formatAsDBConstant");
    }

    /**
     * Maps a code type to a PreparedStatement setter for getPrimaryKeys; only String, Long,
     * Integer, Boolean and Double are supported, anything else throws GeneratorException during
     * generation.
     */
    private String getStatementSetMethodName(final String codeType) {
        if (codeType.equals("String")) {
            return "setString";
        }
        if (codeType.equals("Long")) {
            return "setLong";
        }
        if (codeType.equals("Integer")) {
            return "setInt";
        }
        if (codeType.equals("Boolean")) {
            return "setBoolean";
        }
        if (codeType.equals("Double")) {
            return "setDouble";
        }

        throw new GeneratorException("getStatementSetMethodName not yet implemented for codeType " + codeType);
    }

    /**
     * Emits getPrimaryKeys, which selects the primary keys of rows matching every attribute
     * present in the given map. SQL is built at run time: the fixed SELECT … WHERE prefix, then
     * one "alias.COLUMN = ?" per present key, joined with AND.
     */
    private void writeGetPrimaryKeysMethod() {
        final Attribute primaryKeyAttribute = entity.getPrimaryKeyAttribute();

        if (primaryKeyAttribute == null)
            throw new GeneratorException("No primary key defined for entity " + entity.getDBName() + "!");

        final String primaryKeyDBName = primaryKeyAttribute.getDBName();
        final String entityCodeName = entity.getCodeName();
        final String entityDBName = entity.getDBName();
        // The alias comes from JoinDtoFileGenerator's local name for this entity and qualifies
        // both the selected key and every condition.
        final String entityLocalName = JoinDtoFileGenerator.getDBLocalName(dataModel, entityCodeName);

        writePrefix();
        writer.println("public List<Object> getPrimaryKeys(final Map<String, Object> attributeCodeNameToValue) {");
        increasePrefix();

        writePrefix();
        writer.println("StringBuffer sql = new StringBuffer(");
        increasePrefix();
        writePrefix();
        writer.println("\"SELECT " + entityLocalName + "." + primaryKeyDBName + " \" +");
        writePrefix();
        writer.println("\"FROM " + entityDBName + " " + entityLocalName + " \" +");
        writePrefix();
        writer.println("\"WHERE \");");
        decreasePrefix();

        writer.println();
        
        // first suppresses the AND before the first appended condition.
        writeVariableDeclaration("boolean", "first", "true");

        final List<Attribute> attributes = entity.getAllAttributesIncludingBaseEntities();
        for (Attribute attribute : attributes) {
            final String attributeCodeName = attribute.getCodeName();
            final String attributeDBName = attribute.getDBName();

            writePrefix();
            // Presence of the key decides, not its value, e.g. a map with NAME and TYPE gives
            // "WHERE C.NAME = ? AND C.TYPE = ?".
            writer.println("if (attributeCodeNameToValue.containsKey(\"" + attributeCodeName + "\")) {");
            increasePrefix();

            writePrefix();
            writer.println("String condition = (first ? \"\" : \" AND \") + \"" + entityLocalName + "." + attributeDBName + " = ?\";");
            writePrefix();
            writer.println("sql.append(condition);");
            writePrefix();
            writer.println("first = false;");

            writeBlockEnd();
        }
        writeln();
        
        writePrefix();
        writer.println("return performWithPreparedStatement(sql.toString(), new JdbcPreparedStatementAction<List<Object>>() {");
        increasePrefix();
        
        writePrefix();
        writer.println("public List<Object> perform(PreparedStatement statement) throws Exception {");
        increasePrefix();
        
        writeVariableDeclaration("int", "index", "1");

        // The binding loop repeats the same containsKey checks in the same attribute order, so
        // each bound value lands on the placeholder its condition added.
        for (Attribute attribute : attributes) {
            final String attributeCodeName = attribute.getCodeName();
            final String attributeCodeType = attribute.getCodeType();

            writePrefix();
            writer.println("if (attributeCodeNameToValue.containsKey(\"" + attributeCodeName + "\")) {");
            increasePrefix();

            writePrefix();
            // The map value is cast to the attribute's code type before binding, so a value of
            // another class fails with ClassCastException in the generated code.
            writer.println("statement." + getStatementSetMethodName(attributeCodeType) + "(index, " + "(" + attributeCodeType + ")attributeCodeNameToValue.get(\"" + attributeCodeName + "\"));");
            writePrefix();
            writer.println("index++;");

            writeBlockEnd();
        }
        writePrefix();

        writer.println();
        writePrefix();
        writer.println("ResultSet rs = statement.executeQuery();");
        writePrefix();
        writer.println("List<Object> ret = new ArrayList<Object>();");

        writePrefix();
        writer.println("while (rs.next()) {");
        increasePrefix();
        writePrefix();

        // The query selects only the primary key, so it is always read from column 1.
        writer.println("ret.add(" + getFetchFromResultSetString(primaryKeyAttribute, "1") + ");");
        writeBlockEnd();
        writePrefix();
        writer.println("return ret;");
        

        
        writeBlockEnd();
        decreasePrefix();
        writePrefix();
        writer.println("});");

        writeBlockEnd();
    }

    /**
     * Emits insertOrUpdate, which builds a DTO from the map and updates it when its primary key is
     * set, and otherwise saves it.
     */
    private void writeInsertOrUpdateByMapMethod() {
        final Attribute primaryKeyAttribute = entity.getPrimaryKeyAttribute();

        if (primaryKeyAttribute == null)
            throw new GeneratorException("No primary key defined for entity " + entity.getDBName() + "!");

        final String entityCodeName = entity.getCodeName();
        final String entityLocalName = GeneratorHelper.getWithFirstCharLowered(entityCodeName);
        final String newEntityLocalName = "new" + entityCodeName;

        writePrefix();
        writer.println("public void insertOrUpdate(Map<String, Object> attributeCodeNameToValue) {");
        increasePrefix();

        writeVariableDeclaration(entityCodeName, entityLocalName, "new " + entityCodeName + "(attributeCodeNameToValue)");

        final String primaryKeyCodeType = primaryKeyAttribute.getCodeType();
        final String primaryKeyCodeName = primaryKeyAttribute.getCodeName();
        final String primaryKeyGetter = getGetterName(primaryKeyCodeType, primaryKeyCodeName);

        writeln();
        writePrefix();
        writer.println("if (" + entityLocalName + "." + primaryKeyGetter + "() != null) {");

        increasePrefix();
        writePrefix();
        writer.println("this.update(" + entityLocalName + ");");
        decreasePrefix();
        writePrefix();
        writer.println("} else {");
        increasePrefix();
        writePrefix();
        writer.println(entityCodeName + " " + newEntityLocalName + " = this.save(" + entityLocalName + ");");
        writePrefix();
        writer.println(primaryKeyCodeType + " primaryKey = " + newEntityLocalName + "." + primaryKeyGetter + "();");
        writePrefix();
        // After an insert the generated key is written back into the caller's map under the
        // primary key's code name, so the map passed in is modified.
        writer.println("attributeCodeNameToValue.put(\"" + primaryKeyCodeName + "\", primaryKey);");

        writeBlockEnd();
        writeBlockEnd();
    }

    /*
     * *********************************************** ** HELPER FUNCTIONS
     * *********************************************
     */

    private String getTableDefinitionsClassName() {
        // Returns the simple class name from the configured fully qualified name, e.g. a.b.Tables
        // gives Tables, or null when none is configured.
        String tableDefinitionsParam = action.getParameterValue(DmGenConfigParser.getTableDefinitionsClassParamName());

        if (tableDefinitionsParam != null) {
            String[] tokens = tableDefinitionsParam.split("\\.");
            return tokens[tokens.length - 1];
        }
        return null;
    }

    /**
     * Imports are collected in a set, so classes requested more than once, such as java.util.List,
     * appear only once; the optional entries follow the same conditions that decide which members
     * get generated.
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

        if (markPartialDtos()) {
            retSet.add("java.util.Collection");
            retSet.add("java.util.Iterator");
        }

        if (generateSelectForUnion()) {
            retSet.add("java.util.Set");
            retSet.add("java.util.HashSet");
        }

        final String tableDefinitionsClass = action.getParameterValue(DmGenConfigParser.getTableDefinitionsClassParamName());
        if (tableDefinitionsClass != null)
            retSet.add(tableDefinitionsClass);

        // The entity's DTO class is imported from the configured DTO package.
        retSet.add(action.getParameterValue(DmGenConfigParser.getDtoPackageParamName()) + "." + entity.getCodeName());

        final String daoInterfacePackage = action.getParameterValue(DmGenConfigParser.getDAOInterfacePackageParamName());
        final String daoInterfaceName = DAOInterfaceConceptGenerator.getDAOInterfaceName(entity);

        retSet.add(daoInterfacePackage + "." + daoInterfaceName);

        final String joinDtoPackage = action.getParameterValue(DmGenConfigParser.getJoinDtoPackageParamName());
        // Every configured fill DTO is imported from the join DTO package, since fillers and
        // select clause methods refer to it.
        if (entity.getDAO() != null) {
            Iterator<String> fillJoinDtoIterator = entity.getDAO().getFillDtos().iterator();
            while (fillJoinDtoIterator.hasNext()) {
                final JoinDto joinDto = dataModel.getJoinDtoByName(fillJoinDtoIterator.next());
                final String joinDtoName = joinDto.getName();
                retSet.add(joinDtoPackage + "." + joinDtoName);
            }

        }

        final String joinDtoPackageName = action.getParameterValue(DmGenConfigParser.getJoinDtoPackageParamName());

        if (entity.getDAO() != null) {
            final DAO dao = entity.getDAO();

            // Join result DTOs are imported too; the set absorbs repeats with the fill DTOs above.
            for (Join join : dao.getJoins()) {
                final JoinDto joinDto = join.getJoinDto();

                retSet.add(joinDtoPackageName + "." + joinDto.getName());

            }

            List<GetReferringInstances> getReferringInstances = dao.getGetReferringInstances();
            if (getReferringInstances != null && getReferringInstances.size() > 0) {
                retSet.add("org.evdevia.util.sql.helper.ForeignKeyInstance");
            }
        }
        
        if (entity.getForeignKeyIteratorIncludingBaseEntities().hasNext()) {
            retSet.add("java.util.List");
        }

        Iterator<Attribute> attributeIterator = entity.getAttributeIteratorIncludingBaseEntities();
        while (attributeIterator.hasNext()) {
            Attribute attribute = attributeIterator.next();
            final String codeType = attribute.getCodeType();
            // BigDecimal is needed for the BigInteger conversion in fillPreparedStatementFromDto.
            if ("BigInteger".equals(codeType)) {
                retSet.add("java.math.BigDecimal");
            }
        }


        {
            Iterator<Attribute> attributeWithBaseIterator = entity.getAttributeIteratorIncludingBaseEntities();
            while (attributeWithBaseIterator.hasNext()) {
                Attribute attribute = attributeWithBaseIterator.next();
                // ThreadLocalManager is needed whenever a transaction attribute reads its id from
                // the thread-local store.
                if (attribute.isCreateTransactionAttribute() || attribute.isMutTransactionAttribute()) {
                    retSet.add("org.evdevia.util.aop.ThreadLocalManager");
                }
            }
        }


        {
            // Each foreign key needs its referenced DTO for the DTO-taking lookup plus the
            // criteria and collection classes used by both lookup overloads.
            final Iterator<Attribute> fkAttributeIterator = entity.getForeignKeyIteratorIncludingBaseEntities();
            while (fkAttributeIterator.hasNext()) {
                Attribute fkAttribute = fkAttributeIterator.next();
                final String foreignEntityCodeName = fkAttribute.getForeignKeyEntity().getCodeName();
                retSet.add(action.getParameterValue(DmGenConfigParser.getDtoPackageParamName()) + "." + foreignEntityCodeName);

                retSet.add("java.util.Collection");
                retSet.add("java.util.Iterator");
                retSet.add("org.evdevia.util.sql.criteria.SQLCondition");
                retSet.add("org.evdevia.util.sql.criteria.SQLConstruct");
                retSet.add("org.evdevia.util.sql.criteria.SQLValue");
                retSet.add("org.evdevia.util.sql.dao.StatementPreparer");
            }
        }
        if (supportImpExp()) {
            retSet.add("org.evdevia.dmutils.api.imp.ImportExportDAO");
        }
        // Always imported because the static fill method taking an AtomicInteger is emitted for
        // every entity.
        retSet.add("java.util.concurrent.atomic.AtomicInteger");

        return retSet;
    }

    /**
     * Same result as getTableDefinitionsClassName: the last dot-separated segment, or null when
     * unset.
     */
    private String getTableDefinitionsShortName() {
        final String longName = action.getParameterValue(DmGenConfigParser.getTableDefinitionsClassParamName());

        if (longName != null) {
            final String[] longNameParts = longName.split("\\.");

            return longNameParts[longNameParts.length - 1];
        }

        return null;
    }

    /**
     * Prefixes get to the shared postfix, e.g. BIGINT gives getLong.
     */
    private String getResultSetGetterMethod(final String codeType, final int dbType) {
        return ("get" + getResultSetMethodPostfix(codeType, dbType));
    }

    /**
     * Prefixes set to the same postfix, e.g. VARCHAR gives setString.
     */
    private String getResultSetSetterMethod(final String codeType, final int dbType) {
        return ("set" + getResultSetMethodPostfix(codeType, dbType));
    }

    /**
     * The UtcSeconds code type wins over the DB type and maps to Date; otherwise six DB types are
     * mapped and every other type throws GeneratorException.
     */
    private String getResultSetMethodPostfix(final String codeType, final int dbType) {
        if ("UtcSeconds".equals(codeType))
            return "Date";

        if (dbType == Types.BIGINT)
            return "Long";
        else if (dbType == Types.INTEGER)
            return "Int";
        else if (dbType == Types.VARCHAR)
            return "String";
        else if (dbType == Types.DATE)
            return "Date";
        else if (dbType == Types.BOOLEAN)
            return "Boolean";
        else if (dbType == Types.DOUBLE)
            return "Double";

        throw new GeneratorException(
                "DB Type "
                        + dbType
                        + " not supported for result set method generation.  Please improve the generator.");
    }

    /**
     * Decides which attributes go through JDBCHelper: the UtcSeconds and I18nString code types,
     * and the INTEGER, BIGINT, BOOLEAN and DOUBLE DB types.
     */
    private boolean needsJDBCHelper(final Attribute attribute) {
        final String attributeCodeType = attribute.getCodeTypeString();
        final int attributeDBType = attribute.getDBType();

        if ("UtcSeconds".equals(attributeCodeType)
                || "I18nString".equals(attributeCodeType)) {
            return true;
        }
        return attributeDBType == Types.INTEGER
                || attributeDBType == Types.BIGINT
                || attributeDBType == Types.BOOLEAN
                || attributeDBType == Types.DOUBLE;
    }

    /**
     * The returned getter already includes the JDBCHelper qualifier, e.g. JDBCHelper.getLong.
     */
    private String getJDBCHelperGetterMethod(final String codeType, final int dbType) {
        return "JDBCHelper.get" + getJDBCHelperMethodPostfix(codeType, dbType);
    }

    /**
     * Unlike the getter, the setter name comes without the JDBCHelper qualifier, so callers
     * prepend it themselves.
     */
    private String getJDBCHelperSetterMethod(final String codeType, final int dbType) {
        return "set" + getJDBCHelperMethodPostfix(codeType, dbType);
    }

    /**
     * Code types are checked before DB types, so a UtcSeconds attribute maps to UtcSeconds
     * whatever its DB type; types outside the listed ones stop generation with GeneratorException.
     */
    private String getJDBCHelperMethodPostfix(final String codeType, final int dbType) {
        if ("UtcSeconds".equals(codeType)) {
            return "UtcSeconds";
        }
        if ("I18nString".equals(codeType)) {
            return "I18nString";
        }
        if (dbType == Types.BIGINT)
            return "Long";
        else if (dbType == Types.INTEGER)
            return "Int";
        else if (dbType == Types.BOOLEAN)
            return "Boolean";
        else if (dbType == Types.DOUBLE)
            return "Double";

        throw new GeneratorException("DB Type not supported for JDBCHelper method access generation.  Please improve the generator.");
    }

}
