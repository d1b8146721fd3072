package org.evdevia.dmutils.api.common;

/** The code types of the spec's type table; toString() gives the type as written in Java code. */
public enum JavaType {
    LONG("Long"), INTEGER("Integer"), STRING("String"), BOOLEAN("Boolean"), DOUBLE("Double"), DATE("Date"),
    BIG_INTEGER("BigInteger"), I18N_STRING("I18nString"), BYTE_ARRAY("byte[]");

    private final String codeType;

    JavaType(String codeType) {
        this.codeType = codeType;
    }

    /** Whether the code type is String. */
    public boolean isString() {
        // I18N_STRING is not counted.
        return this == STRING;
    }

    @Override
    public String toString() {
        // This differs from name(): BIG_INTEGER prints "BigInteger", so valueOf() cannot read this
        // text back.
        return codeType;
    }
}
