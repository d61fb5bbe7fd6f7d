// Stand-in for itangqi's WaveLoadingView: a view filled half way with a wave.
package me.itangqi.waveloadingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a still half-height wave, while the library animates it and fills to its progress.
 */
public class WaveLoadingView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public WaveLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0x6633B5E5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        mPath.reset();
        mPath.moveTo(0, h);
        for (int x = 0; x <= w; x += 4) {
            mPath.lineTo(x, h / 2f + (float) Math.sin(x * 2 * Math.PI / w) * h / 10f);
        }
        mPath.lineTo(w, h);
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }
}
