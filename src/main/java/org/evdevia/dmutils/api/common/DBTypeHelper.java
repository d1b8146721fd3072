package org.evdevia.dmutils.api.common;

import java.sql.Types;

/** Classifies java.sql.Types constants. */
public final class DBTypeHelper {

    private DBTypeHelper() {
    }

    /** Whether the SQL type holds characters. */
    public static boolean isString(int sqlType) {
        // Both the national-character variants and CLOB count as strings.
        return sqlType == Types.CHAR || sqlType == Types.VARCHAR || sqlType == Types.LONGVARCHAR || sqlType == Types.NCHAR
            || sqlType == Types.NVARCHAR || sqlType == Types.LONGNVARCHAR || sqlType == Types.CLOB;
    }

    /** Whether the SQL type holds an integer. */
    public static boolean isIntValue(int sqlType) {
        // Only these four constants count; NUMERIC or DECIMAL never does, whatever its scale.
        return sqlType == Types.TINYINT || sqlType == Types.SMALLINT || sqlType == Types.INTEGER || sqlType == Types.BIGINT;
    }
}
