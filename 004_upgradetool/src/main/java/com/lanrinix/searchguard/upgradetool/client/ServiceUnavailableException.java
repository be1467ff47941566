/*
 * Thrown by execute for a 503 answer, with the reason from error() in its message.
 */
package com.lanrinix.searchguard.upgradetool.client;

/**
 * The cluster answered 503 Service Unavailable.
 */
public class ServiceUnavailableException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
