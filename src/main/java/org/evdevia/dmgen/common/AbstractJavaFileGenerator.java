/*
 * Base class for generators that each write one Java source file. generate(File, String) opens a
 * UTF-8 writer, writes the package line, and passes the writer to the subclass's
 * generate(PrintWriter, String). The subclass then emits declarations, members, accessors and
 * blocks through the protected write helpers. These helpers share the writer field and an
 * indentation depth held in offset. Every opening helper raises the depth and must be matched by
 * finishClass or writeBlockEnd, because the depth cannot go below zero. The transforms table adds
 * typed accessors (isX, xAsOffsetDateTime, xAsInstant) beside the plain ones, together with the
 * imports they need.
 */
package org.evdevia.dmgen.common;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.evdevia.dmgen.config.GeneratorAction;
import org.evdevia.dmgen.gen.java.common.GeneratorHelper;
import org.evdevia.dmutils.api.model.Attribute;
import org.evdevia.dmutils.api.model.Entity;
import org.evdevia.dmutils.api.model.JoinDto;
import org.evdevia.dmutils.api.model.JoinDtoEntity;

public abstract class AbstractJavaFileGenerator implements JavaFileGenerator {


    /**
     * Describes an extra generated getter derived from a property: its name, the expression that
     * converts the stored value, the returned type, when it applies, and any imports that type
     * needs. By default it adds no imports.
     */
    private interface GetterOnlyTransform {
        String getGetterName(String codeName);

        String getTransformExpr(String codeName);

        String getCodeType();

        boolean isApplicable(String codeType, String originalCodeType);

        default void addImports(Set<String> retSet) {
        }
    }

    /**
     * Adds the matching setter, whose reverse expression converts the argument back to the stored
     * type. The transforming setter writers produce setters only for instances of this subtype.
     */
    private interface Transform extends GetterOnlyTransform {
        String getSetterName(String codeName);

        String getReverseTransformExpr(String codeName);
    }

    /**
     * A transform named after its target type, used when the attribute's original code type equals
     * that name. For codeName "created" and type "Instant", the accessors are getCreatedAsInstant
     * and setCreatedAsInstant.
     */
    private static abstract class SimpleTransform implements Transform {
        private final String transformedCodeType;

        public SimpleTransform(String transformedCodeType) {
            this.transformedCodeType = transformedCodeType;
        }

        @Override
        public String getSetterName(String codeName) {
            return "set" + GeneratorHelper.getWithFirstCharCap(codeName) + "As" + transformedCodeType;
        }

        @Override
        public String getGetterName(String codeName) {
            return "get" + GeneratorHelper.getWithFirstCharCap(codeName) + "As" + transformedCodeType;
        }

        @Override
        public boolean isApplicable(String codeType, String originalCodeType) {
            return transformedCodeType.equals(originalCodeType);
        }


        protected abstract String getNonNullReverseTransformExpr(String codeName);

        /**
         * Wraps the conversion in a null guard, e.g. "created == null ? null :
         * created.toEpochMilli()", so null maps to null.
         */
        @Override
        public String getReverseTransformExpr(String codeName) {
            return codeName + " == null ? null : " + getNonNullReverseTransformExpr(codeName);
        }

        protected abstract String getNonNullTransformExpr(String codeName);

        /**
         * Same null guard for the forward direction, e.g. "created == null ? null :
         * Instant.ofEpochMilli(created)".
         */
        @Override
        public String getTransformExpr(String codeName) {
            return codeName + " == null ? null : " + getNonNullTransformExpr(codeName);
        }

        @Override
        public String getCodeType() {
            return transformedCodeType;
        }
    }

