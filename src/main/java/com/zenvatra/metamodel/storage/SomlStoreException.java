/*
 * Checked exception for storage failures, carrying a message and its cause.
 */
package com.zenvatra.metamodel.storage;

public class SomlStoreException extends Exception {
    public SomlStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
