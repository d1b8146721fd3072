package org.evdevia.dmgen.config;

import java.util.HashMap;
import java.util.Map;

/** One Generate element of the generator configuration: a concept, its target package and further parameters. */
public class GeneratorAction {

    private String conceptName;

    private String packageName;

    /**
     * Keys are parameter names; setting a name again replaces its earlier value.
     */
    private final Map<String, String> parameterValues = new HashMap<>();

    public String getConceptName() {
        return conceptName;
    }

    public void setConceptName(String conceptName) {
        this.conceptName = conceptName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /** Get the value of a parameter, or null if it is not given. */
    public String getParameterValue(String name) {
        return parameterValues.get(name);
    }

    public void setParameterValue(String name, String value) {
        parameterValues.put(name, value);
    }

    public boolean hasParameterValue(String name) {
        // True also for a name stored with a null value, which getParameterValue cannot tell apart
        // from absence.
        return parameterValues.containsKey(name);
    }
}
