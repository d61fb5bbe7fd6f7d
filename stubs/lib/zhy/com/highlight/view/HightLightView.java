// Stand-in for zhy's HightLightView: the guide overlay. It dims the screen, lights the anchors and
// places each tip view where its position callback says (kept inside the overlay).
package zhy.com.highlight.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

import zhy.com.highlight.HighLight;

public class HightLightView extends FrameLayout {
    private List<HighLight.ViewPosInfo> mInfos;

    public HightLightView(Context context) {
        super(context);
        setWillNotDraw(false);
        // a layer of its own, so the lights can clear it
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setInfos(List<HighLight.ViewPosInfo> infos) {
        mInfos = infos;
        removeAllViews();
        for (HighLight.ViewPosInfo info : infos) {
            info.tip = LayoutInflater.from(getContext()).inflate(info.layoutId, this, false);
            addView(info.tip);
        }
        invalidate();
    }

    /** The anchor's bounds in this view. */
    private RectF anchorRect(View anchor) {
        int[] a = new int[2];
        int[] me = new int[2];
        anchor.getLocationInWindow(a);
        getLocationInWindow(me);
        float left = a[0] - me[0];
        float top = a[1] - me[1];
        return new RectF(left, top, left + anchor.getWidth(), top + anchor.getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (HighLight.ViewPosInfo info : mInfos) {
            View tip = info.tip;
            PointF pos = info.onPosCallback.getPos(anchorRect(info.view), tip);
            int x = (int) Math.max(0, Math.min(pos.x, getWidth() - tip.getMeasuredWidth()));
            int y = (int) Math.max(0, Math.min(pos.y, getHeight() - tip.getMeasuredHeight()));
            tip.layout(x, y, x + tip.getMeasuredWidth(), y + tip.getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xB3000000);
        for (HighLight.ViewPosInfo info : mInfos) {
            info.lightShape.draw(canvas, anchorRect(info.view));
        }
    }
}
