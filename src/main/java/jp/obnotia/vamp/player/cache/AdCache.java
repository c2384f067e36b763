/*
 * Keeps one process-wide disk cache of ad images and media, keyed by ad space ID plus a hash and
 * short extension of the media URL. It also serves as the response listener that hands server
 * replies to the video ad controller. initDiskCache must succeed before the static helpers do
 * anything: until then contains and the put methods return false and getCachePath returns null.
 * Writers build a key, open an editor, write value 0, flush and commit, while getCachePath splits
 * a key again to form a file path. Successful responses reach the controller through its main
 * handler, but errors are reported on the calling thread.
 */
package jp.obnotia.vamp.player.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import jp.obnotia.vamp.AdResponse;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;
import jp.obnotia.vamp.util.ErrorLogger;

/**
 * {@link AdCache}は画像やメディアファイルのCache管理クラスです。
 */
public class AdCache implements  ResponseListener {
    private final static int DISKCACHE_MODIFIER_COEFFICIENT   = 70;    // DiskCache優先度計算用の重み係数(ファイルサイズ)
    private final static int DISKCACHE_PIXEL_COEFFICIENT      = 30;    // DiskCache優先度計算用の重み係数(ディスプレイとの大きさの違い)
    private final static long DISKCACHE_MAX_SIZE              = 104857600; // DiskCacheの上限(100MB、動画4本分)

    // Disk Cache用 container
    private static DiskLruCache     diskCache;

    /**
     * Controller whose listener, current ad and main handler the response callbacks use; the disk
     * cache, by contrast, is static and shared by every instance.
     */
    final VideoAdController   loader;

    AdCache(VideoAdController loader) {
        this.loader = loader;
    }

    /**
     * キャッシュ用の優先度を算出します。
     * @param context context
     * @param width 画像の横サイズ
     * @param height 画像の縦サイズ
     * @return キャッシュ優先度
     */
    public static double calculatePriority(Context context, int width, int height) {
        // Screen sides are sorted so the longer one is the width, which gives the same result in
        // portrait and landscape, then converted to dp and rounded up; a 1080x1920 px screen at
        // density 3 becomes 640x360 dp.
        Point point = AdResponse.getScreenSize(context);
        int screenWidth = Math.max(point.x, point.y);
        int screenHeight = Math.min(point.x, point.y);

        // デバイス依存をなくすために, pxからdpに変換
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = (int) Math.ceil(screenWidth / metrics.density);
        screenHeight = (int) Math.ceil(screenHeight / metrics.density);

        // A zero image height or screen height would divide by zero in the ratios below, so either
        // case throws ArithmeticException instead.
        if (screenHeight != 0 && height != 0) {
            // 元画像とディスプレイの面積比
            double depositionRatio = (width * height) / (double) (screenWidth * screenHeight);

            // 元画像とディスプレイの縦横比の違いを評価
            double imageRatio  = (double) width / height;
            double displayRatio = (double) screenWidth / screenHeight;
            // Taking the absolute log makes the aspect mismatch symmetric: an image proportionally
            // twice as wide as the screen scores the same as one twice as tall, ln 2, about 0.69.
            double ratioDiffMeasure = Math.abs(Math.log(imageRatio / displayRatio));

            double modifiedDepositionRatio = Math.pow(depositionRatio, 2);

            // Both terms are zero when the image matches the screen exactly. On a 640x360 dp
            // screen, a 1280x720 image has area ratio 4, giving 1.386 × 16 × 70, about 1552; a
            // 320x180 image has ratio 0.25, giving 1.386 × 0.0625 × 70, about 6.1.
            return
                    Math.abs(Math.log(depositionRatio)) * modifiedDepositionRatio * DISKCACHE_MODIFIER_COEFFICIENT + // 大きさの違いのMeasure
                    ratioDiffMeasure * DISKCACHE_PIXEL_COEFFICIENT;          // 縦横比ズレのMeasure
        } else {
            throw new ArithmeticException();
        }
    }

