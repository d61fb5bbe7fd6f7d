// Stand-in for zhy's HighLight OnLeftPosCallback: puts the tip to the left of the anchor.
package zhy.com.highlight.position;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import zhy.com.highlight.HighLight;

public class OnLeftPosCallback implements HighLight.OnPosCallback {

    @Override
    public PointF getPos(RectF anchor, View tip) {
        return new PointF(anchor.left - tip.getMeasuredWidth(), anchor.top);
    }
}
