/*
 * Subtype of SomlStoreException for failures to reach the store at all.
 */
package com.zenvatra.metamodel.storage;

public class UnreachableStoreException extends SomlStoreException {
    public UnreachableStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
