/*
 * Binds fence rows to a RecyclerView and keeps at most one row highlighted after a click, using
 * the same flag scheme as the alarm list. A Boolean list parallel to the fence list holds one
 * highlight flag per index, built all false in the constructor. A row click clears every flag,
 * sets its own, refreshes all rows and then calls the registered listener. Binding picks a grey or
 * white background from the row's flag.
 */
package com.pelletia.jusgo.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelletia.jusgo.R;
import com.pelletia.jusgo.model.Fence;

import java.util.ArrayList;
import java.util.List;

public class FenceAdapter extends RecyclerView.Adapter<FenceAdapter.ViewHolder> {

    private List<Fence> mDatas = new ArrayList<>();
    private ViewHolder mVh;
    private OnItemClickListener mOnItemClickListener;
    private Context mContext;
    /**
     * One highlight flag per fence, at the same index as mDatas; it stays unset if the constructor
     * gets an empty list.
     */
    private List<Boolean> isClicks;

    //初始化数据源
    public FenceAdapter(List<Fence> fences, Context context) {
        this.mDatas = fences;
        mContext = context;
        if (mDatas.size() > 0) {
            isClicks = new ArrayList<>();
            for (int i = 0; i < mDatas.size(); i++) {
                isClicks.add(false);
            }
        }

    }


    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_fence, parent, false);
        mVh = new ViewHolder(view);
        return mVh;
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Fence fence = mDatas.get(position);
        // The click handler is attached only if a listener was registered before this bind.
        if (mOnItemClickListener != null) {
            //这里利用回调来给RecyclerView设置点击事件
            holder.layout_fence_adapter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder's current layout position decides which flag is set, and it is
                    // also the position the listener receives.
                    int position = holder.getLayoutPosition();
                    for (int i = 0; i < isClicks.size(); i++) {
                        isClicks.set(i, false);
                    }
                    isClicks.set(position, true);
                    // Refreshes every row so the previously grey row is rebound white before the
                    // listener runs.
                    notifyDataSetChanged();

                    mOnItemClickListener.onItemClick(holder.itemView, position);
                }
            });
        }

        // Both branches set a color because recycled holders keep whatever background they last
        // had.
        if (isClicks.get(position)) {
            holder.layout_fence_adapter.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorTransparentGray));
        } else {
            holder.layout_fence_adapter.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_white));
        }
    }

    @Override
    public int getItemCount() {

        return 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView mNameTv;
        TextView mSizeTv;
        TextView mAddressTv;
        LinearLayout layout_fence_adapter;

        public ViewHolder(View itemView) {
            super(itemView);
            mNameTv = itemView.findViewById(R.id.fence_name);
            mSizeTv = itemView.findViewById(R.id.fence_size);
            mAddressTv = itemView.findViewById(R.id.fence_address);
            layout_fence_adapter = itemView.findViewById(R.id.layout_fence_adapter);

        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
