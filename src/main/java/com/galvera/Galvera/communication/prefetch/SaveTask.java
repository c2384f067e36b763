/*
 * Writes a downloaded stream to the resource's cache file in an AsyncTask background step, then
 * reports the outcome through the resource. On success it clears stale and notifies listeners, so
 * interceptRequest only serves a file once it is fully written. On a read or write error it
 * deletes the partial file and reports through the resource's onError. Both streams are closed
 * whatever the outcome.
 */
package com.galvera.Galvera.communication.prefetch;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class SaveTask extends AsyncTask {
    private InputStream input;
    final PrefetchedResource resource;

    public SaveTask(PrefetchedResource resource, InputStream input) {
        super();
        this.resource = resource;
        this.input = input;
    }

    private Void save() {
        OutputStream output = null;
        try {
            output = new FileOutputStream(this.resource.getFile());
            // Copies 1024 bytes at a time until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024];
            while(true) {
                int read = this.input.read(buffer);
                if(read == -1) {
                    break;
                }

                output.write(buffer, 0, read);
            }

            this.resource.stale = false;
            this.resource.notifyFetched();
        }
        catch(IOException e) {
            // a half-written file is not kept, and the listeners learn of the failure
            this.resource.getFile().delete();
            this.resource.onError(e);
        }
        finally {
            if(this.input != null) {
                try {
                    this.input.close();
                }
                catch(IOException e) {
                }
            }

            if(output != null) {
                try {
                    output.close();
                }
                catch(IOException e) {
                }
            }
        }

        return null;
    }

    /**
     * Runs on the AsyncTask worker thread; params are ignored and the result is always null.
     */
    protected Object doInBackground(Object[] params) {
        return this.save();
    }
}
