/*
 * Keeps one current account in static state, persists it as JSON in private shared preferences and
 * rebuilds it on restore. Logins finish asynchronously, either through the auth screen or by
 * verifying the device identifier with the API; both paths fetch the profile with the new token
 * and end in setAccount. Callers wait through LoginListener objects queued in loginListeners;
 * notifyListeners reports either the current account or an error to each of them. Logout clears
 * the account, its saved copy and web cookies, then informs LogoutListener objects with the old
 * account.
 */
package com.galvera.Galvera.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.AppContext;
import com.galvera.Galvera.communication.http.ApiClient;
import com.galvera.Galvera.communication.http.EmptyResponseHandler;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.http.JsonResponseHandler;
import com.galvera.Galvera.communication.http.ResultCallback;
import com.galvera.Galvera.device.DeviceInfo;
import com.galvera.Galvera.config.AppConfig;
import com.galvera.Galvera.config.OAuthClient;
import com.galvera.Galvera.model.User;
import com.galvera.Galvera.view.AppLauncher;
import com.galvera.Galvera.view.ViewAction;

import java.util.ArrayList;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountManager {
    /**
     * Null means logged out; isLoggedIn, getAccount, login and ensureLoggedIn all read this field,
     * and it is set by restoreAccount, setAccount, the profile callbacks and logout.
     */
    static Account currentAccount;
    /**
     * In both lists, a listener whose callback returns true is removed right after that
     * notification; one returning false stays and hears later events too.
     */
    private static ArrayList logoutListeners = new ArrayList();
    private static ArrayList loginListeners = new ArrayList();

    /**
     * An empty stored value, which saveAccount writes when logged out, restores nothing and leaves
     * the current account unchanged.
     */
    public static void restoreAccount() {
        Context ctx = AppContext.getContext();
        SharedPreferences pref = ctx.getSharedPreferences("EpAccountPrefsFile", Context.MODE_PRIVATE);
        String content = pref.getString("data", "");
        if (content != null && content.length() != 0) {
            try {
                JSONObject contentJson = new JSONObject(content);
                AccountManager.currentAccount = new Account(contentJson);
                // Pending login listeners get onLogin with the restored account.
                AccountManager.notifyListeners(null);
                return;
            } catch (JSONException ex) {
                // A corrupt stored value clears the account without telling any listener.
                AccountManager.currentAccount = null;
                return;
            }
        }
    }

    /**
     * Listeners are notified before the account is written to preferences, so a listener that
     * reads the stored copy may still see the old one.
     */
    public static void setAccount(Account account) {
        AccountManager.currentAccount = account;
        AccountManager.notifyListeners(null);
        AccountManager.saveAccount();
    }

    public static void addLoginListener(LoginListener listener) {
        AccountManager.loginListeners.add(listener);
    }

    public static void addLogoutListener(LogoutListener listener) {
        AccountManager.logoutListeners.add(listener);
    }

    /**
     * If there is no account yet, the call goes through login first and repeats once login
     * succeeds; the outcome always arrives through the callback, never a return value.
     */
    public static void ensureServiceConnected(final String service, final AuthCallback callback) {
        if (!AccountManager.isLoggedIn()) {
            // Log in first, then check the connection again
            AccountManager.login(new LoginListener() {
                @Override
                public final boolean onLogin(Account account) {
                    AccountManager.ensureServiceConnected(service, callback);
                    // Returning true removes this one-off listener so it does not repeat the check
                    // on later logins.
                    return true;
                }

                @Override
                public final boolean onError(Exception ex) {
                    callback.onFailure(ex);
                    return true;
                }
            });
            return;
        }

        // The response is expected to be a JSONArray of connection objects; a different type fails
        // the cast inside onSuccess.
        ApiClient.send(HttpMethod.GET, "/me/connections", null, new ResultCallback() {
            @Override
            public final void onSuccess(Object response) {
                JSONArray connections = (JSONArray) response;
                boolean ok = false;
                for (int i = 0; i < connections.length(); i++) {
                    JSONObject connectionJson = connections.optJSONObject(i);
                    // Entries that are not objects or lack a service key are skipped; names are
                    // compared ignoring case, so "Mail" matches "mail".
                    if (connectionJson != null && connectionJson.has("service")) {
                        try {
                            String connectedService = connectionJson.getString("service");
                            if (connectedService.equalsIgnoreCase(service)) {
                                ok = true;
                                break;
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (ok)
                    callback.onSuccess();
                else {
                    // No matching connection: the add-connection screen is opened for this service
                    // and its result decides the callback.
                    Intent intent = AppLauncher.createIntent(ViewAction.ADD_CONNECTION);
                    intent.putExtra("service", service);
                    intent.putExtra("redirect_uri", "x-galvera://connection");

                    AppLauncher.launch(intent, new ActivityResultListener() {
                        @Override
                        public final void onActivityResult(int result, Intent data, Bundle bundle) {
                            // Result 0 is a cancel, 1 a failure and 2 a success; any other code
                            // calls neither callback method.
                            switch (result) {
                                case 0:
                                    callback.onFailure(new Exception("Auth canceled"));
                                    break;
                                case 1:
                                    callback.onFailure(new Exception("Auth failed, invalid clientId/secret/redirectUri?"));
                                    break;
                                case 2:
                                    callback.onSuccess();
                                    break;
                            }
                        }
                    });
                }

            }

            @Override
            public final void onError(Exception e) {
                callback.onFailure(e);
            }

            @Override
            public final void onProgress(long progress) {
            }
        });

    }

    /**
     * Asks the API whether the identifier is verified or found and picks one of four branches;
     * every branch ends in notifyListeners, which reports to the queued login listeners. Example:
     * verified false, found false and createIfMissing true posts to /users and then runs again
     * with createIfMissing false, so a second miss reports "Identifier not found" instead of
     * creating again.
     */
    private static void verifyIdentifier(final String identifier, final boolean createIfMissing) {
        String uri = ApiClient.joinUrl(
            AppConfig.get("kGalveraAppAPIURLKey"), "verified");
        uri = ApiClient.appendQuery(uri, "identifier", identifier);
        ApiClient.send(HttpMethod.GET, uri, null, new JsonResponseHandler() {
            @Override
            public final void onSuccess(Object response) {
                JSONObject jsonObject = (JSONObject) response;
                try {
                    // Missing keys count as false, so an empty object takes the create branch or
                    // reports not found.
                    boolean verified =
                        jsonObject.has("verified") && jsonObject.getBoolean("verified");
                    boolean found = jsonObject.has("found") && jsonObject.getBoolean("found");
                    if (!verified && !found && createIfMissing) {
                        JSONObject postData = new JSONObject();
                        try {
                            // A failure to put the key is ignored and the post goes out without
                            // it.
                            postData.put("identifier", identifier);
                        } catch (JSONException e) {
                        }
                        ApiClient.sendJson(HttpMethod.POST, "/users", postData,
                            new JsonResponseHandler() {
                                @Override
                                public final void onSuccess(Object response) {
                                    // User created, verify now against newly
                                    // created account
                                    AccountManager.verifyIdentifier(identifier, false);
                                }

                                @Override
                                public final void onError(final Exception e) {
                                    notifyListeners(e);
                                }

                                @Override
                                public final void onProgress(long progress) {
                                }
                            });
                    } else if (found && !verified) {
                        // Exchange the returned token for an access token
                        String token = jsonObject.getString("token");
                        // The server token is sent as the password of an OAuth password grant
                        // together with the app's client id and secret.
                        JSONObject postData = new JSONObject();
                        try {
                            postData.put("grant_type", "password");
                            postData.put("username", identifier);
                            postData.put("password", token);
                            postData.put("client_id", OAuthClient.clientId);
                            postData.put("client_secret", OAuthClient.clientSecret);
                        } catch (JSONException e) {
                        }

                        ApiClient.sendJson(HttpMethod.POST,
                            AppConfig.get("kGalveraAccessTokenURLKey"),
                            postData, new JsonResponseHandler() {
                                @Override
                                public void onSuccess(Object json) {
                                    JSONObject data = (JSONObject) json;
                                    try {
                                        final String accessToken = data.getString("access_token");
                                        String scopesString = data.getString("scope");
                                        // The scope string is split on commas, for example "a,b"
                                        // gives two entries.
                                        String[] scopesArray = scopesString.split(",");
                                        final ArrayList scopes = new ArrayList();
                                        for (String scope : scopesArray) {
                                            scopes.add(scope);
                                        }

                                        // The profile is fetched with the token in the query
                                        // string, because the new account does not exist yet.
                                        ApiClient.send(HttpMethod.GET, ApiClient.appendQuery(
                                            "/me", "access_token", accessToken), null, new JsonResponseHandler() {

                                                @Override
                                                public final void onSuccess(
                                                    Object response) {
                                                    JSONObject profile = (JSONObject) response;
                                                    // setAccount stores the same object again, then
                                                    // notifies listeners and saves it.
                                                    AccountManager.currentAccount = new Account(
                                                        new User(profile), accessToken,
                                                        scopes);
                                                    AccountManager
                                                        .setAccount(AccountManager.currentAccount);
                                                }

                                                @Override
                                                public final void onError(
                                                    final Exception e) {
                                                    AccountManager.notifyListeners(e);
                                                }

                                                @Override
                                                public final void onProgress(long progress) {
                                                }
                                            });

                                    } catch (Exception e) {
                                        notifyListeners(e);
                                    }

                                }

                                @Override
                                public final void onError(final Exception e) {
                                    notifyListeners(e);
                                }

                                @Override
                                public final void onProgress(long progress) {
                                }
                            });
                    } else if (!verified) {
                        // Neither found nor created here: there is no account to log in with.
                        AccountManager.notifyListeners(new Exception("Identifier not found"));
                    } else {
                        AccountManager.notifyListeners(null);
                    }

                } catch (final Exception e) {
                    notifyListeners(e);
                }
            }

            @Override
            public final void onError(final Exception e) {
                notifyListeners(e);
            }

            @Override
            public final void onProgress(long progress) {
            }
        });

    }

    /**
     * With an account present the listener is called at once, is never queued and its return value
     * is ignored; otherwise it waits for the identifier check on this device's id.
     */
    public static void ensureLoggedIn(boolean createIfMissing, LoginListener loginListener) {
        if (AccountManager.currentAccount != null) {
            loginListener.onLogin(AccountManager.currentAccount);
        } else {
            AccountManager.addLoginListener(loginListener);
            AccountManager.verifyIdentifier(DeviceInfo.getDeviceId(), createIfMissing);
        }
    }

    public static Account getAccount() {
        return AccountManager.currentAccount;
    }

    public static void removeLoginListener(LoginListener loginListener) {
        AccountManager.loginListeners.remove(loginListener);
    }

    public static void removeLogoutListener(LogoutListener logoutListener) {
        AccountManager.logoutListeners.remove(logoutListener);
    }

    /**
     * Synchronizes on the login list and removes through the iterator, so listeners can be removed
     * while it walks the list. A null error means success and passes the current account to
     * onLogin.
     */
    private static void notifyListeners(Exception error) {
        synchronized (AccountManager.loginListeners) {
            ListIterator iterator = AccountManager.loginListeners.listIterator();
            while (iterator.hasNext()) {
                LoginListener listener = (LoginListener) iterator.next();
                if (error != null) {
                    if (listener.onError(error)) {
                        iterator.remove();
                    }
                } else {
                    if (listener.onLogin(AccountManager.currentAccount)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * With no account, the listener is queued and the auth screen is opened with the OAuth client
     * id, secret and redirect URI.
     */
    public static void login(LoginListener loginListener) {
        final Account account = AccountManager.currentAccount;
        if (account != null) {
            loginListener.onLogin(account);
        } else {
            AccountManager.addLoginListener(loginListener);
            Intent intent = AppLauncher.createIntent(ViewAction.AUTH);
            intent.putExtra("client_secret", OAuthClient.clientSecret);
            intent.putExtra("client_id", OAuthClient.clientId);
            intent.putExtra("redirect_uri", OAuthClient.redirectUri);
            AppLauncher.launch(intent, new ActivityResultListener() {
                @Override
                public void onActivityResult(int result, Intent data, Bundle bundle) {
                    switch (result) {
                        case 0:
                            AccountManager.notifyListeners(new Exception("Auth canceled"));
                            break;
                        case 1:
                            AccountManager.notifyListeners(new Exception(
                                "Auth failed, invalid clientId/secret/redirectUri?"));
                            break;
                        case 2:
                            // On success the bundle's data entry holds the token response JSON,
                            // whose scope value is split on commas.
                            String json = bundle.getString("data");
                            try {
                                JSONObject tokenResponse = new JSONObject(json);
                                final String accessToken = tokenResponse.getString("access_token");
                                String scopesString = tokenResponse.getString("scope");
                                String[] scopesArray = scopesString.split(",");
                                final ArrayList scopes = new ArrayList();
                                for (String scope : scopesArray) {
                                    scopes.add(scope);
                                }

                                // As in the identifier flow, the profile is fetched with the new
                                // token before the account is built.
                                ApiClient.send(HttpMethod.GET, ApiClient.appendQuery(
                                    "/me", "access_token", accessToken), null, new JsonResponseHandler() {

                                        @Override
                                        public final void onSuccess(Object json) {
                                            JSONObject profile = (JSONObject) json;
                                            AccountManager.currentAccount = new Account(
                                                new User(profile), accessToken,
                                                scopes);
                                            AccountManager
                                                .setAccount(AccountManager.currentAccount);
                                        }

                                        @Override
                                        public final void onError(final Exception e) {
                                            AccountManager.notifyListeners(e);
                                        }

                                        @Override
                                        public final void onProgress(long progress) {
                                        }
                                    });

                            } catch (Exception e) {
                                // A parse failure or missing key ends the login with the
                                // listeners' onError.
                                e.printStackTrace();
                                AccountManager.notifyListeners(e);
                            }
                            break;
                        // Other result codes notify no one, so queued listeners stay waiting.
                        default:
                            break;
                    }
                }

            });
        }

    }

    public static boolean isLoggedIn() {
        return AccountManager.currentAccount != null;
    }

    /**
     * The old account is kept only to hand to the logout listeners after it has been cleared.
     */
    public static void logout() {
        final Account oldAccount = AccountManager.currentAccount;
        AccountManager.currentAccount = null;
        // Saving while logged out writes an empty string, which restoreAccount treats as no
        // account.
        AccountManager.saveAccount();
        // Clears all web view cookies, so the next auth screen does not reuse the previous
        // session.
        CookieManager.getInstance().removeAllCookie();
        // Uses the same iterator-and-remove scheme as notifyListeners, here for logout listeners.
        synchronized (AccountManager.logoutListeners) {
            ListIterator iterator = AccountManager.logoutListeners.listIterator();
            while (iterator.hasNext()) {
                LogoutListener listener = (LogoutListener) iterator.next();
                if (listener.onLogout(oldAccount)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Asks the API to reset verification for this device; the outcome is not reported to anyone.
     */
    public static void resetVerification() {
        String identifier = DeviceInfo.getDeviceId();
        String uri = ApiClient.joinUrl(
            AppConfig.get("kGalveraAppAPIURLKey"), "connect/verify/reset");
        uri = ApiClient.appendQuery(uri, "identifier", identifier);
        ApiClient.send(HttpMethod.GET, uri, null, new EmptyResponseHandler() {
            @Override
            public final void onSuccess(Object response) {
            }

            @Override
            public final void onError(final Exception e) {
            }

            @Override
            public final void onProgress(long progress) {
            }
        });
    }

    /**
     * Queries the same verified endpoint as verifyIdentifier, but the response and any error are
     * dropped.
     */
    public static void fetchVerificationStatus() {
        String identifier = DeviceInfo.getDeviceId();
        String uri = ApiClient.joinUrl(
            AppConfig.get("kGalveraAppAPIURLKey"), "verified");
        uri = ApiClient.appendQuery(uri, "identifier", identifier);
        ApiClient.send(HttpMethod.GET, uri, null, new JsonResponseHandler() {
            @Override
            public final void onSuccess(Object response) {
            }

            @Override
            public final void onError(final Exception e) {
            }

            @Override
            public final void onProgress(long progress) {
            }
        });
    }

    public static void saveAccount() {
        Context ctx = AppContext.getContext();
        String accountJson = "";
        if (AccountManager.isLoggedIn()) {
            accountJson = AccountManager.currentAccount.toJson().toString();
        }

        SharedPreferences pref = ctx.getSharedPreferences("EpAccountPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("data", accountJson);
        // commit writes synchronously, so the preferences hold the new value when this method
        // returns.
        editor.commit();
    }
}
