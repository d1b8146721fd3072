/*
 * Turns a generator configuration XML document into a GeneratorConfig that holds one
 * GeneratorAction per Generate element. parseGeneratorConfig builds a DOM tree, and
 * processRootElement checks the root and passes each Generate child to processGenerateNode. That
 * method validates the concept name, the required attributes and every extra attribute against
 * per-concept whitelists before storing them on the action. Validation failures are
 * ParseExceptions, and they reach the caller as RuntimeExceptions, as XML parsing failures do.
 * DmGenMojo compares each action's concept name against the public static concept getters to pick
 * a generator.
 */
package org.evdevia.dmgen.input;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.maven.plugin.logging.Log;
import org.evdevia.dmgen.config.GeneratorAction;
import org.evdevia.dmgen.config.GeneratorConfig;
import org.evdevia.dmutils.api.common.ParseException;
import org.evdevia.dmutils.impl.common.InputHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Instance of a ConfigParser that parses a file using the dmgen maven configuration format. */
public class DmGenConfigParser implements ConfigParser {

    /**
     * Maven log that receives a progress message for each processed node and the error of a failed
     * XML parse.
     */
    private Log log;

    /** Create the parser. */
    public DmGenConfigParser(Log log) {
        this.log = log;
    }

    /**
     * Parses in two phases. First it builds a DOM document, and any failure while configuring the
     * factory or parsing is logged and rethrown as a RuntimeException. Then it builds the config,
     * where a ParseException from validation is wrapped in a RuntimeException without being
     * logged.
     */
    @Override
    public GeneratorConfig parseGeneratorConfig(InputStream inputStream) {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        Document document;
        try {
            // Do not resolve external entities from the configuration file.
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // The builder takes the factory's features when it is created, so both setFeature
            // calls must come before this line to affect the parse.
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.parse(inputStream);
        }
        catch (Exception e) {
            log.error(e);
            throw new RuntimeException(e);
        }
        Element rootElement = document.getDocumentElement();
        try {
            return processRootElement(rootElement);
        }
        catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The known-child check runs before the root tag name is compared. Only children named
     * Generate become actions, added in document order, and text nodes between them are skipped. A
     * root without Generate children never calls addGenerateAction.
     */
    private GeneratorConfig processRootElement(Element rootElement) {
        log.info("Processing root node with name " + InputHelper.getNodeName(rootElement));
        InputHelper.checkForKnownChildNodes(rootElement, new String[]{getTextTagName(), getGenerateNodeName()});
        String rootTagName = rootElement.getTagName();
        if (!rootTagName.equals(getGeneratorConfigNodeName())) {
            throw new ParseException(
                "Error: Root element of the xml has name " + rootTagName +
                " while the name " + getGeneratorConfigNodeName() + " is expected.");
        }
        GeneratorConfig generatorConfig = new GeneratorConfig();
        NodeList nodeList = rootElement.getChildNodes();
        for (int n = 0; n < nodeList.getLength(); ++n) {
            Node node = nodeList.item(n);
            String nodeName = InputHelper.getNodeName(node);
            if (nodeName.equals(getGenerateNodeName())) {
                generatorConfig.addGenerateAction(processGenerateNode(node, generatorConfig));
            }
        }
        return generatorConfig;
    }

    /**
     * Builds one action in a fixed order. It checks the known children and the concept and package
     * attributes, then requires the concept to be one of the six supported names, then requires
     * the concept's mandatory parameters. Only after that is each remaining attribute checked
     * against the concept's whitelist and stored as a parameter under its attribute name. For
     * example, concept="jdbcDAO" without daoInterfacePackage fails on the required check even if
     * it also carries an unsupported attribute.
     */
    private GeneratorAction processGenerateNode(Node generateNode, GeneratorConfig generatorConfig) {
        log.info("Processing generate node with name " + InputHelper.getNodeName(generateNode));
        InputHelper.checkForKnownChildNodes(generateNode, new String[]{getTextTagName()});
        InputHelper.checkForMustAttributes(generateNode, new String[]{getActionConceptName(), getActionPackageName()});
        GeneratorAction action = new GeneratorAction();
        String conceptName = InputHelper.getAttributeText(generateNode, getActionConceptName());
        log.info("  Processing concept " + conceptName);
        checkForKnownConceptNames(conceptName);
        action.setConceptName(conceptName);
        String packageName = InputHelper.getAttributeText(generateNode, getActionPackageName());
        log.info("  Processing package " + packageName);
        action.setPackageName(packageName);
        checkForMustParameterNames(conceptName, generateNode);
        NamedNodeMap nodeMap = generateNode.getAttributes();
        for (int n = 0; n < nodeMap.getLength(); ++n) {
            Node currNode = nodeMap.item(n);
            String nodeName = InputHelper.getNodeName(currNode);
            // concept and package are already stored in dedicated fields, so they are kept out of
            // the parameter map and out of the whitelist check, which would reject them for every
            // concept.
            if (!nodeName.equals(getActionConceptName()) && !nodeName.equals(getActionPackageName())) {
                String value = InputHelper.getAttributeText(generateNode, nodeName);
                checkConceptSpecificParameterName(conceptName, nodeName);
                action.setParameterValue(nodeName, value);
            }
        }
        return action;
    }

    private String getGeneratorConfigNodeName() {
        return "GeneratorConfig";
    }

    /**
     * "#text" is the node name DOM gives text nodes, so whitespace between elements passes the
     * known-child checks.
     */
    private String getTextTagName() {
        return "#text";
    }

    private String getGenerateNodeName() {
        return "Generate";
    }

    private String getActionConceptName() {
        return "concept";
    }

    private String getActionPackageName() {
        return "package";
    }

    /** Get the concept name for dto generation. */
    public static String getDtoGenConceptName() {
        return "dto";
    }

    /** Get the concept name for join dto generation. */
    public static String getJoinDtoConceptName() {
        return "joinDto";
    }

    /** Get the concept name for table definition generation. */
    public static String getTableDefinitionsConceptName() {
        return "tableDefinitions";
    }

    /** Get the concept name for DAO interface generation. */
    public static String getDAOInterfaceConceptName() {
        return "daoInterface";
    }

    /** Get the concept name for jdbc DAO generation. */
    public static String getJdbcDAOConceptName() {
        return "jdbcDAO";
    }

    /** Get the concept name for vocabulary generation. */
    public static String getVocConceptName() {
        return "voc";
    }

    /**
     * Accepts exactly the six names returned by the concept getters; anything else, including a
     * different letter case, fails the parse. Because processGenerateNode calls this first, every
     * later check only sees these six names.
     */
    private void checkForKnownConceptNames(String conceptName) {
        if (!conceptName.equals(getDtoGenConceptName()) && !conceptName.equals(getJoinDtoConceptName())
            && !conceptName.equals(getTableDefinitionsConceptName())
            && !conceptName.equals(getDAOInterfaceConceptName()) && !conceptName.equals(getJdbcDAOConceptName())
            && !conceptName.equals(getVocConceptName())) {
            throw new ParseException("The concept " + conceptName + " is not supported.");
        }
    }

    /** Get the parameter name for specifying the fully qualified name of the implemented interface for dto generation. */
    public static String getDtoGenImplementedInterfaceParamName() {
        return "implementedInterface";
    }

    /** Get the parameter name for the package name of a non-join DTO generation. */
    public static String getDtoPackageParamName() {
        return "dtoPackage";
    }

    /** Get the parameter name for the package name of the generated join DTOs. */
    public static String getJoinDtoPackageParamName() {
        return "joinDtoPackage";
    }

    /** Get paramter name for requesting import/export helper methods. */
    public static String getSupportImpExpParamName() {
        return "supportImpExp";
    }

    /** Get the parameter name for the table definitions class. */
    public static String getTableDefinitionsClassParamName() {
        return "tableDefinitionsClass";
    }

    /** Get the parameter name for the package name of the generated DAO interfaces. */
    public static String getDAOInterfacePackageParamName() {
        return "daoInterfacePackage";
    }

    /** Get the parameter name for the entity vocabulary class. */
    public static String getEntityVocClassParamName() {
        return "entityVocClass";
    }

    /** Get the parameter name for requesting generation of the select for unions. */
    public static String getGenerateSelectForUnionParamName() {
        return "generateSelectForUnion";
    }

    /** Get the parameter name for requesting that generated DTOs are marked as partial. */
    public static String getMarkPartialDtosParamName() {
        return "markPartialDtos";
    }

    /** Get the parameter name for requesting tracking of the attributes of partial DTOs. */
    public static String getTrackPartialDtoAttributesParamName() {
        return "trackPartialDtoAttributes";
    }

    /**
     * Each concept has its own whitelist of attribute names; dto, for instance, allows
     * implementedInterface, supportImpExp, markPartialDtos, trackPartialDtoAttributes and
     * generateCopyConstructor. Required parameters must appear in these lists too, since this
     * check runs on every attribute other than concept and package.
     */
    private void checkConceptSpecificParameterName(String conceptName, String paramName) {
        if (conceptName.equals(getDtoGenConceptName())) {
            if (!paramName.equals(getDtoGenImplementedInterfaceParamName())
                && !paramName.equals(getSupportImpExpParamName()) &&
                !paramName.equals(getMarkPartialDtosParamName()) && !paramName.equals(getTrackPartialDtoAttributesParamName()) && !paramName.equals("generateCopyConstructor")) {
                throw new ParseException(
                    "Error: Parameter " + paramName + " for concept " + conceptName + " not supported.");
            }
        }
        else if (conceptName.equals(getJoinDtoConceptName())) {
            if (!paramName.equals(getDtoPackageParamName()) && !paramName.equals(getDtoGenImplementedInterfaceParamName()) &&
                !paramName.equals(getMarkPartialDtosParamName()) &&
                !paramName.equals(getTrackPartialDtoAttributesParamName())) {
                throw new ParseException(
                    "Error: Parameter " + paramName + " for concept " + conceptName + " not supported.");
            }
        }
        else if (conceptName.equals(getDAOInterfaceConceptName())) {
            if (!paramName.equals(getDtoPackageParamName()) && !paramName.equals(getJoinDtoPackageParamName())) {
                throw new ParseException(
                    "Error: Parameter " + paramName + " for concept " + conceptName + " not supported.");
            }
        }
        else if (conceptName.equals(getJdbcDAOConceptName())) {
            if (!paramName.equals(getDtoPackageParamName()) && !paramName.equals(getJoinDtoPackageParamName())
                && !paramName.equals(getTableDefinitionsClassParamName())
                && !paramName.equals(getDAOInterfacePackageParamName())
                && !paramName.equals(getSupportImpExpParamName()) && !paramName.equals(getEntityVocClassParamName())
                && !paramName.equals(getGenerateSelectForUnionParamName()) &&
                !paramName.equals(getMarkPartialDtosParamName()) && !paramName.equals("makeFillerMethodsStatic")) {
                throw new ParseException(
                    "Error: Parameter " + paramName + " for concept " + conceptName + " not supported.");
            }
        }
        else if (!conceptName.equals(getTableDefinitionsConceptName()) || !paramName.equals("maxIdentifierLength")) {
            throw new ParseException(
                "Error: Parameter " + paramName + " for concept " + conceptName + " not supported.");
        }
    }

    /**
     * joinDto and daoInterface require dtoPackage, jdbcDAO requires dtoPackage and
     * daoInterfacePackage, and dto, tableDefinitions and voc have no required parameters.
     */
    private void checkForMustParameterNames(String conceptName, Node generateNode) {
        if (conceptName.equals(getJoinDtoConceptName())) {
            checkForMustParameter(generateNode, getJoinDtoConceptName(), getDtoPackageParamName());

        }
        else if (conceptName.equals(getDAOInterfaceConceptName())) {
            checkForMustParameter(generateNode, getDAOInterfaceConceptName(), getDtoPackageParamName());

        }
        else if (conceptName.equals(getJdbcDAOConceptName())) {
            checkForMustParameter(generateNode, getJdbcDAOConceptName(), getDtoPackageParamName());
            checkForMustParameter(generateNode, getJdbcDAOConceptName(), getDAOInterfacePackageParamName());
        }
    }

    /**
     * The exception message names both the missing parameter and the concept it was required for.
     */
    private void checkForMustParameter(Node generateNode, String conceptName, String paramName) {
        if (!InputHelper.hasAttribute(generateNode, paramName)) {
            throw new ParseException(
                "The parameter " + paramName + " for concept " + conceptName + " is missing.");
        }
    }

}
