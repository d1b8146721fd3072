/*
 * Unchecked exception for generation failures, carrying a message and optionally the underlying
 * cause.
 */
package org.evdevia.dmgen.common;

/** Thrown when generating code fails. */
public class GeneratorException extends RuntimeException {

    public GeneratorException(String message) {
        super(message);
    }

    public GeneratorException(String message, Throwable cause) {
        super(message, cause);
    }
}
