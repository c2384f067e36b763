package jp.obnotia.vamp.player.view;

/**
 * Page navigation inside a BrowserView.
 */
public interface EventListener {
    /**
     * Called with the URL of the page being opened.
     */
    void onNavigate(String url);
}
