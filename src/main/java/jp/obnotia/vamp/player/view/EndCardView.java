/*
 * Builds a transparent overlay of three stacked parts: a top row with the close button and skip
 * badge, a tappable middle area, and a bottom row with the sound toggle and the buttons. load
 * parses an ad tag into a config map, may add a web card, and creates an install button whose
 * label switches between two texts. showEndCard and hideEndCard flip the overlay between the
 * playing layout (skip badge and sound toggle) and the end layout (close button, buttons, web
 * card). The autoPlay flag picks the install button's label and style, and toggleAutoPlay flips
 * it.
 */
package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import jp.obnotia.vamp.AdResponse;
import jp.obnotia.vamp.player.cache.CreativeType;

public final class EndCardView extends BaseOverlayView {
    /**
     * Install button labels from the ad tag's button_wait and button_auto keys; load sets each to
     * an empty string when the key is absent, so they are not null after load.
     */
    private String waitText;
    private String autoText;

    /**
     * True means the install button shows autoText in the white style. It is set by load and
     * setAutoPlay and flipped by toggleAutoPlay.
     */
    private boolean autoPlay;

    /**
     * The no-argument Handler binds to the looper of the thread that builds this view; it defers
     * toggleAutoPlay until showEndCard has returned.
     */
    private Handler handler = new Handler();
    /**
     * Fills the height between the top and bottom rows; showEndCard and hideEndCard switch its tag
     * between install_button and clickable_area.
     */
    private FrameLayout clickableArea;
    /**
     * Created only by load when both labels are non-empty and released at the start of every load;
     * while it exists, textButton stays hidden.
     */
    private TextView installButton;
    /**
     * Created by the first non-empty setButtonText and removed by an empty or null one.
     */
    private TextView textButton;
    private FrameLayout buttonContainer;
    private FrameLayout soundContainer;

    private ImageView closeButton;
    /**
     * Package-private so PlayerView can attach the browser bar handler; it is set only after load
     * sees a WEBVIEW creative.
     */
    BrowserView webCard;

    public EndCardView(Context context) {
        super(context);
    }

    @Override
    public void release() {
        if (closeButton != null) {
            closeButton = null;
        }
        // The web card is destroyed before the base class releases the rest of the overlay.
        if (webCard != null) {
            webCard.destroy();
            webCard = null;
        }

        super.release();
    }

