package org.evdevia.dmutils.api.model;

/** A parameter of a join method, typed as attributes are. */
public class JoinParameter {

    private final String name;
    private final String codeTypeString;
    private final String codeType;
    private final int dbType;

    /**
     * For example, spec type UtcSeconds gives code type Long and DB type TIMESTAMP. String[] gives
     * String[] and ARRAY.
     */
    public JoinParameter(String name, String codeTypeString, String codeType, int dbType) {
        this.name = name;
        this.codeTypeString = codeTypeString;
        this.codeType = codeType;
        this.dbType = dbType;
    }

    public String getName() {
        return name;
    }

    /** The Java parameter type. */
    public String getCodeType() {
        return codeType;
    }

    /** The type as written in the spec. */
    public String getCodeTypeString() {
        return codeTypeString;
    }

    /** A java.sql.Types constant. */
    public int getDBType() {
        return dbType;
    }
}
