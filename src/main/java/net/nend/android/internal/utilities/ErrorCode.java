/*
 * Three failure kinds; their names become exception messages and log text.
 */
package net.nend.android.internal.utilities;

public enum ErrorCode {
    ERR_VALIDATION_BINDER_SETTING,
    ERR_HTTP_REQUEST,
    ERR_UNEXPECTED
}
