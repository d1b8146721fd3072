package org.evdevia.dmutils.api.model;

/** An interface entity that a DAO fills from the table of an implementing entity. */
public class FillInterface {

    private final Entity interfaceEntity;
    private final Entity entity;

    public FillInterface(Entity interfaceEntity, Entity entity) {
        this.interfaceEntity = interfaceEntity;
        // Neither entity may be null: the code-name getters dereference them without a check.
        this.entity = entity;
    }

    public Entity getInterface() {
        return interfaceEntity;
    }

    /** The implementing entity whose table supplies the columns. */
    public Entity getEntity() {
        return entity;
    }

    public String getInterfaceCodeName() {
        return interfaceEntity.getCodeName();
    }

    public String getEntityCodeName() {
        return entity.getCodeName();
    }
}
