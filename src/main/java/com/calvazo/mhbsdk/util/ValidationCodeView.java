package com.calvazo.mhbsdk.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/** The login form's captcha: four random digits drawn on screen, to be typed back. */
public class ValidationCodeView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private String code;

    public ValidationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset();
    }

    /** Draws four new digits. */
    public void reset() {
        // 1000 plus a value from 0 to 8999 always gives four digits, 1000 to 9999, with no leading
        // zero.
        code = String.valueOf(1000 + random.nextInt(9000));
        invalidate();
    }

    public boolean validate(String input) {
        // Exact string match, so a null or padded input fails.
        return code.equals(input);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(230, 230, 230));
        paint.setColor(Color.rgb(33, 33, 33));
        paint.setTextSize(getHeight() * 0.6f);
        // The width is split into five steps and digit i starts at (i + 0.7) steps, e.g. 70, 170,
        // 270 and 370 px on a 500 px view.
        float step = getWidth() / 5f;
        for (int i = 0; i < code.length(); i++) {
            canvas.drawText(code.substring(i, i + 1), step * (i + 0.7f), getHeight() * 0.7f, paint);
        }
    }
}