    @Override
    protected void setupViews(Context context) {
        // Touches are not split across children, and descendants cannot take focus.
        setMotionEventSplittingEnabled(false);
        setBackgroundColor(0x00000000);

        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // The vertical stack runs top to bottom: the buttons row wraps its content, clickableArea
        // has weight 1 and takes all leftover height, and buttonContainer wraps its content.
        LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layout.gravity = Gravity.CENTER;
        LinearLayout.LayoutParams layoutMatch = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        LinearLayout endCardLayout = new LinearLayout(context);
        endCardLayout.setOrientation(LinearLayout.VERTICAL);
        addView(endCardLayout, layout);

        FrameLayout buttons = new FrameLayout(context);
        buttons.setBackgroundColor(0x00000000);
        endCardLayout.addView(buttons, layoutMatch);
        {
            clickableArea = new FrameLayout(context);
            setupView(clickableArea, "clickable_area", true);
            clickableArea.setBackgroundColor(0x00000000);
            clickableArea.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams clickableAreaLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
            clickableAreaLayout.weight = 1;
            endCardLayout.addView(clickableArea, clickableAreaLayout);
        }
        buttonContainer = new FrameLayout(context);
        buttonContainer.setBackgroundColor(0x00000000);
        endCardLayout.addView(buttonContainer, layoutMatch);

        // Sizes are in dp converted to pixels. At density 3.0 the icons are 105 px with 15 px side
        // margins, and the skip circle is 90 px with 15 px margins; skipPadding is always 0.
        float density = getResources().getDisplayMetrics().density;
        int soundSize = (int) (35 * density);
        int soundLeft = (int) Math.floor(5 * density);
        int soundRight = (int) Math.floor(5 * density);
        int skipSize = (int) (30 * density);
        int skipPadding = (int) Math.floor(0 * density);
        int skipMargin = (int) Math.floor(5 * density);

        closeButton = new ImageView(context);
        setupView(closeButton, "close_button", false);
        // The close button reuses the sound icon's size and margins at the top end of the top row,
        // and it stays hidden until showEndCard.
        setupIcon(closeButton, Gravity.END | Gravity.TOP, soundSize, soundLeft, soundRight);
        closeButton.setVisibility(View.INVISIBLE);
        buttons.addView(closeButton);
        setImageAsset(closeButton, "adgp_vamp_close.png");

        soundContainer = new FrameLayout(context);
        soundContainer.setBackgroundColor(0x00000000);
        soundContainer.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams soundContainerLayout = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The sound toggle sits at the bottom-start corner.
        soundContainerLayout.gravity = Gravity.START | Gravity.BOTTOM;
        soundContainer.setLayoutParams(soundContainerLayout);
        buttonContainer.addView(soundContainer, soundContainerLayout);
        {
            // Both sound icons are centered on top of each other in the same container and start
            // hidden.
            soundOffIcon = new ImageView(context);
            setupIcon(soundOffIcon, Gravity.CENTER, soundSize, soundLeft, soundRight);
            soundOffIcon.setVisibility(View.INVISIBLE);
            soundContainer.addView(soundOffIcon);
            setImageAsset(soundOffIcon, "adgp_vamp_soundoff.png");

            soundOnIcon = new ImageView(context);
            setupIcon(soundOnIcon, Gravity.CENTER, soundSize, soundLeft, soundRight);
            soundOnIcon.setVisibility(View.INVISIBLE);
            soundContainer.addView(soundOnIcon);
            setImageAsset(soundOnIcon, "adgp_vamp_soundon.png");
        }

        skipText = new TextView(context);
        skipText.setTextColor(0xFFFFFFFF);
        skipText.setTextSize(14);
        skipText.setPadding(skipPadding, skipPadding, skipPadding, skipPadding);
        skipText.setGravity(Gravity.CENTER);
        skipText.setVisibility(View.INVISIBLE);
        // The skip badge is a half-transparent black circle with a white 1 px ring, sized skipSize
        // square.
        GradientDrawable skipTextBackground = new GradientDrawable();
        skipTextBackground.setShape(GradientDrawable.OVAL);
        skipTextBackground.setColor(Color.argb(128, 0, 0, 0));
        skipTextBackground.setStroke(1, 0xFFFFFFFF);
        AdResponse.setBackground(skipText, skipTextBackground);
        layout = new LayoutParams(skipSize, skipSize);
        // The skip text is added after the close button, so it is drawn above it.
        layout.gravity = Gravity.TOP | Gravity.LEFT;
        layout.setMargins(skipMargin, skipMargin, skipMargin, skipMargin);
        buttons.addView(skipText, layout);
    }

    @Override
    public void setButtonText(String text) {
        if (text != null && text.length() > 0) {
            if (textButton == null) {
                // Created once and afterwards only relabeled; it uses the same placement arguments
                // as the install button, so the two occupy the same spot.
                textButton = createButton(Gravity.BOTTOM | Gravity.RIGHT, text, buttonContainer, 5, 5, 100);
                setupView(textButton, "clickable_text", true);
            }

            textButton.setText(text);
        } else {
            if (textButton != null) {
                AdResponse.releaseView(textButton);
                textButton = null;
            }
        }
    }

