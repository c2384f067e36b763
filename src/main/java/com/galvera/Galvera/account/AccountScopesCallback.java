/*
 * Wraps a ResultCallback so that a successful scopes response, which must be a JSONArray, is
 * stored on the account's scopesJson before being passed on; errors are forwarded and progress is
 * ignored.
 */
package com.galvera.Galvera.account;

import com.galvera.Galvera.communication.http.ResultCallback;

import org.json.JSONArray;

public final class AccountScopesCallback implements ResultCallback {
    final Account account;
    final ResultCallback callback;

    public AccountScopesCallback(Account account, ResultCallback callback) {
        this.account = account;
        this.callback = callback;
    }

    @Override
    public final void onError(Exception e) {
        callback.onError(e);
    }

    @Override
    public final void onProgress(long total) {
        //No progress
    }

    @Override
    public final void onSuccess(Object obj) {
        JSONArray scopes = (JSONArray) obj;
        account.scopesJson = scopes;
        callback.onSuccess(scopes);
    }

}
