package org.evdevia.dmutils.api.model;

import java.util.ArrayList;
import java.util.List;

/** A get&lt;Name&gt;(params) query method of a DAO, returning rows of a join DTO. */
public class Join {

    /**
     * The name given to the Join element in the spec, which becomes the name of the query method.
     */
    private final String name;
    private final List<JoinParameter> joinParameters = new ArrayList<>();
    /**
     * Empty until the parser's attribute pass has run, like the value and const conditions.
     */
    private final List<JoinCondition> joinConditions = new ArrayList<>();
    private final List<ValueCondition> valueConditions = new ArrayList<>();
    private final List<ConstCondition> constConditions = new ArrayList<>();
    /**
     * Null until the parser's first resolution pass looks up the joinDto name.
     */
    private JoinDto joinDto;

    public Join(String name) {
        this.name = name;
    }

    public void setJoinDto(JoinDto joinDto) {
        this.joinDto = joinDto;
    }

    public String getName() {
        return name;
    }

    /** The row type. */
    public JoinDto getJoinDto() {
        return joinDto;
    }

    public List<JoinParameter> getJoinParameters() {
        return joinParameters;
    }

    public List<JoinCondition> getJoinConditions() {
        return joinConditions;
    }

    /** In document order: the order in which the placeholders are bound. */
    public List<ValueCondition> getValueConditions() {
        return valueConditions;
    }

    public List<ConstCondition> getConstConditions() {
        return constConditions;
    }
}
