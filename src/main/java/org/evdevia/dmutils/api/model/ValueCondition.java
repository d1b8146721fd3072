/*
 * Immutable triple that ties a participant's local code name and one of its attributes to the join
 * parameter whose value fills the placeholder.
 */
package org.evdevia.dmutils.api.model;

/** The condition local.attribute = ?, bound to a join parameter. */
public class ValueCondition {

    private final String localName;
    private final Attribute attribute;
    private final JoinParameter joinParameter;

    public ValueCondition(String localName, Attribute attribute, JoinParameter joinParameter) {
        this.localName = localName;
        this.attribute = attribute;
        this.joinParameter = joinParameter;
    }

    /** The participant's local code name. */
    public String getLocalName() {
        return localName;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    /**
     * The parser passes the object found in the join's own parameter list.
     */
    public JoinParameter getJoinParameter() {
        return joinParameter;
    }
}