    /**
     * Every transforming writer and addTransformingImports scan this table in order, so the
     * generated accessors appear in this order. The Boolean entry is getter-only and is matched on
     * the code type. The two time entries are matched on the original code type.
     */
    private static final GetterOnlyTransform[] transforms = new GetterOnlyTransform[]{
            new GetterOnlyTransform() {
                @Override
                public String getGetterName(String codeName) {
                    return "is" + GeneratorHelper.getWithFirstCharCap(codeName);
                }

                @Override
                public String getTransformExpr(String codeName) {
                    // The generated isX getter returns false for a null Boolean, e.g. "active ==
                    // null ? false : active".
                    return codeName + " == null ? false : " + codeName;
                }

                @Override
                public boolean isApplicable(String codeType, String originalCodeType) {
                    return "Boolean".equals(codeType);
                }

                @Override
                public String getCodeType() {
                    return "Boolean";
                }
            },
            new SimpleTransform("OffsetDateTime") {


                @Override
                public String getNonNullTransformExpr(String codeName) {
                    // Treats the stored value as epoch milliseconds and fixes the offset to UTC.
                    // The reverse expression turns it back into milliseconds.
                    return "OffsetDateTime.ofInstant(Instant.ofEpochMilli(" + codeName + "), ZoneOffset.UTC)";
                }

                @Override
                public String getNonNullReverseTransformExpr(String codeName) {
                    return codeName + ".toInstant().toEpochMilli()";
                }

                @Override
                public void addImports(Set<String> retSet) {
                    retSet.add("java.time.Instant");
                    retSet.add("java.time.OffsetDateTime");
                    retSet.add("java.time.ZoneOffset");
                }
            },
            new SimpleTransform("Instant") {

                @Override
                public String getNonNullTransformExpr(String codeName) {
                    return "Instant.ofEpochMilli(" + codeName + ")";
                }

                @Override
                public String getNonNullReverseTransformExpr(String codeName) {
                    return codeName + ".toEpochMilli()";
                }

                @Override
                public void addImports(Set<String> retSet) {
                    retSet.add("java.time.Instant");
                }
            },
    };

    protected GeneratorAction action;
    protected PrintWriter writer = null;
    /**
     * Current nesting depth. writePrefix writes offset * stepSize copies of stepString, so depth 2
     * gives two tabs.
     */
    protected int offset = 0;
    private int stepSize = 1;
    private String stepString = "\t";

    public AbstractJavaFileGenerator(GeneratorAction action) {
        this.action = action;
    }

