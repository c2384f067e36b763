/*
 * Describes one end-card candidate: a companion image or HTML resource, its size, a click-through
 * link and, for the adg/apc end card, a name. Each of the three factories sets its fields and then
 * calls resolveImage, which picks the URL, if any, that becomes the end-card image and may drop a
 * static URL that is not an image. hasContent tells callers whether anything usable is left.
 * resourceType separates companions read from CompanionAds (NONE) from end cards found in
 * extensions (STATIC, HTML).
 */
package jp.obnotia.vamp.player.model;

import java.io.Serializable;

public final class AdNetworkInfo implements Serializable {
    private int width;
    private int height;
    private String creativeType;              // CompanionCreativeType
    private String staticUrl;                 // StaticResource (MAY)
    private String htmlResource;              // HTMLResource (MAY)
    private String clickThrough;
    private String imageUrl;
    /**
     * NONE marks an object built by create; createImage and createHtml switch it to STATIC or
     * HTML, which isHtml and isPreferred read.
     */
    private int resourceType = CreativeType.NONE;
    private String altText = "";

    private AdNetworkInfo() {
    }

    /**
     * With type NONE, resolveImage keeps staticUrl only for a gif, jpeg or png creativeType, so
     * other static resources end up with no content unless HTML is present.
     */
    public static AdNetworkInfo create(int width, int height, String creativeType, String staticUrl, String htmlResource, String clickThrough, String clickTracking) {
        AdNetworkInfo adNetworkInfo = new AdNetworkInfo();
        adNetworkInfo.width = width;
        adNetworkInfo.height = height;
        adNetworkInfo.creativeType = creativeType;
        adNetworkInfo.staticUrl = staticUrl;
        adNetworkInfo.htmlResource = htmlResource;
        adNetworkInfo.clickThrough = clickThrough;
        adNetworkInfo.resolveImage();
        return adNetworkInfo;
    }

    public static AdNetworkInfo createImage(String clickThrough) {
        AdNetworkInfo adNetworkInfo = new AdNetworkInfo();
        adNetworkInfo.resourceType = CreativeType.STATIC;
        // The single argument becomes the static URL, so it drives hasContent and getEndcardUrl,
        // while getLinkUrl stays null.
        adNetworkInfo.staticUrl = clickThrough;
        adNetworkInfo.resolveImage();
        return adNetworkInfo;
    }

    public static AdNetworkInfo createHtml(String imageUrl, String html, String altText) {
        AdNetworkInfo adNetworkInfo = new AdNetworkInfo();
        adNetworkInfo.resourceType = CreativeType.HTML;
        // Here the static URL is the image and html holds the landing page URL that getLastUrl
        // returns.
        adNetworkInfo.staticUrl = imageUrl;
        adNetworkInfo.htmlResource = html;
        adNetworkInfo.altText = altText;
        adNetworkInfo.resolveImage();
        return adNetworkInfo;
    }

    // Without HTML content, the static URL is used as image only for known image types; the
    // adg/apc end card keeps its image beside its landing page
    private void resolveImage() {
        // An HTML end card takes its image even when html is present, e.g. createHtml("i.png",
        // "lp", "x") gives imageUrl "i.png" although the branch below is skipped.
        if (resourceType == CreativeType.HTML) {
            imageUrl = staticUrl;
        }
        // Trace for create: creativeType "image/png", static "a.png", no html gives imageUrl
        // "a.png"; creativeType "text/plain" instead nulls staticUrl and hasContent turns false.
        // With HTML present under NONE, imageUrl stays null.
        if (htmlResource == null || htmlResource.length() <= 0) {
            if (staticUrl != null && staticUrl.length() > 0) {
                if (resourceType != CreativeType.STATIC && resourceType != CreativeType.HTML) {
                    if (!"image/gif".equalsIgnoreCase(creativeType) && !"image/jpeg".equalsIgnoreCase(creativeType) && !"image/png".equalsIgnoreCase(creativeType)) {
                        staticUrl = null;
                    } else {
                        imageUrl = staticUrl;
                    }
                } else {
                    imageUrl = staticUrl;
                }
            }
        }
    }

    public final boolean hasContent() {
        // Empty strings count as absent, just like null.
        return (staticUrl != null && staticUrl.length() > 0) || (htmlResource != null && htmlResource.length() > 0);
    }

    public final boolean isHtml() {
        return resourceType == CreativeType.HTML;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final String getHtmlResource() {
        return htmlResource;
    }

    public final String getEndcardUrl() {
        return imageUrl;
    }

    public final String getLinkUrl() {
        return clickThrough;
    }

    /** The landing page of the adg/apc end card. */
    public final String getLastUrl() {
        return isHtml() ? htmlResource : null;
    }

    /** End cards from the ad's extensions win over the companions chosen by size. */
    public final boolean isPreferred() {
        return resourceType != CreativeType.NONE;
    }

    public final boolean isApc() {
        // Same test as isHtml, so only createHtml objects answer true.
        return isHtml();
    }

    public final String getName() {
        return altText;
    }
}
