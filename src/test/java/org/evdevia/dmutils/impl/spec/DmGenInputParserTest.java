/*
 * Tests the spec parser against a full spec resource and a list of broken inline specs. The first
 * test walks the parsed model the way generators read it: model flags, entity order, inheritance,
 * attribute order and types, foreign keys, join DTOs and DAO parts. Where the parser must link
 * model objects to each other, it compares by identity rather than equality. The second test
 * checks that each broken spec raises a ParseException.
 */
package org.evdevia.dmutils.impl.spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.evdevia.dmutils.api.common.JavaType;
import org.evdevia.dmutils.api.common.ParseException;
import org.evdevia.dmutils.api.model.Attribute;
import org.evdevia.dmutils.api.model.DataModel;
import org.evdevia.dmutils.api.model.Entity;
import org.evdevia.dmutils.api.model.Join;
import org.evdevia.dmutils.api.model.JoinDto;
import org.evdevia.dmutils.api.model.JoinDtoEntity;
import org.junit.Test;

public class DmGenInputParserTest {

    @Test
    public void parsesTheModelTheGeneratorsSee() {
        DataModel model = new DmGenInputParser().parseDataModel(getClass().getResourceAsStream("/dmutils/full-spec.xml"));
        assertTrue(model.generateEquals() && model.useHiLoIdGenerator() && !model.useExternIdGenerator());
        assertEquals("ID_GEN", model.getIdGeneratorTableName());
        // getAllEntities holds at least four entities in spec order, yet the DB iterator yields
        // only Contact and Company, so entities 1 and 3 are left out; entity 3 is the transient
        // one checked below.
        assertEquals(List.of("Contact", "Company"), entityNames(model.getDBEntityIterator()));
        Entity contact = model.getAllEntities().get(0);
        Entity company = model.getAllEntities().get(2);
        assertTrue(model.getAllEntities().get(3).isTransient()); // abstract: no table, no DAO

        // inheritance, PK first, defaults
        assertEquals(List.of("id", "created", "name", "tags", "settings"), codeNames(company.getAttributeIteratorIncludingBaseEntities()));
        // Company lists five attributes, base entity first: the first two, id and created, come
        // from Base, and name, tags and settings are Company's own.
        assertEquals(2, company.getNumberOfBaseEntityAttributes());
        assertEquals(List.of("Company", "Base"), entityNames(company.getAllBaseEntitiesIncludingSelf().iterator()));
        assertEquals("id", company.getPrimaryKeyAttribute().getCodeName());
        // The primary key id is moved ahead of companyId, which comes first in Contact's plain
        // order as the non-transient iterator below shows.
        assertEquals(List.of("id", "companyId", "born", "photo", "cache"), codeNames(contact.getAllAttributesIncludingBaseEntitiesPKFirst().iterator()));
        // Company's gen code name differs from its code name, while Contact's is the same.
        assertEquals("CompanyGen", company.getGenCodeName());
        assertEquals("Contact", contact.getGenCodeName());
        // Here the DB names equal the code names upper-cased: Contact becomes CONTACT, companyId
        // becomes COMPANYID.
        assertEquals("CONTACT", contact.getDBName());
        assertEquals("COMPANYID", attribute(contact, "companyId").getDBName());
        assertTrue(attribute(contact, "companyId").isNullable());
        assertFalse(attribute(company, "tags").isNullable());

        // foreign key typing: the referenced (inherited) PK's type
        Attribute companyId = attribute(contact, "companyId");
        // The foreign key must point at the very Company object in the model, not at a copy of it.
        assertSame(company, companyId.getForeignKeyEntity());
        // companyId declares no type of its own, so it takes Long and BIGINT from Company's id.
        assertEquals("Long", companyId.getCodeTypeString());
        assertEquals(Types.BIGINT, companyId.getDBType());

        // type table
        assertType(attribute(contact, "born"), "Long", Types.TIMESTAMP, JavaType.LONG);
        // A code type and a DB type are set apart: born is a Long in code but TIMESTAMP in the
        // database, and photo is byte[] stored as BLOB.
        assertType(attribute(contact, "photo"), "byte[]", Types.BLOB, JavaType.BYTE_ARRAY);
        assertType(attribute(company, "name"), "String", Types.VARCHAR, JavaType.STRING);
        // Array and map attributes have no JavaType, so getCodeTypeClass is null; an array's
        // element DB type is kept apart in getBaseDBType.
        assertType(attribute(company, "tags"), "String[]", Types.ARRAY, null);
        assertEquals(Types.VARCHAR, attribute(company, "tags").getBaseDBType());
        // JSONB is a constant of the parser itself, since java.sql.Types has none.
        assertType(attribute(company, "settings"), "java.util.Map<String,String>", DmGenInputParser.JSONB, null);
        assertTrue(attribute(contact, "cache").isTransient());
        // Compared with the PK-first list, this keeps declaration order with companyId before id
        // and drops the transient cache.
        assertEquals(List.of("companyId", "id", "born", "photo"), codeNames(contact.getNonTransientAttributeIteratorIncludingBaseEntities()));
        // The implemented interface attribute is the same object as the first attribute of entity
        // 1.
        assertSame(model.getAllEntities().get(1).getAllAttributes().get(0), attribute(company, "name").getImplementedInterfaceAttributes().get(0));
        assertEquals(Attribute.CreateTistVariants.MILLI, attribute(company, "created").getCreateTistAttribute());
        assertTrue(attribute(company, "name").hasUniqueIndex());

        // join DTOs
        JoinDto contactWithCompany = model.getAllJoinDtos().get(0);
        JoinDto contactName = model.getAllJoinDtos().get(1);
        // Parts are looked up by local code name but carry their own local DB names: contact stays
        // contact, company becomes co.
        JoinDtoEntity contactPart = contactWithCompany.getJoinDtoEntityByLocalCodeName("contact");
        JoinDtoEntity companyPart = contactWithCompany.getJoinDtoEntityByLocalCodeName("company");
        assertEquals("contact", contactPart.getLocalDBName());
        assertEquals("co", companyPart.getLocalDBName());
        // The contact part offers all of Contact's attributes, even the transient cache, while the
        // part found by DB name co offers only name and id.
        assertEquals(List.of("companyId", "id", "born", "photo", "cache"), codeNames(contactPart.getAttributeIterator()));
        assertEquals(List.of("name", "id"), codeNames(contactWithCompany.getAttributeIteratorByLocalDBName("co")));
        assertSame(contact, contactWithCompany.getFillMethodLocation());
        assertSame(contactName, contact.getDAO().getFillDtos().get(0).getInterfaces().get(0));
        // Each attribute of the contactName interface is paired with the part it comes from: id
        // from the contact part, name from the company part.
        Set<Map.Entry<JoinDtoEntity, Attribute>> implemented = contactWithCompany.getAllAttributesImplementingInterface(contactName);
        assertEquals(Set.of(new SimpleEntry<>(contactPart, attribute(contact, "id")), new SimpleEntry<>(companyPart, attribute(company, "name"))), implemented);
        Join join = contact.getDAO().getJoins().get(0);
        // The join condition holds the same Attribute object as Contact's companyId.
        assertSame(companyId, join.getJoinConditions().get(0).getForeignKeyAttribute());
        // The value condition refers back to the join's first parameter by identity.
        assertSame(join.getJoinParameters().get(0), join.getValueConditions().get(0).getJoinParameter());
        // Company's referring instances map code names to entities, and Contact is among them
        // because it holds a key to Company.
        assertTrue(company.getDAO().getGetReferringInstances().get(0).getEntityCodeNameToEntity().containsKey("Contact"));
        assertSame(company, company.getDAO().getFillInterfaces().get(0).getEntity());
    }

