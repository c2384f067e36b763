/*
 * Callbacks from VastParser.parse: a wrapper's redirect URL, a loaded inline document, or an error
 * with its code.
 */
package jp.obnotia.vamp.player.model;

import java.net.URL;

import jp.obnotia.vamp.player.VAMPPlayerError;

public interface VastListener {
    void onRedirect(URL url);
    void onLoaded(VastParser document);
    void onError(VastParser document, VAMPPlayerError error, String errorMessage);
}
