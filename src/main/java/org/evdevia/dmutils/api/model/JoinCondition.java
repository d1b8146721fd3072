/*
 * Immutable record of one join condition: the foreign key attribute, plus the local code names of
 * the participant holding it and the participant it points to.
 */
package org.evdevia.dmutils.api.model;

/** The join condition from.foreignKey = to.primaryKey; both names are local code names. */
public class JoinCondition {

    /**
     * The parser resolves this attribute on the from participant's entity.
     */
    private final Attribute foreignKeyAttribute;
    private final String fromLocalName;
    private final String toLocalName;

    public JoinCondition(Attribute foreignKeyAttribute, String fromLocalName, String toLocalName) {
        this.foreignKeyAttribute = foreignKeyAttribute;
        this.fromLocalName = fromLocalName;
        this.toLocalName = toLocalName;
    }

    public Attribute getForeignKeyAttribute() {
        return foreignKeyAttribute;
    }

    public String getFromLocalName() {
        return fromLocalName;
    }

    public String getToLocalName() {
        return toLocalName;
    }
}
