package com.lanrinix.searchguard.upgradetool.client;

/**
 * The cluster could not be reached.
 */
public class FailedConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public FailedConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
