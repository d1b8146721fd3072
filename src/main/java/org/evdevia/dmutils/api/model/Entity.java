package org.evdevia.dmutils.api.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/** An entity: a DTO and, unless transient or abstract, a table. */
public class Entity {

    private final String codeName;
    private final String genCodeName;
    private final String dbName;
    private final boolean isTransient;
    private final boolean isAbstract;
    private final boolean isInterface;
    private final List<String> baseInterfaceCodeNames;
    private final List<String> implementedInterfaceCodeNames;
    private final List<String> externalInterfaces;
    /**
     * attributes, indices and baseInterfaces are live lists filled through their getters; the
     * constructor lists are kept as given.
     */
    private final List<Attribute> attributes = new ArrayList<>();
    private final List<Index> indices = new ArrayList<>();
    private final List<Entity> baseInterfaces = new ArrayList<>();
    private Entity baseEntity;
    private DAO dao;

    public Entity(String codeName, String genCodeName, String dbName, boolean isTransient, boolean isAbstract,
                  boolean isInterface, List<String> baseInterfaceCodeNames, List<String> implementedInterfaceCodeNames,
                  List<String> externalInterfaces) {
        this.codeName = codeName;
        this.genCodeName = genCodeName;
        this.dbName = dbName;
        this.isTransient = isTransient;
        this.isAbstract = isAbstract;
        this.isInterface = isInterface;
        this.baseInterfaceCodeNames = baseInterfaceCodeNames;
        this.implementedInterfaceCodeNames = implementedInterfaceCodeNames;
        this.externalInterfaces = externalInterfaces;
    }

    public void setBaseEntity(Entity baseEntity) {
        this.baseEntity = baseEntity;
    }

    public void setDAO(DAO dao) {
        this.dao = dao;
    }

    public String getCodeName() {
        return codeName;
    }

    /** The name of the generated class or interface. */
    public String getGenCodeName() {
        return genCodeName;
    }

    public String getDBName() {
        return dbName;
    }

    /** No table and no DAO: a transient, an abstract or an interface entity. */
    public boolean isTransient() {
        // True for an abstract or interface entity even when its own transient flag is false, so
        // DataModel.getDBEntityIterator leaves them out.
        return isTransient || isAbstract || isInterface;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public boolean isInterface() {
        return isInterface;
    }

    /** The DAO spec, or null. */
    public DAO getDAO() {
        return dao;
    }

    /** The super-entity, or null. */
    public Entity getBaseEntity() {
        return baseEntity;
    }

    /** The inheritance chain: this entity first, then its base entities up to the root, then its base interfaces' chains. */
    public List<Entity> getAllBaseEntitiesIncludingSelf() {
        List<Entity> chain = new ArrayList<>();
        // Walks the baseEntity links up to the root, this entity first; e.g. C extends B extends A
        // gives [C, B, A] before the interfaces.
        for (Entity entity = this; entity != null; entity = entity.baseEntity) {
            chain.add(entity);
        }
        baseInterfaces.forEach(i -> chain.addAll(i.getAllBaseEntitiesIncludingSelf()));
        return chain;
    }

    /** The interfaces an interface entity extends. */
    public List<String> getBaseInterfaceCodeNames() {
        return baseInterfaceCodeNames;
    }

    /** The resolved interface entities of {@link #getBaseInterfaceCodeNames}, in that order. */
    public List<Entity> getBaseInterfaces() {
        return baseInterfaces;
    }

    /** The interface entities a class entity implements. */
    public List<String> getImplementedInterfaceCodeNames() {
        return implementedInterfaceCodeNames;
    }

    /** Java interfaces from outside the model. */
    public List<String> getExternalInterfaces() {
        return externalInterfaces;
    }

    /** The number of all attributes of the base entities, transient ones included: the offset of this entity's attribute indexes in the DTO. */
    public int getNumberOfBaseEntityAttributes() {
        // Example: A has 3 attributes and no base, B extends A, so B's offset is 3 and its first
        // own attribute has DTO index 3.
        return baseEntity == null ? 0 : baseEntity.getAllAttributesIncludingBaseEntities().size();
    }

    /** The own attributes, transient ones included, in document order. */
    public Iterator<Attribute> getAttributeIterator() {
        return attributes.iterator();
    }

    /** The own attributes, transient ones included, in document order. */
    public List<Attribute> getAllAttributes() {
        return attributes;
    }

    public Iterator<Attribute> getAttributeIteratorIncludingBaseEntities() {
        return getAllAttributesIncludingBaseEntities().iterator();
    }

    /** The attributes of the base entities, the root's first, then those of the base interfaces, then the own ones. */
    public List<Attribute> getAllAttributesIncludingBaseEntities() {
        // Builds a new list on every call, so callers may change it, and each lookup below repeats
        // the whole walk.
        List<Attribute> all = baseEntity == null ? new ArrayList<>() : baseEntity.getAllAttributesIncludingBaseEntities();
        // E.g. B extends A(id) with base interface I(y) and own attribute x gives [id, y, x].
        baseInterfaces.forEach(i -> all.addAll(i.getAllAttributesIncludingBaseEntities()));
        all.addAll(attributes);
        return all;
    }

    /** The same with the primary key moved to the front: the column order of the JDBC DAO. */
    public List<Attribute> getAllAttributesIncludingBaseEntitiesPKFirst() {
        List<Attribute> all = getAllAttributesIncludingBaseEntities();
        // Works on the fresh list from the line above, so the entity itself is not reordered.
        Attribute primaryKey = getPrimaryKeyAttribute();
        if (primaryKey != null) {
            // remove() takes out the first occurrence by equals(), which Attribute leaves as
            // identity; e.g. [name, id, age] becomes [id, name, age].
            all.remove(primaryKey);
            all.add(0, primaryKey);
        }
        return all;
    }

    public Iterator<Attribute> getNonTransientAttributeIteratorIncludingBaseEntities() {
        return filter(a -> !a.isTransient());
    }

    /** The foreign keys, own and inherited, transient ones included. */
    public Iterator<Attribute> getForeignKeyIteratorIncludingBaseEntities() {
        return filter(Attribute::isForeignKeyAttribute);
    }

    public Iterator<Attribute> getNonTransientForeignKeyIteratorIncludingBaseEntities() {
        return filter(a -> a.isForeignKeyAttribute() && !a.isTransient());
    }

    /** The attribute of that code name, own or inherited, or null. */
    public Attribute getAttributeByCodeNameIncludingBaseEntities(String codeName) {
        // The first match in chain order wins, so a base entity's attribute hides a same-named own
        // one.
        return find(a -> a.getCodeName().equals(codeName));
    }

    /** Whether an attribute, own or inherited, has that code name. */
    public boolean hasAttributeByCodeName(String codeName) {
        return getAttributeByCodeNameIncludingBaseEntities(codeName) != null;
    }

    /** The primary key, own or inherited, or null. */
    public Attribute getPrimaryKeyAttribute() {
        // The first primary key in chain order, i.e. the root-most one if several entities declare
        // one.
        return find(Attribute::isPrimaryKey);
    }

    /** The multi-column indices. */
    public List<Index> getAllIndices() {
        return indices;
    }

    private Iterator<Attribute> filter(Predicate<Attribute> predicate) {
        return getAllAttributesIncludingBaseEntities().stream().filter(predicate).iterator();
    }

    private Attribute find(Predicate<Attribute> predicate) {
        // Returns null when nothing matches, never an exception.
        return getAllAttributesIncludingBaseEntities().stream().filter(predicate).findFirst().orElse(null);
    }
}
