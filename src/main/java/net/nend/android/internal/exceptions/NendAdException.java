/*
 * Checked exception whose message is the code's constant name, e.g. ERR_HTTP_REQUEST.
 */
package net.nend.android.internal.exceptions;

import net.nend.android.internal.utilities.ErrorCode;

public class NendAdException extends Exception {

    public NendAdException(ErrorCode code) {
        super(code.name());
    }
}
