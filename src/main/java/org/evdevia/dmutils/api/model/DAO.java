package org.evdevia.dmutils.api.model;

import java.util.ArrayList;
import java.util.List;

/** The DAO spec of an entity: its extra query and fill methods. */
public class DAO {

    private final boolean isAbstract;
    /**
     * None of these lists has an adder; callers fill them through the getters, and a spec without
     * such methods leaves them empty.
     */
    private final List<Join> joins = new ArrayList<>();
    private final List<GetReferringInstances> getReferringInstances = new ArrayList<>();
    private final List<DeleteByAttributes> deleteByAttributes = new ArrayList<>();
    private final List<FillJoinDto> fillDtos = new ArrayList<>();
    private final List<FillInterface> fillInterfaces = new ArrayList<>();

    public DAO(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    /** Whether the abstract AbstractJdbc&lt;X&gt;DAO is generated. */
    public boolean isAbstract() {
        return isAbstract;
    }

    public List<Join> getJoins() {
        return joins;
    }

    public List<GetReferringInstances> getGetReferringInstances() {
        return getReferringInstances;
    }

    public List<DeleteByAttributes> getDeleteByAttributes() {
        return deleteByAttributes;
    }

    /** The join DTOs whose fill and select helpers live in this DAO. */
    public List<FillJoinDto> getFillDtos() {
        return fillDtos;
    }

    /** The interface entities this DAO can fill from a ResultSet. */
    public List<FillInterface> getFillInterfaces() {
        return fillInterfaces;
    }
}
