package org.evdevia.dmutils.api.model;

import java.util.ArrayList;
import java.util.List;

import org.evdevia.dmutils.api.common.JavaType;

/** An attribute of an entity: a DTO field and, unless transient, a column. */
public class Attribute {

    /** Kind of creation timestamp column. */
    public enum CreateTistVariants { NONE, MILLI, MICRO }

    /**
     * parentEntity, codeName and dbName are fixed at construction; everything else is filled in
     * later through the setters.
     */
    private final Entity parentEntity;
    private final String codeName;
    private final String dbName;
    /**
     * Filled by callers through the getter; the list itself is never replaced.
     */
    private final List<Attribute> implementedInterfaceAttributes = new ArrayList<>();
    private String codeTypeString;
    private String codeType;
    private JavaType codeTypeClass;
    /**
     * Besides java.sql.Types constants this may hold the pseudo values 10001 and 10002, for which
     * every DBTypeHelper check is false.
     */
    private int dbType;
    private int baseDBType;
    private String dbTypeString;
    private Integer precision;
    private boolean primaryKey;
    /**
     * Columns are nullable unless the spec says otherwise; createTist starts as NONE, the other
     * flags as false.
     */
    private boolean nullable = true;
    private boolean isTransient;
    private boolean generated;
    private boolean secret;
    private boolean createIndex;
    private boolean uniqueIndex;
    private String indexName;
    private CreateTistVariants createTist = CreateTistVariants.NONE;
    private boolean mutTist;
    private boolean createTransaction;
    private boolean mutTransaction;
    private Entity foreignKeyEntity;

    public Attribute(Entity parentEntity, String codeName, String dbName) {
        this.parentEntity = parentEntity;
        this.codeName = codeName;
        this.dbName = dbName;
    }

    /** Sets the type as written in the spec and what it maps to. */
    public void setType(String codeTypeString, String codeType, int dbType, int baseDBType, JavaType codeTypeClass) {
        // All five are set together, so a later call replaces the whole type, codeTypeClass
        // included.
        this.codeTypeString = codeTypeString;
        this.codeType = codeType;
        this.dbType = dbType;
        this.baseDBType = baseDBType;
        this.codeTypeClass = codeTypeClass;
    }

    public void setDBTypeString(String dbTypeString) {
        this.dbTypeString = dbTypeString;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public void setTransient(boolean isTransient) {
        this.isTransient = isTransient;
    }

    public void setGenerated(boolean generated) {
        this.generated = generated;
    }

    public void setSecret(boolean secret) {
        this.secret = secret;
    }

    /** Sets the single-column index: wanted, unique, and its name (null for the default). */
    public void setIndex(boolean createIndex, boolean uniqueIndex, String indexName) {
        // Stored as given; uniqueIndex and indexName are kept even when createIndex is false.
        this.createIndex = createIndex;
        this.uniqueIndex = uniqueIndex;
        this.indexName = indexName;
    }

    /** Sets the timestamp and transaction id columns that the DAO fills. */
    public void setTracking(CreateTistVariants createTist, boolean mutTist, boolean createTransaction, boolean mutTransaction) {
        this.createTist = createTist;
        this.mutTist = mutTist;
        this.createTransaction = createTransaction;
        this.mutTransaction = mutTransaction;
    }

    /**
     * Passing null makes isForeignKeyAttribute() false again.
     */
    public void setForeignKeyEntity(Entity foreignKeyEntity) {
        this.foreignKeyEntity = foreignKeyEntity;
    }

    public String getCodeName() {
        return codeName;
    }

    /** The Java type of the field, e.g. "Long" for a UtcSeconds, "String[]" for an array. */
    public String getCodeType() {
        return codeType;
    }

    /** The type as written in the spec (for a foreign key without one, its primary key's). */
    public String getCodeTypeString() {
        return codeTypeString;
    }

    /** The code type as a JavaType, or null when the table does not name it (an array, a jsonb class). */
    public JavaType getCodeTypeClass() {
        return codeTypeClass;
    }

    public String getDBName() {
        return dbName;
    }

    /** A java.sql.Types constant, or the pseudo type 10001 (transient) or 10002 (jsonb). */
    public int getDBType() {
        return dbType;
    }

    /** The DB type text of the spec, e.g. "varchar(100)", or null. */
    public String getDBTypeString() {
        return dbTypeString;
    }

    /** The DB type of an array's elements; for any other attribute the DB type of its spec type. */
    public int getBaseDBType() {
        return baseDBType;
    }

    /** The explicit column size, or null. */
    public Integer getPrecision() {
        return precision;
    }

    public boolean isTransient() {
        return isTransient;
    }

    public boolean isGenerated() {
        return generated;
    }

    public boolean getSecret() {
        return secret;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public boolean isForeignKeyAttribute() {
        // Derived from foreignKeyEntity alone; there is no separate flag.
        return foreignKeyEntity != null;
    }

    public Entity getForeignKeyEntity() {
        return foreignKeyEntity;
    }

    public Entity getParentEntity() {
        return parentEntity;
    }

    /** The interface-entity attributes this one implements. */
    public List<Attribute> getImplementedInterfaceAttributes() {
        // The live list, not a copy: changes to it change this attribute.
        return implementedInterfaceAttributes;
    }

    public CreateTistVariants getCreateTistAttribute() {
        return createTist;
    }

    public boolean isMutTistAttribute() {
        return mutTist;
    }

    public boolean isCreateTransactionAttribute() {
        return createTransaction;
    }

    public boolean isMutTransactionAttribute() {
        return mutTransaction;
    }

    public boolean createIndex() {
        return createIndex;
    }

    /** The single-column index's name, or null for the default. */
    public String getIndexName() {
        return indexName;
    }

    public boolean hasUniqueIndex() {
        return uniqueIndex;
    }
}
