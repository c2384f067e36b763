/*
 * Keeps local copies of files listed in a server manifest and serves them back to a WebView when a
 * request carries a matching epkey or ep_key parameter. requestManifest fetches the manifest. For
 * each listed file it compares the stored file's MD5 with the listed one and downloads the file
 * again on a mismatch, with PrefetchedResource acting as the download callback and SaveTask
 * writing the bytes. All state is static: the resources map shared with interceptRequest, the last
 * manifest, and pendingCount, which counts unfinished files and triggers the listener's onResult
 * when it reaches zero. interceptRequest only answers for keys that a manifest pass has already
 * registered.
 */
package com.galvera.Galvera.communication.prefetch;

import android.webkit.WebResourceResponse;

import com.galvera.Galvera.communication.http.ApiClient;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.http.JsonResponseHandler;
import com.galvera.Galvera.config.AppConfig;
import com.galvera.Galvera.device.DeviceInfo;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.model.FileStore;
import com.galvera.Galvera.model.ThemeUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrefetchManager {
    /**
     * Files in the current manifest pass still awaiting a hash match, a download or a failure;
     * every manifest response resets it.
     */
    static int pendingCount;
    /**
     * Last manifest returned by the server, replaced on each successful response.
     */
    static JSONObject manifest;
    /**
     * Maps a manifest file key (the k value) to its PrefetchedResource; interceptRequest looks it
     * up by the epkey value, so a hit needs the two to be equal, and no entry is ever removed in
     * this class.
     */
    private static HashMap resources;

    static {
        PrefetchManager.resources = new HashMap();
        PrefetchManager.pendingCount = 0;
    }

    public PrefetchManager() {
        super();
    }

    /**
     * Looks up a cached answer for a WebView request URL, returning null when none applies.
     */
    public static WebResourceResponse interceptRequest(String requestUrl) {
        String key = PrefetchManager.extractEpKey(requestUrl);
        WebResourceResponse response = null;
        // Together with the inner check, this answers only when a key was found and is already
        // registered; a null or unknown key gives null, and an unknown key is not added to the
        // map.
        if((key == null) || (PrefetchManager.resources.containsKey(key))) {
            if(key != null) {
                // Still null when the resource is stale or its file cannot be opened, as
                // createWebResponse shows.
                response = PrefetchManager.getResource(key).createWebResponse();
            }
        }

        return response;
    }

    /**
     * Empties the prefetch directory, then starts a new manifest pass with no listener, so its
     * results and errors are dropped.
     */
    public static void resetCache() {
        FileStore.deleteContents(FileStore.getPrefetchDir());
        PrefetchManager.requestManifest(null);
    }

    /**
     * Same as resetCache, but the pass's outcome is reported to listener.
     */
    public static void resetCacheAndNotify(PrefetchListener listener) {
        FileStore.deleteContents(FileStore.getPrefetchDir());
        PrefetchManager.requestManifest(listener);
    }

    // returns the value of the epkey / ep_key query parameter of an galvera.com url
    private static String extractEpKey(String requestUrl) {
        URL url;
        try {
            url = new URL(requestUrl);
        }
        catch(Exception e) {
            // An unparsable URL yields null rather than an exception.
            return null;
        }

        // This is a cheap filter first: the host must end with the checked domain and the whole
        // URL text must contain a key name anywhere, even in the path; the query is then parsed to
        // find the actual parameter.
        if(url.getHost().endsWith("galvera.com") && (requestUrl.contains("epkey") || requestUrl.contains("ep_key"))) {
            String query = url.getQuery();
            if(query == null) {
                return null;
            }

            String[] params = query.split("&");
            for(String param : params) {
                // Example: the query a=1&epkey=abc gives the pairs [a,1] and [epkey,abc] and
                // returns abc; epkey= alone splits to one element and is skipped; epkey=x=y
                // returns x. The value comes from the raw query without URL decoding.
                String[] pair = param.split("=");
                if(pair.length < 2) {
                    continue;
                }

                String name = pair[0];
                String value = pair[1];
                // The first matching pair wins, so epkey=a&ep_key=b returns a.
                if(name != null && (name.equals("epkey") || name.equals("ep_key"))) {
                    return value;
                }
            }
        }

        return null;
    }

    // true when the last pending file has been handled
    private static boolean decrementPending() {
        // Pre-decrement: with three files the calls return false, false, then true on the third,
        // and that is when onResult fires.
        return --PrefetchManager.pendingCount == 0;
    }

    // true when the file for the given key lies within the prefetch directory
    private static boolean isInPrefetchDir(String key) {
        try {
            // Both paths are made canonical so that .. segments are resolved before comparing; the
            // key sub/a.js stays inside the directory, while ../a.js resolves into its parent and
            // is rejected.
            String dir = new File(FileStore.getPrefetchDir()).getCanonicalPath();
            String target = new File(FileStore.getPrefetchDir() + "/" + key).getCanonicalPath();
            // Appending the separator stops a sibling directory whose name merely starts with the
            // same text from passing, and a key that resolves to the directory itself also fails.
            return target.startsWith(dir + File.separator);
        }
        catch(IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    /**
     * Returns the registered resource for key, creating and registering one named after the key on
     * first use, so later passes reuse the same object and its listeners.
     */
    private static PrefetchedResource getResource(String key) {
        PrefetchedResource resource;
        if(!(PrefetchManager.resources.containsKey(key))) {
            resource = new PrefetchedResource();
            resource.fileName = key;
            PrefetchManager.resources.put(key, resource);
        }
        else {
            resource = (PrefetchedResource)PrefetchManager.resources.get(key);
        }

        return resource;
    }

    /**
     * Builds the manifest GET URL from the configured API base plus device details as query
     * parameters, joined by ApiClient.appendParams.
     */
    private static String buildManifestUrl() {
        String baseUrl = AppConfig.get("kGalveraAppAPIURLKey") + "api/prefetch";
        JSONObject settings = DeviceInfo.getInfo();
        HashMap params = new HashMap();
        try {
            params.put("build", settings.getString("build"));
            params.put("platform", settings.getString("platform"));
            params.put("platformVersion", settings.getString("platformVersion"));
            params.put("deviceType", settings.getString("deviceType"));
            // Booleans are sent as the strings true and false.
            params.put("tablet", settings.getBoolean("tablet") ? "true" : "false");
            params.put("sandbox", settings.getBoolean("sandbox") ? "true" : "false");
            params.put("v", "2");
            // ipn is added only when the device info has it, and theme only when the theme
            // converts to non-null JSON.
            if((settings.has("installerPackageName"))) {
                params.put("ipn", settings.getString("installerPackageName"));
            }

            JSONObject theme = ThemeUtils.toJson(ThemeUtils.getTheme());
            if(theme != null) {
                params.put("theme", theme.toString());
            }
        }
        catch(JSONException e) {
            // A missing or mistyped field stops adding parameters at that point, and the URL is
            // still built from those added before it.
            DeviceLog.error("ERROR: settings object contains invalid data");
        }

        return ApiClient.appendParams(baseUrl, params);
    }

    /**
     * listener may be null, and every call into it below is guarded.
     */
    private static void requestManifest(final PrefetchListener listener) {
        ApiClient.send(HttpMethod.GET, PrefetchManager.buildManifestUrl(), null, new JsonResponseHandler() {
            @Override
            public void onProgress(long bytes) {
            }

            @Override
            public void onError(Exception error) {
                if(listener != null) {
                    listener.onError(error);
                }
            }

            @Override
            public void onSuccess(Object response) {
                // The response is read as a JSONObject with a base string b and a file array f; a
                // missing field lands in the JSONException handler below.
                PrefetchManager.manifest = ((JSONObject)response);
                try {
                    final String base = PrefetchManager.manifest.getString("b");
                    final JSONArray results = new JSONArray();
                    JSONArray files = PrefetchManager.manifest.getJSONArray("f");
                    // This is set before any file is handled, and each outcome below decrements it
                    // once: an invalid key, a hash match, a finished download or a failed one.
                    PrefetchManager.pendingCount = files.length();
                    // An empty list never reaches zero through decrements, so the empty result
                    // array is reported here.
                    if(files.length() == 0 && listener != null) {
                        listener.onResult(results);
                    }

                    int index = 0;
                    while(index < files.length()) {
                        final JSONObject file = files.getJSONObject(index);
                        final String md5 = file.getString("md5");
                        String mimeType = file.getString("mt");
                        String fileUrl = file.getString("f");
                        // Relative entries are joined to the base, so f = app.js becomes the b
                        // value followed by app.js; an entry starting with http: or https is used
                        // as it stands.
                        if(!fileUrl.startsWith("http:") && !fileUrl.startsWith("https")) {
                            fileUrl = base + fileUrl;
                        }

                        String key = file.getString("k");
                        // Keys that would place the file outside the prefetch directory are
                        // skipped but still counted down, so the pass can still finish.
                        if(!PrefetchManager.isInPrefetchDir(key)) {
                            DeviceLog.warn("Ignoring prefetch file with invalid key " + key);
                            if(PrefetchManager.decrementPending() && listener != null) {
                                listener.onResult(results);
                            }

                            ++index;
                            continue;
                        }

                        final PrefetchedResource resource = PrefetchManager.getResource(key);
                        // The resource is marked stale before hashing so interceptRequest does not
                        // serve the old file while it is being checked or replaced.
                        resource.stale = true;
                        resource.mimeType = mimeType;
                        resource.url = fileUrl;
                        // The callback is an anonymous class, so the per-file values it needs
                        // (file, md5, base, resource) are held in final locals.
                        FileStore.calculateMd5(resource.getPath(), new FileStore.Callback() {
                            public void onMd5Calculated(String path, String localMd5) {
                                resource.localHash = localMd5;
                                // A null local hash counts as a mismatch and leads to a download,
                                // and the comparison ignores letter case.
                                if(localMd5 != null && md5.equalsIgnoreCase(localMd5)) {
                                    try {
                                        JSONObject result = new JSONObject();
                                        result.put("updated", false);
                                        result.put("file", file);
                                        result.put("base", base);
                                        results.put(result);
                                    }
                                    catch(Exception e) {
                                    }

                                    // Clearing stale and notifying lets any listener already
                                    // waiting on this resource proceed without a download.
                                    resource.stale = false;
                                    resource.notifyFetched();
                                    if(PrefetchManager.decrementPending() && listener != null) {
                                        listener.onResult(results);
                                    }
                                }
                                else {
                                    // Records the outcome in results and counts the file down; it
                                    // is wrapped below so that it fires only once for this pass.
                                    final ResourceListener resultListener = new ResourceListener() {
                                        public void onFetched(PrefetchedResource fetched) {
                                            try {
                                                JSONObject result = new JSONObject();
                                                result.put("updated", true);
                                                result.put("file", file);
                                                result.put("base", base);
                                                results.put(result);
                                            }
                                            catch(Exception e) {
                                            }

                                            if(PrefetchManager.decrementPending() && listener != null) {
                                                listener.onResult(results);
                                            }
                                        }

                                        public void onFailed(PrefetchedResource failed, Exception error) {
                                            try {
                                                JSONObject result = new JSONObject();
                                                String message = error.getMessage();
                                                // When the exception has no message, the cause's
                                                // message is used instead, if there is a cause.
                                                result.put("error", message == null && error.getCause() != null ? error.getCause().getMessage() : message);
                                                result.put("updated", false);
                                                result.put("file", file);
                                                result.put("base", base);
                                                results.put(result);
                                            }
                                            catch(Exception e) {
                                            }

                                            if(PrefetchManager.decrementPending() && listener != null) {
                                                listener.onResult(results);
                                            }
                                        }
                                    };
                                    // The listener is added under the list's lock, the same lock
                                    // that notifyFetched and notifyFailed hold while iterating.
                                    synchronized(resource.listeners) {
                                        // one-shot listener, removes itself after the first notification
                                        resource.listeners.add(new ResourceListener() {
                                            public void onFetched(PrefetchedResource fetched) {
                                                resultListener.onFetched(fetched);
                                                resource.removeListener(this);
                                            }

                                            public void onFailed(PrefetchedResource failed, Exception error) {
                                                resultListener.onFailed(failed, error);
                                                resource.removeListener(this);
                                            }
                                        });
                                    }

                                    // The resource itself is the callback: a failure reaches its
                                    // onError, and a success hands the stream to SaveTask, which
                                    // writes the file and then calls notifyFetched.
                                    ApiClient.send(HttpMethod.GET, resource.url, null, resource);
                                }
                            }
                        });
                        ++index;
                    }
                }
                catch(JSONException e) {
                    if(listener != null) {
                        listener.onError(e);
                    }
                }
            }
        });
    }
}
