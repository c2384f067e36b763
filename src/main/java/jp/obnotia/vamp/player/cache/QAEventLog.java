/*
 * Collects named values for one log entry and renders them as a JSON object string; put returns
 * the log so calls can be chained.
 */
package jp.obnotia.vamp.player.cache;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One QA log entry: named values, written as JSON.
 */
public final class QAEventLog {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public QAEventLog put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public void putAll(Map params) {
        values.putAll(params);
    }

    @Override
    public String toString() {
        return new JSONObject(values).toString();
    }
}
