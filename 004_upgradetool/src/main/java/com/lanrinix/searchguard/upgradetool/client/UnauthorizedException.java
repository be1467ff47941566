package com.lanrinix.searchguard.upgradetool.client;

/**
 * The cluster answered 401 Unauthorized: the user or the password is wrong.
 */
public class UnauthorizedException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException(String message, Throwable cause) {
        super(message, cause);
    }
}
