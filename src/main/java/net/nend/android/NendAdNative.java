/*
 * Holds one native ad's fixed texts and URLs, a per-URL bitmap cache that callers fill, and a flag
 * that limits the impression to one report. onImpression and onClick pass their report URL to
 * report, which skips a null or empty URL and otherwise sends a request through the shared
 * RequestExecutor, logging any failure without telling the caller. onClickInformation passes the
 * information URL to BrowserLauncher.openUrl.
 */
package net.nend.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import net.nend.android.internal.utilities.BrowserLauncher;
import net.nend.android.internal.utilities.ErrorCode;
import net.nend.android.internal.utilities.Logger;
import net.nend.android.internal.utilities.RequestExecutor;

/**
 * One native ad: its texts, image URLs, click and report URLs, and the bitmaps loaded for it.
 */
public class NendAdNative {

    /**
     * Result of loading one of the ad's images.
     */
    public interface Callback {
        void onSuccess(Bitmap bitmap);

        void onFailure(Exception e);
    }

    private final String titleText;
    private final String contentText;
    private final String promotionName;
    private final String promotionUrl;
    private final String actionText;
    private final String adImageUrl;
    private final String logoImageUrl;
    private final String clickUrl;
    private final String clickReportUrl;
    private final String impressionUrl;
    private final String informationUrl;
    /**
     * Keyed by image URL; setCache with the same URL replaces the earlier bitmap, and getCache
     * returns null for a URL never stored.
     */
    private final Map<String, Bitmap> cache = new HashMap<>();
    /**
     * Stays true even when the report fails, since report only logs errors, so a failed impression
     * is not sent again.
     */
    private boolean sentImpression;

    public NendAdNative(String titleText, String contentText, String promotionName, String promotionUrl,
                        String actionText, String adImageUrl, String logoImageUrl, String clickUrl,
                        String clickReportUrl, String impressionUrl, String informationUrl) {
        this.titleText = titleText;
        this.contentText = contentText;
        this.promotionName = promotionName;
        this.promotionUrl = promotionUrl;
        this.actionText = actionText;
        this.adImageUrl = adImageUrl;
        this.logoImageUrl = logoImageUrl;
        this.clickUrl = clickUrl;
        this.clickReportUrl = clickReportUrl;
        this.impressionUrl = impressionUrl;
        this.informationUrl = informationUrl;
    }

    public String getTitleText() {
        return titleText;
    }

    public String getContentText() {
        return contentText;
    }

    public String getPromotionName() {
        return promotionName;
    }

    public String getPromotionUrl() {
        return promotionUrl;
    }

    public String getActionText() {
        return actionText;
    }

    public String getAdImageUrl() {
        return adImageUrl;
    }

    public String getLogoImageUrl() {
        return logoImageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public Bitmap getCache(String url) {
        return cache.get(url);
    }

    public void setCache(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public boolean isSentImpression() {
        return sentImpression;
    }

    /**
     * Reports the impression; later calls send nothing.
     */
    public void onImpression() {
        if (!sentImpression) {
            sentImpression = true;
            report(impressionUrl);
        }
    }

    /**
     * Unlike onImpression, this sends the click report on every call.
     */
    public void onClick() {
        report(clickReportUrl);
    }

    public void onClickInformation(Context context) {
        BrowserLauncher.openUrl(context, informationUrl);
    }

    private static void report(final String url) {
        // TextUtils.isEmpty is true for null as well as "", so an ad without this URL sends
        // nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        RequestExecutor.Request request = new RequestExecutor.Request() {
            @Override
            public Object makeResponse(byte[] response) {
                // The raw response bytes are passed through unchanged; the callback below does not
                // read them.
                return response;
            }

            @Override
            public String getRequestUrl() {
                return url;
            }
        };
        RequestExecutor.getInstance().execute(new RequestExecutor.RequestTask(request), new RequestExecutor.Callback() {
            @Override
            public void onComplete(Object result, Exception e) {
                // Only an error is logged; a successful result is ignored.
                if (e != null) {
                    Logger.error(ErrorCode.ERR_HTTP_REQUEST, e);
                }
            }
        });
    }
}
