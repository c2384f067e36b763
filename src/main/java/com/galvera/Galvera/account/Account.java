/*
 * Holds a logged-in user, its access token and its granted scopes, and converts them to and from a
 * JSON object with the keys user, access_token and scopes, which is the form AccountManager stores
 * and restores.
 */
package com.galvera.Galvera.account;

import com.galvera.Galvera.model.User;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Account {
    public User user;
    public String accessToken;
    private ArrayList scopes;
    public JSONArray scopesJson;

    protected Account(User loggedUser, String token, ArrayList accountScopes) {
        this.user = loggedUser;
        this.accessToken = token;
        this.scopes = accountScopes;
    }

    /**
     * Throws JSONException if any of the three keys is missing; scope entries are read as strings
     * in array order.
     */
    public Account(JSONObject jsonObject) throws JSONException {
        this.user = new User(jsonObject.getJSONObject("user"));
        this.accessToken = jsonObject.getString("access_token");
        this.scopes = new ArrayList();

        JSONArray jsonScopes = jsonObject.getJSONArray("scopes");
        for (int i = 0; i < jsonScopes.length(); i++) {
            this.scopes.add(jsonScopes.getString(i));
        }
    }

    /**
     * A JSONException is only printed, so callers get an object holding whatever keys were put
     * before the failure.
     */
    public final JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            data.put("access_token", this.accessToken);
            data.put("user", this.user.toJson());
            JSONArray scopesArray = new JSONArray();
            Iterator iterator = this.scopes.iterator();
            while (iterator.hasNext()) {
                String scope = (String) iterator.next();
                scopesArray.put(scope);
            }
            data.put("scopes", scopesArray);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return data;
    }
}
