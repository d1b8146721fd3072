/*
 * Holds the data model: the entity and join DTO lists plus model-wide generation flags fixed at
 * construction. The class has no add methods. getAllEntities and getAllJoinDtos return the
 * internal lists themselves, so changes made through them change the model. Entities can be read
 * in full or, through getDBEntityIterator, only those with a table. toString gives a readable
 * dump.
 */
package org.evdevia.dmutils.api.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The data model: its entities and join DTOs, in document order, and the model-wide flags. */
public class DataModel {

    private final boolean generateEquals;
    private final boolean generateToString;
    private final boolean useHiLoIdGenerator;
    private final boolean useExternIdGenerator;
    private final String idGeneratorTableName;
    private final String transactionIdThreadLocalKey;
    /**
     * Both lists keep insertion order; the shown generators follow it when writing files and enum
     * constants.
     */
    private final List<Entity> entities = new ArrayList<>();
    private final List<JoinDto> joinDtos = new ArrayList<>();

    public DataModel(boolean generateEquals, boolean generateToString, boolean useHiLoIdGenerator,
                     boolean useExternIdGenerator, String idGeneratorTableName, String transactionIdThreadLocalKey) {
        this.generateEquals = generateEquals;
        this.generateToString = generateToString;
        this.useHiLoIdGenerator = useHiLoIdGenerator;
        this.useExternIdGenerator = useExternIdGenerator;
        this.idGeneratorTableName = idGeneratorTableName;
        this.transactionIdThreadLocalKey = transactionIdThreadLocalKey;
    }

    public Iterator<Entity> getEntityIterator() {
        return entities.iterator();
    }

    public List<Entity> getAllEntities() {
        return entities;
    }

    /** The entities that have a table: neither transient nor abstract. */
    public Iterator<Entity> getDBEntityIterator() {
        // Entity.isTransient is true for transient, abstract and interface entities, so only
        // entities with a table remain. The stream is rebuilt on each call.
        return entities.stream().filter(e -> !e.isTransient()).iterator();
    }

    public List<JoinDto> getAllJoinDtos() {
        return joinDtos;
    }

    public boolean generateEquals() {
        return generateEquals;
    }

    public boolean generateToString() {
        return generateToString;
    }

    /** Whether ids come from a hi/lo table. */
    public boolean useHiLoIdGenerator() {
        return useHiLoIdGenerator;
    }

    /** Whether ids are supplied from outside. */
    public boolean useExternIdGenerator() {
        return useExternIdGenerator;
    }

    /** The hi/lo table's name, or null for the default. */
    public String getIdGeneratorTableName() {
        return idGeneratorTableName;
    }

    public String getTransactionIdThreadLocalKey() {
        return transactionIdThreadLocalKey;
    }

    /** A readable dump: entities with their attributes and types, then the join DTOs. */
    @Override
    public String toString() {
        // An entity Customer with table customer and no base entity gives the line   Entity
        // Customer (customer). Its attribute name with spec type String, code type String and DB
        // type 12 gives     name: String -> String, DB type 12.
        StringBuilder s = new StringBuilder("DataModel\n");
        for (Entity entity : entities) {
            s.append("  Entity ").append(entity.getCodeName()).append(" (").append(entity.getDBName()).append(")")
                .append(entity.getBaseEntity() == null ? "" : " extends " + entity.getBaseEntity().getCodeName()).append('\n');
            // Only the entity's own attributes are listed; inherited ones appear under the base
            // entity's entry.
            for (Attribute a : entity.getAllAttributes()) {
                s.append("    ").append(a.getCodeName()).append(": ").append(a.getCodeTypeString()).append(" -> ")
                    .append(a.getCodeType()).append(", DB type ").append(a.getDBType()).append('\n');
            }
        }
        // Each join DTO prints on one line. OrderView with participants o=Order and c=Customer
        // gives   JoinDto OrderView o=Order c=Customer.
        for (JoinDto joinDto : joinDtos) {
            s.append("  JoinDto ").append(joinDto.getName());
            for (JoinDtoEntity participant : joinDto.getJoinDtoEntities()) {
                s.append(' ').append(participant.getLocalCodeName()).append('=').append(participant.getEntity().getCodeName());
            }
            s.append('\n');
        }
        return s.toString();
    }
}
