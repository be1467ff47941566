package com.lanrinix.searchguard.upgradetool.client;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.ParseException;
import org.apache.http.message.BasicHeader;

/**
 * A conditional HTTP request header.
 */
public interface ConditionalRequestHeader extends Header {

    /**
     * Builds the plain header that the name, value and elements are read from. Each default method
     * below calls it again and gets a new header.
     */
    Header toHeader();

    @Override
    default HeaderElement[] getElements() throws ParseException {
        return toHeader().getElements();
    }

    @Override
    default String getName() {
        return toHeader().getName();
    }

    @Override
    default String getValue() {
        return toHeader().getValue();
    }

    public static class IfNoneMatch implements ConditionalRequestHeader {
        private final String value;

        /**
         * Creates an HTTP If-None-Match header.
         * 
         * @param value The etag the server's version is compared against.
         */
        public IfNoneMatch(String value) {
            this.value = value;
        }

        @Override
        public Header toHeader() {
            // The value goes into the header exactly as given. Nothing here adds quotes to the
            // etag.
            return new BasicHeader("If-None-Match", value);
        }
    }

    public static class IfMatch implements ConditionalRequestHeader {
        private final String value;

        /**
         * Creates an HTTP If-Match header.
         * 
         * @param value The etag the server's version has to match.
         */
        public IfMatch(String value) {
            this.value = value;
        }

        @Override
        public Header toHeader() {
            // The value is passed through unchanged, the same as for If-None-Match.
            return new BasicHeader("If-Match", value);
        }
    }
}
