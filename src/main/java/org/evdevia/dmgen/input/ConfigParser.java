package org.evdevia.dmgen.input;

import java.io.InputStream;

import org.evdevia.dmgen.config.GeneratorConfig;

/** Parse the configuration xml file for configuring the behavior of the code generator. */
public interface ConfigParser {

    /** Parse the xml configuration for the generator from a stream. */
    GeneratorConfig parseGeneratorConfig(InputStream inputStream);

}
