/*
 * GradientDrawable that paints its fill colour and then strokes a glyph chosen by configure: type
 * 0 is a cross and type 1 is three vertically stacked dots, both sized from the canvas and pulled
 * inward by the inset. ControlBar builds one per button state. Any other type, including the
 * initial -1, draws only the fill.
 */
package jp.obnotia.vamp.player.view;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;

final class IconDrawable extends GradientDrawable {
    private int type = -1;
    private int color;
    private int strokeWidth;
    private int inset;

    IconDrawable(final ControlBar controlbar) {

    }

    public final void configure(final int type, final int color,
                                final int strokeWidth, final int inset) {
        this.type = type;
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.inset = inset;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public final void draw(final Canvas canvas) {
        // Paints the fill set through setColor beneath the glyph.
        super.draw(canvas);

        final int width = canvas.getWidth();
        final int height = canvas.getHeight();

        if (type == 0) {
            // The cross spans the middle third, shrunk by the inset; for a 96 by 96 canvas with
            // inset 2, start is 34 and end 62, so the lines run from (34,34) to (62,62) and from
            // (62,34) to (34,62).
            final int insetX = width / 3;
            final int insetY = height / 3;
            final int startX = inset + insetX;
            final int startY = inset + insetY;
            final int endX = width - insetX - inset;
            final int endY = height - insetY - inset;
            final Path path = new Path();
            path.moveTo(startX, startY);
            path.lineTo(endX, endY);
            path.moveTo(endX, startY);
            path.lineTo(startX, endY);
            path.close();
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawPath(path, paint);
        } else if (type == 1) {
            final int midX = width / 2;
            final int topY = height / 3 + inset;
            final int midY = height / 2;
            final int bottomY = height - height / 3 - inset;
            final Path path = new Path();
            // Each dot is a 1-pixel segment that the round cap and wide stroke turn into a disc;
            // for height 96 and inset 2 the dots sit at y 34, 48 and 62.
            path.moveTo(midX, topY);
            path.lineTo(midX, topY + 1);
            path.moveTo(midX, midY);
            path.lineTo(midX, midY + 1);
            path.moveTo(midX, bottomY);
            path.lineTo(midX, bottomY + 1);
            path.close();
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawPath(path, paint);
        }
    }
}
