package com.alveno.map.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The compass of the calibration dialog: a dial with the sectors already turned through, a red
 * needle where the phone takes north to be and a green mark where north really is.
 */
public class CompassView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float currentNorth;
    private float correctNorth;
    private List<Integer> sectors = new ArrayList<>();

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Angles in radians; the sectors are the numbers of the twelve 30-degree sectors covered. */
    public void setSouth(float currentNorthRadian, float correctNorthRadian, List<Integer> sectors) {
        currentNorth = currentNorthRadian;
        correctNorth = correctNorthRadian;
        this.sectors = sectors;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.9f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(224, 224, 224));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(Color.rgb(129, 199, 132));
        for (int sector : sectors) {
            canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, sector * 30 - 90, 30, true, paint);
        }
        paint.setStrokeWidth(radius / 12);
        paint.setColor(Color.rgb(198, 40, 40));
        canvas.drawLine(cx, cy, cx + radius * (float) Math.sin(currentNorth), cy - radius * (float) Math.cos(currentNorth), paint);
        paint.setColor(Color.rgb(46, 125, 50));
        canvas.drawCircle(cx + radius * (float) Math.sin(correctNorth), cy - radius * (float) Math.cos(correctNorth), radius / 10, paint);
    }
}
