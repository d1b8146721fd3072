/*
 * Tests the generator config parser on XML strings built in memory. One test checks that each
 * Generate element becomes a GeneratorAction in document order, with its concept, its package and
 * its other attributes readable as string parameters. The other checks that a list of malformed
 * configs is refused with a ParseException, either thrown directly or carried as the cause.
 */
package org.evdevia.dmgen.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.apache.maven.plugin.logging.SystemStreamLog;
import org.evdevia.dmgen.config.GeneratorAction;
import org.evdevia.dmgen.config.GeneratorConfig;
import org.evdevia.dmutils.api.common.ParseException;
import org.junit.Test;

public class DmGenConfigParserTest {

    /**
     * Encodes the XML as UTF-8 and parses it with a Maven log that writes to the standard streams,
     * so parser messages show on the console.
     */
    private static GeneratorConfig parse(String xml) {
        return new DmGenConfigParser(new SystemStreamLog())
            .parseGeneratorConfig(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void parametersThatTheGeneratorsReadPassThroughInOrder() {
        Iterator<GeneratorAction> actions = parse("<GeneratorConfig>"
            + "<Generate concept='dto' package='a.dto' generateCopyConstructor='true'/>"
            + "<Generate concept='tableDefinitions' package='a.db' maxIdentifierLength='63'/>"
            + "<Generate concept='jdbcDAO' package='a.jdbc' dtoPackage='a.dto' daoInterfacePackage='a.dao'"
            + " makeFillerMethodsStatic='false'/>"
            + "</GeneratorConfig>").getGeneratorActionIterator();
        GeneratorAction dto = actions.next();
        assertEquals("dto", dto.getConceptName());
        assertEquals("a.dto", dto.getPackageName());
        assertEquals("true", dto.getParameterValue("generateCopyConstructor"));
        // An attribute the element does not carry reads as null, not as an empty string or a
        // default.
        assertNull(dto.getParameterValue("markPartialDtos"));
        assertEquals("63", actions.next().getParameterValue("maxIdentifierLength"));
        GeneratorAction jdbc = actions.next();
        assertEquals("false", jdbc.getParameterValue("makeFillerMethodsStatic"));
        assertTrue(jdbc.hasParameterValue("daoInterfacePackage"));
        assertFalse(actions.hasNext());
    }

    @Test
    public void refusesWhatTheFormatDoesNotAllow() {
        // Compared with the accepted config above, these use a concept not listed there,
        // parameters placed on a concept other than the one they appeared with, a jdbcDAO without
        // daoInterfacePackage, a Generate without package, and a root element other than
        // GeneratorConfig.
        String[] bad = {
            "<GeneratorConfig><Generate concept='sql' package='a'/></GeneratorConfig>",
            "<GeneratorConfig><Generate concept='voc' package='a' maxIdentifierLength='9'/></GeneratorConfig>",
            "<GeneratorConfig><Generate concept='dto' package='a' makeFillerMethodsStatic='true'/></GeneratorConfig>",
            "<GeneratorConfig><Generate concept='jdbcDAO' package='a' dtoPackage='b'/></GeneratorConfig>",
            "<GeneratorConfig><Generate concept='dto'/></GeneratorConfig>",
            "<Config><Generate concept='dto' package='a'/></Config>",
        };
        for (String xml : bad) {
            try {
                parse(xml);
                // fail throws AssertionError, which is not a RuntimeException, so the catch below
                // does not swallow an accepted input.
                fail("accepted " + xml);
            }
            catch (RuntimeException e) {
                // The exception or its direct cause must be a ParseException; the XML is the
                // message, so a failure names the input that slipped through.
                assertTrue(xml, e instanceof ParseException || e.getCause() instanceof ParseException);
            }
        }
    }
}
