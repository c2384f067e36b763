/*
 * Draws a horizontal seek bar and turns touches into fractions of 0..1 for a played value and,
 * when range mode and handle display are both on, for a min..max selection. Each setter clamps its
 * input and calls invalidate, and onDraw maps the stored fractions to pixels through toX.
 * onTouchEvent picks a drag target on press, keeps it in dragging until release or cancel, and
 * routes every press and move through move() to the matching setter before telling the listener.
 * Touches are refused while no listener is set.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar with a played thumb (value), a streamed part, and in range mode two handles (min
 * and max) that bound a selection of at least minSelection. Values are fractions 0..1.
 */
public class GalveraRangeSlider extends View
{
	public interface SliderListener
	{
		void onMinHandleMoved(GalveraRangeSlider slider);

		void onMaxHandleMoved(GalveraRangeSlider slider);

		void onMinHandleReleased(GalveraRangeSlider slider);

		void onSliderPressed(GalveraRangeSlider slider);

		void onSliderReleased(GalveraRangeSlider slider);

		void onScrubStart();

		void onScrubContinue();

		void onScrubEnd();
	}

	/**
	 * Drag targets stored in dragging; NONE means no drag is in progress, so ACTION_MOVE is
	 * refused until a new press.
	 */
	private static final int NONE = 0;
	private static final int THUMB = 1;
	private static final int MIN_HANDLE = 2;
	private static final int MAX_HANDLE = 3;

	public boolean rangeMode = true;
	private SliderListener listener;
	/**
	 * When false and handles are shown, setValue pins the thumb into minValue..maxValue; with min
	 * 0.2 and max 0.6, setValue(0.9) stores 0.6.
	 */
	private boolean allowMinMaxExceedValue;
	private boolean showMinMaxButtons;
	private float value;
	private float minValue;
	private float maxValue = 1.0f;
	private float minSelection;
	private float streamProgress;
	private int dragging = NONE;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Pixels per dp, used to scale the fixed sizes of the insets, bar thickness, handles, thumb
	 * and touch reach.
	 */
	private final float density;

	public GalveraRangeSlider(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
	}

