package com.pelletia.jusgo.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 包住一个列表的刷新布局：列表到顶再下拉刷新(TOP)，到底再上拉加载(BOTTOM)
 */
public class SwipyRefreshLayout extends FrameLayout {

    private OnRefreshListener mListener;
    private SwipyRefreshLayoutDirection mDirection = SwipyRefreshLayoutDirection.BOTH;
    private SwipyRefreshLayoutDirection mDragDir;// 本次拖动的方向，null为没在拖
    private ProgressBar mProgress;
    private boolean mRefreshing;
    private float mDownY;
    private int mTouchSlop;
    private float mTrigger;// 拖过这个距离才刷新

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTrigger = 64 * context.getResources().getDisplayMetrics().density;
        mProgress = new ProgressBar(context);
        mProgress.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // 进度圈放在列表之上
        addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setDirection(SwipyRefreshLayoutDirection direction) {
        mDirection = direction;
    }

    public void setColorSchemeResources(int... colorResIds) {
        mProgress.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getContext(), colorResIds[0]), PorterDuff.Mode.SRC_IN);
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        LayoutParams lp = (LayoutParams) mProgress.getLayoutParams();
        if (lp != null) {
            lp.gravity = (mDragDir == SwipyRefreshLayoutDirection.BOTTOM ? Gravity.BOTTOM : Gravity.TOP)
                    | Gravity.CENTER_HORIZONTAL;
            mProgress.setLayoutParams(lp);
        }
        mProgress.setVisibility(refreshing ? VISIBLE : GONE);
        if (!refreshing) {
            mDragDir = null;
        }
    }

    /**
     * 按手指移动的距离和列表能否再滚，判断拖动方向
     */
    private SwipyRefreshLayoutDirection checkDrag(float dy) {
        View list = getChildAt(0);
        if (dy > mTouchSlop && mDirection != SwipyRefreshLayoutDirection.BOTTOM
                && !list.canScrollVertically(-1)) {
            return SwipyRefreshLayoutDirection.TOP;
        }
        if (dy < -mTouchSlop && mDirection != SwipyRefreshLayoutDirection.TOP
                && !list.canScrollVertically(1)) {
            return SwipyRefreshLayoutDirection.BOTTOM;
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragDir = null;
                break;
            case MotionEvent.ACTION_MOVE:
                mDragDir = checkDrag(ev.getY() - mDownY);
                break;
        }
        return mDragDir != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing) {
            return false;
        }
        float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 列表没接住按下，自己接
                mDownY = ev.getY();
                mDragDir = null;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragDir == null) {
                    mDragDir = checkDrag(dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragDir != null && (mDragDir == SwipyRefreshLayoutDirection.TOP ? dy : -dy) > mTrigger) {
                    setRefreshing(true);
                    if (mListener != null) {
                        mListener.onRefresh(mDragDir);
                    }
                } else {
                    mDragDir = null;
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDragDir = null;
                return true;
        }
        return true;
    }
}
