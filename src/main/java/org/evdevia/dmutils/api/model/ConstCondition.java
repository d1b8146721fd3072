/*
 * Holds one constant condition of a join in final fields: the participant's local name, the
 * attribute compared and the literal as written.
 */
package org.evdevia.dmutils.api.model;

/** The condition local.attribute = constant. */
public class ConstCondition {

    private final String localName;
    private final Attribute attribute;
    private final String value;

    /**
     * Nothing is checked or converted here; the literal stays as given.
     */
    public ConstCondition(String localName, Attribute attribute, String value) {
        this.localName = localName;
        this.attribute = attribute;
        this.value = value;
    }

    /** The participant's local code name. */
    public String getLocalName() {
        return localName;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    /** The raw literal. */
    public String getValue() {
        return value;
    }
}
