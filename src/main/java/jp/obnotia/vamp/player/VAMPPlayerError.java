package jp.obnotia.vamp.player;

/**
 * Why a load or a show failed; the name is the log text, and it travels as an Intent extra.
 */
public enum VAMPPlayerError {
    /**
     * Renaming a value changes both the log text and the Intent extra.
     */
    UNKNOWN,
    UNSPECIFIED,
    SETTING_ERROR,
    NEED_CONNECTION,
    NO_AD,
    SERVER_ERROR,
    NETWORK_ERROR,
    HTTP_REQUEST_TIMEOUT,
    FILE_NOT_FOUND,
    EXCEED_FILE_SIZE,
    CACHE_SERVICE_ERROR
}
