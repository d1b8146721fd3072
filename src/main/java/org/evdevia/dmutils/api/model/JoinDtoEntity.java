package org.evdevia.dmutils.api.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A participant of a join DTO: an entity under local code and SQL names, with its selected attributes. */
public class JoinDtoEntity {

    private final String localCodeName;
    /**
     * When the spec gives none, the parser fills this from JoinDtoFileGenerator.getDBLocalName.
     */
    private final String localDBName;
    private final Entity entity;
    /**
     * Empty until the parser's attribute pass. Without an attributes list in the spec it holds all
     * attributes, base entities' included.
     */
    private final List<Attribute> attributes = new ArrayList<>();

    public JoinDtoEntity(String localCodeName, String localDBName, Entity entity) {
        this.localCodeName = localCodeName;
        this.localDBName = localDBName;
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getLocalCodeName() {
        return localCodeName;
    }

    /** The SQL alias of the entity's table. */
    public String getLocalDBName() {
        return localDBName;
    }

    public Iterator<Attribute> getAttributeIterator() {
        return attributes.iterator();
    }

    /** The selected attributes, in the order the spec lists them. */
    public List<Attribute> getAttributes() {
        return attributes;
    }
}