    /**
     * Must run before PlayerView.setEndCard for the web card to receive the browser bar handler,
     * because that method checks webCard only once.
     */
    public void load(String url, boolean autoPlay) {
        this.autoPlay = autoPlay;

        Context context = getContext();
        // The tag string becomes a key-value config, and its creative type decides whether a web
        // card is built.
        HashMap<String, String> config = AdResponse.parseTag(context, url);
        CreativeType creativeType = AdResponse.getCreativeType(config);

        AdResponse.logDebug(config.toString());

        if (creativeType == CreativeType.WEBVIEW) {
            // A web card of an earlier load is destroyed and leaves the view tree first.
            if (this.webCard != null) {
                this.webCard.destroy();
            }
            this.webCard = new BrowserView(context, new EventListener() {
                public void onNavigate(String url) {
                    if (url.startsWith("vamp://") || url.startsWith("vampus://")) {
                        trackEvent("click_endcard");
                    }
                }
            });

            // Hidden until showEndCard makes it visible.
            webCard.setVisibility(View.INVISIBLE);

            LayoutParams webCardLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            webCardLayout.gravity = Gravity.CENTER;
            addView(webCard, webCardLayout);

            // The url parameter is reused for the page address from the config, and a missing url
            // key loads the empty string.
            url = config.get("url");
            if (url == null) {
                url = "";
            }

            webCard.loadUrl(url);
        }

        this.waitText = config.get("button_wait");
        if (this.waitText == null) {
            this.waitText = "";
        }

        this.autoText = config.get("button_auto");
        if (this.autoText == null) {
            this.autoText = "";
        }

        // Any install button from an earlier load is removed even when the new tag has no labels,
        // so a reload without labels leaves none.
        if (this.installButton != null) {
            AdResponse.releaseView(installButton);
            this.installButton = null;
        }

        // Both labels must be non-empty. For example, a tag with button_wait but no button_auto
        // gets no install button, and showEndCard falls back to textButton.
        if (this.waitText != null && this.waitText.length() > 0 &&
                this.autoText != null && this.autoText.length() > 0) {
            String text = this.autoPlay ? this.autoText : this.waitText;
            this.installButton = createButton(Gravity.BOTTOM | Gravity.RIGHT, text, buttonContainer, 5, 5, 100);
            setupView(this.installButton, "install_button", true);
            // The text button shares the install button's position, so it is hidden while the
            // install button exists.
            if (this.textButton != null) {
                this.textButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    @Override
    public void showEndCard() {
        // Switches to the end layout: the playing controls are hidden and the close button is
        // shown.
        skipText.setVisibility(View.INVISIBLE);
        soundContainer.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.VISIBLE);

        if (installButton != null) {
            // Retags the middle area with the name the install button got from setupView, so taps
            // there carry install_button instead of clickable_area.
            clickableArea.setTag("install_button");
        } else if (textButton != null) {
            // The text button appears only when there is no install button.
            textButton.setVisibility(VISIBLE);
        }

        if (webCard != null) {
            webCard.setVisibility(View.VISIBLE);
            // show_endcard is tracked on every showEndCard call that has a web card, not only the
            // first.
            this.trackEvent("show_endcard");
        }

        // Posted instead of called directly, so it runs after this method returns. Because it
        // flips autoPlay, a button that load labeled with autoText switches to waitText in the
        // dark style.
        if (installButton != null && autoPlay) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    toggleAutoPlay();
                }
            });
        }
    }

    @Override
    public void hideEndCard() {
        // Returns to the playing layout; this method does not hide the install button.
        skipText.setVisibility(View.VISIBLE);
        soundContainer.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.INVISIBLE);

        if (installButton != null) {
            // Restores the middle area's own name only when showEndCard could have changed it.
            clickableArea.setTag("clickable_area");
        }

        if (textButton != null) {
            textButton.setVisibility(View.INVISIBLE);
        }

        if (webCard != null) {
            webCard.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    /**
     * Needs the install button created by load; showEndCard posts this call only when that button
     * exists.
     */
    public void toggleAutoPlay() {
        autoPlay = !autoPlay;

        installButton.setText(autoPlay ? autoText : waitText);

        AdResponse.setBackground(installButton, null);

        // Corner radius scales with the screen's short edge relative to 480px
        DisplayMetrics metric = getResources().getDisplayMetrics();
        int shortEdge = Math.min(metric.widthPixels, metric.heightPixels);
        // A short edge over 200 px scales the radius. For example, 1080 px gives a scale of 2.25
        // and a 16.875 px radius, while 200 px or less keeps 7.5 px.
        float scale = shortEdge > 200 ? shortEdge / 480.0f : 1.0f;

        GradientDrawable bg = new GradientDrawable();
        // The auto style is solid white with black text, and the wait style is half-transparent
        // black with white text; both have a white 1 px border.
        if (autoPlay) {
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setColor(0xFFFFFFFF);
            bg.setStroke(1, 0xFFFFFFFF);
            bg.setCornerRadius(scale * 7.5f);
            installButton.setTextColor(0xFF000000);
        } else {
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setColor(Color.argb(128, 0, 0, 0));
            bg.setStroke(1, 0xFFFFFFFF);
            bg.setCornerRadius(scale * 7.5f);
            installButton.setTextColor(0xFFFFFFFF);
        }
        AdResponse.setBackground(installButton, bg);
    }

    public boolean isWebCardReady() {
        // False when no web card exists; otherwise the result of the card's canGoBack. stopWebCard
        // calls goBack on the same card.
        return webCard != null ? webCard.canGoBack() : false;
    }

    public void stopWebCard() {
        if (webCard != null) {
            webCard.goBack();
        }
    }
}
