package org.evdevia.dmutils.api.model;

import java.util.Map;

/** A DAO method listing the instances whose foreign keys refer to given ids. */
public class GetReferringInstances {

    private final String name;
    private final Map<String, Entity> entityCodeNameToEntity;

    public GetReferringInstances(String name, Map<String, Entity> entityCodeNameToEntity) {
        this.name = name;
        // The map is kept as given, not copied, and may be null; see the getter for what null
        // means.
        this.entityCodeNameToEntity = entityCodeNameToEntity;
    }

    public String getName() {
        return name;
    }

    /** The referring entities to consider by code name, or null for all. */
    public Map<String, Entity> getEntityCodeNameToEntity() {
        return entityCodeNameToEntity;
    }
}
