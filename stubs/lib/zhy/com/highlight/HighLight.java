// Stand-in for zhy's HighLight (new-user guide): show() lays a dimmed overlay over the activity with a
// light around each anchor view and its tip layout placed beside it by the position callback. With
// enableNext() one anchor is shown at a time and next() moves on (past the last it removes the
// overlay). A tap on the overlay calls the click callback, and removes it when autoRemove is on.
package zhy.com.highlight;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import zhy.com.highlight.interfaces.HighLightInterface;
import zhy.com.highlight.shape.OvalLightShape;
import zhy.com.highlight.view.HightLightView;

public class HighLight {
    private final Activity mActivity;
    private final List<ViewPosInfo> mInfos = new ArrayList<>();
    private boolean mAutoRemove = true;
    private boolean mNext;
    private int mIndex;
    private HightLightView mView;
    private HighLightInterface.OnClickCallback mClickCallback;
    private HighLightInterface.OnRemoveCallback mRemoveCallback;
    private HighLightInterface.OnShowCallback mShowCallback;
    private HighLightInterface.OnNextCallback mNextCallback;

    public HighLight(Context context) {
        mActivity = (Activity) context;
    }

    public HighLight autoRemove(boolean autoRemove) {
        mAutoRemove = autoRemove;
        return this;
    }

    public HighLight enableNext() {
        mNext = true;
        return this;
    }

    public HighLight addHighLight(View view, int tipLayoutId, OnPosCallback onPosCallback, OvalLightShape lightShape) {
        mInfos.add(new ViewPosInfo(view, tipLayoutId, onPosCallback, lightShape));
        return this;
    }

    public HighLight setClickCallback(HighLightInterface.OnClickCallback callback) {
        mClickCallback = callback;
        return this;
    }

    public HighLight setOnRemoveCallback(HighLightInterface.OnRemoveCallback callback) {
        mRemoveCallback = callback;
        return this;
    }

    public HighLight setOnShowCallback(HighLightInterface.OnShowCallback callback) {
        mShowCallback = callback;
        return this;
    }

    public HighLight setOnNextCallback(HighLightInterface.OnNextCallback callback) {
        mNextCallback = callback;
        return this;
    }

    public void show() {
        mView = new HightLightView(mActivity);
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAutoRemove) {
                    remove();
                }
                mClickCallback.onClick();
            }
        });
        mIndex = 0;
        mView.setInfos(mNext ? mInfos.subList(0, 1) : mInfos);
        ((ViewGroup) mActivity.findViewById(android.R.id.content)).addView(mView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mShowCallback.onShow(mView);
    }

    public void next() {
        if (++mIndex >= mInfos.size()) {
            remove();
            return;
        }
        ViewPosInfo info = mInfos.get(mIndex);
        mView.setInfos(mInfos.subList(mIndex, mIndex + 1));
        mNextCallback.onNext(mView, info.view, info.tip);
    }

    public void remove() {
        ((ViewGroup) mView.getParent()).removeView(mView);
        mRemoveCallback.onRemove();
    }

    /** Places a tip beside its anchor: the tip's left and top in the overlay. */
    public interface OnPosCallback {
        PointF getPos(RectF anchor, View tip);
    }

    /** One anchor of the guide, with its tip view once shown. */
    public static class ViewPosInfo {
        public final View view;
        public final int layoutId;
        public final OnPosCallback onPosCallback;
        public final OvalLightShape lightShape;
        public View tip;

        ViewPosInfo(View view, int layoutId, OnPosCallback onPosCallback, OvalLightShape lightShape) {
            this.view = view;
            this.layoutId = layoutId;
            this.onPosCallback = onPosCallback;
            this.lightShape = lightShape;
        }
    }
}
