// Stand-in for devlight's NavigationTabBar: a bar of tabs drawn from the models (the selected icon on
// the selected tab, titles and badges when enabled), kept in step with a ViewPager; a tap on a tab
// turns the pager to it.
package devlight.io.library.ntb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, this stub draws no pointer behind the selected tab and animates nothing: a
 * page change or a tap only redraws the bar with the new index.
 */
public class NavigationTabBar extends View implements ViewPager.OnPageChangeListener {
    private final List<Model> mModels = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mIndex;
    private int mActiveColor = Color.WHITE;
    private boolean mIsBadged = true;
    private boolean mIsTitled = true;

    public NavigationTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setModels(List<Model> models) {
        mModels.clear();
        mModels.addAll(models);
        for (Model model : models) {
            model.mBar = this;
        }
        invalidate();
    }

    public List<Model> getModels() {
        return mModels;
    }

    public void setActiveColor(int color) {
        mActiveColor = color;
        invalidate();
    }

    public void setIsBadged(boolean isBadged) {
        mIsBadged = isBadged;
        invalidate();
    }

    public void setIsTitled(boolean isTitled) {
        mIsTitled = isTitled;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager, int index) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(index);
        mIndex = index;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        mIndex = position;
        invalidate();
        if (mListener != null) mListener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) mListener.onPageScrollStateChanged(state);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && !mModels.isEmpty()) {
            int index = (int) (event.getX() * mModels.size() / getWidth());
            mViewPager.setCurrentItem(Math.max(0, Math.min(index, mModels.size() - 1)));
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() / (float) mModels.size();
        float h = getHeight();
        float size = Math.min(w, h) * (mIsTitled ? 0.45f : 0.6f);
        float top = mIsTitled ? h * 0.12f : (h - size) / 2;
        mPaint.setTextSize(h * 0.18f);
        for (int i = 0; i < mModels.size(); i++) {
            Model model = mModels.get(i);
            boolean selected = i == mIndex;
            float cx = w * i + w / 2;
            Drawable icon = selected && model.mSelectedIcon != null ? model.mSelectedIcon : model.mIcon;
            icon.setBounds((int) (cx - size / 2), (int) top, (int) (cx + size / 2), (int) (top + size));
            icon.draw(canvas);
            if (mIsTitled) {
                mPaint.setColor(selected ? mActiveColor : model.mColor);
                canvas.drawText(model.mTitle, cx, h * 0.9f, mPaint);
            }
            if (mIsBadged && model.mBadgeShowing) {
                mPaint.setColor(mActiveColor);
                canvas.drawCircle(cx + size / 2, top, h * 0.12f, mPaint);
                mPaint.setColor(Color.WHITE);
                canvas.drawText(model.mBadgeTitle, cx + size / 2, top + h * 0.06f, mPaint);
            }
        }
    }

    public static class Model {
        private final Drawable mIcon;
        private final int mColor;
        private Drawable mSelectedIcon;
        private String mTitle = "";
        private String mBadgeTitle = "";
        private boolean mBadgeShowing;
        private NavigationTabBar mBar;

        Model(Drawable icon, int color) {
            mIcon = icon;
            mColor = color;
        }

        /**
         * The badge appears at once here, while the library animates showing and hiding it.
         */
        public void showBadge() {
            mBadgeShowing = true;
            mBar.invalidate();
        }

        public void hideBadge() {
            mBadgeShowing = false;
            mBar.invalidate();
        }

        public static class Builder {
            private final Model mModel;

            public Builder(Drawable icon, int color) {
                mModel = new Model(icon, color);
            }

            public Builder selectedIcon(Drawable icon) {
                mModel.mSelectedIcon = icon;
                return this;
            }

            public Builder title(String title) {
                mModel.mTitle = title;
                return this;
            }

            public Builder badgeTitle(String title) {
                mModel.mBadgeTitle = title;
                return this;
            }

            public Model build() {
                return mModel;
            }
        }
    }
}