    /**
     * DiskCacheを初期化します。
     * 一度のみ実行します。
     * @param context アプリケーションContext
     * @return 状態
     */
    public static boolean initDiskCache(Context context) {
        boolean isAvailable = false;
        // A null context returns false and leaves the shared cache untouched.
        if (context != null) {
            // Only the first successful call opens the cache; later calls report true and go
            // straight to the cleanup check.
            if (null == diskCache) {
                File parent = null;
                // External cache storage is used while mounted; otherwise, or when
                // getExternalCacheDir returns null, the app's internal cache directory is used.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    parent = context.getExternalCacheDir();
                }
                if (null == parent) {
                    parent = context.getCacheDir();
                }
                String path = parent.getPath() + File.separator + "vampplayer";
                File diskCacheDirectory = new File(path);
                // ファイルディレクトリが存在しなければ作る
                if (!diskCacheDirectory.exists()) {
                    diskCacheDirectory.mkdir();
                }
                // The limit is fixed, not the size already on disk, which is 0 on a first run.
                try {
                    diskCache = DiskLruCache.open(diskCacheDirectory, 1, 1, DISKCACHE_MAX_SIZE);
                    isAvailable = true;
                } catch (IOException e) {
                    // A failed open leaves diskCache null, so the next call tries to open it
                    // again.
                    ErrorLogger.logError(VAMPPlayerError.CACHE_SERVICE_ERROR.toString(), e);
                    isAvailable = false;
                }
            } else {
                isAvailable = true;
            }
            if (null != diskCache) {
                // 前回の整理から1時間以上経過していればキャッシュを整理する
                if (context != null) {
                    SharedPreferences preferences = context.getSharedPreferences(
                            "VAMPPlayerSharedPreferences", Context.MODE_PRIVATE);
                    long now = System.currentTimeMillis();
                    if (preferences != null) {
                        long last = preferences.getLong("cleanup", -1);
                        // Cleanup runs at most once an hour, and a missing value (-1) counts as
                        // due. The time is saved before cleanUp runs, so a cleanUp that throws is
                        // not retried until an hour later.
                        if (last == -1 || last <= now - DateUtils.HOUR_IN_MILLIS) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putLong("cleanup", now);
                            editor.commit();
                            try {
                                diskCache.cleanUp();
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                    }
                }
            }
        }

        return isAvailable;
    }

    /**
     * 指定したKeyがキャッシュに存在するかどうかを調べます。
     * @param mediaUrl 元ファイルURL
     * @param adspaceId 広告枠ID
     * @return 存在していたらtrue
     */
    public static boolean contains(String mediaUrl, String adspaceId) {
        boolean result = false;
        if (diskCache != null) {
            try {
                String key = buildKey(mediaUrl, adspaceId);
                // An unopened cache, or any exception while building the key or reading the entry,
                // counts as a miss.
                result = diskCache.get(key) != null;
            } catch (Exception e) {
                // ignore
            }
        }
        return result;
    }

    /**
     * BitmapをJPEGとしてキャッシュに保存します。
     * @param mediaUrl 元ファイルURL
     * @param spotId 広告枠ID
     * @param bitmap 保存するBitmap
     * @return 保存に成功したらtrue
     */
    public static boolean putBitmap(String mediaUrl, String spotId, Bitmap bitmap) {
        boolean result = false;

        // With no open cache or a null bitmap, nothing is written and false is returned.
        if (diskCache != null && bitmap != null) {
            String key = null;
            DiskLruCacheEditor editor = null;
            try {
                key  = buildKey(mediaUrl, spotId);
                editor = diskCache.edit(key);
                // If edit yields no editor for the key, nothing is written and false is returned.
                if (editor != null) {
                    OutputStream out = new BufferedOutputStream(editor.newOutputStream(0));
                    // Every bitmap is stored as JPEG at quality 82, whatever extension its URL
                    // gave the key.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 82, out);
                    // The buffered stream is flushed and closed before commit, so all bytes reach
                    // the entry before it is committed.
                    out.flush();
                    out.close();
                    diskCache.flush();
                    editor.commit();
                    result = true;
                }
            } catch (Exception e) {
                ErrorLogger.log("Unable to put to DiskLruCache", e);
                // A failure after an editor was obtained aborts that edit, and the result stays
                // false.
                if (editor != null) {
                    try {
                        editor.abort();
                    } catch (IOException e2) {
                        // ignore
                    }
                }
            }
        }

        return result;
    }

    /**
     * InputStreamの内容をキャッシュに保存します。
     * @param assetBundleUrl 元ファイルURL
     * @param spotId 広告枠ID
     * @param in 保存する内容
     * @return 保存に成功したらtrue
     */
    public static boolean putStream(String assetBundleUrl, String spotId, InputStream in) {
        boolean result = false;

        if (diskCache != null) {
            String key = null;
            DiskLruCacheEditor editor = null;
            OutputStream out = null;
            try {
                key  = buildKey(assetBundleUrl, spotId);
                editor = diskCache.edit(key);
                if (editor != null) {
                    out = new BufferedOutputStream(editor.newOutputStream(0));
                    // Copies the whole input into value 0 of the entry, then follows the same
                    // flush, close, flush and commit order as putBitmap.
                    AdResponse.copyStream(in, out);
                    out.flush();
                    out.close();
                    diskCache.flush();
                    editor.commit();
                    result = true;
                }
            } catch (Exception e) {
                ErrorLogger.log("Unable to put to DiskLruCache", e);
                if (editor != null) {
                    try {
                        // On failure the output is closed first and the edit is then aborted, each
                        // in its own try, so an error in one does not skip the other.
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e2) {
                        // ignore
                    }
                    try {
                        editor.abort();
                    } catch (IOException e2) {
                        // ignore
                    }
                }
            }
        }

        return result;
    }

