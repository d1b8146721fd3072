package org.evdevia.dmutils.api.common;

/** A spec or config that cannot be read: the message names the element and the value at fault. */
public class ParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so parsing methods can throw it without a throws clause.
     */
    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
