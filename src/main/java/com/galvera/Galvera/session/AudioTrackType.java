/*
 * Names each kind of file a session keeps, with its extension, default file name and whether
 * several pieces of it may be merged.
 */
package com.galvera.Galvera.session;

import java.util.Locale;

public enum AudioTrackType {
    SCREEN("mp4", true),
    SCREEN_TRIM_TMP("mp4", "screen-tmp.mp4"),
    SCREEN_TRIMMED("mp4", false),
    CAMERA("mp4", true),
    CAMERA_TRIMMED("mp4", false),
    MICROPHONE("m4a", true),
    MICROPHONE_TRIMMED("m4a", false),
    MICROPHONE_TRIM_TMP("m4a", "microphone-tmp.m4a"),
    THUMBNAIL("jpg", "thumb.jpg");
    
    String container;
    public String fileName;
    boolean mergeable;

    private AudioTrackType(final String container, final String fileName) {
        this.container = container;
        this.fileName = fileName;
        this.mergeable = false;
    }

    private AudioTrackType(final String container, final boolean mergeable) {
        this.container = container;
        // Derived from the constant, e.g. CAMERA_TRIMMED gives "camera-trimmed.mp4".
        this.fileName = this.name().replaceAll("_", "-").toLowerCase() + "." + this.container;
        this.mergeable = mergeable;
    }

    public final String getMergedFileName() {
        // e.g. MICROPHONE gives "microphone-merged.m4a".
        return (this.name().replaceAll("_", "-") + "-merged." + this.container).toLowerCase(Locale.ENGLISH);
    }
}
