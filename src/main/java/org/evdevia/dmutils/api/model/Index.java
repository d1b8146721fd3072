/*
 * Holds an index's name, uniqueness flag and an ordered attribute list that starts empty and is
 * filled after construction through the list the getter returns.
 */
package org.evdevia.dmutils.api.model;

import java.util.ArrayList;
import java.util.List;

/** A multi-column index of an entity. */
public class Index {

    private final String name;
    private final boolean unique;
    private final List<Attribute> attributes = new ArrayList<>();

    public Index(String name, boolean unique) {
        this.name = name;
        this.unique = unique;
    }

    public String getName() {
        return name;
    }

    public boolean isUnique() {
        return unique;
    }

    /** The columns, in order. */
    public List<Attribute> getAttributes() {
        return attributes;
    }
}
