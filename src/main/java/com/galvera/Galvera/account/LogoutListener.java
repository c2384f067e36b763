/*
 * Gets the account just logged out; returning true unregisters the listener.
 */
package com.galvera.Galvera.account;

public interface LogoutListener {
    boolean onLogout(Account account);
}
