/*
 * Callback that receives either a failure or the per-file results of a prefetch pass.
 */
package com.galvera.Galvera.communication.prefetch;

import org.json.JSONArray;

public interface PrefetchListener {
    void onError(Exception error);
    void onResult(JSONArray results);
}
