// Stand-in for zhy's HighLight OvalLightShape: the light is an oval around the anchor, widened by dx
// and dy, with a blurred edge, cut out of the dimmed overlay.
package zhy.com.highlight.shape;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class OvalLightShape {
    private final float mDx;
    private final float mDy;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OvalLightShape(float dx, float dy, float blurRadius) {
        mDx = dx;
        mDy = dy;
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.SOLID));
    }

    public void draw(Canvas canvas, RectF anchor) {
        RectF rect = new RectF(anchor);
        rect.inset(-mDx, -mDy);
        canvas.drawOval(rect, mPaint);
    }
}
