/*
 * Custom view that draws one centred circle, as wide as its shorter side, filled with a gradient
 * from the top-left corner to the bottom-right corner.
 */
package com.valratro.alansdk.button;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round button face: a circle filled with a diagonal gradient between two colours, so a
 * rotation of the view shows.
 */
public class GradientButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int firstColor;
    private int secondColor;

    public GradientButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int first, int second) {
        firstColor = first;
        secondColor = second;
        // Both colours start at 0, which is fully transparent, so nothing shows until this is
        // first called.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        paint.setShader(new LinearGradient(0, 0, width, height, firstColor, secondColor, Shader.TileMode.CLAMP));
        // A view of 200x100 gets a circle of radius 50 centred at (100, 50); the shader is rebuilt
        // on every draw so it always matches the current size.
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
    }
}
