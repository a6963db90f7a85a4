/*
 * Error codes carried by PlatformConfigurationException; one is defined.
 */
package com.zenvatra.soaas.common;

public enum ErrorCode {
    UNHANDLED_RUNTIME
}
