package jp.obnotia.vamp.util;

/**
 * Details of an error for the QA log.
 */
public class ErrorInfo {
    private String message = "";

    public ErrorInfo setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getDescription() {
        return message;
    }
}
