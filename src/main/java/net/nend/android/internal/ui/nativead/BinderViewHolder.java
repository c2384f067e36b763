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
     * @param viewHolder       アイテムの{@link View}
     * @param adNativeBindView {@link NendAdNativeViewBinder}
     */
    public BinderViewHolder(View viewHolder, NendAdNativeViewBinder adNativeBindView) {
        // The ViewHolder base class requires a non-null item view, so this runs before the binder
        // check.
        super(viewHolder);

        // With a null binder, itemView and all view fields stay null and the renderer later skips
        // them.
        if (adNativeBindView != null) {
            this.itemView = viewHolder;
            try {
                // Each lookup may return null when the id is absent from the layout; only a wrong
                // widget type throws.
                adImageView = (ImageView) viewHolder.findViewById(adNativeBindView.getAdImageId());
                logoImageView = (ImageView) viewHolder.findViewById(adNativeBindView.getLogoImageId());
                titleTextView = (TextView) viewHolder.findViewById(adNativeBindView.getTitleId());
                contentTextView = (TextView) viewHolder.findViewById(adNativeBindView.getContentId());
                promotionNameTextView = (TextView) viewHolder.findViewById(adNativeBindView.getPromotionNameId());
                promotionUrlTextView = (TextView) viewHolder.findViewById(adNativeBindView.getPromotionUrId());
                prTextView = (TextView) viewHolder.findViewById(adNativeBindView.getPrId());
                actionTextView = (TextView) viewHolder.findViewById(adNativeBindView.getActionId());

                // Skipped when any cast above fails, leaving prText null.
                prText = adNativeBindView.getPrText();
            } catch (ClassCastException e) {
                Logger.error(ErrorCode.ERR_VALIDATION_BINDER_SETTING, e.getMessage());
                // All-or-nothing: a single mistyped id clears every view, so no partially bound ad
                // is shown.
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
