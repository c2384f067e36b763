package jp.obnotia.vamp.player.cache;

/**
 * What the end card shows: the still image over the video, or a web page.
 */
public enum CreativeType {
    IMAGE,
    WEBVIEW
}
