package org.evdevia.dmutils.api.model;

import java.util.List;

/** A DAO method deleting the rows with given values of some attributes. */
public class DeleteByAttributes {

    private final String name;
    private final List<String> attributes;

    public DeleteByAttributes(String name, List<String> attributes) {
        this.name = name;
        // The list is kept as given, not copied, so later changes by the caller show here.
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    /** The attributes' code names. */
    public List<String> getAttributes() {
        return attributes;
    }
}
