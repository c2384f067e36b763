/*
 * Horizontal bar of fixed 48 dp height holding a close button, a stretching column with title and
 * subtitle text, and a menu button. Both buttons use StateListDrawables of IconDrawable glyphs
 * that fill grey while pressed. A close tap and a chosen menu entry go to the ControlListener, if
 * one is set, with the entry's list index as its action id. The text rows and the menu button stay
 * hidden until given non-empty content, and clear detaches the listener and the label list.
 */
package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

public final class ControlBar extends LinearLayout {
    /**
     * May be null; taps are then ignored.
     */
    ControlListener listener;
    /**
     * Menu labels in display order; an entry's index is the id handed to onActionSelected.
     */
    ArrayList menuItems = new ArrayList<>();
    private ImageView menuButton;
    private TextView titleView;
    private TextView subtitleView;
    /**
     * Bar height in pixels, 48 dp rounded down, also used as the width and height of each icon
     * button.
     */
    private int height;

    public ControlBar(final Context context) {
        super(context);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Example at density 2.0: padding becomes 2 px and height 96 px, so each button is 96 by
        // 96 pixels.
        final float density = getResources().getDisplayMetrics().density;
        final int padding = (int) Math.floor(density * 1.0f);
        height = (int) Math.floor(density * 48.0f);

        final FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(height, height);

        final ImageView closeButton = createIconView(
                padding,
                iconParams,
                buildButtonDrawable(
                        0, 0xffffffff,
                        4, padding,
                        0, 0xff888888));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        addView(closeButton);

        // Zero width with weight 1 lets the text column take whatever space the two fixed-size
        // buttons leave.
        final LayoutParams textParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.weight = 1.0f;

        final LinearLayout textContainer = new LinearLayout(context);
        textContainer.setOrientation(VERTICAL);

        addView(textContainer, textParams);

        titleView = new TextView(context);
        titleView.setTextColor(0xffffffff);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Hidden until setTitle receives non-empty text.
        titleView.setVisibility(GONE);
        textContainer.addView(titleView);

        subtitleView = new TextView(context);
        subtitleView.setTextColor(0xffffffff);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        subtitleView.setSingleLine();
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setVisibility(GONE);
        textContainer.addView(subtitleView);

        // Stroke 10, against 4 for the close cross, widens each dot of the menu glyph into a
        // visible round dot.
        menuButton = createIconView(
                padding,
                iconParams,
                buildButtonDrawable(
                        1, 0xffffffff,
                        10, padding,
                        0, 0xff888888));
        menuButton.setVisibility(GONE);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // The popup is rebuilt on every tap, so it always reflects the current menuItems.
                final PopupMenu popmenu = new PopupMenu(getContext(), view);
                final Menu menu = popmenu.getMenu();
                for (int i = 0; i < menuItems.size(); ++i) {
                    menu.add(Menu.NONE, i, Menu.NONE, (CharSequence) menuItems.get(i));
                }
                popmenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public final boolean onMenuItemClick(final MenuItem menuItem) {
                        if (listener != null) {
                            listener.onActionSelected(menuItem.getItemId());
                            return true;
                        }
                        // Without a listener the click is reported as unhandled.
                        return false;
                    }
                });
                popmenu.show();
            }
        });
        addView(menuButton);

        setBackgroundColor(0xffcccccc);
    }

    /**
     * Both states draw a white glyph of the given type, stroke and inset, over a transparent fill
     * normally and a grey fill while pressed.
     */
    private StateListDrawable buildButtonDrawable(final int type,
                                                  final int colornormal,
                                                  final int strokenormal,
                                                  final int insetnormal,
                                                  final int colorhilight,
                                                  final int strokehilight) {

        final IconDrawable normal = new IconDrawable(this);
        normal.setColor(Color.TRANSPARENT);
        normal.configure(type, 0xffffffff, strokenormal, insetnormal);

        final IconDrawable pressed = new IconDrawable(this);
        pressed.setColor(0xff888888);
        pressed.configure(type, 0xffffffff, strokenormal, insetnormal);

        final StateListDrawable drawable = new StateListDrawable();

        // Pressed is added first because StateListDrawable takes the first matching entry and a
        // pressed button is also enabled; reversed, the grey fill would never show.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[]{android.R.attr.state_enabled}, normal);
        return drawable;
    }

    private ImageView createIconView(final int padding,
                                     final ViewGroup.LayoutParams layoutparams,
                                     final Drawable drawable) {
        final ImageView button = new ImageView(getContext());
        button.setAlpha(1.0f);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(padding, padding, padding, padding);
        button.setLayoutParams(layoutparams);
        button.setBackground(drawable);

        return button;
    }

    /**
     * After clear, taps are no longer forwarded and the labels are gone; setMenuItems needs the
     * list, so call it only before clear.
     */
    public final void clear() {
        listener = null;
        menuButton = null;
        if (menuItems != null) {
            menuItems.clear();
            menuItems = null;
        }
    }

    /**
     * Null or empty hides the row and empties its text, so no stale title stays behind while it is
     * collapsed.
     */
    public final void setTitle(final String title) {
        if (title != null && title.length() > 0) {
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setText("");
            titleView.setVisibility(GONE);
        }
    }

    public final void setListener(final ControlListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the labels rather than appending; null or no items hides the menu button, and any
     * item shows it.
     */
    public final void setMenuItems(final String... items) {
        menuItems.clear();

        if (items != null) {
            for (int i = 0; i < items.length; ++i) {
                menuItems.add(items[i]);
            }
        }

        if (menuItems.size() > 0) {
            menuButton.setVisibility(VISIBLE);
        } else {
            menuButton.setVisibility(GONE);
        }
    }

    public final void setSubtitle(final String subtitle) {
        if (subtitle != null && subtitle.length() > 0) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(VISIBLE);
        } else {
            subtitleView.setText("");
            subtitleView.setVisibility(GONE);
        }
    }

    @Override
    protected final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, height);
    }
}
