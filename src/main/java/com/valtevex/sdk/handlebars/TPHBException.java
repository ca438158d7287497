package com.valtevex.sdk.handlebars;

/**
 * Thrown for Handlebars helper failures when error throwing is enabled.
 */
public class TPHBException extends RuntimeException {

    public TPHBException(String message, Throwable cause) {
        super(message, cause);
    }

}
