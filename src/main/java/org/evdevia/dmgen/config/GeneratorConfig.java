/*
 * Keeps the generate actions in the order they were added through addGenerateAction; callers then
 * walk them in that same order through the returned iterator.
 */
package org.evdevia.dmgen.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The generator configuration: the actions in document order. */
public class GeneratorConfig {

    private final List<GeneratorAction> generatorActions = new ArrayList<>();

    public void addGenerateAction(GeneratorAction generatorAction) {
        generatorActions.add(generatorAction);
    }

    public Iterator<GeneratorAction> getGeneratorActionIterator() {
        return generatorActions.iterator();
    }
}
