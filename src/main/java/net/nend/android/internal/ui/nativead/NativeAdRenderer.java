/*
 * Fills an ad's text and image views from a NendAdNative, wires the click handlers, and reports an
 * impression once at least half of the ad view is on screen. bindAd is the entry point. It sets
 * the visible text views, starts image loads through the ad's bitmap cache or RequestExecutor, and
 * then calls activateAd. activateAd keeps one pre-draw listener per ad view in a static weak map
 * that all renderers share, and it replaces any listener an earlier bind left on the same view.
 */
package net.nend.android.internal.ui.nativead;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.WeakHashMap;

import net.nend.android.NendAdNative;
import net.nend.android.internal.exceptions.NendAdException;
import net.nend.android.internal.utilities.BrowserLauncher;
import net.nend.android.internal.utilities.ErrorCode;
import net.nend.android.internal.utilities.Logger;
import net.nend.android.internal.utilities.RequestExecutor;

/**
 * ネイティブ広告をビューに表示するクラス
 */
public class NativeAdRenderer {

    /**
     * Shared by all renderer instances, so at most one bitmap decode runs at a time.
     */
    static final Object[] lock = new Object[0];
    /**
     * Static and weak-keyed, so an entry disappears once its ad view is unreachable. A rebind of
     * the same view on any renderer finds and removes the earlier listener.
     */
    static WeakHashMap<View, ViewTreeObserver.OnPreDrawListener> preDrawListeners = new WeakHashMap<>();

    AdViewHolder holder;
    NendAdNative nativeAd;
    View adView;

