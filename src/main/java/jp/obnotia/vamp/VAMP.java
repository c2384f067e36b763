package jp.obnotia.vamp;

/**
 * The SDK's facts that ad-network adapters hand on to the networks.
 */
public final class VAMP {

    /**
     * A fixed string; adapters read it only through SDKVersion().
     */
    private static final String SDK_VERSION = "1.0.0";

    private VAMP() {
    }

    /** The version that adapters report to the ad networks, e.g. as the adapter version. */
    public static String SDKVersion() {
        return SDK_VERSION;
    }
}
