/*
 * Builds the result map passed to player listeners, always with the keys adnw and type.
 */
package jp.obnotia.vamp.player;

import java.util.HashMap;
import java.util.Map;

import jp.obnotia.vamp.player.model.AdInfo;
import jp.obnotia.vamp.player.model.AdNetworkInfo;

public final class VAMPPlayerResultHelper {
    private VAMPPlayerResultHelper() {
    }

    public static Map newResult(AdInfo ad) {
        // Both keys default to empty strings. Only an ad whose network info reports isApc() fills
        // them, with type set to apc and adnw set to the network's name.
        HashMap result = new HashMap<>();
        result.put("adnw", "");
        result.put("type", "");

        if (ad != null) {
            AdNetworkInfo info = ad.getAdNetworkInfo();
            if (info != null && info.isApc()) {
                result.put("adnw", info.getName());
                result.put("type", "apc");
            }
        }

        return result;
    }


}