    /**
     * Any failure, including failing to open the file, is rethrown as GeneratorException. The
     * writer is closed in finally, so output is complete only once this method returns.
     */
    @Override
    public void generate(File file, String packageName) {
        try {
            // Question for earlier java applications:
            // Is this variable readable by other threads in a multi-thread environment?
            writer = new PrintWriter(file, "utf-8");
            // The package line is written first, before anything the subclass writes.
            writePackageDeclaration(writer, packageName);

            generate(writer, packageName);
        } catch (Exception e) {
            throw new GeneratorException("Generation failed.", e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Writes everything after the package line. The passed writer is the same object as the writer
     * field that the helpers use.
     */
    protected abstract void generate(PrintWriter writer, String packageName);

    protected void increasePrefix() {
        offset++;
    }

    protected void decreasePrefix() {
        // Keeps the depth invariant: an unmatched close throws instead of producing negative
        // indentation.
        if (offset == 0) {
            throw new GeneratorException("Cannot decrease prefix since it is already zero.");
        }
        offset--;
    }

    /**
     * Writes indentation only, with no line break, and is called before the text of each new line.
     */
    protected void writePrefix() {
        for (int n = 0; n < offset * stepSize; ++n) {
            writer.write(stepString);
        }
    }

    protected void writeln() {
        writer.println();
    }

    protected void writeln(String str) {
        writer.println(str);
    }

    protected void write(String str) {
        writer.print(str);
    }

    protected void writePrefixed(String str) {
        writePrefix();
        writer.print(str);
    }

    protected void writePrefixedln(String str) {
        writePrefix();
        writer.println(str);
    }

    /**
     * Joins the entries in order with ", ", e.g. {"A","B"} gives "A, B". It returns null for an
     * empty array, which callers use to leave out the extends or implements clause.
     */
    private String concatStrings(String[] strings, String separator) {
        if (strings.length > 0) {
            StringBuilder retString = new StringBuilder();
            for (int n = 0; n < strings.length; ++n) {
                retString.append(strings[n]);
                if (n < strings.length - 1) {
                    retString.append(", ");
                }
            }

            return retString.toString();
        }

        return null;
    }

    protected void writePackageDeclaration(PrintWriter writer, String packageName) {
        writer.println("package " + packageName + ";");
    }

    /**
     * Writes one unindented import line per entry, in the set's iteration order.
     */
    protected void writeIncludes(Set<String> includes) {
        for (String include : includes) {
            writer.println("import " + include + ";");
        }
    }


    /**
     * Walks each entity reached through the join's local code names and collects imports from its
     * attributes.
     */
    protected void updateIncludeSet(Set<String> includes, JoinDto joinDto) {
        Iterator<String> localCodeNameIterator = joinDto.getLocalCodeNameIterator();
        while (localCodeNameIterator.hasNext()) {
            String localCodeName = localCodeNameIterator.next();
            JoinDtoEntity joinDtoEntity = joinDto.getJoinDtoEntityByLocalCodeName(localCodeName);
            Entity entity = joinDtoEntity.getEntity();
            updateIncludeSet(includes, entity);
        }
    }

    protected void updateIncludeSet(Set<String> includes, Entity entity) {
        Iterator<Attribute> attributeIterator = entity.getAttributeIterator();
        while (attributeIterator.hasNext()) {
            updateIncludeSet(includes, attributeIterator.next());
        }
    }

    /**
     * Only a code type of exactly "Date" adds an import (java.util.Date); other types add nothing
     * here.
     */
    protected void updateIncludeSet(Set<String> includes, Attribute attribute) {
        String codeType = attribute.getCodeType();
        if (codeType.equals("Date")) {
            includes.add("java.util.Date");
        }
    }

    protected void writeInterfaceDeclaration(String interfaceName) {
        writeInterfaceDeclaration(interfaceName, new String[0]);
    }

    /**
     * Writes e.g. "public interface Foo extends A, B {" at the current depth and opens a level to
     * be closed by finishClass.
     */
    protected void writeInterfaceDeclaration(String interfaceName, String[] superInterfaces) {
        String interfacesString = concatStrings(superInterfaces, ",");

        writePrefix();
        writer.println("public interface " + interfaceName
                + (interfacesString != null ? " extends " + interfacesString : "") + " {");
        increasePrefix();
    }

    protected void writeEnumDeclaration(String enumName) {
        writePrefix();
        writer.println("public enum " + enumName + " {");
        increasePrefix();
    }

    protected void writeClassDeclaration(String className) {
        writeClassDeclaration(className, new String[0]);
    }

    protected void writeClassDeclaration(String className, String[] interfaces) {
        writeClassDeclaration("public", false, className, null, interfaces);
    }

    protected void writeClassDeclaration(String accessModifier, boolean isAbstractClass, String className,
                                         String superClass, String[] interfaces) {
        String interfacesString = concatStrings(interfaces, ",");
        // Rejects an interface list whose joined text ends in a comma. This happens when the last
        // entry is empty: {"A", ""} joins to "A, ".
        if (interfacesString != null && interfacesString.trim().endsWith(",")) {
            throw new Error("interfacesString ends with comma " + interfacesString + Arrays.toString(interfaces));
        }
        writePrefix();
        // For example ("public", true, "Foo", "Base", {"I"}) writes "public abstract class Foo
        // extends Base implements I {".
        writer.println(accessModifier + (isAbstractClass ? " abstract" : "") + " class " + className
                + (superClass != null ? " extends " + superClass : "")
                + (interfacesString != null ? " implements " + interfacesString : "") + " {");
        increasePrefix();
    }

    /**
     * Closes a level opened by a declaration or constructor start writer and writes the brace at
     * the outer depth.
     */
    protected void finishClass() {
        decreasePrefix();
        writePrefix();
        writer.println("}");
    }

    protected void writePublicDefaultConstructorStart(String className) {
        writePrefix();
        writer.println("public " + className + "() {");
        increasePrefix();
    }

    /**
     * Map keys are parameter types; the values give the names, with their first character lowered,
     * in the map's iteration order. For example {"Long" -> "Id"} writes "public Foo(Long id) {".
     * The closing ") {" is written only after the last entry, so the map is expected to be
     * non-empty.
     */
    protected void writePublicConstructorStartWithDefaultParameterNames(String className,
                                                                        Map<String, String> parameterTypeToName) {
        writePrefix();
        writer.print("public " + className + "(");
        Iterator<String> parameterTypesIterator = parameterTypeToName.keySet().iterator();
        while (parameterTypesIterator.hasNext()) {
            String parameterType = parameterTypesIterator.next();
            writer.print(
                    parameterType + " " + GeneratorHelper.getWithFirstCharLowered(parameterTypeToName.get(parameterType)));
            if (parameterTypesIterator.hasNext()) {
                writer.print(", ");
            } else {
                writer.println(") {");
            }
        }
        increasePrefix();
    }

    protected void writeMemberVariable(String codeType, String codeName) {
        writeMemberVariable("private", codeType, codeName);
    }

    protected void writeMemberVariable(String accessModifier, String codeType, String codeName) {
        writeMemberVariable(accessModifier, false, false, codeType, codeName, null);
    }

    /**
     * For example ("private", true, true, "long", "x", "1L") writes "private static final long x =
     * 1L;". A null default leaves out the initializer.
     */
    protected void writeMemberVariable(String accessModifier, boolean isStatic, boolean isFinal, String codeType,
                                       String codeName, String defaultValue) {
        writePrefix();
        writer.println(accessModifier + (isStatic ? " static" : "") + (isFinal ? " final" : "") + " " + codeType + " "
                + codeName + (defaultValue != null ? " = " + defaultValue : "") + ";");
    }

    protected void writeVariableDeclaration(String codeType, String codeName, String defaultValue) {
        writePrefix();
        writer.println(codeType + " " + codeName + (defaultValue != null ? " = " + defaultValue : "") + ";");
    }

    /**
     * Names the variable after its type with the first character lowered: "Foo" writes "Foo foo =
     * new Foo();" and returns "foo" for later statements.
     */
    protected String writeVariableDefaultConstructorInitialisation(String codeType) {
        String codeName = GeneratorHelper.getWithFirstCharLowered(codeType);
        writeVariableDefaultConstructorInitialisation(codeType, codeName);
        return codeName;
    }

    protected void writeVariableDefaultConstructorInitialisation(String codeType, String codeName) {
        writeVariableConstructorInitialisation(codeType, codeName, "");
    }

    protected void writeVariableConstructorInitialisation(String codeType, String codeName,
                                                          String constructorParameters) {
        String defaultValue = "new " + codeType + "(" + constructorParameters + ")";
        writeVariableDeclaration(codeType, codeName, defaultValue);
    }

    /**
     * Returns the derived name: ("Foo", "a") writes "Foo foo = new Foo(a);" and returns "foo".
     */
    protected String writeVariableConstructorInitialisation(String codeType, String constructorParameters) {
        String codeName = GeneratorHelper.getWithFirstCharLowered(codeType);
        writeVariableConstructorInitialisation(codeType, codeName, constructorParameters);
        return codeName;
    }

    /**
     * Writes inline at the cursor, with no indentation or line end, e.g. "new Foo(a, b)". The
     * caller finishes the statement.
     */
    protected void writeConstructorCall(String className, String[] parameters) {
        writer.print("new ");
        writeMethodCall(className, parameters);
    }

    protected void writeMethodCall(String methodName, String[] parameters) {
        writer.print(methodName + "(");
        for (int n = 0; n < parameters.length; ++n) {
            writer.print(parameters[n] + (n < parameters.length - 1 ? ", " : ""));
        }
        writer.print(")");
    }

    protected String getSetterName(String codeName) {
        String codeNameCap = GeneratorHelper.getWithFirstCharCap(codeName);
        return "set" + codeNameCap;
    }

    /**
     * Writes a declaration only, ending in a semicolon, for use inside interface bodies.
     */
    protected void writeInterfaceMemberSetter(String codeType, String codeName) {
        writePrefix();
        writer.println("public void " + getSetterName(codeName) + "(" + codeType + " " + codeName + ");");
    }

    /**
     * Declares the plain setter, then one declaration for each applicable settable transform. The
     * instanceof check skips the getter-only Boolean entry. A blank line follows.
     */
    protected void writeTransformingInterfaceMemberSetters(String codeType, String originalCodeType, String codeName) {
        writeInterfaceMemberSetter(codeType, codeName);

        for (GetterOnlyTransform getterOnly : transforms) {
            if (getterOnly instanceof Transform) {
                Transform transform = (Transform) getterOnly;
                if (transform.isApplicable(codeType, originalCodeType)) {
                    writePrefixedln("public void " + transform.getSetterName(codeName) + "(" + transform.getCodeType() + " " + codeName + ");");
                }
            }
        }
        writer.println();
    }

    /**
     * Emits a three-line setter, raising and lowering the depth around the body so the net depth
     * is unchanged.
     */
    protected void writeMemberSetter(String codeType, String codeName) {
        writePrefix();
        writer.println("public void " + getSetterName(codeName) + "(" + codeType + " " + codeName + ") {");
        increasePrefix();
        writePrefix();
        writer.println("this." + codeName + " = " + codeName + ";");
        decreasePrefix();
        writePrefix();
        writer.println("}");
    }

    /**
     * The body forwards to another property's setter. With codeName "name" and attributeCodeName
     * "fullName" it writes "this.setFullName(name);" inside setName.
     */
    protected void writeDelegatingMemberSetter(String codeType, String codeName, String attributeCodeName) {
        writePrefix();
        writer.println("public void " + getSetterName(codeName) + "(" + codeType + " " + codeName + ") {");
        increasePrefix();
        writePrefix();
        writer.println("this." + getSetterName(attributeCodeName) + "(" + codeName + ");");
        decreasePrefix();
        writePrefix();
        writer.println("}");
    }

    /**
     * Each transformed setter converts its argument back with the reverse expression and passes it
     * to the plain setter, e.g. "this.setCreated(created == null ? null :
     * created.toEpochMilli());".
     */
    protected void writeTransformingMemberSetters(String codeType, String originalCodeType, String codeName) {
        writeMemberSetter(codeType, codeName);
        String overallSetterName = getSetterName(codeName);

        for (GetterOnlyTransform getterOnly : transforms) {
            if (getterOnly instanceof Transform) {
                Transform transform = (Transform) getterOnly;
                if (transform.isApplicable(codeType, originalCodeType)) {
                    writePrefixedln("public void " + transform.getSetterName(codeName) + "(" + transform.getCodeType() + " " + codeName + ") {");
                    increasePrefix();
                    writePrefixedln("this." + overallSetterName + "(" + transform.getReverseTransformExpr(codeName) + ");");
                    // Closes the transformed setter body opened by increasePrefix above.
                    writeBlockEnd();
                }
            }
        }
        writer.println();
    }

    /**
     * Here a transformed setter passes its argument unchanged to the attribute's transformed
     * setter, leaving conversion to that setter. For example setCreatedAsInstant(created) calls
     * setStartAsInstant(created).
     */
    protected void writeTransformingDelegatingMemberSetters(String codeType, String originalCodeType, String codeName, String attributeCodeName) {
        writeDelegatingMemberSetter(codeType, codeName, attributeCodeName);

        for (GetterOnlyTransform getterOnly : transforms) {
            if (getterOnly instanceof Transform) {
                Transform transform = (Transform) getterOnly;
                if (transform.isApplicable(codeType, originalCodeType)) {
                    writer.println();
                    writePrefixedln("public void " + transform.getSetterName(codeName) + "(" + transform.getCodeType() + " " + codeName + ") {");
                    increasePrefix();
                    writePrefixedln(transform.getSetterName(attributeCodeName) + "(" + codeName + ");");
                    writeBlockEnd();
                }
            }
        }
        writer.println();
    }

    protected String getGetterName(String codeName) {
        String codeNameCap = GeneratorHelper.getWithFirstCharCap(codeName);
        return "get" + codeNameCap;
    }

    /**
     * The type is ignored here. The plain getter writers call this overload, so a subclass
     * override can make names depend on the type.
     */
    protected String getGetterName(String codeType, String codeName) {
        return getGetterName(codeName);
    }

    protected void writeInterfaceMemberGetter(String codeType, String codeName) {
        writePrefix();
        writer.println("public " + codeType + " " + getGetterName(codeType, codeName) + "();");
    }

    /**
     * Unlike the setter variants, this checks every table entry, so the Boolean entry adds an isX
     * declaration.
     */
    protected void writeTransformingInterfaceMemberGetters(String codeType, String originalCodeType, String codeName) {
        writeInterfaceMemberGetter(codeType, codeName);

        for (GetterOnlyTransform transform : transforms) {
            if (transform.isApplicable(codeType, originalCodeType)) {
                writer.println();
                writePrefixedln("public " + transform.getCodeType() + " " + transform.getGetterName(codeName) + "();");
            }
        }
        writer.println();
    }

    /**
     * Writes "public T getX() {", "return this.x;" and "}" over three lines, leaving the depth
     * unchanged.
     */
    protected void writeMemberGetter(String codeType, String codeName) {
        writePrefix();
        writer.println("public " + codeType + " " + getGetterName(codeType, codeName) + "() {");
        increasePrefix();
        writeReturnStatement("this." + codeName);
        decreasePrefix();
        writePrefix();
        writer.println("}");
    }

    /**
     * Returns the delegate property's getter result, e.g. getName() returning this.getFullName().
     */
    protected void writeDelegatingMemberGetter(String codeType, String codeName, String delegatePropertyName) {
        writePrefix();
        writer.println("public " + codeType + " " + getGetterName(codeType, codeName) + "() {");
        increasePrefix();
        writeReturnStatement("this." + getGetterName(codeType, delegatePropertyName) + "()");
        decreasePrefix();
        writePrefix();
        writer.println("}");
    }

    /**
     * Each transformed getter reads the plain getter into a local named like the property, then
     * returns the converted local. For example: "Boolean active = this.getActive();" then "return
     * active == null ? false : active;".
     */
    protected void writeTransformingMemberGetters(String codeType, String originalCodeType, String codeName) {
        writeMemberGetter(codeType, codeName);
        String overallGetterName = getGetterName(codeName);

        for (GetterOnlyTransform transform : transforms) {
            if (transform.isApplicable(codeType, originalCodeType)) {
                writePrefixedln("public " + transform.getCodeType() + " " + transform.getGetterName(codeName) + "() {");
                increasePrefix();
                writePrefixedln(codeType + " " + codeName + " = this." + overallGetterName + "();");
                writeReturnStatement(transform.getTransformExpr(codeName));
                writeBlockEnd();
            }
        }
        writer.println();
    }

    /**
     * Each transformed getter returns the delegate's matching transformed getter directly, so the
     * conversion happens there.
     */
    protected void writeTransformingDelegatingMemberGetters(String codeType, String originalCodeType, String codeName, String delegatePropertyName) {
        writeDelegatingMemberGetter(codeType, codeName, delegatePropertyName);

        for (GetterOnlyTransform transform : transforms) {
            if (transform.isApplicable(codeType, originalCodeType)) {
                writePrefixedln("public " + transform.getCodeType() + " " + transform.getGetterName(codeName) + "() {");
                increasePrefix();
                writeReturnStatement("this." + transform.getGetterName(delegatePropertyName) + "()");
                writeBlockEnd();
            }
        }
        writer.println();
    }


    protected void writeSetterInvocation(String varName, String setterName, String parameterValue) {
        writePrefix();
        writer.println(varName + "." + setterName + "(" + parameterValue + ");");
    }

    protected void writeReturnStatement(String varName) {
        writePrefix();
        writer.println("return " + varName + ";");
    }

    /**
     * The given text is written verbatim and carries its own opening brace. The level is closed by
     * writeBlockEnd or continued by writeElse.
     */
    protected void writeBlockStart(String string) {
        writePrefixedln(string);
        increasePrefix();
    }


    /**
     * Must follow writeBlockStart. It closes the open block and reopens at the same depth, e.g. "}
     * else if (x > 0) {". A null condition gives a plain else.
     */
    protected void writeElse(String condition) {
        decreasePrefix();
        if (condition == null) {
            writePrefixedln("} else {");
        } else {
            writePrefixedln("} else if (" + condition + ") {");
        }
        increasePrefix();
    }


    protected void writeBlockEnd() {
        writeBlockEnd("}");
    }

    /**
     * Closes one level and writes the given closing text at the outer depth, e.g. "});" after an
     * anonymous class argument.
     */
    protected void writeBlockEnd(String blockEndStr) {
        decreasePrefix();
        writePrefixedln(blockEndStr);
    }

    /**
     * For example 2 writes "}));", closing a block nested inside two calls.
     */
    protected void writeInsideBracketsBlockEnd(int numberOfNormalBrackets) {
        decreasePrefix();
        writePrefix();
        writer.print("}");
        for (int n = 0; n < numberOfNormalBrackets; ++n) {
            writer.print(")");
        }
        writer.println(";");
    }

    /**
     * Derives the id from the parameters through GeneratorHelper and writes it as a private static
     * final long literal with an L suffix.
     */
    protected void writeSerialVersionId(List<String> parameters) {
        long serialVersionId = GeneratorHelper.computeSerialVersionId(parameters);
        String serialVersionIdAsString = String.valueOf(serialVersionId) + "L";
        writeMemberVariable("private", true, true, "long", "serialVersionUID", serialVersionIdAsString);
    }

    /**
     * Adds the imports of each transform that applies to these types, matching the accessors the
     * transforming writers emit for them.
     */
    protected void addTransformingImports(Set<String> retSet, String codeType, String originalCodeType) {
        for (GetterOnlyTransform transform : transforms) {
            if (transform.isApplicable(codeType, originalCodeType)) {
                transform.addImports(retSet);
            }
        }
    }

}
