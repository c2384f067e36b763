package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK's connect callback (an ad service no registry serves).
 */
public interface TJConnectListener {

    void onConnectSuccess();

    void onConnectFailure();
}
