package jp.obnotia.vamp;

import org.json.JSONException;
import org.json.JSONObject;

import jp.obnotia.vamp.util.ErrorLogger;

/**
 * Helpers for the ad server's responses.
 */
public final class AdResponse {

    private AdResponse() {
    }

    /** The JSON object in text, or an empty object when text is null or no JSON object. */
    public static JSONObject parseJson(String text) {
        if (text != null) {
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                ErrorLogger.logWarning("not a JSON object: " + text);
            }
        }
        return new JSONObject();
    }
}
