/*
 * Opens a URL with a view intent from any context, adding the new-task flag when the context is
 * not an activity.
 */
package net.nend.android.internal.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    /**
     * Opens the URL in the browser; an empty URL opens nothing.
     */
    public static void openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from outside an
        // activity context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
