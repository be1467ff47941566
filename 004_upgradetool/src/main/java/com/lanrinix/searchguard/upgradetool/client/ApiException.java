package com.lanrinix.searchguard.upgradetool.client;

import org.apache.http.StatusLine;

/**
 * The cluster answered with a status that is no success, other than 401 and 503.
 */
public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;
    private final StatusLine statusLine;

    public ApiException(String message, StatusLine statusLine) {
        super(message);
        this.statusLine = statusLine;
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }
}
