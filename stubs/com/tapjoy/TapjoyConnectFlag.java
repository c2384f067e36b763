package com.tapjoy;

/**
 * Stand-in for the Tapjoy SDK's connect flag names (an ad service no registry serves).
 */
public class TapjoyConnectFlag {

    public static final String ENABLE_LOGGING = "TJC_OPTION_ENABLE_LOGGING";
}
