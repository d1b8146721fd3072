package org.evdevia.dmutils.api.model;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A join DTO: one row of a join over several participants. */
public class JoinDto {

    private final String name;
    private final List<JoinDtoEntity> joinDtoEntities = new ArrayList<>();
    /**
     * Set when a FillJoinDto names this DTO. A later FillJoinDto naming it again replaces the
     * entity.
     */
    private Entity fillMethodLocation;

    public JoinDto(String name) {
        this.name = name;
    }

    public void setFillMethodLocation(Entity fillMethodLocation) {
        this.fillMethodLocation = fillMethodLocation;
    }

    /** The class name of the join DTO. */
    public String getName() {
        return name;
    }

    /** The participants, in document order. */
    public List<JoinDtoEntity> getJoinDtoEntities() {
        return joinDtoEntities;
    }

    public Iterator<String> getLocalCodeNameIterator() {
        return joinDtoEntities.stream().map(JoinDtoEntity::getLocalCodeName).iterator();
    }

    /** The participant of that local code name, or null. */
    public JoinDtoEntity getJoinDtoEntityByLocalCodeName(String localCodeName) {
        // The first match wins, so a repeated local code name hides the later participants.
        return joinDtoEntities.stream().filter(p -> p.getLocalCodeName().equals(localCodeName)).findFirst().orElse(null);
    }

    public Entity getEntityByLocalCodeName(String localCodeName) {
        // The local code name must name a participant, as must those of the next two lookups.
        return getJoinDtoEntityByLocalCodeName(localCodeName).getEntity();
    }

    public String getLocalDBNameByLocalCodeName(String localCodeName) {
        return getJoinDtoEntityByLocalCodeName(localCodeName).getLocalDBName();
    }

    public Iterator<Attribute> getAttributeIteratorByLocalCodeName(String localCodeName) {
        return getJoinDtoEntityByLocalCodeName(localCodeName).getAttributeIterator();
    }

    /** The same as getAttributeIteratorByLocalCodeName, keyed by the SQL alias. */
    public Iterator<Attribute> getAttributeIteratorByLocalDBName(String localDBName) {
        // Unlike the lookups by code name, an unknown alias throws NoSuchElementException.
        return joinDtoEntities.stream().filter(p -> p.getLocalDBName().equals(localDBName)).findFirst()
            .orElseThrow().getAttributeIterator();
    }

    /**
     * The (participant, attribute) pairs of this join DTO for which the other one has a participant of the same
     * local code name that selects an attribute of the same code name.
     */
    public Set<Map.Entry<JoinDtoEntity, Attribute>> getAllAttributesImplementingInterface(JoinDto other) {
        // A HashSet, so equal pairs collapse and iteration follows hashing, not participant order.
        Set<Map.Entry<JoinDtoEntity, Attribute>> pairs = new HashSet<>();
        for (JoinDtoEntity participant : joinDtoEntities) {
            JoinDtoEntity otherParticipant = other.getJoinDtoEntityByLocalCodeName(participant.getLocalCodeName());
            // Without a same-named participant in other, the empty list skips the inner loop, so a
            // null otherParticipant is never dereferenced.
            for (Attribute attribute : otherParticipant == null ? List.<Attribute>of() : participant.getAttributes()) {
                if (otherParticipant.getAttributes().stream().anyMatch(a -> a.getCodeName().equals(attribute.getCodeName()))) {
                    pairs.add(new AbstractMap.SimpleEntry<>(participant, attribute));
                }
            }
        }
        return pairs;
    }

    /** The entity whose DAO holds the FillJoinDto for this join DTO, or null. */
    public Entity getFillMethodLocation() {
        return fillMethodLocation;
    }
}