    /**
     * Opens the ad's click URL in a browser and then notifies the ad. It uses the nativeAd that
     * activateAd set most recently.
     */
    View.OnClickListener adClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BrowserLauncher.openUrl(v.getContext(), nativeAd.getClickUrl());
            nativeAd.onClick();
        }
    };

    View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            nativeAd.onClickInformation(v.getContext());
        }
    };

    private RequestExecutor.RequestTask createImageTask(final String url) {
        RequestExecutor.Request request = new RequestExecutor.Request() {
            @Override
            public Object makeResponse(byte[] response) {
                return decodeBitmap(response);
            }

            @Override
            public String getRequestUrl() {
                return url;
            }

            // Returns null for a null body and for bytes BitmapFactory cannot decode. It also
            // returns null when decoding runs out of memory or throws IllegalStateException. The
            // caller treats null as a failed load.
            public Bitmap decodeBitmap(byte[] byteResponse) {
                Bitmap bitmap = null;
                try {
                    if (byteResponse != null) {
                        synchronized (lock) {
                            bitmap = BitmapFactory.decodeByteArray(byteResponse, 0, byteResponse.length);
                        }
                    }
                } catch (OutOfMemoryError e) {
                    System.gc();
                    Logger.error(ErrorCode.ERR_HTTP_REQUEST, e);
                } catch (IllegalStateException e) {
                    Logger.error(ErrorCode.ERR_HTTP_REQUEST, e);
                }
                return bitmap;
            }
        };
        return new RequestExecutor.RequestTask(request);
    }

    /**
     * A null ad leaves both the renderer and the views untouched. Text is set at once. Each image
     * is delivered either at once from the cache or later through a request callback.
     */
    public void bindAd(AdViewHolder holder, NendAdNative nativeAd) {
        if (nativeAd != null) {
            this.holder = holder;
            setTextIfVisible(holder.titleTextView, nativeAd.getTitleText());
            setTextIfVisible(holder.contentTextView, nativeAd.getContentText());
            setTextIfVisible(holder.promotionUrlTextView, nativeAd.getPromotionUrl());
            setTextIfVisible(holder.promotionNameTextView, nativeAd.getPromotionName());
            setTextIfVisible(holder.prTextView, holder.prText);
            setTextIfVisible(holder.actionTextView, nativeAd.getActionText());
            loadImageIfVisible(holder.adImageView, nativeAd.getAdImageUrl(), nativeAd);
            loadImageIfVisible(holder.logoImageView, nativeAd.getLogoImageUrl(), nativeAd);
            activateAd(holder.itemView, holder.prTextView, nativeAd);
        }
    }

    /**
     * Hidden or missing views are skipped. An empty or null value keeps whatever text the view
     * already shows.
     */
    private void setTextIfVisible(TextView textView, String value) {
        if (textView != null && textView.getVisibility() == View.VISIBLE) {
            if (!TextUtils.isEmpty(value)) {
                textView.setText(value);
            }
        }
    }

    private void loadImageIfVisible(final ImageView imageView, final String url, final NendAdNative nendAdNative) {
        if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
            if (!TextUtils.isEmpty(url)) {
                loadImage(url, nendAdNative, new NendAdNative.Callback() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Clears the view from the renderer's current holder field. That holder
                        // may be a newer one if bindAd ran again before this load finished. Only
                        // fields pointing at this exact view are nulled.
                        holder.clearViewReferences(imageView);
                    }
                });
            }
        }
    }

    /**
     * A cached bitmap that has not been recycled is delivered synchronously. Otherwise the image
     * is fetched, and a non-null bitmap goes to the callback first and is then cached under the
     * same URL. The request's exception is not passed on, and any null result becomes an
     * ERR_UNEXPECTED failure.
     */
    public void loadImage(final String url, final NendAdNative nendAdNative, final NendAdNative.Callback callback) {
        Bitmap bitmap = nendAdNative.getCache(url);
        if (bitmap != null && !bitmap.isRecycled()) {
            callback.onSuccess(bitmap);
        } else {
            RequestExecutor.Callback listener = new RequestExecutor.Callback() {
                @Override
                public void onComplete(Object object, Exception e) {
                    handleBitmap((Bitmap) object, e);
                }

                public void handleBitmap(Bitmap bitmap, Exception e) {
                    if (bitmap != null) {
                        callback.onSuccess(bitmap);
                        nendAdNative.setCache(url, bitmap);
                    } else {
                        callback.onFailure(new NendAdException(ErrorCode.ERR_UNEXPECTED));
                    }
                }
            };
            RequestExecutor.getInstance().execute(createImageTask(url), listener);
        }
    }

    /**
     * All three arguments are required, or the method only logs a warning and changes nothing. Any
     * existing listener for this view is removed first, so repeated binds do not stack up
     * listeners. A new listener is added only if the ad has not yet sent its impression.
     */
    public void activateAd(View adView, TextView prTextView, NendAdNative nendAdNative) {
        if (adView != null && prTextView != null && nendAdNative != null) {
            ViewTreeObserver.OnPreDrawListener oldListener = preDrawListeners.get(adView);
            if (oldListener != null) {
                ViewTreeObserver vto = adView.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.removeOnPreDrawListener(oldListener);
                }
                preDrawListeners.remove(adView);
            }
            nativeAd = nendAdNative;
            this.adView = adView;
            adView.setOnClickListener(adClickListener);
            prTextView.setOnClickListener(infoClickListener);
            if (!nativeAd.isSentImpression()) {
                if (adView.getViewTreeObserver().isAlive()) {
                    adView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
                    preDrawListeners.put(adView, preDrawListener);
                }
            }
        } else {
            Logger.warn("Parameter is invalid for activateAd.");
        }
    }

    // -------------------------------------------------- //
    // ImpressionをviewTreeObserverから検知
    // -------------------------------------------------- //
    private ViewTreeObserver.OnPreDrawListener preDrawListener =
            new ViewTreeObserver.OnPreDrawListener() {
                // Runs before each frame until the view is at least 50% visible. It then reports
                // the impression and detaches itself. Returning true never cancels the draw.
                public boolean onPreDraw() {
                    if (isViewVisibleEnough(adView.getRootView(), adView, 50)) {
                        nativeAd.onImpression();
                        if (adView.getViewTreeObserver().isAlive()) {
                            adView.getViewTreeObserver().removeOnPreDrawListener(this);
                            preDrawListeners.remove(adView);
                        }
                    }
                    return true;
                }
            };

    // -------------------------------------------------- //
    // 指定した広告ビューの一定部分が表示されているか判断
    // -------------------------------------------------- //
    boolean isViewVisibleEnough(View rootView, View adView, int rate) {
        Rect screenArea = new Rect();
        boolean localVisible = adView != null
                && adView.getVisibility() == View.VISIBLE
                && (rootView == null || rootView.getParent() != null)
                && adView.getGlobalVisibleRect(screenArea)
                && screenArea.top != 0;
        if (localVisible) {
            long visibleArea = (long) screenArea.height() * screenArea.width();
            long adViewArea = (long) adView.getHeight() * adView.getWidth();
            if (adViewArea > 0) {
                return (visibleArea * 100 >= adViewArea * rate);
            }
        }
        return false;
    }

}
