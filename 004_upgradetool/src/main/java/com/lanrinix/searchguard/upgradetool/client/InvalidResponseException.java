package com.lanrinix.searchguard.upgradetool.client;

/**
 * The cluster answered with a body that is no JSON object.
 */
public class InvalidResponseException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
