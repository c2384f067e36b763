package com.galvera.Galvera.communication.prefetch;

/**
 * Told of each download outcome; onFetched also follows a matching local hash.
 */
public interface ResourceListener {
    void onFetched(PrefetchedResource resource);

    void onFailed(PrefetchedResource resource, Exception error);
}
