/*
 * Immutable value passed through the JavaScript event queue. It holds an event type, the ad ID it
 * came from, and an optional payload such as page HTML or a rectangle string.
 */
package net.nend.android.internal.ui.nativead;

/**
 * A message received from JavaScript.
 */
public class JsEvent {
    private final EventType type;
    private final Object value;
    private final String adId;

    JsEvent(EventType type, String adId) {
        this(type, adId, null);
    }

    JsEvent(EventType type, String adId, Object value) {
        this.type = type;
        this.value = value;
        this.adId = adId;
    }



    public EventType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Shared instances with a null ad ID and a null value. Every information click and every close
     * click reuses them.
     */
    static final JsEvent clickInformation = new JsEvent(EventType.CLICK_INFORMATION);
    static final JsEvent clickClose = new JsEvent(EventType.CLICK_CLOSE);

    private JsEvent(EventType type) {
        this(type, null, null);
    }

    public String getAdId() {
        return adId;
    }
}
