/*
 * Represents one file from the prefetch manifest: where it lives on disk, where to download it
 * from, its MIME type and whether it may be served. It is itself the HTTP callback for its
 * download; a successful response stream is passed to SaveTask, and both success and failure are
 * fanned out to the ResourceListeners in listeners. createWebResponse turns the stored file into a
 * WebView response, but only while stale is false.
 */
package com.galvera.Galvera.communication.prefetch;

import android.os.Build;
import android.webkit.WebResourceResponse;

import com.galvera.Galvera.communication.http.RequestCallback;
import com.galvera.Galvera.config.AppConfig;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.model.FileStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class PrefetchedResource implements RequestCallback {
    /**
     * MD5 of the stored file as last computed by PrefetchManager, null when the hash came back
     * null.
     */
    String localHash;
    String url;
    String mimeType;
    String fileName;
    /**
     * ResourceListener objects waiting on this file; every access holds the list's own lock.
     */
    ArrayList listeners;
    private File cacheFile;
    // true while the cached file must not be served
    boolean stale;

    protected PrefetchedResource() {
        super();
        this.listeners = new ArrayList();
    }

    private void notifyFailed(Exception error) {
        // The lock is reentrant, so a listener calling removeListener from inside its callback
        // does not block.
        synchronized(this.listeners) {
            // iterate over a copy, listeners may remove themselves while being notified
            for(Object listener : new ArrayList(this.listeners)) {
                ((ResourceListener)listener).onFailed(this, error);
            }
        }
    }

    /**
     * Built from the prefetch directory and the file name given at creation, which PrefetchManager
     * has checked stays inside that directory.
     */
    public String getPath() {
        return FileStore.getPrefetchDir() + "/" + this.fileName;
    }

    @Override
    public void onProgress(long bytes) {
    }

    public void removeListener(ResourceListener listener) {
        synchronized(this.listeners) {
            this.listeners.remove(listener);
        }
    }

    @Override
    public void onError(Exception error) {
        // Logs the error and forwards it to every listener; SaveTask also routes write failures
        // here.
        DeviceLog.info("Prefetch for " + this.fileName + " received an error " + error.getMessage());
        this.notifyFailed(error);
    }

    @Override
    public void onSuccess(Object response) {
        // The stream goes to SaveTask through the app handler and is written in the AsyncTask
        // background step, so stale stays true until writing ends.
        final InputStream stream = ((InputStream)response);
        AppConfig.getHandler().post(new Runnable() {
            public void run() {
                new SaveTask(PrefetchedResource.this, stream).execute(new Void[0]);
            }
        });
    }

    public File getFile() {
        // The File object is made once on first use and then reused.
        if(this.cacheFile == null) {
            this.cacheFile = new File(this.getPath());
        }

        return this.cacheFile;
    }

    protected void notifyFetched() {
        synchronized(this.listeners) {
            // iterate over a copy, listeners may remove themselves while being notified
            for(Object listener : new ArrayList(this.listeners)) {
                ((ResourceListener)listener).onFetched(this);
            }
        }
    }

    public WebResourceResponse createWebResponse() {
        WebResourceResponse response = null;
        // A stale resource yields null, meaning there is no cached answer until the file is
        // verified or freshly written.
        if(!this.stale) {
            try {
                // The body is labelled UTF-8 whatever the MIME type; a missing file throws
                // FileNotFoundException and the result stays null.
                response = new WebResourceResponse(this.mimeType, "UTF-8", new FileInputStream(this.getFile()));
                // On API level 21 and later the header is set through reflection; if the method
                // lookup fails, the invoke call fails too, which is caught and logged, and the
                // response is returned without headers.
                if(Build.VERSION.SDK_INT >= 21) {
                    Method method = null;
                    try {
                        method = WebResourceResponse.class.getMethod("setResponseHeaders", Map.class);
                    }
                    catch(Exception e) {
                    }

                    HashMap headers = new HashMap();
                    // Allows pages from any origin to read the served file.
                    headers.put("Access-Control-Allow-Origin", "*");
                    try {
                        method.invoke(response, headers);
                    }
                    catch(Exception e) {
                        DeviceLog.warn("Could not set headers for webresource");
                        e.printStackTrace();
                    }
                }
            }
            catch(FileNotFoundException e) {
            }
        }

        return response;
    }
}
