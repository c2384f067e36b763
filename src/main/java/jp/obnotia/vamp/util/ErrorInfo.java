package jp.obnotia.vamp.util;

/**
 * Details of a failure, attached to an ad event and written to the QA log.
 */
public class ErrorInfo {

    /**
     * Empty until setMessage. setMessage(null) makes getDescription return null.
     */
    private String message = "";

    /** @return this, so that it can be built inline. */
    public ErrorInfo setMessage(String message) {
        this.message = message;
        return this;
    }

    /** The message, as the QA log appends it. */
    public String getDescription() {
        return message;
    }
}
