/*
 * Receives login results; returning true unregisters the listener after notification.
 */
package com.galvera.Galvera.account;

public interface LoginListener {
    boolean onLogin(Account account);

    boolean onError(Exception ex);
}
