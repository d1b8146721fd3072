package org.evdevia.dmutils.impl.spec;

import java.io.InputStream;

import org.evdevia.dmutils.api.model.DataModel;

/** Reads a data model spec. */
public interface InputParser {

    /** Parses the spec; a malformed one gives a ParseException. */
    DataModel parseDataModel(InputStream inputStream);
}
