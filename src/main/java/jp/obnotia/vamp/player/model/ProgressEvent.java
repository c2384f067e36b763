/*
 * Holds one VAST progress tracking URL together with its offset, parsed either as seconds or as a
 * percent; the format that does not apply stays -1, and both stay -1 when parsing fails.
 */
package jp.obnotia.vamp.player.model;

import java.io.Serializable;
import java.net.URL;

import jp.obnotia.vamp.AdResponse;
import jp.obnotia.vamp.player.cache.ClipboardUtils;

public final class ProgressEvent implements Serializable {
    long offsetSeconds = -1;
    float offsetPercent = -1;

    String offset;
    URL url;

    public ProgressEvent(String offset, URL url) {
        this.offset = offset;
        this.url = url;
        try {
            if (ClipboardUtils.isTimeFormat(this.offset)) {
                this.offsetSeconds = ClipboardUtils.toSeconds(this.offset).intValue();
            } else if (ClipboardUtils.isPercentFormat(this.offset)) {
                // The percent sign is removed before parsing, so "25%" gives 25.0.
                this.offsetPercent = Float.parseFloat(this.offset.replace("%", ""));
            } else {
                AdResponse.logDebug("progress parse err.");
            }
        } catch (Exception e) {
            AdResponse.logDebug("progress parse err.");
        }
    }
}
