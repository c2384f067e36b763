/*
 * Looks up the ad's child views inside a RecyclerView item by the resource IDs a
 * NendAdNativeViewBinder supplies, so that AdViewHolder can copy them. Every field is
 * package-private and is filled only in the constructor. Without a binder every field stays null.
 */
package net.nend.android.internal.ui.nativead;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.nend.android.NendAdNativeViewBinder;
import net.nend.android.internal.utilities.ErrorCode;
import net.nend.android.internal.utilities.Logger;

/**
 * SDKが表示するネイティブ広告のクラス
 */
public class BinderViewHolder extends RecyclerView.ViewHolder {

    /**
     * Shadows the public itemView of RecyclerView.ViewHolder. It stays null when no binder is
     * given, even though super still receives the view.
     */
    View itemView;
    /**
     * 広告画像の{@link ImageView}
     */
    ImageView adImageView;
    /**
     * ロゴ画像の{@link ImageView}
     */
    ImageView logoImageView;
    /**
     * タイトルテキストの{@link TextView}
     */
    TextView titleTextView;
    /**
     * 広告テキストの{@link TextView}
     */
    TextView contentTextView;
    /**
     * プロモーション名の{@link TextView}
     */
    TextView promotionNameTextView;
    /**
     * PRURLの{@link TextView}
     */
    TextView promotionUrlTextView;
    /**
     * PRテキストの{@link TextView}
     */
    TextView prTextView;
    /**
     * アクションボタンの文言を表示する{@link TextView}
     */
    TextView actionTextView;
    String prText;

    /**
     * view holderを生成
     *
     * @param itemView アイテムの{@link View}
     * @param binder   {@link NendAdNativeViewBinder}
     */
    public BinderViewHolder(View itemView, NendAdNativeViewBinder binder) {
        super(itemView);

        if (binder != null) {
            this.itemView = itemView;
            try {
                // findViewById returns null for an ID that is not in the layout, which leaves that
                // field null. A view of the wrong type throws ClassCastException instead.
                adImageView = (ImageView) itemView.findViewById(binder.getAdImageId());
                logoImageView = (ImageView) itemView.findViewById(binder.getLogoImageId());
                titleTextView = (TextView) itemView.findViewById(binder.getTitleId());
                contentTextView = (TextView) itemView.findViewById(binder.getContentId());
                promotionNameTextView = (TextView) itemView.findViewById(binder.getPromotionNameId());
                promotionUrlTextView = (TextView) itemView.findViewById(binder.getPromotionUrId());
                prTextView = (TextView) itemView.findViewById(binder.getPrId());
                actionTextView = (TextView) itemView.findViewById(binder.getActionId());

                prText = binder.getPrText();
            } catch (ClassCastException e) {
                Logger.error(ErrorCode.ERR_VALIDATION_BINDER_SETTING, e.getMessage());
                adImageView = null;
                logoImageView = null;
                titleTextView = null;
                contentTextView = null;
                promotionNameTextView = null;
                promotionUrlTextView = null;
                prTextView = null;
                actionTextView = null;
            }
        }
    }

}
