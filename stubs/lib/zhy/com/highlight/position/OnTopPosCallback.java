// Stand-in for zhy's HighLight OnTopPosCallback: puts the tip above the anchor, offset dp away.
package zhy.com.highlight.position;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import zhy.com.highlight.HighLight;

public class OnTopPosCallback implements HighLight.OnPosCallback {
    private final float mOffset;

    public OnTopPosCallback(float offset) {
        mOffset = offset;
    }

    private float offset(View tip) {
        return mOffset * tip.getResources().getDisplayMetrics().density;
    }

    @Override
    public PointF getPos(RectF anchor, View tip) {
        return new PointF(anchor.left, anchor.top - tip.getMeasuredHeight() - offset(tip));
    }
}
