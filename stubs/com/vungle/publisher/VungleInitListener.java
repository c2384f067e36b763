package com.vungle.publisher;

/**
 * Stand-in for the Vungle SDK's init callback (an ad service no registry serves).
 */
public interface VungleInitListener {

    void onSuccess();

    void onFailure(Throwable error);
}
