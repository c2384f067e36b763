/*
 * Vertical layout with a ControlBar on top and a JavaScript-enabled WebView filling the rest. Each
 * navigation the WebView attempts shows the target URL as the bar's subtitle, clears the title
 * until the page reports one, informs an optional EventListener and is offered to
 * AdResponse.openUrl, which can take it out of the WebView. Close and menu events go to the
 * ControlListener given at construction. After destroy, the methods that touch the WebView do
 * nothing.
 */
package jp.obnotia.vamp.player.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import jp.obnotia.vamp.AdResponse;
import jp.obnotia.vamp.player.cache.MenuStrings;

public final class BrowserView extends LinearLayout {
    ControlBar controls;
    private WebView webView;
    /**
     * Assigned after the delegating constructor has run; the WebViewClient reads it at each
     * navigation, so the later assignment is still seen.
     */
    private EventListener eventListener;

    /**
     * Builds the view with no ControlListener, so the bar's close and menu taps are not forwarded
     * anywhere.
     */
    public BrowserView(final Context context, final EventListener eventListener) {
        this(context, (ControlListener) null);
        this.eventListener = eventListener;
    }

    public BrowserView(final Context context,
                       final ControlListener listener) {
        super(context);

        setOrientation(VERTICAL);

        // Makes the view clickable so touches are consumed here
        setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {

            }
        });

        controls  = new ControlBar(context);
        // Labels are set before the listener; each popup entry's id is its index in this list.
        controls.setMenuItems(MenuStrings.menuItems);
        controls.setListener(listener);
        addView(controls, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        webView = new WebView(context);

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setFocusable(true);
        webView.requestFocus();
        webView.setWebViewClient(new WebViewClient() {
            // Called on API N and later; older versions call the String overload below, and both
            // do the same work.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                controls.setTitle("");
                controls.setSubtitle(request.getUrl().toString());
                if (eventListener != null) {
                    eventListener.onNavigate(request.getUrl().toString());
                }
                // True keeps the WebView from loading the URL itself, which is the case when
                // openUrl handled it; otherwise the default decision applies.
                return AdResponse.openUrl(context, request.getUrl().toString(), true) || super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                controls.setTitle("");
                controls.setSubtitle(url);
                if (eventListener != null) {
                    eventListener.onNavigate(url);
                }
                return AdResponse.openUrl(context, url, true) || super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public final void onReceivedTitle(final WebView view, final String title) {
                super.onReceivedTitle(view, title);
                // Refills the title that was cleared when the navigation began.
                controls.setTitle(title);
            }
        });

        addView(webView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setBackgroundColor(Color.WHITE);
    }

    public final String getUrl() {
        // After destroy the WebView is gone and an empty string is returned instead.
        return webView != null ? webView.getUrl() : "";
    }

    public final void loadUrl(final String url) {
        if (webView != null) {
            // The title is cleared so the previous page's title does not stay beside the new URL.
            controls.setTitle("");
            controls.setSubtitle(url);
            webView.loadUrl(url);
        }
    }

    public final void reload() {
        if (webView != null) {
            webView.reload();
        }
    }

    public final boolean canGoBack() {
        return webView != null ? webView.canGoBack() : false;
    }

    public final void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    /**
     * Loading is stopped before the WebView is destroyed; both fields are nulled so later calls
     * take their null branches, and clear detaches the bar's listener.
     */
    public final void destroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }

        if (controls != null) {
            controls.clear();
            controls = null;
        }

        AdResponse.releaseView(this);
    }
}