    /**
     * キャッシュファイルのパスを取得します。
     * @param mediaUrl 元ファイルURL
     * @param spotId 広告枠ID
     * @return キャッシュファイルのパス。DiskCache未初期化時はnull
     */
    public static String getCachePath(String mediaUrl, String spotId) {
        String path = null;

        // Returns null until initDiskCache has opened the cache.
        if (diskCache == null) {
            return null;
        }

        // The key is split again: text before the first '-' becomes a subdirectory, text after the
        // last '_' becomes the extension, and '.0' follows the hash between them. Spot 123 and a
        // URL ending in .mp4 give key 123-H_mp4 and the path <cache dir>/123/H.0.mp4.
        String cacheName = buildKey(mediaUrl, spotId);
        String prefix = "";

        String pathExtension = "";
        if (cacheName != null && cacheName.length() > 0) {

            // cacheNameの先頭に存在するスポットIDを取得
            int prefixIndex = cacheName.indexOf("-");
            if (prefixIndex != -1) {
                prefix = cacheName.substring(0, prefixIndex) + File.separator;
            }

            int hashStartIndex = 0;
            if (prefixIndex != -1) {
                hashStartIndex = prefixIndex + 1;
            }

            // URLの拡張子を取得
            int extension = cacheName.lastIndexOf("_");
            int hashEndIndex = cacheName.length();
            if (extension != -1) {
                pathExtension = "." + cacheName.substring(extension + 1, cacheName.length());
                hashEndIndex = extension;
            }

            // URLハッシュ値を取得
            cacheName = cacheName.substring(hashStartIndex, hashEndIndex);
        }

        // Without a spot ID or an extension those parts are left out, giving for example <cache
        // dir>/H.0.
        path = diskCache.getDirectory() + File.separator + prefix + cacheName + ".0" + pathExtension;

        return path;
    }

    /**
     * ネットワークが接続されているかどうかの確認を行います。
     * @param context Context
     * @return チェックに成功したらtrue
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // When there is no active network, the result is false.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = false;
        if (activeNetwork != null) {
            isConnected = activeNetwork.isConnected();
        }

        return isConnected;
    }

    /**
     * Keyを構築します。
     * @param mediaUrl 元ファイルURL
     * @param spotId  広告枠ID
     * @return 構築したKey
     */
    private static String buildKey(String mediaUrl, String spotId) {
        String prefix = "";
        // A null or empty spot ID leaves the key with no prefix and no '-'.
        if (spotId != null && spotId.length() > 0) {
            prefix = spotId + "-";
        }

        String extension = "";
        if (mediaUrl != null && mediaUrl.length() > 0) {
            int initialIndex = mediaUrl.lastIndexOf(".");
            // An extension is kept only if the last '.' is at most five characters from the end,
            // so it has at most four characters: 'clip.mp4' gives '_mp4', 'a.jpeg' gives '_jpeg',
            // and 'clip.mp4?x=1' gives none.
            if (initialIndex != -1
                    && mediaUrl.length() - initialIndex <= 5) {
                String extensionProbable = mediaUrl.substring(initialIndex + 1);
                extension = "_" + extensionProbable;
            }
        }

        // The whole URL, extension included, is hashed, and the key is prefix, hash and suffix
        // joined.
        return prefix + CacheKeyHasher.hash(mediaUrl) + extension;
    }

    @Override
    public final void onError(Exception err) {
        // Every exception is reported as SERVER_ERROR with the controller's current ad, directly
        // on the calling thread rather than through mainHandler.
        if (loader.listener != null) {
            loader.listener.onFail(
                    VAMPPlayerResultHelper.newResult(loader.ad), VAMPPlayerError.SERVER_ERROR);
        }
    }

    @Override
    public final void onResponse(Map headers, String body) {
        // Headers and body reach the controller's handleResponseHeaders on the main thread by way
        // of CacheResultPoster.
        loader.mainHandler.post(new CacheResultPoster(this, headers, body));
    }
}
