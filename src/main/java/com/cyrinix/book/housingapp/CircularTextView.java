/*
 * Text view drawn over a filled circle with a coloured ring. Callers set the ring width and both
 * colours before drawing; until then the colours stay 0, which is fully transparent.
 */
package com.cyrinix.book.housingapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CircularTextView extends AppCompatTextView {

    int strokeColor;
    int solidColor;
    private float strokeWidth;

    public CircularTextView(Context context) {
        super(context);
    }

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sizes the circle to the larger side: a 40x60 view gives diameter 60 and radius 30, centred
     * at (30,30). The ring colour fills the whole circle, then the solid colour covers it inset by
     * strokeWidth. The text is drawn last, on top.
     */
    @Override
    public void draw(Canvas canvas) {
        Paint circle = new Paint();
        circle.setColor(solidColor);
        circle.setFlags(Paint.ANTI_ALIAS_FLAG);

        Paint stroke = new Paint();
        stroke.setColor(strokeColor);
        stroke.setFlags(Paint.ANTI_ALIAS_FLAG);

        int h = this.getHeight();
        int w = this.getWidth();

        int diameter = ((h > w) ? h : w);
        int radius = diameter / 2;

        this.setHeight(diameter);
        this.setWidth(diameter);

        canvas.drawCircle(radius, radius, radius, stroke);
        canvas.drawCircle(radius, radius, radius - strokeWidth, circle);

        super.draw(canvas);
    }

    /**
     * Converts dp to pixels with the screen density, e.g. 2 dp at density 3 gives 6 px.
     */
    public void setStrokeWidth(int dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        strokeWidth = dp * scale;
    }

    public void setStrokeColor(String color) {
        strokeColor = Color.parseColor(color);
    }

    public void setSolidColor(String color) {
        solidColor = Color.parseColor(color);
    }

}
