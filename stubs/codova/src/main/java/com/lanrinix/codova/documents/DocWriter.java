/*
 * STAND-IN for the maker's document library, which can't be had here: only what sg-upgrade-tool calls.
 * Writes JSON through Jackson.
 */
package com.lanrinix.codova.documents;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class DocWriter {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final boolean pretty;

    private DocWriter(boolean pretty) {
        this.pretty = pretty;
    }

    public static DocWriter json() {
        return new DocWriter(false);
    }

    public DocWriter pretty() {
        return new DocWriter(true);
    }

    public String writeAsString(Object object) {
        try {
            return pretty ? MAPPER.writer(SerializationFeature.INDENT_OUTPUT).writeValueAsString(object) : MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not write " + object + " as JSON", e);
        }
    }
}
