/*
 * Base of the overlays drawn over the video. The constructor calls the subclass's setupViews, then
 * tags the sound icons, if it created them, so their clicks reach the card listener. Clicks on any
 * view passed to setupView are forwarded by trackEvent under the view's tag and are dropped once
 * release clears the listener. skipText and both sound icons must exist before setRemainingTime,
 * setSoundEnabled, onPlay or onPause are called.
 */
package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import jp.obnotia.vamp.AdResponse;

/**
 * An overlay over the video: its subclass builds the views in setupViews, and each tagged view
 * reports its clicks to the card listener under its tag.
 */
public abstract class BaseOverlayView extends FrameLayout {
    protected ImageView soundOffIcon;
    protected ImageView soundOnIcon;
    protected TextView skipText;
    private CardListener cardListener;

    public BaseOverlayView(Context context) {
        super(context);
        // setupViews runs here, before the subclass's own field initializers and constructor body,
        // so it can rely only on what it sets up itself.
        setupViews(context);
        if (soundOnIcon != null) {
            // The icon shown while sound is on gets "sound_off" because a click on it asks to turn
            // sound off, and the other way round.
            setupView(soundOnIcon, "sound_off", true);
            setupView(soundOffIcon, "sound_on", true);
        }
    }

    protected abstract void setupViews(Context context);

    public abstract void setButtonText(String text);

    public abstract void showEndCard();

    public abstract void hideEndCard();

    public void release() {
        cardListener = null;
        removeAllViews();
        AdResponse.releaseView(this);
    }

    public void setCardListener(CardListener listener) {
        this.cardListener = listener;
    }

    public void setRemainingTime(int seconds) {
        // Negative counts show as 0, e.g. -2 displays "0".
        skipText.setText(String.valueOf(Math.max(seconds, 0)));
    }

    /** Shows the icon of the sound state; a click on it asks for the other state. */
    public void setSoundEnabled(boolean enabled) {
        // INVISIBLE keeps the hidden icon's space in the layout.
        soundOnIcon.setVisibility(enabled ? VISIBLE : INVISIBLE);
        soundOffIcon.setVisibility(enabled ? INVISIBLE : VISIBLE);
    }

    public void onPlay() {
        skipText.setAlpha(1f);
    }

    public void onPause() {
        skipText.setAlpha(0.5f);
    }

    /** The tag is read at click time, so a view can change its area name later. */
    protected void setupView(View view, String tag, boolean clickable) {
        view.setTag(tag);
        // Sound effects follow the clickable flag, but the click listener is attached either way.
        view.setSoundEffectsEnabled(clickable);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent((String) v.getTag());
            }
        });
    }

    protected void setupIcon(ImageView icon, int gravity, int size, int left, int right) {
        LayoutParams params = new LayoutParams(size, size, gravity);
        // left sets the left and top margins, right the right and bottom ones.
        params.setMargins(left, left, right, right);
        icon.setLayoutParams(params);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    protected void setImageAsset(ImageView view, String fileName) {
        try (InputStream in = getContext().getAssets().open(fileName)) {
            view.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            AdResponse.logError("asset not found: " + fileName);
        }
    }

    /** A rounded text button at the gravity's corner, with margins and a minimum width in dp. */
    protected static TextView createButton(int gravity, String text, FrameLayout parent, int margin, int padding, int minWidth) {
        // Pixels are dp times density; e.g. padding 5 at density 2 gives 10 px at top and bottom
        // and 20 px at the sides, since the horizontal padding is doubled.
        float density = parent.getResources().getDisplayMetrics().density;
        TextView button = new TextView(parent.getContext());
        button.setText(text);
        button.setTextColor(0xFFFFFFFF);
        button.setTextSize(14);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth((int) (minWidth * density));
        int pad = (int) (padding * density);
        button.setPadding(pad * 2, pad, pad * 2, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(128, 0, 0, 0));
        bg.setStroke(1, 0xFFFFFFFF);
        bg.setCornerRadius(7.5f * density);
        AdResponse.setBackground(button, bg);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
        int m = (int) (margin * density);
        params.setMargins(m, m, m, m);
        parent.addView(button, params);
        return button;
    }

    protected void trackEvent(String name) {
        if (cardListener != null) {
            cardListener.onControlClick(name);
        }
    }
}
