package jp.obnotia.vamp.player.cache;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Cache key of a URL: lowercase hex MD5, safe in a file name and free of "-" and "_".
 */
public final class CacheKeyHasher {
    private CacheKeyHasher() {
    }

    public static String hash(String url) {
        try {
            // String.valueOf turns null into "null", so a null URL still gets a key.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(url).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Two hex digits per byte: 16 bytes give 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Used only without MD5: a shorter key that collides more easily.
            return Integer.toHexString(String.valueOf(url).hashCode());
        }
    }
}
