package org.evdevia.dmgen.common;

public class DBTypeTransformer {

    public static String getDBTypeFromString(String dbTypeString) {
        // TODO: Find a more generic way to handle this type of problem
        if (dbTypeString.startsWith("varchar")) {
            return "Types.VARCHAR";
        } else if (dbTypeString.equals("blob")) {
            return "Types.BLOB";
        } else if (dbTypeString.equals("text")) {
            return "Types.LONGVARCHAR";
        } else if (dbTypeString.startsWith("varbinary")) {
            return "Types.VARBINARY";
        } else if (dbTypeString.equals("jsonb")) {
            return "Types.LONGVARCHAR";
        } else if (dbTypeString.equals("transient")) {
            return null;
        } else {
            throw new UnsupportedOperationException("Implement getDBTypeFromString, case " + dbTypeString);
        }
    }


    public static String transformToString(int dbType) {
        switch (dbType) {
            case -16: // Types.LONGNVARCHAR
                return "Types.LONGNVARCHAR";
            case -15: // Types.NCHAR
                return "Types.NCHAR";
            case -9: // Types.NVARCHAR
                return "Types.NVARCHAR";
            case -8: // Types.ROWID
                return "Types.ROWID";
            case 2009: // Types.SQLXML
                return "Types.SQLXML";
            case -7: // Types.BIT
                return "Types.BIT";
            case -6: // Types.TINYINT
                return "Types.TINYINT";
            case -5: // Types.BIGINT
                return "Types.BIGINT";
            case -4: // Types.LONGVARBINARY
                return "Types.LONGVARBINARY";
            case -3: // Types.VARBINARY
                return "Types.VARBINARY";
            case -2: // Types.BINARY
                return "Types.BINARY";
            case -1: // Types.LONGVARCHAR
                return "Types.LONGVARCHAR";
            case 0: // Types.NULL
                return "Types.NULL";
            case 1: // Types.CHAR
                return "Types.CHAR";
            case 2: // Types.NUMERIC
                return "Types.NUMERIC";
            case 3: //Types.DECIMAL
                return "Types.DECIMAL";
            case 4: //Types.INTEGER
                return "Types.INTEGER";
            case 5: //Types.SMALLINT
                return "Types.SMALLINT";
            case 6: //Types.FLOAT
                return "Types.FLOAT";
            case 7: //Types.REAL
                return "Types.REAL";
            case 8: //Types.DOUBLE
                return "Types.DOUBLE";
            case 12: //Types.VARCHAR
                return "Types.VARCHAR";
            case 16: //Types.BOOLEAN
                return "Types.BOOLEAN";
            case 70: //Types.DATALINK
                return "Types.DATALINK";
            case 91: //Types.DATE
                return "Types.DATE";
            case 92: //Types.TIME
                return "Types.TIME";
            case 93: //Types.TIMESTAMP
                return "Types.TIMESTAMP";
            case 1111: //Types.OTHER
                return "Types.OTHER";
            case 2000: //Types.JAVA_OBJECT
                return "Types.JAVA_OBJECT";
            case 2001: //Types.DISTINCT
                return "Types.DISTINCT";
            case 2002: //Types.STRUCT
                return "Types.STRUCT";
            case 2003: //Types.ARRAY
                return "Types.ARRAY";
            case 2004: //Types.BLOB
                return "Types.BLOB";
            case 2005: // Types.CLOB
                return "Types.CLOB";
            case 2006: //Types.REF
                return "Types.REF";
            case 2011: //Types.NCLOB
                return "Types.NCLOB";
            // begin handling pseudo SQL types
            case 10000: // pseudo TINYINT type for transforming boolean
            	return "10000";
            case 10001: // pseudo type denoting a transient member
            	return "transient";
            case 10002: // pseudo LONGVARCHAR type for transforming JSON
            	return "Types.LONGVARCHAR";
            default: {
                throw new GeneratorException("Illegal SQL Type constant detected: " + dbType);
            }
        }
    }

}
