package com.galvera.Galvera.communication.prefetch;

public interface ResourceListener {
    public abstract void onFetched(PrefetchedResource resource);

    public abstract void onFailed(PrefetchedResource resource, Exception error);
}