	public void setListener(SliderListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Whether the played thumb may stand outside the min..max selection.
	 */
	public void setAllowMinMaxExceedValue(boolean allow)
	{
		allowMinMaxExceedValue = allow;
	}

	public void setShowMinMaxButtons(boolean show)
	{
		showMinMaxButtons = show;
		invalidate();
	}

	/**
	 * Min and max are kept even when this is false, but then they are not drawn, cannot be grabbed
	 * and do not bound value.
	 */
	private boolean handlesShown()
	{
		return rangeMode && showMinMaxButtons;
	}

	public float getValue()
	{
		return value;
	}

	public void setValue(float value)
	{
		value = clamp(value, 0.0f, 1.0f);
		if (!allowMinMaxExceedValue && handlesShown())
		{
			value = clamp(value, minValue, maxValue);
		}
		this.value = value;
		invalidate();
	}

	public float getMinValue()
	{
		return minValue;
	}

	public void setMinValue(float minValue)
	{
		// The upper limit leaves room for minSelection below maxValue; with max 0.5 and
		// minSelection 0.1, a request of 0.7 stores 0.4.
		this.minValue = clamp(minValue, 0.0f, Math.max(0.0f, maxValue - minSelection));
		invalidate();
	}

	public float getMaxValue()
	{
		return maxValue;
	}

	public void setMaxValue(float maxValue)
	{
		// The lower limit is minValue plus minSelection, capped at 1; with min 0.4 and
		// minSelection 0.1, a request of 0.3 stores 0.5.
		this.maxValue = clamp(maxValue, Math.min(1.0f, minValue + minSelection), 1.0f);
		invalidate();
	}

	public float getMinSelection()
	{
		return minSelection;
	}

	/**
	 * The shortest selection; the max handle moves out to keep it.
	 */
	public void setMinSelection(float minSelection)
	{
		this.minSelection = clamp(minSelection, 0.0f, 1.0f);
		// A short selection first pushes max out, and if max hits 1, min is pulled back; with min
		// 0.95 and minSelection 0.2, max becomes 1.0 and min 0.8.
		if (maxValue - minValue < this.minSelection)
		{
			maxValue = Math.min(1.0f, minValue + this.minSelection);
			minValue = Math.max(0.0f, maxValue - this.minSelection);
		}
		invalidate();
	}

	public void setStreamProgress(float progress)
	{
		streamProgress = clamp(progress, 0.0f, 1.0f);
		invalidate();
	}

	private static float clamp(float v, float low, float high)
	{
		return Math.max(low, Math.min(high, v));
	}

	private float barLeft()
	{
		// A 12 dp inset on each side leaves room for the 7 dp thumb circle and the 4 dp handle
		// bars at fractions 0 and 1.
		return getPaddingLeft() + 12 * density;
	}

	private float barWidth()
	{
		// At least 1 px, so toFraction never divides by zero before layout or in a very narrow
		// view.
		return Math.max(1.0f, getWidth() - getPaddingRight() - 12 * density - barLeft());
	}

	private float toX(float fraction)
	{
		return barLeft() + fraction * barWidth();
	}

	private float toFraction(float x)
	{
		// Touches beyond either end of the bar map to 0 or 1.
		return clamp((x - barLeft()) / barWidth(), 0.0f, 1.0f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Width follows the parent's spec; height asks for 32 dp, which resolveSize lowers under
		// an AT_MOST spec and replaces under an EXACTLY spec.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize((int) (32 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float y = getHeight() / 2.0f;
		float half = 3 * density;
		// Layers are drawn back to front: full track, streamed part, selection band, played part,
		// handles, thumb; each later layer covers the earlier ones.
		paint.setColor(Color.DKGRAY);
		canvas.drawRect(toX(0), y - half, toX(1), y + half, paint);
		paint.setColor(Color.GRAY);
		canvas.drawRect(toX(0), y - half, toX(streamProgress), y + half, paint);
		if (handlesShown())
		{
			paint.setColor(Color.rgb(255, 193, 7));
			canvas.drawRect(toX(minValue), y - half, toX(maxValue), y + half, paint);
		}
		paint.setColor(Color.rgb(33, 150, 243));
		// With handles shown, the played part starts at the min handle, so it fills only the
		// selection up to value.
		canvas.drawRect(toX(handlesShown() ? minValue : 0), y - half, toX(value), y + half, paint);
		if (handlesShown())
		{
			paint.setColor(Color.WHITE);
			// The min bar sits just left of minValue and the max bar just right of maxValue, so
			// the two stay apart even at the smallest gap.
			canvas.drawRect(toX(minValue) - 4 * density, 2, toX(minValue), getHeight() - 2, paint);
			canvas.drawRect(toX(maxValue), 2, toX(maxValue) + 4 * density, getHeight() - 2, paint);
		}
		paint.setColor(Color.WHITE);
		canvas.drawCircle(toX(value), y, 7 * density, paint);
	}

	/**
	 * A press near a shown handle moves that handle; anywhere else it moves the played thumb.
	 * Each drag starts with onScrubStart; a cancelled one ends with onScrubEnd.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning false here leaves the touch to other views.
		if (!isEnabled() || listener == null)
		{
			return false;
		}
		float x = event.getX();
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				// The press defaults to the thumb; a handle takes it only within 16 dp, and the
				// min handle wins a tie.
				dragging = THUMB;
				if (handlesShown())
				{
					float reach = 16 * density;
					float toMin = Math.abs(x - toX(minValue));
					float toMax = Math.abs(x - toX(maxValue));
					// At density 2 the reach is 32 px; a press 10 px from min and 20 px from max
					// picks MIN_HANDLE.
					if (toMin <= reach && toMin <= toMax)
					{
						dragging = MIN_HANDLE;
					}
					else if (toMax <= reach)
					{
						dragging = MAX_HANDLE;
					}
				}
				// Keeps scrolling parents from taking over the gesture while it drags.
				getParent().requestDisallowInterceptTouchEvent(true);
				listener.onScrubStart();
				// The press itself already moves the chosen target to the finger.
				move(x);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (dragging == NONE)
				{
					return false;
				}
				listener.onScrubContinue();
				move(x);
				return true;
			case MotionEvent.ACTION_UP:
				if (dragging == MIN_HANDLE || dragging == MAX_HANDLE)
				{
					// A release of either handle is reported through onMinHandleReleased;
					// onScrubEnd is sent only on ACTION_CANCEL.
					listener.onMinHandleReleased(this);
				}
				else if (dragging == THUMB)
				{
					listener.onSliderReleased(this);
				}
				dragging = NONE;
				return true;
			case MotionEvent.ACTION_CANCEL:
				dragging = NONE;
				listener.onScrubEnd();
				return true;
			default:
				return false;
		}
	}

	private void move(float x)
	{
		// Each branch runs the clamping setter before the callback, so a listener reading the
		// getters sees the clamped value.
		if (dragging == MIN_HANDLE)
		{
			setMinValue(toFraction(x));
			listener.onMinHandleMoved(this);
		}
		else if (dragging == MAX_HANDLE)
		{
			setMaxValue(toFraction(x));
			listener.onMaxHandleMoved(this);
		}
		else
		{
			setValue(toFraction(x));
			listener.onSliderPressed(this);
		}
	}
}
