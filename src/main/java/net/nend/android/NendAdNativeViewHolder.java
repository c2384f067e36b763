package net.nend.android;

import net.nend.android.internal.ui.nativead.AdViewHolder;

/**
 * The app's own ad views and PR label, set directly in the public fields; a null view is skipped
 * by the renderer.
 */
public class NendAdNativeViewHolder extends AdViewHolder {

    public NendAdNativeViewHolder() {
        // Passes null to AdViewHolder; the views are assigned afterwards through the public
        // fields.
        super(null);
    }
}
