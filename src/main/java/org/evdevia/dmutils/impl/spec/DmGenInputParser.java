/*
 * Turns a dmgen XML spec into a DataModel in two passes. The first pass walks DataModel, Entity
 * and JoinDto and the elements below them in document order. It checks child tags and required
 * attributes and builds model objects at once, but it only queues each reference by name as a
 * Runnable. After the walk the entity and join DTO lookups run, then the attribute lookups, so the
 * spec may name entities, join DTOs and attributes declared anywhere in the file. The instance
 * fields hold the state of one parseDataModel call and are replaced at its start.
 */
package org.evdevia.dmutils.impl.spec;

import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.evdevia.dmgen.gen.java.file.JoinDtoFileGenerator;
import org.evdevia.dmutils.api.common.JavaType;
import org.evdevia.dmutils.api.common.ParseException;
import org.evdevia.dmutils.api.model.Attribute;
import org.evdevia.dmutils.api.model.Attribute.CreateTistVariants;
import org.evdevia.dmutils.api.model.ConstCondition;
import org.evdevia.dmutils.api.model.DAO;
import org.evdevia.dmutils.api.model.DataModel;
import org.evdevia.dmutils.api.model.DeleteByAttributes;
import org.evdevia.dmutils.api.model.Entity;
import org.evdevia.dmutils.api.model.FillInterface;
import org.evdevia.dmutils.api.model.FillJoinDto;
import org.evdevia.dmutils.api.model.GetReferringInstances;
import org.evdevia.dmutils.api.model.Index;
import org.evdevia.dmutils.api.model.Join;
import org.evdevia.dmutils.api.model.JoinCondition;
import org.evdevia.dmutils.api.model.JoinDto;
import org.evdevia.dmutils.api.model.JoinDtoEntity;
import org.evdevia.dmutils.api.model.JoinParameter;
import org.evdevia.dmutils.api.model.ValueCondition;
import org.evdevia.dmutils.impl.common.InputHelper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Reads a data model spec in the dmgen XML format (see the README). */
public class DmGenInputParser implements InputParser {

    /** Pseudo DB types, as DBTypeTransformer knows them: a transient member and a JSONB column. */
    public static final int TRANSIENT = 10001, JSONB = 10002;

    /** The spec types and their DB types; an array X[] other than byte[] is an ARRAY of X. */
    private static final Map<String, Integer> DB_TYPES = Map.ofEntries(
        Map.entry("Long", Types.BIGINT), Map.entry("Integer", Types.INTEGER), Map.entry("String", Types.VARCHAR),
        Map.entry("Boolean", Types.BOOLEAN), Map.entry("Double", Types.DOUBLE), Map.entry("Date", Types.DATE),
        Map.entry("BigInteger", Types.NUMERIC), Map.entry("I18nString", Types.VARCHAR),
        Map.entry("UtcSeconds", Types.TIMESTAMP), Map.entry("OffsetDateTime", Types.BIGINT),
        Map.entry("Instant", Types.BIGINT), Map.entry("byte[]", Types.BLOB));

    /** The spec types whose code type is Long. */
    private static final Set<String> LONG_TYPES = Set.of("UtcSeconds", "OffsetDateTime", "Instant");

    /**
     * These fields hold the model being built and the entities and join DTOs by name, for the
     * queued lookups. A duplicate name replaces the earlier map entry, while both objects stay in
     * the data model's lists.
     */
    private DataModel dataModel;
    private Map<String, Entity> entities;
    private Map<String, JoinDto> joinDtos;
    /** Name resolutions, run once the whole file is read: first those of entities and join DTOs, then those of attributes. */
    private List<Runnable> entityReferences, attributeReferences;

