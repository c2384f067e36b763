/*
 * Immutable serializable bundle of an ad, its settings and a tag. Serializing it also needs AdInfo
 * and AdConfig to be serializable, since both are non-transient fields.
 */
package jp.obnotia.vamp.player.cache;

import java.io.Serializable;

import jp.obnotia.vamp.player.model.AdInfo;

public final class AdSession implements Serializable {
    private final AdInfo ad;
    private final AdConfig settings;
    private final String tag;

    public AdSession(AdInfo ad, AdConfig settings, String tag) {
        this.ad = ad;
        this.settings = settings;
        this.tag = tag;
    }

    public final AdInfo getAd() {
        return ad;
    }

    public final AdConfig getSettings() {
        return settings;
    }

    public final String getTag() {
        return this.tag;
    }
}
