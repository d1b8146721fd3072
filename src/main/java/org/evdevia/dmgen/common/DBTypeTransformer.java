/*
 * Maps database column type names and JDBC type codes from java.sql.Types to the Java source text
 * that refers to them in generated code. Both methods return text such as "Types.VARCHAR" rather
 * than an int value. Both throw on input they do not map.
 */
package org.evdevia.dmgen.common;

import java.sql.Types;

import org.evdevia.dmutils.impl.spec.DmGenInputParser;

public class DBTypeTransformer {

    /**
     * "varchar" and "varbinary" are matched by prefix, so sized forms such as "varchar(255)"
     * match; the other names must match exactly. "text" and "jsonb" both map to LONGVARCHAR, and
     * "transient" returns null. Any other name throws UnsupportedOperationException, and a null
     * argument throws NullPointerException.
     */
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


    /**
     * Maps a type code to the source text of its Types constant, e.g. 12 (Types.VARCHAR) gives
     * "Types.VARCHAR". Codes outside the listed cases throw GeneratorException.
     */
    public static String transformToString(int dbType) {
        switch (dbType) {
            case Types.LONGNVARCHAR:
                return "Types.LONGNVARCHAR";
            case Types.NCHAR:
                return "Types.NCHAR";
            case Types.NVARCHAR:
                return "Types.NVARCHAR";
            case Types.ROWID:
                return "Types.ROWID";
            case Types.SQLXML:
                return "Types.SQLXML";
            case Types.BIT:
                return "Types.BIT";
            case Types.TINYINT:
                return "Types.TINYINT";
            case Types.BIGINT:
                return "Types.BIGINT";
            case Types.LONGVARBINARY:
                return "Types.LONGVARBINARY";
            case Types.VARBINARY:
                return "Types.VARBINARY";
            case Types.BINARY:
                return "Types.BINARY";
            case Types.LONGVARCHAR:
                return "Types.LONGVARCHAR";
            case Types.NULL:
                return "Types.NULL";
            case Types.CHAR:
                return "Types.CHAR";
            case Types.NUMERIC:
                return "Types.NUMERIC";
            case Types.DECIMAL:
                return "Types.DECIMAL";
            case Types.INTEGER:
                return "Types.INTEGER";
            case Types.SMALLINT:
                return "Types.SMALLINT";
            case Types.FLOAT:
                return "Types.FLOAT";
            case Types.REAL:
                return "Types.REAL";
            case Types.DOUBLE:
                return "Types.DOUBLE";
            case Types.VARCHAR:
                return "Types.VARCHAR";
            case Types.BOOLEAN:
                return "Types.BOOLEAN";
            case Types.DATALINK:
                return "Types.DATALINK";
            case Types.DATE:
                return "Types.DATE";
            case Types.TIME:
                return "Types.TIME";
            case Types.TIMESTAMP:
                return "Types.TIMESTAMP";
            case Types.OTHER:
                return "Types.OTHER";
            case Types.JAVA_OBJECT:
                return "Types.JAVA_OBJECT";
            case Types.DISTINCT:
                return "Types.DISTINCT";
            case Types.STRUCT:
                return "Types.STRUCT";
            case Types.ARRAY:
                return "Types.ARRAY";
            case Types.BLOB:
                return "Types.BLOB";
            case Types.CLOB:
                return "Types.CLOB";
            case Types.REF:
                return "Types.REF";
            case Types.NCLOB:
                return "Types.NCLOB";
            // begin handling pseudo SQL types
            case 10000: // pseudo TINYINT type for transforming boolean
            	// Returned as the bare number, since no Types constant is named for it.
            	return "10000";
            case DmGenInputParser.TRANSIENT: // pseudo type denoting a transient member
            	// Returns the word itself rather than a Types reference.
            	return "transient";
            case DmGenInputParser.JSONB: // pseudo LONGVARCHAR type for transforming JSON
            	return "Types.LONGVARCHAR";
            default: {
                throw new GeneratorException("Illegal SQL Type constant detected: " + dbType);
            }
        }
    }

}
