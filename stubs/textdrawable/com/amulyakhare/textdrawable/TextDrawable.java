/*
 * Stand-in for the TextDrawable library (com.amulyakhare.textdrawable), which is not served here.
 * It holds only the members that RechargeHistoryAdapter's letter tile calls: a builder that takes
 * the text colour, the font and upper case, and builds a rectangle filled in a colour with the
 * text drawn in its middle.
 */
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

public class TextDrawable extends ShapeDrawable {

    public interface IConfigBuilder {
        IConfigBuilder textColor(int color);

        IConfigBuilder useFont(Typeface font);

        IConfigBuilder toUpperCase();

        IShapeBuilder endConfig();
    }

    public interface IShapeBuilder {
        IConfigBuilder beginConfig();

        TextDrawable buildRect(String text, int color);
    }

    private final String text;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(Builder builder, String text, int color) {
        super(new RectShape());
        this.text = builder.upperCase ? text.toUpperCase() : text;
        getPaint().setColor(color);
        textPaint.setColor(builder.textColor);
        textPaint.setTypeface(builder.font);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    // no size of its own: it takes the bounds of the view that shows it
    @Override
    public int getIntrinsicWidth() {
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return -1;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        // Text size is a third of the tile's shorter side in this stub, whereas the TextDrawable
        // library, when no font size is configured, uses half of it.
        textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 3f);
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    private static class Builder implements IConfigBuilder, IShapeBuilder {
        private int textColor = Color.WHITE;
        /**
         * The default font is Typeface.DEFAULT here, whereas the library defaults to
         * sans-serif-light when useFont is not called.
         */
        private Typeface font = Typeface.DEFAULT;
        private boolean upperCase;

        public IConfigBuilder textColor(int color) {
            textColor = color;
            return this;
        }

        public IConfigBuilder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        public IConfigBuilder toUpperCase() {
            upperCase = true;
            return this;
        }

        public IShapeBuilder endConfig() {
            return this;
        }

        public IConfigBuilder beginConfig() {
            return this;
        }

        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}
