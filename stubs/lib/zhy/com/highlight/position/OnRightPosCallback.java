// Stand-in for zhy's HighLight OnRightPosCallback: puts the tip to the right of the anchor, offset dp away.
package zhy.com.highlight.position;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import zhy.com.highlight.HighLight;

public class OnRightPosCallback implements HighLight.OnPosCallback {
    private final float mOffset;

    public OnRightPosCallback(float offset) {
        mOffset = offset;
    }

    private float offset(View tip) {
        return mOffset * tip.getResources().getDisplayMetrics().density;
    }

    @Override
    public PointF getPos(RectF anchor, View tip) {
        return new PointF(anchor.right + offset(tip), anchor.top);
    }
}
