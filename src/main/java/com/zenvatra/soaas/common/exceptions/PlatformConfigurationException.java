/*
 * Unchecked exception pairing a message with an ErrorCode that callers can read back; it takes no
 * cause.
 */
package com.zenvatra.soaas.common.exceptions;

import com.zenvatra.soaas.common.ErrorCode;

public class PlatformConfigurationException extends RuntimeException {
    private final ErrorCode errorCode;

    public PlatformConfigurationException(String message, ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