    /**
     * Fails with a ParseException on unreadable XML, a root other than DataModel, unknown child
     * elements, missing required attributes or any name that does not resolve; the first failure
     * ends the parse.
     */
    @Override
    public DataModel parseDataModel(InputStream inputStream) {
        Element root;
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities from the spec.
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            root = documentBuilderFactory.newDocumentBuilder().parse(inputStream).getDocumentElement();
        }
        catch (Exception e) {
            // Any failure of the factory or the XML parser, including an I/O error, becomes a
            // ParseException with the original exception as its cause.
            throw new ParseException("Error: The data model spec is no readable XML: " + e.getMessage(), e);
        }
        if (!root.getTagName().equals("DataModel")) {
            throw new ParseException("Error: Root element of the spec has name " + root.getTagName() + " while DataModel is expected.");
        }
        // The root accepts only Entity and JoinDto children and needs no attribute; whitespace
        // text and comments between them pass as well.
        check(root, "Entity,JoinDto", "");
        // idGenerator may be absent, hilo or extern; when it is absent both generator flags are
        // false.
        String idGenerator = choice(root, "idGenerator", "hilo", "extern");
        dataModel = new DataModel(flag(root, "generateEquals"), flag(root, "generateToString"), "hilo".equals(idGenerator),
            "extern".equals(idGenerator), text(root, "idGeneratorTableName"), text(root, "transactionIdThreadLocalKey"));
        // Fresh state on each call, so one parser can read several specs one after the other.
        entities = new HashMap<>();
        joinDtos = new HashMap<>();
        entityReferences = new ArrayList<>();
        attributeReferences = new ArrayList<>();
        // Every entity is built before any join DTO, but neither step needs the other, since each
        // cross reference waits in the two lists.
        children(root, "Entity").forEach(this::processEntity);
        children(root, "JoinDto").forEach(this::processJoinDto);
        // Entity-level lookups must finish first, because the attribute runnables read foreign key
        // entities, base entity links, join DTOs and participants that only these runnables set.
        // Running them also appends the participants' attribute lookups to attributeReferences,
        // which is why that list runs afterwards.
        entityReferences.forEach(Runnable::run);
        attributeReferences.forEach(Runnable::run);
        return dataModel;
    }

    /**
     * Builds an entity and registers it by code name, reads its attributes, indices and at most
     * one DAO, and queues every name it cites.
     */
    private void processEntity(Element node) {
        check(node, "Attribute,Index,DAO", "codeName");
        String codeName = text(node, "codeName");
        String context = "Entity " + codeName;
        // genCodeName defaults to the code name and dbName to the upper-cased code name, so
        // codeName order gives ORDER. The three name lists are comma-separated.
        Entity entity = new Entity(codeName, text(node, "genCodeName", codeName), text(node, "dbName", codeName.toUpperCase()),
            flag(node, "transient"), flag(node, "abstract"), flag(node, "interface"), list(text(node, "extends")),
            list(text(node, "implements")), list(text(node, "externalInterfaces")));
        entities.put(codeName, entity);
        dataModel.getAllEntities().add(entity);
        String baseEntityName = text(node, "baseEntity");
        if (baseEntityName != null) {
            // Deferred because the base entity may be declared later in the file.
            entityReferences.add(() -> entity.setBaseEntity(find(entities, baseEntityName, "entity", context)));
        }
        // Each base interface is found in the entities pass and appended in the listed order.
        for (String name : entity.getBaseInterfaceCodeNames()) {
            entityReferences.add(() -> entity.getBaseInterfaces().add(find(entities, name, "entity", context)));
        }
        for (String name : entity.getImplementedInterfaceCodeNames()) {
            // Implemented interface names are only checked to exist; the entity found is not
            // stored.
            entityReferences.add(() -> find(entities, name, "entity", context));
        }
        children(node, "Attribute").forEach(child -> processAttribute(child, entity));
        // Index columns keep the order of the attributes list and are resolved in the attribute
        // pass, after base entities are linked.
        for (Element child : children(node, "Index")) {
            check(child, "", "name,attributes");
            Index index = new Index(text(child, "name"), flag(child, "unique"));
            entity.getAllIndices().add(index);
            for (String name : list(text(child, "attributes"))) {
                attributeReferences.add(() -> index.getAttributes().add(findAttribute(entity, name, "Index " + index.getName())));
            }
        }
        List<Element> daos = children(node, "DAO");
        // A second DAO is rejected only after the attributes and indices have been read, but the
        // error still ends the whole parse.
        if (daos.size() > 1) {
            throw new ParseException("Error: " + context + " has more than one DAO.");
        }
        daos.forEach(child -> processDAO(child, entity));
    }

    /**
     * Reads one attribute's column, flags and tracking settings. It types the attribute now from
     * type, or later from the primary key that its foreignKey refers to.
     */
    private void processAttribute(Element node, Entity entity) {
        check(node, "", "codeName");
        String codeName = text(node, "codeName");
        String context = "Attribute " + entity.getCodeName() + "." + codeName;
        Attribute attribute = new Attribute(entity, codeName, text(node, "dbName", codeName.toUpperCase()));
        entity.getAllAttributes().add(attribute);
        String dbType = text(node, "dbType");
        attribute.setDBTypeString(dbType);
        String precision = text(node, "precision");
        // An absent precision stays null rather than zero.
        attribute.setPrecision(precision == null ? null : Integer.valueOf(precision));
        attribute.setPrimaryKey(flag(node, "primaryKey"));
        // The column is nullable unless the spec says false; absent and true both give a nullable
        // column.
        attribute.setNullable(!"false".equals(choice(node, "nullable", "true", "false")));
        // A dbType of transient marks the attribute transient even without the transient flag.
        attribute.setTransient(flag(node, "transient") || "transient".equals(dbType));
        attribute.setGenerated(flag(node, "generated"));
        attribute.setSecret(flag(node, "secret"));
        // index=true and index=unique both create an index, but only unique makes it unique;
        // absent or false create none.
        String index = choice(node, "index", "true", "false", "unique");
        attribute.setIndex(index != null && !index.equals("false"), "unique".equals(index), text(node, "indexName"));
        // createTist=milli maps to CreateTistVariants.MILLI through the upper-cased name; absent
        // means NONE.
        String createTist = choice(node, "createTist", "milli", "micro");
        attribute.setTracking(createTist == null ? CreateTistVariants.NONE : CreateTistVariants.valueOf(createTist.toUpperCase()),
            flag(node, "mutTist"), flag(node, "createTransaction"), flag(node, "mutTransaction"));
        String type = text(node, "type");
        String foreignKey = text(node, "foreignKey");
        // An explicit type is applied at once. Without one a foreignKey is required, and the type
        // is then copied in the attribute pass.
        if (type != null) {
            setType(attribute, type, context);
        }
        else if (foreignKey == null) {
            throw new ParseException("Error: " + context + " lacks the attribute type.");
        }
        if (foreignKey != null) {
            // The foreign key entity is set in the first pass, so setTypeFromPrimaryKey, queued
            // for the second pass, can read it.
            entityReferences.add(() -> attribute.setForeignKeyEntity(find(entities, foreignKey, "entity", context)));
            attributeReferences.add(() -> setTypeFromPrimaryKey(attribute));
        }
        for (String pair : list(text(node, "implements"))) {
            // Each item must be an Entity.attribute pair: Order.id splits into two names, while
            // a.b.c gives three and a. gives one, and both of those are rejected.
            String[] names = pair.split("\\.");
            if (names.length != 2) {
                throw new ParseException("Error: " + context + " implements " + pair + ", which is no Entity.attribute pair.");
            }
            // The entity is looked up inside the attribute pass, when every entity exists, and the
            // attribute found is appended in the listed order.
            attributeReferences.add(() -> attribute.getImplementedInterfaceAttributes().add(
                findAttribute(find(entities, names[0], "entity", context), names[1], context)));
        }
    }

    /**
     * Builds the entity's DAO and its method descriptors and queues each name they cite.
     */
    private void processDAO(Element node, Entity entity) {
        check(node, "Join,DeleteByAttributes,GetReferringInstances,FillJoinDto,FillInterface", "");
        DAO dao = new DAO(flag(node, "abstract"));
        entity.setDAO(dao);
        children(node, "Join").forEach(child -> processJoin(child, dao));
        for (Element child : children(node, "DeleteByAttributes")) {
            check(child, "", "name,attributes");
            DeleteByAttributes delete = new DeleteByAttributes(text(child, "name"), list(text(child, "attributes")));
            dao.getDeleteByAttributes().add(delete);
            for (String name : delete.getAttributes()) {
                // Only checks each listed name through findAttribute on this entity; the result is
                // dropped.
                attributeReferences.add(() -> findAttribute(entity, name, "DeleteByAttributes " + delete.getName()));
            }
        }
        for (Element child : children(node, "GetReferringInstances")) {
            check(child, "", "name");
            String entityNames = text(child, "entities");
            // Without an entities attribute the map stays null, which the model reads as all
            // referring entities; a blank value gives an empty map instead. The LinkedHashMap
            // keeps the listed order.
            GetReferringInstances referringInstances = new GetReferringInstances(text(child, "name"), entityNames == null ? null : new LinkedHashMap<>());
            dao.getGetReferringInstances().add(referringInstances);
            for (String name : list(entityNames)) {
                entityReferences.add(() -> referringInstances.getEntityCodeNameToEntity().put(name, find(entities, name, "entity", "GetReferringInstances " + referringInstances.getName())));
            }
        }
        for (Element child : children(node, "FillJoinDto")) {
            check(child, "", "joinDto");
            String name = text(child, "joinDto");
            List<String> interfaces = list(text(child, "interfaces"));
            // Marks the join DTO as filled by this entity's DAO. If several DAOs name the same
            // join DTO, the runnable that runs last wins, which is the one that comes later in the
            // file.
            entityReferences.add(() -> {
                JoinDto joinDto = find(joinDtos, name, "join DTO", "FillJoinDto of entity " + entity.getCodeName());
                joinDto.setFillMethodLocation(entity);
                List<JoinDto> interfaceDtos = new ArrayList<>();
                // Interface DTOs keep the listed order, and an unknown one throws before the
                // FillJoinDto is added.
                interfaces.forEach(i -> interfaceDtos.add(find(joinDtos, i, "join DTO", "FillJoinDto " + name)));
                dao.getFillDtos().add(new FillJoinDto(joinDto, interfaceDtos));
            });
        }
        for (Element child : children(node, "FillInterface")) {
            check(child, "", "interface");
            String interfaceName = text(child, "interface");
            // The implementing entity defaults to the DAO's own entity.
            String entityName = text(child, "entity", entity.getCodeName());
            String context = "FillInterface of entity " + entity.getCodeName();
            entityReferences.add(() -> dao.getFillInterfaces().add(
                new FillInterface(find(entities, interfaceName, "entity", context), find(entities, entityName, "entity", context))));
        }
    }

    /**
     * Builds a join method. Its parameters are typed at once, and its conditions are resolved in
     * the attribute pass, once the join DTO and its participants exist.
     */
    private void processJoin(Element node, DAO dao) {
        check(node, "JoinParameter,JoinCondition,ValueCondition,ConstCondition", "name,joinDto");
        Join join = new Join(text(node, "name"));
        String context = "Join " + join.getName();
        dao.getJoins().add(join);
        String joinDtoName = text(node, "joinDto");
        // Set in the entity pass, before any condition runnable calls findParticipant, which reads
        // the join DTO.
        entityReferences.add(() -> join.setJoinDto(find(joinDtos, joinDtoName, "join DTO", context)));
        for (Element child : children(node, "JoinParameter")) {
            check(child, "", "name,type");
            String type = text(child, "type");
            // Parameters use the same type table as attributes, so UtcSeconds gives code type Long
            // and DB type TIMESTAMP; an unknown type fails right here.
            join.getJoinParameters().add(new JoinParameter(text(child, "name"), type, codeType(type), dbType(type, context)));
        }
        for (Element child : children(node, "JoinCondition")) {
            check(child, "", "from,foreignKey,to");
            String from = text(child, "from");
            String foreignKey = text(child, "foreignKey");
            String to = text(child, "to");
            attributeReferences.add(() -> {
                // The to name is only checked to be a participant; the foreign key must be an
                // attribute of the from participant's entity.
                findParticipant(join, to, context);
                Attribute attribute = findAttribute(findParticipant(join, from, context).getEntity(), foreignKey, context);
                join.getJoinConditions().add(new JoinCondition(attribute, from, to));
            });
        }
        for (Element child : children(node, "ValueCondition")) {
            check(child, "", "local,attribute,parameter");
            String local = text(child, "local");
            String attributeName = text(child, "attribute");
            String parameter = text(child, "parameter");
            // Value conditions are appended in document order because their runnables run in the
            // order queued. The parameter may be declared anywhere in the join, since every
            // JoinParameter was added during the walk.
            attributeReferences.add(() -> join.getValueConditions().add(new ValueCondition(local,
                findAttribute(findParticipant(join, local, context).getEntity(), attributeName, context),
                join.getJoinParameters().stream().filter(p -> p.getName().equals(parameter)).findFirst()
                    .orElseThrow(() -> new ParseException("Error: " + context + " has no JoinParameter " + parameter + ".")))));
        }
        for (Element child : children(node, "ConstCondition")) {
            check(child, "", "local,attribute,value");
            String local = text(child, "local");
            String attributeName = text(child, "attribute");
            String value = text(child, "value");
            // Keeps the raw value text; only the participant and the attribute are checked.
            attributeReferences.add(() -> join.getConstConditions().add(new ConstCondition(local,
                findAttribute(findParticipant(join, local, context).getEntity(), attributeName, context), value)));
        }
    }

    /**
     * Registers a join DTO by name and queues one participant per JoinDtoEntity child.
     */
    private void processJoinDto(Element node) {
        check(node, "JoinDtoEntity", "name");
        JoinDto joinDto = new JoinDto(text(node, "name"));
        String context = "JoinDto " + joinDto.getName();
        joinDtos.put(joinDto.getName(), joinDto);
        dataModel.getAllJoinDtos().add(joinDto);
        for (Element child : children(node, "JoinDtoEntity")) {
            check(child, "", "localCodeName,entity");
            String localCodeName = text(child, "localCodeName");
            String entityName = text(child, "entity");
            String localDBName = text(child, "localDBName");
            String attributes = text(child, "attributes");
            // Participants are created in the entity pass, once their entity is found, and are
            // appended in document order. Their attribute lists are filled by a runnable queued
            // onto attributeReferences, which has not run yet.
            entityReferences.add(() -> {
                Entity entity = find(entities, entityName, "entity", context);
                JoinDtoEntity participant = new JoinDtoEntity(localCodeName,
                    localDBName != null ? localDBName : JoinDtoFileGenerator.getDBLocalName(dataModel, entityName), entity);
                joinDto.getJoinDtoEntities().add(participant);
                attributeReferences.add(() -> {
                    // A missing attributes list selects getAllAttributesIncludingBaseEntities. A
                    // blank list selects nothing, since list returns an empty result and the
                    // addAll branch is skipped.
                    if (attributes == null) {
                        participant.getAttributes().addAll(entity.getAllAttributesIncludingBaseEntities());
                    }
                    for (String name : list(attributes)) {
                        participant.getAttributes().add(findAttribute(entity, name, context));
                    }
                });
            });
        }
    }

    /** Gives a foreign key without a type its primary key's type, typing that first if it is such a foreign key too. */
    private void setTypeFromPrimaryKey(Attribute attribute) {
        // Returns at once when the attribute already has a code type string, which ends the
        // recursion at the first typed key in a chain.
        if (attribute.getCodeTypeString() != null) {
            return;
        }
        Entity entity = attribute.getForeignKeyEntity();
        String context = "Attribute " + attribute.getParentEntity().getCodeName() + "." + attribute.getCodeName();
        // The referenced entity must have a primary key attribute to copy from.
        if (entity.getPrimaryKeyAttribute() == null) {
            throw new ParseException("Error: " + context + " has no type, and none can be taken from a primary key of " + entity.getCodeName() + ".");
        }
        // Types the primary key first, in case it is itself an untyped foreign key. If A.b refers
        // to B, whose key refers to C, then C's key type reaches B's key first and then A.b.
        setTypeFromPrimaryKey(entity.getPrimaryKeyAttribute());
        setType(attribute, entity.getPrimaryKeyAttribute().getCodeTypeString(), context);
    }

    /** Types an attribute after the type table; a dbType of jsonb, blob or transient overrides the DB type. */
    private static void setType(Attribute attribute, String type, String context) {
        // With dbType jsonb, the spec type is kept verbatim as the code type and no table lookup
        // happens, so any type is accepted; otherwise the type table applies.
        String codeType = "jsonb".equals(attribute.getDBTypeString()) ? type : codeType(type);
        int dbType = "jsonb".equals(attribute.getDBTypeString()) ? JSONB : dbType(type, context);
        // For arrays, baseDBType is the element's type: Integer[] gives dbType ARRAY and
        // baseDBType INTEGER, while Instant gives BIGINT for both.
        int baseDBType = isArray(type) && dbType != JSONB ? DB_TYPES.get(elementType(type)) : dbType;
        // blob and transient replace only dbType, after baseDBType is taken, so String with dbType
        // blob keeps baseDBType VARCHAR.
        if ("blob".equals(attribute.getDBTypeString())) {
            dbType = Types.BLOB;
        }
        else if ("transient".equals(attribute.getDBTypeString())) {
            dbType = TRANSIENT;
        }
        // Matches the code type against the JavaType constants by toString; with no match the
        // class is null.
        JavaType codeTypeClass = Arrays.stream(JavaType.values()).filter(t -> t.toString().equals(codeType)).findFirst().orElse(null);
        attribute.setType(type, codeType, dbType, baseDBType, codeTypeClass);
    }

    private static String codeType(String type) {
        // Maps array elements recursively and the time types to Long: UtcSeconds[] gives Long[],
        // while byte[] and names outside the time types pass through unchanged.
        return isArray(type) ? codeType(elementType(type)) + "[]" : LONG_TYPES.contains(type) ? "Long" : type;
    }

    private static int dbType(String type, String context) {
        // Arrays are looked up by element type and reported as ARRAY. Long[][] looks up Long[],
        // finds nothing and fails.
        Integer dbType = DB_TYPES.get(isArray(type) ? elementType(type) : type);
        if (dbType == null) {
            throw new ParseException("Error: " + context + " has the unknown type " + type + ".");
        }
        return isArray(type) ? Types.ARRAY : dbType;
    }

    private static boolean isArray(String type) {
        // byte[] counts as a scalar, so it maps to BLOB rather than to an ARRAY of byte.
        return type.endsWith("[]") && !type.equals("byte[]");
    }

    private static String elementType(String type) {
        // Drops one trailing [], and is only called on types that isArray accepted.
        return type.substring(0, type.length() - 2);
    }

    /** The named object of the map, or a ParseException naming the referrer. */
    private static <T> T find(Map<String, T> map, String name, String kind, String context) {
        // A name that maps to null is reported as unknown too, and the message names the referrer
        // given as context.
        T found = map.get(name);
        if (found == null) {
            throw new ParseException("Error: " + context + " refers to the unknown " + kind + " " + name + ".");
        }
        return found;
    }

    private static Attribute findAttribute(Entity entity, String codeName, String context) {
        // The message names the entity that was searched, which for conditions and interface pairs
        // is the participant's or the named entity.
        Attribute attribute = entity.getAttributeByCodeNameIncludingBaseEntities(codeName);
        if (attribute == null) {
            throw new ParseException("Error: " + context + " refers to the unknown attribute " + entity.getCodeName() + "." + codeName + ".");
        }
        return attribute;
    }

    private static JoinDtoEntity findParticipant(Join join, String localCodeName, String context) {
        // Needs the join DTO already set by the entity pass, and takes the first participant with
        // that local code name.
        JoinDtoEntity participant = join.getJoinDto().getJoinDtoEntityByLocalCodeName(localCodeName);
        if (participant == null) {
            throw new ParseException("Error: " + context + " refers to " + localCodeName + ", which is no participant of " + join.getJoinDto().getName() + ".");
        }
        return participant;
    }

    /** Checks an element's child elements and must-attributes, each given comma-separated. */
    private static void check(Element node, String childNames, String mustAttributes) {
        // #text is always allowed, so indentation between children passes. With no child names the
        // split yields only #text, so any child element is rejected.
        InputHelper.checkForKnownChildNodes(node, ("#text," + childNames).split(","));
        // An empty must-attribute string gives an empty array and checks nothing.
        InputHelper.checkForMustAttributes(node, list(mustAttributes).toArray(new String[0]));
    }

    private static List<Element> children(Element node, String tagName) {
        List<Element> children = new ArrayList<>();
        // Collects only direct element children with the exact tag, in document order; nested
        // elements are not searched.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && InputHelper.getNodeName(child).equals(tagName)) {
                children.add((Element) child);
            }
        }
        return children;
    }

    /** The attribute's value, or null when absent. */
    private static String text(Element node, String name) {
        return text(node, name, null);
    }

    private static String text(Element node, String name, String defaultValue) {
        // A present attribute returns its value even when it is empty; only an absent attribute
        // gives the default.
        return InputHelper.hasAttribute(node, name) ? InputHelper.getAttributeText(node, name) : defaultValue;
    }

    /** The attribute's value, which must be one of the given ones, or null when absent. */
    private static String choice(Element node, String name, String... values) {
        String value = text(node, name);
        // For example, nullable="no" fails with a message listing true and false.
        if (value != null && !Arrays.asList(values).contains(value)) {
            throw new ParseException("Error: Element " + node.getTagName() + " has the attribute " + name + "=\"" + value
                + "\", but only " + String.join(", ", values) + " are known.");
        }
        return value;
    }

    /** A flag: "true" or "false", false when absent. */
    private static boolean flag(Element node, String name) {
        // Absent and false both give false, and any value other than true or false throws.
        return "true".equals(choice(node, name, "true", "false"));
    }

    /** The items of a comma-separated list; empty for null. */
    private static List<String> list(String text) {
        // Items are trimmed around commas, so " a , b " gives a and b. a,,b keeps an empty middle
        // item, and null or blank text gives an empty list.
        return text == null || text.isBlank() ? List.of() : List.of(text.trim().split("\\s*,\\s*"));
    }
}
