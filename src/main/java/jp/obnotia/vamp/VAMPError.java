package jp.obnotia.vamp;

/**
 * Kinds of failure that an ad-network adapter reports with its events.
 */
public enum VAMPError {
    /** The ad network's SDK failed to connect, load or show. */
    ADNETWORK_ERROR
}