    @Test
    public void rejectsMalformedSpecs() {
        // Each must be rejected: unclosed XML, a Column element, an Entity without codeName, an
        // Attribute without type, an unknown createTist value, a Float type, a foreign key to an
        // undeclared entity, an index on a missing attribute, and a fill of an undeclared join
        // DTO.
        String[] specs = {
            "<DataModel",
            "<DataModel><Entity codeName='A'><Column codeName='x' type='Long'/></Entity></DataModel>",
            "<DataModel><Entity><Attribute codeName='x' type='Long'/></Entity></DataModel>",
            "<DataModel><Entity codeName='A'><Attribute codeName='x'/></Entity></DataModel>",
            "<DataModel><Entity codeName='A'><Attribute codeName='x' type='Long' createTist='nano'/></Entity></DataModel>",
            "<DataModel><Entity codeName='A'><Attribute codeName='x' type='Float'/></Entity></DataModel>",
            "<DataModel><Entity codeName='A'><Attribute codeName='x' foreignKey='B'/></Entity></DataModel>",
            "<DataModel><Entity codeName='A'><Attribute codeName='x' type='Long'/><Index name='i' attributes='y'/></Entity></DataModel>",
            "<DataModel><Entity codeName='A'><DAO><FillJoinDto joinDto='J'/></DAO></Entity></DataModel>",
        };
        for (String spec : specs) {
            // assertThrows accepts ParseException or a subclass thrown directly, unlike the config
            // test, which also accepts one wrapped as a cause.
            assertThrows(spec, ParseException.class,
                () -> new DmGenInputParser().parseDataModel(new ByteArrayInputStream(spec.getBytes(StandardCharsets.UTF_8))));
        }
    }

    /**
     * A null codeTypeClass asserts that the attribute has no JavaType at all.
     */
    private static void assertType(Attribute attribute, String codeType, int dbType, JavaType codeTypeClass) {
        assertEquals(codeType, attribute.getCodeType());
        assertEquals(dbType, attribute.getDBType());
        assertEquals(codeTypeClass, attribute.getCodeTypeClass());
    }

    private static Attribute attribute(Entity entity, String codeName) {
        return entity.getAttributeByCodeNameIncludingBaseEntities(codeName);
    }

    /**
     * Drains the iterator into code names in iteration order, so comparisons with a List also
     * check order.
     */
    private static List<String> entityNames(Iterator<Entity> entities) {
        List<String> names = new ArrayList<>();
        entities.forEachRemaining(e -> names.add(e.getCodeName()));
        return names;
    }

    /**
     * Same as entityNames, for attributes.
     */
    private static List<String> codeNames(Iterator<Attribute> attributes) {
        List<String> names = new ArrayList<>();
        attributes.forEachRemaining(a -> names.add(a.getCodeName()));
        return names;
    }
}
