/*
 * Holds one media file offered by a VAST Linear (MIME type, bitrate, pixel size and source URL),
 * filled through setters while the Linear is parsed and kept in the ad's media list.
 */
package jp.obnotia.vamp.player.model;

import java.io.Serializable;
import java.net.URL;
import java.util.Locale;

public final class AdConfiguration implements Serializable {
    private String type;
    private int bitrate;
    private int width;
    private int height;
    private URL url;

    public final String getType() {
        return type;
    }

    public final void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final void setUrl(URL url) {
        this.url = url;
    }

    public final int getWidth() {
        return width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final URL getUrl() {
        return url;
    }

    /**
     * Formats with the default locale, so %d digits follow that locale's digit set; a null type or
     * url prints as "null".
     */
    @Override
    public final String toString() {
        return String.format(Locale.getDefault(), "type=%s bitrate=%d width=%d height=%d url=%s", type, bitrate, width, height, url);
    }
}
