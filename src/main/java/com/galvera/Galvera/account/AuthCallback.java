/*
 * Reports whether a service connection exists or was added, or why not.
 */
package com.galvera.Galvera.account;

public interface AuthCallback {
    boolean onSuccess();

    boolean onFailure(Exception ex);
}
