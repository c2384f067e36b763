/*
 * Gives the renderer one common set of ad view references, copied from either a public
 * NendAdNativeViewHolder or an internal BinderViewHolder, and lets single references be dropped
 * later. The constructor copies the same ten fields from whichever of the two types it receives.
 * Any other object, or null, leaves every field null. clearViewReferences nulls the fields that
 * point at a given view, and NativeAdRenderer calls it when an image fails to load.
 */
package net.nend.android.internal.ui.nativead;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.nend.android.NendAdNativeViewHolder;

/**
 * SDKが表示するネイティブ広告のクラス
 */
public class AdViewHolder {

    /**
     * 広告画像の{@link ImageView}
     */
    public ImageView adImageView;
    /**
     * ロゴ画像の{@link ImageView}
     */
    public ImageView logoImageView;
    /**
     * タイトルテキストの{@link TextView}
     */
    public TextView titleTextView;
    /**
     * 広告テキストの{@link TextView}
     */
    public TextView contentTextView;
    /**
     * プロモーション名の{@link TextView}
     */
    public TextView promotionNameTextView;
    /**
     * PRURLの{@link TextView}
     */
    public TextView promotionUrlTextView;
    /**
     * PRテキストの{@link TextView}
     */
    public TextView prTextView;
    /**
     * アクションボタンの文言を表示する{@link TextView}
     */
    public TextView actionTextView;
    /**
     * Root view of the ad item. NativeAdRenderer passes it to activateAd as the clickable view and
     * as the view whose visibility decides the impression.
     */
    public View itemView;
    /**
     * Text written into prTextView. It comes from the source holder or binder, not from the ad
     * data.
     */
    public String prText;
    /**
     * An unrecognised holder type is ignored without error, so the result has only null views.
     * bindAd then skips each null view, and activateAd only logs a warning.
     */
    public AdViewHolder(Object holder) {
        if (holder != null) {
            if (holder instanceof NendAdNativeViewHolder) {
                NendAdNativeViewHolder nendAdNativeViewHolder = (NendAdNativeViewHolder) holder;
                itemView = nendAdNativeViewHolder.itemView;
                adImageView = nendAdNativeViewHolder.adImageView;
                logoImageView = nendAdNativeViewHolder.logoImageView;
                titleTextView = nendAdNativeViewHolder.titleTextView;
                contentTextView = nendAdNativeViewHolder.contentTextView;
                promotionNameTextView = nendAdNativeViewHolder.promotionNameTextView;
                promotionUrlTextView = nendAdNativeViewHolder.promotionUrlTextView;
                prTextView = nendAdNativeViewHolder.prTextView;
                actionTextView = nendAdNativeViewHolder.actionTextView;
                prText = nendAdNativeViewHolder.prText;

            } else if (holder instanceof BinderViewHolder) {
                BinderViewHolder binderViewHolder = (BinderViewHolder) holder;
                itemView = binderViewHolder.itemView;
                adImageView = binderViewHolder.adImageView;
                logoImageView = binderViewHolder.logoImageView;
                titleTextView = binderViewHolder.titleTextView;
                contentTextView = binderViewHolder.contentTextView;
                promotionNameTextView = binderViewHolder.promotionNameTextView;
                promotionUrlTextView = binderViewHolder.promotionUrlTextView;
                prTextView = binderViewHolder.prTextView;
                actionTextView = binderViewHolder.actionTextView;
                prText = binderViewHolder.prText;
            }
        }
    }

    // -------------------------------------------------- //
    // 指定したビューへの参照を外す
    // -------------------------------------------------- //
    public void clearViewReferences(View view) {
        if (view == titleTextView) {
            titleTextView = null;
        }

        if (view == contentTextView) {
            contentTextView = null;
        }

        if (view == promotionUrlTextView) {
            promotionUrlTextView = null;
        }

        if (view == promotionNameTextView) {
            promotionNameTextView = null;
        }

        if (view == prTextView) {
            prTextView = null;
        }

        if (view == actionTextView) {
            actionTextView = null;
        }

        if (view == adImageView) {
            adImageView = null;
        }

        if (view == logoImageView) {
            logoImageView = null;
        }

    }

}
