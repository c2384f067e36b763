package jp.obnotia.vamp;

import jp.obnotia.vamp.util.ErrorInfo;

/**
 * An ad-network adapter's event payload: the network it came from and, for a failure, its code,
 * kind and details.
 */
public class VAMPAd {

    private final String adNetworkName;
    private final int errorCode;
    private final VAMPError error;
    private final ErrorInfo errorInfo;

    public VAMPAd(String adNetworkName) {
        // A plain event: error code 0, with no error kind and no details.
        this(adNetworkName, 0, null, null);
    }

    public VAMPAd(String adNetworkName, int errorCode, VAMPError error) {
        this(adNetworkName, errorCode, error, null);
    }

    /**
     * Nothing is checked; a null network name or error kind is kept as given.
     */
    public VAMPAd(String adNetworkName, int errorCode, VAMPError error, ErrorInfo errorInfo) {
        this.adNetworkName = adNetworkName;
        this.errorCode = errorCode;
        this.error = error;
        this.errorInfo = errorInfo;
    }

    /** 0 when the event is no failure. */
    public int getErrorCode() {
        return errorCode;
    }

    /** null when the failure carries no details. */
    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }
}
