package com.mivorio.dev455392.app803231;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Implementation of {@link RecyclerView} that detaches its inner {@link RecyclerView.Adapter} when
 * the {@link RecyclerView} is detached from the window, so that this view no longer holds a
 * reference to the {@link RecyclerView.Adapter}.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter once this view leaves the window.
        swapAdapter(null, true);
    }
}
