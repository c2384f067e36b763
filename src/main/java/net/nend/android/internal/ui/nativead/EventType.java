package net.nend.android.internal.ui.nativead;

/**
 * Types of JavaScript messages.
 */
public enum EventType {
    /**
     * Each JsEvent carries one of these; only VIEW_SOURCE and VIDEO_RECT come with a value.
     */
    VIEW_SOURCE,
    CLICK_AD,
    CLICK_INFORMATION,
    CLICK_CLOSE,
    VIDEO_RECT
}
